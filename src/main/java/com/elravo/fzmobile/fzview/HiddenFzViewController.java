/*
 * Keeps a hidden web view loaded with the host's /scripts page, which runs the app's background
 * JavaScript. When a load fails, a background thread waits with a growing delay and reloads.
 * Scripts sent through executeJsSafely are queued until the page posts fzclient_ready. Then the
 * start script runs, the single view reloads from storage and the queue is flushed, all under the
 * queue's lock. The page also reports push token update results, which are stored through
 * PushRegistrar.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;

import com.elravo.fzmobile.fzview.observer.PrivateEventsObserver;
import com.elravo.fzmobile.gcm.PushRegistrar;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class HiddenFzViewController extends BaseFzViewController implements JSWebViewListener, PrivateEventsObserver {
    /**
     * JavaScript calls made into the hidden page for view readiness, pause, resume and start.
     */
    public static final String HIDDEN_VW_MVW_READY_JS = "onJSWebViewReady();";
    public static final String HIDDEN_VW_PAUSE_JS = "onSDKPause();";
    public static final String HIDDEN_VW_RESUME_JS = "onSDKResume();";
    public static final String HIDDEN_VW_START_JS = "onSDKStart();";

    /**
     * Retry delay grows by this factor after each failure: 5000 ms, then 7500, then 11250, and so
     * on up to the 60000 ms cap.
     */
    private static final float LOAD_TIMEOUT_STEP = 1.5f;
    private static final long MIN_LOAD_TIMEOUT_MS = 5 * 1000;
    private static final long MAX_LOAD_TIMEOUT_MS = 60 * 1000;

    private final Logger logger = Logger.getLogger("HiddenFzViewController");

    /**
     * False from the start of each load until the page posts fzclient_ready.
     */
    private volatile boolean hiddenWebViewLoaded = false;

    private volatile long loadTimeout = MIN_LOAD_TIMEOUT_MS;

    /**
     * Also used as the lock that pairs the loaded check with queueing or flushing.
     */
    private List<String> jsToExecute = Collections.synchronizedList(new LinkedList<String>());

    public HiddenFzViewController(FzView parent) {
        super(parent);
        // Registers for JavaScript messages delivered through onJsMessage.
        parent.getController().addObserver(this);
    }

    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {
        getWebView().addJavascriptInterface(this, "FzClient");
    }

    @Override
    public void onErrorOccured(JSWebView view, String url, int errorCode) {
        // A separate thread, so the sleep does not block the UI thread; the reload itself is
        // posted back to the UI thread.
        Thread repeateThread = new Thread() {
            @Override
            public void run() {
                SystemHelper.sleep(loadTimeout);
                // The compound assignment casts the float product back to long, for example 5000 *
                // 1.5 = 7500.
                loadTimeout *= LOAD_TIMEOUT_STEP;
                if (loadTimeout > MAX_LOAD_TIMEOUT_MS) {
                    loadTimeout = MAX_LOAD_TIMEOUT_MS;
                }
                // Skips the reload if the view is no longer alive after the wait.
                if (getFzView().isAlive()) {
                    getFzView().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadHiddenWebviewUrl();
                        }
                    });
                }
            }
        };
        repeateThread.start();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void onResume() {
        // Pause and resume are dropped, not queued, while the page is not ready.
        if (hiddenWebViewLoaded) {
            getFzView().getWebViewHidden().executeJs(HIDDEN_VW_RESUME_JS);
        }
    }

    public void onPause() {
        if (hiddenWebViewLoaded) {
            getFzView().getWebViewHidden().executeJs(HIDDEN_VW_PAUSE_JS);
        }
    }

    public void loadHiddenWebviewUrl() {
        URI hiddenWebviewUri = getHiddenWebViewUri();
        // Reset before loading so scripts queue until the new page reports ready again.
        hiddenWebViewLoaded = false;
        getFzView().getWebViewHidden().loadUrl(hiddenWebviewUri.toString());

    }

    public void executeJsSafely(String script) {
        // Checked and queued under the queue's lock, so a flush cannot pass between the two.
        synchronized (jsToExecute) {
            if (!hiddenWebViewLoaded) {
                jsToExecute.add(script);
            } else {
                getWebView().executeJs(script);
            }
        }
    }

    @Override
    public void onJsMessage(String sender, String method) {
        // Only messages addressed to this controller's class are handled.
        if (!sender.equals(this.getClass().getName())) {
            return;
        }
        if (method.equals("fzclient_ready")) {
            // The start script is sent before the queued scripts.
            executeJs(HiddenFzViewController.HIDDEN_VW_START_JS);
            synchronized (jsToExecute) {
                hiddenWebViewLoaded = true;
                // The single view's stored HTML is loaded inside the same lock that flips the
                // loaded flag.
                getFzView().getControllerSingle().loadFromStorage();
                for (String script : jsToExecute) {
                    executeJs(script);
                }
                jsToExecute.clear();
            }
        } else if (method.equals("rpc_token_update_error")) {
            PushRegistrar.setRegisteredOnServer(getContext(), false);
        } else if (method.equals("rpc_token_update_sucess")) {
            PushRegistrar.setRegisteredOnServer(getContext(), true);
        }
    }

    boolean isLoaded() {
        return hiddenWebViewLoaded;
    }

    private URI getHiddenWebViewUri() {
        URI uri = null;
        try {
            // The absolute path replaces any path of the host URI; on failure this returns null.
            uri = getFzView().getHost().resolve("/scripts");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unexpected exception at FzView.loadHiddenWebviewUrl", ex);
        }
        return uri;
    }

    @Override
    protected JSWebView getWebView() {
        return getFzView().getWebViewHidden();
    }
}
