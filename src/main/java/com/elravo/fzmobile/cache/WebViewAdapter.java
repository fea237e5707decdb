/*
 * A WebView subclass that sets itself up for a JavaScript app. Setup installs the bridge
 * WebViewClient and the chrome client, and turns on JavaScript and DOM storage. It also turns on
 * the app cache in the cache directory, makes the background transparent, removes scroll bars and
 * zoom, and takes focus on touch. Each loadUrl stores the part of the URL before its path as the
 * client's bridge prefix, which decides which requests go to ResourceCache. Pending PageRequest
 * entries are keyed by host and path, and the client takes them out when a page finishes or fails.
 * injectScript runs JavaScript on the main thread as a javascript: URL. The listener starts as a
 * shared default and can be replaced once.
 */
package com.elravo.fzmobile.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class WebViewAdapter extends WebView
{
    /**
     * Stays null when init returns early in edit mode, and loadUrl uses it without a check.
     */
    private volatile JsWebViewClient bridgeClient;
    /**
     * Bound to the main looper; injectScript posts to it. It is also null in edit mode.
     */
    private Handler mainHandler;
    private Map<String, PageRequest> pendingRequests;

    /**
     * Shared by every instance; setListener tells the default apart by identity.
     */
    private static WebViewListener defaultListener = new DefaultWebViewListener();
    private WebViewListener listener;

    /**
     * All three constructors set the map and the default listener and then run the same init.
     */
    public WebViewAdapter(Context context)
    {
        super(context);
        pendingRequests = new HashMap<String, PageRequest>();
        listener = defaultListener;
        init();
    }

    public WebViewAdapter(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        pendingRequests = new HashMap<String, PageRequest>();
        listener = defaultListener;
        init();
    }

    public WebViewAdapter(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        pendingRequests = new HashMap<String, PageRequest>();
        listener = defaultListener;
        init();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void init()
    {
        // Skip setup when rendered in the layout editor
        if (isInEditMode())
        {
            return;
        }

        // Built first, because setWebViewClient installs this same instance and loadUrl later
        // updates its prefix.
        bridgeClient = new JsWebViewClient(this);

        mainHandler = new Handler(Looper.getMainLooper());

        // Install the WebViewClient
        setWebViewClient(bridgeClient);
        setWebChromeClient(new JsWebChromeClient(this));

        // Disabling scroll bars
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // Disabling background default white color
        setBackgroundColor(Color.TRANSPARENT);

        // Falls back to the external cache directory. If both are null, the app cache path,
        // database path, file access and app cache are all skipped, but DOM storage and the rest
        // of the settings below are still applied.
        File cacheDir = getContext().getCacheDir();
        if (null == cacheDir)
        {
            cacheDir = getContext().getExternalCacheDir();
        }
        if (null != cacheDir)
        {
            // Below API 18 the app cache size limit is set to Long.MAX_VALUE.
            if (Build.VERSION.SDK_INT < 18)
            {

                getSettings().setAppCacheMaxSize(Long.MAX_VALUE);

            }
            getSettings().setAppCachePath(cacheDir.getAbsolutePath());

            File databaseDir = getContext().getFilesDir();
            // The database path is set only below API 19, as a "databases" folder inside the files
            // directory.
            if (null != databaseDir && (Build.VERSION.SDK_INT < 19))
            {
                databaseDir = new File(databaseDir.getPath(), "databases");
                getSettings().setDatabasePath(databaseDir.getAbsolutePath());
            }


            getSettings().setAllowFileAccess(true);

            getSettings().setAppCacheEnabled(true);
        }
        getSettings().setDomStorageEnabled(true);

        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        getSettings().setSupportZoom(false);
        getSettings().setBuiltInZoomControls(false);

        getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT < 18)
        {
            getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        }

        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        if (Build.VERSION.SDK_INT >= 17)
        {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Installing the focus-on-touch listener
        installTouchListener();
    }


    private String pendingKey(URI uri)
    {
        if (null == uri)
        {
            throw new NullPointerException("uri must not be null");
        }
        return uri.getHost() + uri.getPath();
    }


    @SuppressLint({"ClickableViewAccessibility"})
    private void installTouchListener()
    {
        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Focus is requested on both press and release. Returning false leaves the event
                // to the WebView's normal touch handling.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus())
                        {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    private void executeJs(String js)
    {
        // Escape '%' so the javascript: URL is not percent-decoded
        String fixedJS = js.replace("%", "%25");
        // The pattern has no quotes, so MessageFormat inserts the script unchanged after
        // "javascript:". Calling super.loadUrl skips the prefix update in this class's loadUrl, so
        // injected scripts do not change which requests are cached.
        super.loadUrl(MessageFormat.format("javascript:{0}", fixedJS));
    }

    PageRequest takePending(URI uri)
    {
        if (null == uri)
        {
            throw new NullPointerException("uri must not be null");
        }

        PageRequest request = null;
        String key = pendingKey(uri);

        // Returns null when there is no entry. Removing the entry means a second call for the same
        // page gets null.
        if (pendingRequests.containsKey(key))
        {
            request = pendingRequests.get(key);
            pendingRequests.remove(key);
        }

        return request;
    }

    public void injectScript(final String script)
    {
        // Null or empty scripts are ignored, since TextUtils.isEmpty covers both.
        if (!TextUtils.isEmpty(script))
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {

                    // Only below API 19 and while visible is the keyboard height measured. It is
                    // the root height minus the visible frame height, and is counted only when the
                    // frame spans the full root width.
                    boolean standardKB =
                            Build.VERSION.SDK_INT < 19 && getVisibility() == View.VISIBLE;
                    int keyBoardHeight = 0;
                    if (standardKB)
                    {
                        Rect r = new Rect();
                        getWindowVisibleDisplayFrame(r);
                        // We could be in keyboard transition mode, let's make sure its for real
                        if (r.width() == getRootView().getWidth())
                        {
                            keyBoardHeight = getRootView().getHeight() - r.height();
                        }
                    }

                    executeJs(script);

                    // For example, a root height of 1920 and a visible frame height of 1200 give
                    // 720, which is over 100 pixels, so after the script runs the soft keyboard is
                    // asked to show again.
                    if (keyBoardHeight > 100)
                    {
                        ((InputMethodManager) getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE)).showSoftInput(
                                WebViewAdapter.this, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });

        }
    }

    WebViewListener getListener()
    {
        return listener;
    }

    @Override
    public void loadUrl(String url)
    {
        // The path as written (percent-encoded), looked for after the scheme's "//", so that a root
        // path "/" is not matched there.
        String path = Uri.parse(url).getEncodedPath();
        String prefix = path != null ? url.substring(0, url.indexOf(path, url.indexOf("//") + 2)) : "";
        // Set before super.loadUrl, so requests made by this load are matched against the new
        // prefix.
        bridgeClient.setBridgePrefix(prefix);
        super.loadUrl(url);
    }


    @Override
    public void loadUrl(String url, Map<String, String> headers)
    {
        // Same prefix rule as the one-argument loadUrl.
        String path = Uri.parse(url).getEncodedPath();
        String prefix = path != null ? url.substring(0, url.indexOf(path, url.indexOf("//") + 2)) : "";
        bridgeClient.setBridgePrefix(prefix);
        super.loadUrl(url, headers);
    }

    public void setListener(WebViewListener listener)
    {
        // The default check comes first, so a second call throws even when the new listener is
        // valid. A null listener is refused only while the default is still set.
        if (this.listener != defaultListener)
        {
            throw new UnsupportedOperationException("must be default listener");
        }

        if (null == listener)
        {
            throw new NullPointerException("listener must not be null");
        }
        this.listener = listener;
    }
}
