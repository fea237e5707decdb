/*
 * Holds observers in a CopyOnWriteArraySet, which keeps no duplicates and lets callers iterate the
 * live set returned by getObservers while others add or remove, since each change copies the
 * backing array.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.Observable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ObserverSet<T> implements Observable<T> {

    private Set<T> observers = new CopyOnWriteArraySet<T>();

    public Set<T> getObservers() {
        return observers;
    }

    @Override
    public void addObserver(T observer){
        if(!observers.contains(observer))
            observers.add(observer);
    }

    @Override
    public void removeObserver(T observer){
        if(observers.contains(observer))
            observers.remove(observer);
    }
}
