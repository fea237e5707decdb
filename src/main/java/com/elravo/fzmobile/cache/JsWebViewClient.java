/*
 * Passes WebView page events on to the adapter's listener and settles the adapter's pending
 * PageRequest entries. A finished page marks its entry loaded, and a load error marks it failed.
 * GET requests whose URL starts with the bridge prefix are answered by
 * ResourceCache.interceptRequest, with this client as the completion callback, and completion
 * reloads the page on the UI thread. The adapter sets the prefix from each URL passed to its
 * loadUrl. Links starting with "webviewjavascriptbridge" are consumed, and any other link is
 * reported to the listener as a user click.
 */
package com.elravo.fzmobile.cache;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.logging.Logger;

@SuppressWarnings("deprecation")
class JsWebViewClient extends WebViewClient implements ResourceCache.CompletionCallback
{
    private final WebViewAdapter webView;
    private final Logger logger;
    /**
     * Every URL starts with the empty string, so until setBridgePrefix is called any URL except
     * about:blank goes to the cache.
     */
    private String bridgePrefix = "";

    public JsWebViewClient(WebViewAdapter webView)
    {
        logger = Logger.getLogger("JSWebClient");

        if (null == webView)
        {
            throw new NullPointerException("WebView must not be null");
        }
        this.webView = webView;

        // Runs when the client is built, which the adapter does in its init.
        ResourceCache.evictOldFiles(webView.getContext());
    }


    private void reportLoadError(WebView view, int errorCode, String description, String failingUrl)
    {
        String message =
                MessageFormat
                        .format("Failed to load {0}, due to errorCode: {1}, description: {2}.",
                                failingUrl, errorCode, description);
        logger.warning(message);
        try
        {
            // If the failing URL does not parse, the pending lookup is skipped, but the listener
            // is still told of the error below.
            URI uri = new URI(failingUrl);

            // takePending removes the entry, so each request is settled at most once, either here
            // or in onPageFinished.
            PageRequest pendingRequest = webView.takePending(uri);
            if (null != pendingRequest)
            {
                pendingRequest.onFailed();
            }
        }
        catch (URISyntaxException e)
        {
        }

        webView.getListener().onLoadError(webView, failingUrl, errorCode);
    }

    @Override
    public void onComplete()
    {
        // View.post runs the reload on the view's UI thread, whatever thread reports completion.
        webView.post(new Runnable()
        {
            @Override
            public void run()
            {
                webView.reload();
            }
        });
    }

    /**
     * WebViewAdapter.loadUrl calls this before every load, so the prefix follows the most recently
     * loaded URL.
     */
    void setBridgePrefix(String prefix)
    {
        this.bridgePrefix = prefix;
    }


    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        webView.getListener().onPageFinished(webView, url);
        // Both listener calls fire for every finished page, before the pending request is settled.
        webView.getListener().onShowRequested(webView, url);

        try
        {
            URI uri = new URI(url);

            // Uses the same host-plus-path key as the error path. If the error path already took
            // the entry, this gets null and settles nothing.
            PageRequest pendingRequest = webView.takePending(uri);
            if (null != pendingRequest)
            {
                pendingRequest.onLoaded();
            }
        }
        catch (URISyntaxException e)
        {
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon)
    {
        super.onPageStarted(view, url, icon);

        webView.getListener().onPageStarted(webView, url, icon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);
        reportLoadError(view, errorCode, description, failingUrl);
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        // Both error callbacks end in reportLoadError, so failure handling stays in one place. Only
        // the page itself failing is a load error, and the superclass is not called, as it would
        // pass that failure on to the callback above as well.
        if (request.isForMainFrame())
        {
            reportLoadError(view, error.getErrorCode(), error.getDescription().toString(), request
                    .getUrl().toString());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
        // Only GET requests on API 21 and above are passed to the URL overload. Any other request
        // returns null, so the WebView loads it itself.
        if (Build.VERSION.SDK_INT >= 21 && "GET".equalsIgnoreCase(request.getMethod()))
        {
            return shouldInterceptRequest(view, request.getUrl().toString());
        }
        return null;
    }

    @Deprecated
    @TargetApi(11)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        if (Build.VERSION.SDK_INT >= 11 && //
                !url.equals("about:blank") && //
                url.startsWith(bridgePrefix))
        {
            return ResourceCache.interceptRequest(view.getContext(), Uri.parse(url), this);
        }
        else
        {
            return null;
        }
    }

    /**
     * URLs with the "webviewjavascriptbridge" prefix are consumed instead of being loaded; any
     * other is a link the user followed.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (!url.startsWith("webviewjavascriptbridge"))
        {
            webView.getListener().onUserClick(webView, url, null);
        }
        // Returning true stops the WebView from loading a bridge URL. Returning false lets any
        // other URL load as usual.
        return url.startsWith("webviewjavascriptbridge");
    }

}
