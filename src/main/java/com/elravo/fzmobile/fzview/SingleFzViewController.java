/*
 * Drives the single view, a web view filled with HTML from storage or from loadHtml, using the
 * host as base URL. Scripts sent through executeJsSafely are queued until the page posts
 * fzclient_ready and are then flushed under the queue's lock. The showView and hideView commands
 * from JavaScript toggle the view. The init event goes through the view's controller, either at
 * once or deferred by postInit until the hidden view reports ready.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.elravo.fzmobile.common.Mutable;
import com.elravo.fzmobile.fzview.observer.PrivateEventsObserver;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

class SingleFzViewController extends BaseFzViewController implements JSWebViewListener, PrivateEventsObserver {
    private static final String JS_EVENT_NAME = "openSingleView";
    /**
     * The two init payloads differ only in doNotLoadData.
     */
    private static final String JS_EVENT_INIT = "{\"entryPoint\": \"news\", \"doNotLoadData\": false, \"showSplash\": true}";
    private static final String JS_EVENT_SPECIAL_INIT = "{\"entryPoint\": \"news\", \"doNotLoadData\": true, \"showSplash\": true}";
    private static final String COMMAND_SHOW_VIEW = "showView";
    private static final String COMMAND_HIDE_VIEW = "hideView";
    private static final String FZCLIENT_READY_MESSAGE = "fzclient_ready";
    private static final String STORAGE_SAVE_KEY = "singleView";

    /**
     * Hash of the last loaded HTML; starting at the empty string's hash means a first load of null
     * or empty content does nothing.
     */
    private int htmlHash = "".hashCode();
    private List<String> jsToExecute = Collections.synchronizedList(new LinkedList<String>());
    /**
     * One-shot task set by postInit and run when the hidden view posts fzclient_ready.
     */
    private Runnable postHiddenInit = null;

    private volatile Mutable<Boolean> singleWebViewLoaded = new Mutable<Boolean>(false);

    private final Logger logger = Logger.getLogger("SingleFzViewController");

    public SingleFzViewController(FzView parent) {
        super(parent);
        parent.getController().addObserver(this);
        // The bridge is attached once here rather than after each page load, because
        // onPageFinished is empty.
        getWebView().addJavascriptInterface(this, "FzClient");
    }

    public void executeJsSafely(String script) {
        // Checked and queued under the queue's lock, so a flush cannot pass between the two.
        synchronized (jsToExecute) {
            if (!singleWebViewLoaded.get()) {
                jsToExecute.add(script);
            } else {
                getWebView().executeJs(script);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        JSWebView webViewSingle = getWebView();
        if (webViewSingle.getVisibility() == View.VISIBLE) {
            webViewSingle.executeJs("HistoryBack()");
            return true;
        }
        return false;
    }

    @Override
    public void onErrorOccured(JSWebView view, String url, int errorCode) {
        logger.log(Level.SEVERE, MessageFormat.format("Http error {0} occured on loading url {1}", errorCode, url));
    }

    @Override
    public void onJsMessage(String sender, String method) {
        // A ready message from the hidden controller runs any deferred init; this view's own ready
        // message flushes its queued scripts.
        if (sender.equals(HiddenFzViewController.class.getName())) {
            if (method.equals(FZCLIENT_READY_MESSAGE)) {
                if (postHiddenInit != null) {
                    postHiddenInit.run();
                }
            }
        } else if (sender.equals(this.getClass().getName())) {
            if (method.equals(FZCLIENT_READY_MESSAGE)) {
                synchronized (jsToExecute) {
                    singleWebViewLoaded.set(true);
                    for (String script : jsToExecute) {
                        executeJs(script);
                    }
                    jsToExecute.clear();
                }
            }
        }
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {

    }

    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {

    }

    @Override
    protected void command(String action, JSONArray data) {
        if (COMMAND_SHOW_VIEW.equals(action)) {
            showView();
        } else if (COMMAND_HIDE_VIEW.equals(action)) {
            hideView();
        } else {
            super.command(action, data);
        }
    }

    @Override
    protected JSWebView getWebView() {
        return getFzView().getWebViewSingle();
    }

    void hideView() {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().setVisibility(View.INVISIBLE);
                getWebView().requestLayout();
                // Observers are told onHide from the UI thread after the view is hidden.
                getFzView().getObservable().onHide();

            }
        });
    }

    boolean isLoaded() {
        return singleWebViewLoaded.get();
    }

    /**
     * The result reflects whether stored HTML exists, even when the load is skipped for unchanged
     * content.
     */
    boolean loadFromStorage() {
        String html = IoHelper.getProperty(getContext(), STORAGE_SAVE_KEY, null);
        loadHtmlImpl(html, false);
        return !TextUtils.isEmpty(html);
    }

    void loadHtml(String html) {
        // Forces a reload even when the content hash is unchanged.
        loadHtmlImpl(html, true);
    }

    void postInit() {
        postHiddenInit = new Runnable() {
            @Override
            public void run() {
                sendInit();
                // Cleared after running, so the init is sent at most once per postInit.
                postHiddenInit = null;
            }
        };
    }

    void sendInit() {
        getFzView().getController().launchEvent(JS_EVENT_NAME, JS_EVENT_INIT);
    }

    void sendSpecialInit() {
        getFzView().getController().launchEvent(JS_EVENT_NAME, JS_EVENT_SPECIAL_INIT);
    }

    void showView() {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The main view is closed before this view is shown, and observers get onShow
                // first.
                closeFunzay();
                getFzView().getObservable().onShow();
                getWebView().setVisibility(View.VISIBLE);
                getWebView().requestLayout();
                getWebView().requestFocus(View.FOCUS_DOWN);
            }
        });
    }

    private void loadHtmlImpl(String html, boolean isTextChanged) {
        final String finalHtmlData = (html == null) ? "" : html;
        // Skip reloading the same content unless a reload is forced
        if (!isTextChanged && (finalHtmlData.hashCode() == htmlHash)) {
            return;
        }
        htmlHash = finalHtmlData.hashCode();
        // Reset before loading, so scripts queue until the new page reports ready.
        singleWebViewLoaded.set(false);
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Empty content loads a blank page instead of empty data.
                if (finalHtmlData.length() == 0) {
                    getWebView().loadUrl("about:blank");
                } else {
                    // Using the host as base URL makes relative links in the HTML resolve against
                    // the host.
                    getWebView().loadDataWithBaseURL(
                            getFzView().getHost().toString(),
                            finalHtmlData,
                            "text/html",
                            "UTF-8",
                            null
                    );
                }
            }
        });
    }
}
