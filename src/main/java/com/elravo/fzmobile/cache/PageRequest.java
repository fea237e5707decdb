/*
 * A pair of callbacks that tells the waiter whether one page load finished or failed.
 */
package com.elravo.fzmobile.cache;

/**
 * Waits for one page of a WebViewAdapter to finish loading.
 */
public interface PageRequest {

    void onLoaded();

    void onFailed();
}
