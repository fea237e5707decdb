/*
 * Runs event pages in the event web view one at a time and reports each request's outcome to a
 * JavaScript callback in the hidden web view. A request is refused while pushes are locked,
 * another event is shown or pending, the loading screen, main view or single view is up, or a
 * native window is active. Refused URLs that pass the first check but reach showEventImpl while it
 * is busy wait in a FIFO queue. The page itself calls showEvent through the FzClient bridge to
 * become visible and closeEvent to go away, which starts the next queued URL. pushLock starts at
 * 1, so nothing shows until unlockPushes is called.
 */
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

class EventViewController extends BaseFzViewController implements JSWebViewListener {
    /**
     * Result codes passed as the only argument to the stored JavaScript callback.
     */
    public static final int EventStatusCodeOk = 200;
    public static final int EventStatusCodeErrorFunzayShown = 120;
    public static final int EventStatusCodeErrorEventShown = 121;
    public static final int EventStatusCodeErrorEventsNotAllowed = 122;
    public static final int EventStatusCodeErrorRendererNotLoaded = 123;

    private final Logger logger = Logger.getLogger("EventViewController");
    /**
     * URLs waiting while an event is shown or showing is blocked; showFromQueue starts only one,
     * and the next waits for its closeEvent.
     */
    private ConcurrentLinkedQueue<String> pushQueue = new ConcurrentLinkedQueue<String>();
    /**
     * Set when showEventImpl starts a load and cleared by closeEvent, so at most one event page is
     * loaded at a time.
     */
    private volatile boolean pushShown = false;
    /**
     * Set when the page asked to be shown while blocked; unlockPushes replays that request once
     * the lock count reaches zero.
     */
    private volatile boolean needToShow = false;
    /**
     * Nesting counter: each lockPushes needs a matching unlockPushes, and the initial 1 needs one
     * extra unlock before any event can run.
     */
    private volatile int pushLock = 1;
    /**
     * One-shot JavaScript function name, consumed and cleared by callbackShowEvent.
     */
    private String callbackJS = null;

    public EventViewController(FzView parent) {
        super(parent);
    }

    @JavascriptInterface
    public void closeEvent() {
        // Cleared before the UI work so showFromQueue below can start the next event past the
        // pushShown check; a show request of the closed event is dropped with it.
        pushShown = false;
        needToShow = false;
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSWebView webViewEvent = getWebView();
                    // Blank page drops the event content before the view is hidden and paused.
                    webViewEvent.loadUrl("about:blank");
                    webViewEvent.setVisibility(View.INVISIBLE);
                    webViewEvent.requestLayout();
                    pauseWebView();
                    setHardwareLayerEnabled(false);

                    getFzView().getObservable().onOfferHide();
                    // Runs on the UI thread after the hide, so the next queued URL loads into the
                    // emptied view.
                    showFromQueue();
                    logger.log(Level.FINE, "closeEvent");
                } catch (RuntimeException ex) {
                    logger.log(Level.SEVERE, "Some error at EventViewController.closeEvent", ex);
                }
            }
        });
    }

    @JavascriptInterface
    public void showEvent() {
        // Same blocking conditions as the start of isEventAvailable, minus the native window
        // check; the request is kept rather than dropped.
        if (pushLock > 0 || getFzView().getControllerLoading().isShown() || getFzView().getWebViewMain().getVisibility() == View.VISIBLE || getFzView().getWebViewSingle().isShown()) {
            needToShow = true;
            return;
        }
        needToShow = false;
        logger.log(Level.FINE, "showEvent");
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().setVisibility(View.VISIBLE);
                getWebView().requestLayout();
                getFzView().requestLayout();
                getFzView().requestFocus();
                getWebView().requestFocus();
                getFzView().getObservable().onOfferShow();
            }
        });
    }

    public void lockPushes() {
        pushLock++;
    }

    /**
     * Clamped at zero because showEventImpl tests pushLock != 0 while the other checks test > 0; a
     * negative count would block there but pass elsewhere.
     */
    public void unlockPushes() {
        pushLock--;

        if (pushLock < 0) {
            pushLock = 0;
        }

        // Once unlocked, an event page that already asked to be shown is made visible; otherwise
        // the next queued URL is started.
        if (pushLock == 0) {
            if (needToShow) {
                showEvent();
            } else {
                showFromQueue();
            }
        }

    }

    /**
     * Проверяет доступны ли ивенты.
     */
    private boolean isEventAvailable() {
        // Checks run in order and the first failure sends its code; a shown or pending event and
        // an active native window both report 121.
        if (pushLock > 0) {
            callbackShowEvent(EventStatusCodeErrorEventsNotAllowed);
        } else if (pushShown || needToShow) {
            callbackShowEvent(EventStatusCodeErrorEventShown);
        } else if (getFzView().getControllerLoading().isShown() || getFzView().getWebViewMain().getVisibility() == View.VISIBLE || getFzView().getWebViewSingle().isShown()) {
            callbackShowEvent(EventStatusCodeErrorFunzayShown);
        } else if (NativeHelper.isNativeWindowActive()) {
            callbackShowEvent(EventStatusCodeErrorEventShown);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Показывает событие по адресу, если показ событий сейчас доступен.
     *
     * @param url        Адрес страницы события.
     * @param callbackJS Callback функция, вызываемая после показа окна.
     *                   Функция получает только код события
     */
    void showEvent(String url, String callbackJS) {
        // Stored before the check, so a refused request still reaches its callback with the error
        // code.
        this.callbackJS = callbackJS;

        if (!isEventAvailable())
            return;

        showEventImpl(url);
        // OK is sent as soon as the load is scheduled, before the page calls showEvent to become
        // visible.
        callbackShowEvent(EventStatusCodeOk);
    }

    /**
     * Запускает нативный скрипт события, если показ событий сейчас доступен.
     *
     * @param script      Имя скрипта события.
     * @param scriptValue Параметры, передаваемые скрипту.
     * @param callbackJS  Callback функция, вызываемая после показа окна.
     *                    Функция получает только код события
     */
    void showNativeEvent(String script, String scriptValue, String callbackJS) {
        // An empty name counts as no callback.
        this.callbackJS = "".equals(callbackJS) ? null : callbackJS;

        if (!isEventAvailable())
            return;

        // No OK code is sent here, so a stored callback stays set until a later callbackShowEvent
        // uses it.
        NativeHelper.runScriptResource(script, scriptValue);
    }

    void showEventImpl(final String url) {
        // Unlike isEventAvailable, the single view is not checked here, and a busy state queues
        // the URL instead of reporting an error.
        if (pushShown || pushLock != 0 || getFzView().getControllerLoading().isShown() || getFzView().getWebViewMain().getVisibility() == View.VISIBLE) {
            pushQueue.offer(url);
            return;
        }

        // Set before posting to the UI thread, so a second call arriving before the load starts is
        // queued.
        pushShown = true;

        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSWebView webViewEvent = getWebView();
                resumeWebView();

                try {
                    webViewEvent.loadUrlWithAjax(new URI(url));
                } catch (URISyntaxException ex) {
                    logger.log(Level.SEVERE, "Unexpected exception", ex);
                    // Closed as a load error would, so the queue goes on.
                    closeEvent();
                }
            }
        });
    }

    /**
     * Вызов Callback события после показа (ошибки) ивента по {@link #showEvent(String, String)}.
     *
     * @param resultCode код результата события, одна из констант {@link #EventStatusCodeOk} и тд.
     */
    void callbackShowEvent(int resultCode) {
        // Without a stored callback the result is dropped.
        if (callbackJS == null)
            return;

        // For example a callback named onEv with code 121 gives ";onEv(121);"; all codes are below
        // 1000, so MessageFormat adds no grouping separator.
        String jsCode = MessageFormat.format(";{0}({1});", callbackJS, resultCode);
        // Runs in the hidden web view, which holds the caller's JavaScript.
        getFzView().getControllerHidden().executeJs(jsCode);

        // Cleared so each request's callback fires at most once.
        callbackJS = null;
    }

    private void showFromQueue() {
        if (pushQueue.isEmpty())
            return;

        showEventImpl(pushQueue.poll());
    }

    @Override
    public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(JSWebView view, String url) {
        // Re-attached after every page load, exposing closeEvent and showEvent to the page as
        // FzClient.
        getWebView().addJavascriptInterface(this, "FzClient");
    }

    @Override
    public void onErrorOccured(JSWebView view, String url, int errorCode) {
        // A failed load is closed like a normal close, which also lets the queue move on.
        closeEvent();
    }

    @Override
    public boolean onBackPressed() {
        // Back asks the page to close itself and is always consumed.
        executeJs(";closeEvent();");
        return true;
    }

    @Override
    protected JSWebView getWebView() {
        return getFzView().getWebViewEvent();
    }
}
