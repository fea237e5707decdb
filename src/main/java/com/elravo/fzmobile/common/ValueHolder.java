/*
 * A mutable box for one value, which may be null; get returns whatever the last set stored.
 */
package com.elravo.fzmobile.common;

/**
 * Holds one value, so that a final local can be changed from an inner class.
 */
public class ValueHolder<T> {

	private T value;

	public ValueHolder(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
