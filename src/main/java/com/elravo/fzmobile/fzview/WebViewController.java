/*
 * Joins native code and the overlay page in a WebView. It is exposed to the page as "FzClient",
 * whose command method parses {method, params} JSON and runs the matching JsCommand. It sends
 * native state to the page as FZ.Events.Dispatcher.trigger scripts. Two flags gate delivery:
 * onJsMessage sets initDone on "fzclient_loaded" and sdkReady on "fzclient_ready". sendScript
 * queues scripts until ready, and the ready message flushes the queue. Confirmation scripts are
 * kept by id, saved to storage, replayed on ready and resume, and removed when their id comes
 * back.
 */
package com.elravo.fzmobile.fzview;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.BundleAssets;
import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.common.ValueHolder;
import com.elravo.fzmobile.exceptions.ApiException;
import com.elravo.fzmobile.cache.WebViewAdapter;
import com.elravo.fzmobile.cache.WebViewListener;
import com.elravo.fzmobile.utils.DeviceInfo;
import com.elravo.fzmobile.utils.StreamUtils;
import com.elravo.fzmobile.http.HttpException;
import com.elravo.fzmobile.fzview.observer.ObserverSet;
import com.elravo.fzmobile.jsactions.JavaPathValidator;
import com.elravo.fzmobile.jsactions.OpenExternalUrlController;
import com.elravo.fzmobile.service.GameValuesProvider;

import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own EventListener and ViewStateListener; the constructor registers it with both, so
 * handleBackPress, onPaused and onResumed follow the view's lifecycle.
 */
public class WebViewController implements WebViewListener, FzView.ViewStateListener, EventListener {

    private FzView view;
    private Handler handler;
    private final Logger logger = Logger.getLogger("WebViewController");
    private boolean eventsAllowed = false;
    private JSONObject initState = null;
    private volatile ValueHolder<Boolean> initDone = new ValueHolder<Boolean>(false), sdkReady = new ValueHolder<Boolean>(false);
    private ObserverSet<EventListener> observers = new ObserverSet<EventListener>();
    /**
     * Holds sendScript output until sdkReady; its own monitor is also the lock that sendScript and
     * the ready flush in onJsMessage share.
     */
    private List<String> pendingScripts = Collections.synchronizedList(new LinkedList<String>());
    /**
     * Maps event id to script; every change is saved under "confirmationJs", and
     * restoreConfirmations replaces the whole map.
     */
    private ConcurrentHashMap<String, String> confirmations = new ConcurrentHashMap<String, String>();
    /**
     * lastKeyboardHeight keeps the previous root-minus-visible height so that a keyboard event
     * fires only on change; systemUiFlags only ever gains bits here.
     */
    private int lastKeyboardHeight = 0, systemUiFlags = 0;

    protected Context getContext() {
        return getView().getContext();
    }

    FzView getView() {
        return view;
    }

    @Nullable
    WebViewAdapter getWebViewAdapter() {
        return getView().getWebView();
    }

    /**
     * data is inserted raw as the second argument, so it must already be JS source; name X and
     * data {a:1} give FZ.Events.Dispatcher.trigger(X, {a:1});
     */
    private String buildTriggerScript(String name, String data) {
        if (data != null)
            data = data.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        return MessageFormat.format("FZ.Events.Dispatcher.trigger({0}{1});", name, data == null ? "" : ", " + data);
    }

    /**
     * type.toString() is inserted without quotes, so it must be valid JS in the page; a null type
     * gives null instead of a script.
     */
    public String buildEvent(ComponentType type) {
        return type != null ? buildTriggerScript(type.toString(), null) : null;
    }

    public String buildEventWithData(ComponentType type, Object json) {
        return type != null ? buildTriggerScript(type.toString(), json == null ? "null" : json.toString()) : null;
    }

    /**
     * Unlike the ComponentType builders, the name is wrapped in single quotes and a null json
     * becomes the literal null, so the call always has two arguments.
     */
    String buildNamedEvent(String eventName, Object json) {
        return !TextUtils.isEmpty(eventName) ? buildTriggerScript("'" + eventName + "'", json == null ? "null" : json.toString()) : null;
    }

    /**
     * Everything is wired only when the view already has a WebView; otherwise there is no JS
     * interface, no listener registration and no keyboard tracking.
     */
    public WebViewController(FzView view) {
        this.view = view;
        handler = new Handler(Looper.getMainLooper());
        WebViewAdapter adapter = view.getWebView();
        if (adapter != null) {
            adapter.addJavascriptInterface(this, "FzClient");
            adapter.setListener(this);
            getObservers().addObserver(this);
            view.getViewStateObservable().add(this);
            if (Build.VERSION.SDK_INT >= 11)
                adapter.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
                        public void onGlobalLayout() {
                            // Runs on every layout pass but acts only while the WebView is visible
                            // and "fzclient_loaded" has arrived.
                            if (getWebViewAdapter() != null && getWebViewAdapter().getVisibility() == View.VISIBLE) {
                                if (initDone.get()) {
                                    int currentUiFlags;
                                    if (Build.VERSION.SDK_INT >= 16)
                                        currentUiFlags = getWebViewAdapter().getRootView().getWindowSystemUiVisibility();
                                    else
                                        currentUiFlags = getWebViewAdapter().getRootView().getSystemUiVisibility();
                                    // Stays 0 below API 16, so the fullscreen bit is never carried
                                    // there.
                                    int SYSTEM_UI_FLAG_FULLSCREEN = 0;
                                    if (Build.VERSION.SDK_INT >= 16)
                                        SYSTEM_UI_FLAG_FULLSCREEN = View.SYSTEM_UI_FLAG_FULLSCREEN;
                                    // Bits seen once are remembered and applied again on later
                                    // passes, so if FULLSCREEN was seen earlier and current flags
                                    // are 0, the root gets FULLSCREEN set again.
                                    systemUiFlags = systemUiFlags | (SYSTEM_UI_FLAG_FULLSCREEN & currentUiFlags);
                                    if (Build.VERSION.SDK_INT >= 14)
                                        systemUiFlags = systemUiFlags | (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION & currentUiFlags);
                                    if (systemUiFlags > 0)
                                        getWebViewAdapter().getRootView().setSystemUiVisibility(currentUiFlags | systemUiFlags);
                                    Rect r = new Rect();
                                    //r will be populated with the coordinates of the view area that is still visible.
                                    getWebViewAdapter().getWindowVisibleDisplayFrame(r);
                                    // Root height minus visible frame height measures what covers
                                    // the bottom; a root of 1920 and a visible height of 1100 give
                                    // 820.
                                    int heightDiff = getWebViewAdapter().getRootView().getHeight() - r.height();
                                    if (heightDiff != lastKeyboardHeight) {
                                        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                                            try {
                                                float density = getContext().getResources().getDisplayMetrics().density;
                                                // bottom is sent in dp: an r.bottom of 1100 px at
                                                // density 2.75 gives 400.
                                                int dp = Math.round((float) r.bottom / density);
                                                String keyboardEvent = buildEventWithData(ComponentType.NATIVE_SOFT_KEYBOARD, new JSONObject().put("visible", true).put("bottom", dp));
                                                evaluateScript(keyboardEvent);
                                            } catch (JSONException e) {
                                                logger.log(Level.SEVERE, "JSON serialization error on emitting keyboard", e);
                                            }
                                        } else {
                                            try {
                                                String keyboardEvent = buildEventWithData(ComponentType.NATIVE_SOFT_KEYBOARD, new JSONObject().put("visible", false));
                                                evaluateScript(keyboardEvent);
                                            } catch (JSONException e) {
                                                logger.log(Level.SEVERE, "JSON serialization error on emitting keyboard", e);
                                            }
                                        }
                                        // Stored even in the hidden case, so a change from 40 to
                                        // 60 pixels sends one more visible:false event.
                                        lastKeyboardHeight = heightDiff;
                                    }
                                }
                            }
                        }
                    }
                );
        }
    }

    @Override
    public void onPageFinished(WebViewAdapter adapter, String url) {
    }

    @Override
    public void onReceivedHttpError(WebViewAdapter adapter, String url, int code) {
        logger.log(Level.SEVERE, MessageFormat.format("Http error {0} occured on loading url {1}", code, url));
    }

    @Override
    public void onPageStarted(WebViewAdapter webView, String url, Bitmap favicon) {
    }

    /**
     * Callers already on the main thread get the runnable run at once, before this method returns.
     */
    void runOnUiThread(Runnable r) {
        if (Thread.currentThread() == handler.getLooper().getThread()) {
            r.run();
        } else
            handler.post(r);
    }

    /**
     * Handles "fzclient_ready", "fzclient_loaded", or a stored confirmation id sent back by the
     * page; any other string is ignored, and data must not be null.
     */
    public void onJsMessage(String data) {
        if (data.equals("fzclient_ready")) {
            // Under the list's lock, so a script queued meanwhile is neither missed nor cleared
            synchronized (pendingScripts) {
                // Inside the lock, the start event goes first, then the queued scripts in the
                // order they were sent.
                sdkReady.set(true);
                evaluateScript(buildEvent(ComponentType.NATIVE_SDK_START));
                for (String s: pendingScripts)
                    evaluateScript(s);
                pendingScripts.clear();
            }
            // Every stored confirmation is replayed on each ready message, outside the lock, until
            // its id is acknowledged.
            for (String script: confirmations.values()) {
                evaluateScript(script);
            }
        } else if (data.equals("fzclient_loaded")) {
            // Sends connection state, then initState if sendInitResult already ran, then the start
            // page; initDone is set only after these, and until then sendInitResult leaves sending
            // to this branch.
            try {
                String connectionScript = buildEventWithData(
                        ComponentType.NATIVE_CHANGE_CONNECTION_STATE,
                        new JSONObject().put("state", DeviceInfo.getConnectionState(getContext()))
                );
                evaluateScript(connectionScript);
            } catch (JSONException e) {
                logger.log(Level.SEVERE, "JSON serialization error on launching CHANGE_CONNECTION_STATE event", e);
            }
            if (initState != null) {
                String initScript = buildEventWithData(ComponentType.NATIVE_SDK_INIT, initState);
                evaluateScript(initScript);
            }
            if (view.getStartLocation() != null) {
                // MessageFormat turns '{' and '}' into literal braces, so location L gives the
                // object {state:FZ.Constants.GIC_PAGES.L}.
                String startFunzayScript = buildEventWithData(
                        ComponentType.NATIVE_SHOW_FUNZAY,
                        MessageFormat.format(
                                "'{'state:FZ.Constants.GIC_PAGES.{0}'}'",
                                view.getStartLocation()));
                evaluateScript(startFunzayScript);
            }
            initDone.set(true);
        } else if (confirmations.containsKey(data)) {
            // Once acknowledged, the id is removed and the rest is saved, so the script is not
            // replayed after ready, resume or a restore.
            confirmations.remove(data);
            StreamUtils.save(getContext(), "confirmationJs", confirmations);
        }
    }

    /**
     * With an id, the script is stored and saved until acknowledged, and runs now only if ready;
     * otherwise the ready replay covers it. Without an id it goes through sendScript once. An
     * empty script is ignored, and a repeated id replaces the earlier script.
     */
    public void storeConfirmation(String js, String eventId) {
        if (!TextUtils.isEmpty(js)) {
            if (!TextUtils.isEmpty(eventId)) {
                confirmations.put(eventId, js);
                StreamUtils.save(getContext(), "confirmationJs", confirmations);
                if (isReady())
                    evaluateScript(js);
            } else sendScript(js);
        }
    }

    /**
     * The flag changes at once, while the page notice is queued until the page is ready.
     */
    public void setEventsAllowed(boolean allow) {
        eventsAllowed = allow;
        try {
            JSONObject data = new JSONObject();
            data.put("state", allow);
            sendScript(buildEventWithData(
                    ComponentType.NATIVE_CHANGE_ALLOW_OFFERS,
                    data));
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Can't serialize object in WebViewController.setEventsAllowed", e);
        }
    }

    /**
     * On success, or on failure with a null error, data is stored, and a null data leaves the key
     * out. A failure with another exception type gives only {"success":false}, and an ApiException
     * is labelled "LoginFailedException".
     */
    void sendInitResult(boolean success, Exception error, JSONObject data) {
        try {
            initState = new JSONObject().put("success", success);
            if (error != null && !success) {
                if (error instanceof ApiException) {
                    initState.put("error", new JSONObject().put("code", ((ApiException) error).getCode())
                            .put("message", error.getMessage()).put("class", "LoginFailedException"));
                } else if (error instanceof HttpException) {
                    initState.put("error", new JSONObject().put("code", ((HttpException) error).getCode())
                            .put("message", error.getMessage()).put("class", "HttpException"));
                }
            } else {
                initState.put("data", data);
            }
            // Sent now only once loaded; otherwise the "fzclient_loaded" branch of onJsMessage
            // sends the stored initState.
            if (initDone.get()) {
                String initScript = buildEventWithData(ComponentType.NATIVE_SDK_INIT, initState);
                evaluateScript(initScript);
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "JSONSerialization error on serializing init state", e);
        }
    }

    public boolean isEventsAllowed() {
        return eventsAllowed;
    }

    public ObserverSet<EventListener> getObservers() {
        return observers;
    }

    /**
     * Injects whether or not the page is ready, and drops the script silently without a WebView;
     * sendScript is the queueing path.
     */
    public void evaluateScript(final String js) {
        WebViewAdapter adapter = getWebViewAdapter();
        if (adapter != null)
            adapter.injectScript(js);
    }

    public void sendScript(final String js) {
        if (!TextUtils.isEmpty(js)) {
            // The readiness check and the add share the lock with the ready flush, so each script
            // is either queued before the flush or evaluated after sdkReady is set.
            synchronized (pendingScripts) {
                if (!isReady()) {
                    pendingScripts.add(js);
                } else {
                    evaluateScript(js);
                }
            }
        }
    }

    /**
     * True once either message has arrived, unlike isReady, which needs "fzclient_ready".
     */
    public boolean isInitialized() {
        return initDone.get() || sdkReady.get();
    }

    @JavascriptInterface
    public void command(String data) {
        // Expects {"method":"trackEvent","params":[...]}; a missing method gives an empty string
        // and ends in "Command not found", and missing params give null arguments.
        try {
            JSONObject jsonObject = new JSONObject(data);
            String method = jsonObject.optString("method");
            JSONArray params = jsonObject.optJSONArray("params");
            if (method != null) {
                logger.log(Level.FINE, "command: calling method " + method);
                Class<? extends JsCommand> commandClass = JsCommand.getCommands().get(method);
                if (commandClass != null) {
                    try {
                        // Creates a new instance per call through the no-argument constructor;
                        // instantiation failures and exceptions thrown while a non-async command
                        // runs inline are logged here.
                        JsCommand command = commandClass.newInstance();
                        command.execute(this, method, params);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Can't instantiate command " + commandClass.getCanonicalName(), e);
                    }
                } else {
                    logger.log(Level.SEVERE, "Command not found " + method);
                }
            }
        } catch (JSONException e) {
            // Invalid input is logged cut to 200 characters.
            String cut = data;
            if (data.length() > 200) {
                int index = Math.min(data.length(), 200);
                cut = data.substring(0, index);
            }
            logger.log(Level.SEVERE, "Invalid command: " + cut, e);
        }
    }

    @Override
    public boolean handleBackPress() {
        WebViewAdapter adapter = getWebViewAdapter();
        if (adapter != null && adapter.getVisibility() == View.VISIBLE && initDone.get()) {
            evaluateScript(buildEvent(ComponentType.NATIVE_BACK));
            return true;
        } else return false;
    }

    @Override
    public void onPaused() {
        if (isReady())
            evaluateScript(buildEvent(ComponentType.NATIVE_SDK_PAUSE));
    }

    @Override
    public void onResumed() {
        // On resume, pending confirmations are replayed as well, in case they were missed while
        // paused.
        if (isReady()) {
            evaluateScript(buildEvent(ComponentType.NATIVE_SDK_RESUME));
            for (String script: confirmations.values())
                evaluateScript(script);
        }
    }

    public boolean isReady() {
        return sdkReady.get();
    }

    /**
     * Like prepareReload, but it also clears the start location, so the next "fzclient_loaded"
     * sends no start-page event.
     */
    public void reset() {
        sdkReady.set(false);
        initDone.set(false);
        view.resetStartLocation();
    }

    // The push notification's callback (FzNetworkReceiver) opens its url or starts its application
    @JavascriptInterface
    public void openURL(String url) {
        // Wraps the url as the only argument and runs OpenExternalUrlController's execute on the
        // calling thread.
        new OpenExternalUrlController().execute(this, "openURL", new JSONArray().put(url));
    }

    @JavascriptInterface
    public void runApp(String packageName) {
        new JavaPathValidator().execute(this, "runApp", new JSONArray().put(packageName));
    }

    @JavascriptInterface
    public void hideNotificationById(int id) {
        // Cancelling an id that is not showing does nothing.
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }

    public void loadHostUrl() {
        if (getWebViewAdapter() != null)
            try {
                URI hostUri = getView().getHost();
                // Builds /gic4/?os=android&language=<encoded>&consumerKey=<key> and resolves it
                // against the host; the leading slash replaces any path the host URI has.
                StringBuilder tailParams = new StringBuilder("?");
                tailParams.append("os=android");
                tailParams.append("&").append("language=").append(URLEncoder.encode(DeviceInfo.getLanguage(), "utf-8"));
                tailParams.append("&").append("consumerKey=").append(view.getGameValuesProvider().getConsumerKey());
                URI uri = hostUri.resolve("/gic4/" + tailParams);
                // From API 14, about:blank is loaded before the target. Below that, a bundled stub
                // page with localized button and error texts is loaded, using the host as base
                // URL.
                if (Build.VERSION.SDK_INT >= 14) {
                    getWebViewAdapter().loadUrl("about:blank");
                    getWebViewAdapter().loadUrl(uri.toString());
                } else {
                    logger.log(Level.SEVERE, MessageFormat.format("Android version {0} not supported. Stub page will be loaded", android.os.Build.VERSION.SDK_INT));
                    String page = BundleAssets.getStubPage()
                            .replace("BACK_TO_GAME", LocalizedStrings.getString(getContext(), LocalizedStrings.UiStringKey.FUNZAY_BACKTOGAME_BUTTON))
                            .replace("ERROR_MESSAGE", LocalizedStrings.getString(getContext(), LocalizedStrings.UiStringKey.FUNZAY_UNSUPPORTED_ERROR))
                            .replace("OK_MESSAGE", LocalizedStrings.getString(getContext(), LocalizedStrings.UiStringKey.FUNZAY_OK_BUTTON));
                    getWebViewAdapter().loadDataWithBaseURL(getView().getHost().toString(), page, "text/html", "UTF-8", null);
                }
            } catch (Exception e) {
                // Any failure, such as an encoding error or a null host, is only logged.
                logger.log(Level.SEVERE, "Unexpected exception at FzView.loadHiddenWebviewUrl", e);
            }
    }

    /**
     * @return the game's values the overlay works with, as JSON
     */
    public JSONObject getProviderValue() {
        // Returns an empty object when there is no provider; on a JSON error, keys already put
        // stay.
        JSONObject result = new JSONObject();
        GameValuesProvider provider = getView().getGameValuesProvider();
        if (provider != null) {
            try {
                result.put("host", getView().getHost().toString())
                        .put("consumerKey", provider.getConsumerKey())
                        .put("supportId", provider.getSupportId())
                        .put("gameVersion", provider.getGameVersion())
                        .put("playerLevel", provider.getPlayerLevel());
            } catch (JSONException e) {
                logger.log(Level.SEVERE, "JSON serialization error on provider values", e);
            }
        }
        return result;
    }

    JSONObject getInitState() {
        return initState;
    }

    public void logEvent(String event) {
        logger.log(Level.INFO, "Event " + event);
    }

    /**
     * Calls the page's function of the given name without arguments.
     */
    public void invokeCallback(String funcName) {
        if (!TextUtils.isEmpty(funcName)) {
            // Evaluated at once rather than queued, so it reaches the page even before it is
            // ready.
            evaluateScript(MessageFormat.format(";{0}();", funcName));
        }
    }

    /**
     * The page is reloaded: until it reports ready again, scripts are held back.
     */
    public void prepareReload() {
        // Unlike reset, this keeps the start location. sendScript queues until "fzclient_ready",
        // and keyboard and back handling pause until "fzclient_loaded".
        sdkReady.set(false);
        initDone.set(false);
    }

    /**
     * A reload was given up: the page is loaded anew, hidden.
     */
    public void abortReload() {
        // Leaves both flags as they are and, when a WebView exists, only stops loading, hides it
        // and calls loadHostUrl.
        WebViewAdapter adapter = getWebViewAdapter();
        if (adapter != null) {
            adapter.stopLoading();
            adapter.setVisibility(View.INVISIBLE);
            loadHostUrl();
        }
    }

    @SuppressWarnings("unchecked")
    void restoreConfirmations() {
        // Clears initState and replaces confirmations with the saved map; any load failure starts
        // from an empty map.
        initState = null;
        try {
            confirmations = (ConcurrentHashMap<String, String>) StreamUtils.load(getContext(), "confirmationJs");
        } catch (Exception e) {
            confirmations = new ConcurrentHashMap<String, String>();
        }
    }

}
