package com.elravo.fzmobile.cache;

/**
 * Listener of a WebViewAdapter that nobody listens to: ignores every event.
 */
class DefaultWebViewListener implements WebViewListener {
}
