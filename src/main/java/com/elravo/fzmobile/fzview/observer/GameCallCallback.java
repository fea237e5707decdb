/*
 * A single-method callback the game uses to return any result value.
 */
package com.elravo.fzmobile.fzview.observer;

/**
 * Result of FzObserver.onGameCall, passed back to the page.
 */
public interface GameCallCallback {

    void callbackResult(Object result);
}
