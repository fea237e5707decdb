/*
 * Callbacks a WebViewAdapter sends to its listener as its page starts, fails, finishes, asks to be
 * shown or is clicked. An implementer overrides only the events it needs; DefaultWebViewListener
 * overrides none.
 */
package com.elravo.fzmobile.cache;

import android.graphics.Bitmap;

/**
 * Page events of a WebViewAdapter. Every method does nothing unless overridden.
 */
public interface WebViewListener {

    default void onPageStarted(WebViewAdapter view, String url, Bitmap favicon) {
    }

    default void onPageFinished(WebViewAdapter view, String url) {
    }

    default void onLoadError(WebViewAdapter view, String url, int errorCode) {
    }

    default void onReceivedHttpError(WebViewAdapter view, String url, int code) {
    }

    /**
     * The page loaded with loadDataWithBaseURL has finished and can be shown.
     */
    default void onShowRequested(WebViewAdapter view, String baseUrl) {
    }

    /**
     * The user followed a link of the page (url is the base url plus the link's hash).
     */
    default void onUserClick(WebViewAdapter view, String url, Bitmap favicon) {
    }
}
