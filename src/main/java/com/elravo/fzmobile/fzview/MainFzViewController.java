/*
 * Loads and shows the main web view for a requested location and tracks each load's error and
 * cancel state. A load starts with showFunzai and stays invisible until the page sends
 * main_view_ready, which shows it and hides the loading screen. cancelLoading marks the load
 * cancelled; the next page finish or ready message then closes the view through onCancel. Errors
 * from the current host show a localized error page, except 401, which goes to retry. retry
 * reloads the current URI when the service reports a login, and otherwise restarts the service and
 * hides the view.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.fzview.observer.PrivateEventsObserver;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

class MainFzViewController extends BaseFzViewController implements JSWebViewListener, PrivateEventsObserver {

    private final Logger logger = Logger.getLogger("MainFzViewController");

    /**
     * NOT_CANCELLED is a normal load; CANCELLED_FZ_NOT_HIDDEN means cancelLoading ran but the view
     * is not closed yet; CANCELLED_FZ_HIDDEN means onCancel has closed it.
     */
    enum CancelledState {
        NOT_CANCELLED,
        CANCELLED_FZ_NOT_HIDDEN,
        CANCELLED_FZ_HIDDEN;
    }

    private volatile boolean errorOccured = false;
    private volatile CancelledState cancelled;
    private volatile URI currentUri;
    /**
     * Keeps the cancel handling in onPageFinished to once per load; reset by showFunzai and retry.
     */
    private volatile boolean pageLoadFinishProcessed;

    public MainFzViewController(FzView parent) {
        super(parent);
        parent.getController().addObserver(this);
    }

    public void showFunzai(Constants.Location location, String comeFrom) {
        errorOccured = false;
        cancelled = CancelledState.NOT_CANCELLED;
        // Resets the per-load state before the new URI is stored and loaded.
        pageLoadFinishProcessed = false;

        final JSWebView webViewMain = getWebView();

        resumeWebView();

        try {
            URI uri = getMainViewUri(location, comeFrom);
            currentUri = uri;
            webViewMain.loadUrlWithAjax(uri);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error occured on showFunzai", ex);
            // If the URI cannot be built or loaded, the loading screen is hidden and observers get
            // onHide.
            getFzView().getControllerLoading().hide();
            getFzView().getObservable().onHide();
        }
    }

    public void hideFunzai() {
        JSWebView webViewMain = getWebView();
        webViewMain.loadUrl("about:blank");
        webViewMain.setVisibility(View.INVISIBLE);
        webViewMain.requestLayout();
        getFzView().getControllerMain().pauseWebView();
    }

    /**
     * Resets error and cancel state without starting a load.
     */
    public void waitingFunzai() {
        errorOccured = false;
        cancelled = CancelledState.NOT_CANCELLED;
    }

    @Override
    public void onJsMessage(String sender, String method) {
        if (!sender.equals(this.getClass().getName())) {
            return;
        }
        if (method.equals("main_view_ready")) {
            onPageFinishedImpl();
        }
    }

    void cancelLoading() {
        // Only marks the cancel and stops loading; the view is closed later from onPageFinished or
        // onPageFinishedImpl.
        cancelled = CancelledState.CANCELLED_FZ_NOT_HIDDEN;
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().stopLoading();
            }
        });
    }

    @Override
    protected void executeJs(final String script) {
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read on the UI thread, where the web view's URL can be queried.
                String currentUrl = getFzView().getWebViewMain().getUrl();
                // Nothing is loaded yet, so there is no page to run the script in
                if (currentUrl == null || currentUrl.equals("")) {
                    return;
                }
                MainFzViewController.super.executeJs(script);
            }
        });
    }

    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
    }


    @Override
    public void onPageFinished(JSWebView view, String url) {
        // Ignores the blank page loaded by hideFunzai.
        if ("about:blank".equals(url)) {
            return;
        }

        // The local assets page: a pending cancel is completed and the loading screen is hidden,
        // without the host checks below.
        if ("file://android_assets/".equals(url)) {
            if (cancelled == CancelledState.CANCELLED_FZ_NOT_HIDDEN) {
                onCancel();
            }
            getFzView().getControllerLoading().hide();
            return;
        }

        getWebView().addJavascriptInterface(this, "FzClient");

        try {
            String myUrl = new URI(url).getPath();
            String clansUrl = Constants.Location.PAGE_CLANS.toString();
            if (myUrl != null && myUrl.startsWith(clansUrl)) {
                Context context = getContext();
                float deviceDensity = context.getResources().getDisplayMetrics().density;

                // For example density 2 and a view of 1080 by 1920 give max(1024/1080*2,
                // 768/1920*2) = max(1.896, 0.8) = 1.896.
                float scale = Math.max(1024.0f / getWebviewWidth() * deviceDensity, 768.0f / getWebviewHeight() * deviceDensity);


                getFzView().getControllerMain().scaleWebView(scale);
            }
        } catch (URISyntaxException ex) {
            logger.log(Level.WARNING, "Can't parse main view url", ex);
        }


        // The first error-free finish of a page on the current host only completes a pending
        // cancel; showing waits for main_view_ready.
        if (!errorOccured && currentUri != null && url.contains(currentUri.getHost()) && !pageLoadFinishProcessed) {
            pageLoadFinishProcessed = true;
            if (cancelled == CancelledState.CANCELLED_FZ_NOT_HIDDEN) {
                onCancel();
            }
        }
    }

    /**
     * Runs on main_view_ready: shows the view unless the load was cancelled, and hides the loading
     * screen either way.
     */
    private void onPageFinishedImpl() {
        if (cancelled == CancelledState.NOT_CANCELLED) {
            getFzView().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWebView().setVisibility(View.VISIBLE);
                    getWebView().requestLayout();
                    getWebView().requestFocus(View.FOCUS_DOWN);
                }
            });
        } else {
            onCancel();
        }
        getFzView().getControllerLoading().hide();
    }

    private void onCancel() {
        // State is set before closing, so the CANCELLED_FZ_NOT_HIDDEN checks in onPageFinished no
        // longer match.
        cancelled = CancelledState.CANCELLED_FZ_HIDDEN;
        closeFunzay();
    }

    @Override
    public void onErrorOccured(JSWebView view, String url, int errorCode) {
        // Errors from other hosts, or after a cancel, are ignored; a 401 is retried, not shown.
        if (url.contains(currentUri.getHost()) && cancelled == CancelledState.NOT_CANCELLED) {
            if (errorCode == 401) {
                retry();
                return;
            }
            errorOccured = true;
            // errorCode 2 selects localized string 1 and any other code selects string 2.
            showErrorPage(LocalizedStrings.get(errorCode == 2 ? 1 : 2));
        }
    }

    @Override
    public boolean onBackPressed() {
        JSWebView webViewMain = getWebView();
        if (webViewMain.getVisibility() == View.VISIBLE) {
            // Back is passed to the page's history while the main view is visible.
            webViewMain.executeJs("HistoryBack()");
            return true;
        }
        return false;
    }

    @Override
    @JavascriptInterface
    public void retry() {
        FzServiceInterface service = getFzView().getFzService();

        try {
            // A logged-in service only needs a reload of the current URI; a null service, no login
            // or a RemoteException falls through to a service restart.
            if (service != null && service.isLoggedIn()) {
                logger.log(Level.FINE, "retry only reload");
                getFzView().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorOccured = false;
                        pageLoadFinishProcessed = false;
                        JSWebView webViewMain = getWebView();
                        resumeWebView();
                        webViewMain.loadUrlWithAjax(currentUri);
                        // Kept invisible until main_view_ready shows it again.
                        webViewMain.setVisibility(View.INVISIBLE);
                    }
                });
                getFzView().getControllerLoading().showPrevious();
                return;
            }
        } catch (RemoteException e) {
        }

        logger.log(Level.FINE, "retry with restart service");

        final Context context = getFzView().getContext();
        Intent intent = new Intent(context, FzService.class);
        // Starts the service and hides the main view; the loading screen is brought back in both
        // branches.
        context.startService(intent);

        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getFzView().getControllerMain().hideFunzai();
            }
        });

        getFzView().getControllerLoading().showPrevious();
        return;
    }

    boolean isErrorPage() {
        return errorOccured;
    }

    @Override
    protected JSWebView getWebView() {
        return getFzView().getWebViewMain();
    }
}
