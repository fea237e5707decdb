/*
 * Relays WebView page events to the JSWebView's listener and settles load callbacks kept per URI
 * on that view. Page start, finish and error go to the listener; on finish or error the URL is
 * parsed as a URI and any callback found for it is told success or failure.
 */
package com.elravo.fzmobile.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.logging.Logger;

class JSWebClient extends WebViewClient {

    private final Logger logger = Logger.getLogger("JSWebClient");
    private final JSWebView webView;

    /**
     * Rejecting null here keeps every later event handler from failing on the view's listener or
     * callbacks.
     */
    public JSWebClient(JSWebView webView) {
        if (webView == null) {
            throw new NullPointerException("WebView must not be null");
        }
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true means the client handles the navigation: bridge URLs are swallowed, and
        // every other URL is loaded into the same view.
        if (url.startsWith("webviewjavascriptbridge")) {
            // Do nothing
        } else {
            view.loadUrl(url);
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.getListener().onPageFinished(webView, url);
        URI uri = null;
        try {
            // If the URL cannot be parsed, the callback lookup is skipped, but the listener was
            // already told above.
            uri = new URI(url);
            JSWebOnLoadCallback callback = webView.getAndRemoveCallback(uri);
            if (callback != null) {
                callback.onLoadSuccess();
            }
        } catch (URISyntaxException e) {
            // URLs that are not valid URIs are ignored
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        webView.getListener().onPageStarted(webView, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        String error = MessageFormat.format(
                "Failed to load {0}, due to errorCode: {1}, description: {2}.",
                failingUrl, errorCode, description);
        logger.warning(error);
        URI uri;
        try {
            uri = new URI(failingUrl);
            JSWebOnLoadCallback callback = webView.getAndRemoveCallback(uri);
            if (callback != null) {
                callback.onLoadFailure();
            }
        } catch (URISyntaxException e) {
            // URLs that are not valid URIs are ignored
        }
        // The listener is told after the callback and even when the failing URL cannot be parsed.
        webView.getListener().onErrorOccured(webView, failingUrl, errorCode);
    }
}
