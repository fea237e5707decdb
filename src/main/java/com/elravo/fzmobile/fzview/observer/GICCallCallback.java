/*
 * A single-method callback that receives the page's answer as raw text.
 */
package com.elravo.fzmobile.fzview.observer;

/**
 * Result of FzController.GICCall, as the page sent it.
 */
public interface GICCallCallback {

    void callbackResult(String result);
}
