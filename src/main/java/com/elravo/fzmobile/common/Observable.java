/*
 * Lets an observer of type T be registered and unregistered.
 */
package com.elravo.fzmobile.common;

/**
 * Something observers can be added to and removed from.
 */
public interface Observable<T> {

	void addObserver(T observer);

	void removeObserver(T observer);
}
