/*
 * Defines the base for commands that the page's script calls by name. The controller looks up a
 * class in getCommands, creates a new instance and calls execute. execute stores the controller,
 * method name and JSON argument array, checks the required argument count, then runs
 * executeCommand, either inline or through the controller's UI-thread runner when isAsync is true.
 * Subclasses read arguments through index-checked getters that fall back to null, 0 or false. They
 * reply by naming the argument index that holds a page function; the callback helpers turn the
 * value into a JS literal and evaluate ';name(value);' in the page.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.text.TextUtils;

import com.elravo.fzmobile.cache.WebViewAdapter;
import com.elravo.fzmobile.jsactions.ExecuteJavaScriptCommand;
import com.elravo.fzmobile.jsactions.GetTrackedAppInfoCommand;
import com.elravo.fzmobile.jsactions.GetTrackedDeviceIdCommand;
import com.elravo.fzmobile.jsactions.GetTrackedDeviceInfoCommand;
import com.elravo.fzmobile.jsactions.OpenInternalWindowCommand;
import com.elravo.fzmobile.jsactions.PreloadResourcesCommand;
import com.elravo.fzmobile.jsactions.ProcessActionTriggerCommand;
import com.elravo.fzmobile.jsactions.TrackEventCommand;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable only so that an async command can hand itself to runOnUiThread, whose run
 * simply calls executeCommand.
 */
public abstract class JsCommand implements Runnable {

    /**
     * All three are set only by execute; before that, the context, view and callback helpers have
     * no controller, and getArgCount treats a null args as zero arguments.
     */
    private WebViewController controller;
    private String methodName;
    private JSONArray args;

    /**
     * Consecutive codes 5000 to 5005, written into the "code" field of the object that
     * callbackError sends.
     */
    protected final static int CODE_NOT_FOUND = 5000;
    protected final static int CODE_BAD_ARGS = 5001;
    protected final static int CODE_NOT_READY = 5002;
    protected static final int CODE_FAILED = 5003;
    protected static final int CODE_TIMEOUT = 5004;
    protected static final int CODE_UNKNOWN = 5005;

    /**
     * Gives null for an out-of-range index and for JSON null. Otherwise optString converts numbers
     * and booleans to text, so [5] at index 0 gives "5".
     */
    protected String getString(int index) {
        return index < getArgCount() && index >=0 && !args.isNull(index) ? args.optString(index) : null;
    }

    // Maps method names sent from JS to the command classes handling them
    public static Map<String, Class<? extends JsCommand>> getCommands() {
        // Builds a new map on every call, so a caller can change it without affecting others; a
        // name missing here makes the controller log "Command not found".
        Map<String, Class<? extends JsCommand>> commands = new HashMap<String, Class<? extends JsCommand>>();
        commands.put("isElraVoAvailable", GetIsElraVoAvailableCommand.class);
        commands.put("getHostInfo", GetHostInfoCommand.class);
        commands.put("getRemoteConfig", GetRemoteConfigCommand.class);
        commands.put("trackEvent", TrackEventCommand.class);
        commands.put("trackEventWithParameters", SendTrackEventWithParametersCommand.class);
        commands.put("getLastPopupData", GetLastPopupDataCommand.class );
        commands.put("setAllowShowOffers", SetAllowShowOffersCommand.class );
        commands.put("processActionTrigger", ProcessActionTriggerCommand.class );
        commands.put("getGCMPushId", GetGCMPushIdCommand.class );
        commands.put("isEventsAllowed", IsEventsAllowedCommand.class );
        commands.put("openInternalWindow", OpenInternalWindowCommand.class );
        commands.put("getTrackedUserInfo", GetTrackedUserInfoCommand.class );
        commands.put("getTrackedAppInfo", GetTrackedAppInfoCommand.class );
        commands.put("getTrackedDeviceInfo", GetTrackedDeviceInfoCommand.class );
        commands.put("getTrackedDeviceId", GetTrackedDeviceIdCommand.class);
        commands.put("preloadResources", PreloadResourcesCommand.class);
        commands.put("cleanPreloaded", CleanPreloadedResourcesCommand.class);
        commands.put("showUrl", ShowUrlCommand.class);
        commands.put("closeOverlay", CloseOverlayCommand.class);
        commands.put("setRestrictDataSend", SetRestrictDataSendCommand.class);
        commands.put("checkUrlReachability", CheckUrlReachabilityCommand.class);
        commands.put("setNotification", SetNotificationCommand.class);
        commands.put("executeJavaScript", ExecuteJavaScriptCommand.class);
        return commands;
    }

    protected String getMethodName() {
        return methodName;
    }

    /**
     * An out-of-range index gives 0; in range, optInt also gives 0 for a non-numeric value and
     * parses a numeric string, so "7" gives 7.
     */
    protected int getInt(int index) {
        return index < getArgCount() && index >=0 ? args.optInt(index) : 0;
    }

    /**
     * Gives false when out of range; optBoolean accepts true or the string "true" in any case, and
     * anything else is false.
     */
    protected boolean getBoolean(int index) {
        return index < getArgCount() && index >=0 ? args.optBoolean(index) : false;
    }

    protected int getArgCount() {
        return args == null ? 0 : args.length();
    }

    /**
     * Gives null both when out of range and when the element is not a JSON array.
     */
    protected JSONArray getArray(int index) {
        return index < getArgCount() && index >= 0 ? args.optJSONArray(index) : null;
    }

    protected JSONObject getJsonObject(int index) {
        return index < getArgCount() && index >= 0 && !args.isNull(index) ? args.optJSONObject(index) : null;
    }

    /**
     * Goes from the controller to the FzView to its Context, so it needs execute to have set the
     * controller first.
     */
    protected Context getContext() {
        return getFzView().getContext();
    }

    protected WebViewController getController() {
        return controller;
    }

    protected FzView getFzView() {
        return getController().getView();
    }

    protected WebViewAdapter getWebViewAdapter() {
        return getController().getWebViewAdapter();
    }

    protected WebViewAdapter createSecondaryWebView() {
        return getFzView().createSecondaryWebView();
    }

    /**
     * Runs r at once when already on the main looper's thread, and posts it otherwise.
     */
    protected void postRunnable(Runnable r) {
        getController().runOnUiThread(r);
    }

    // Calls the JS function whose name is passed as the argument at the given index
    private void invokeCallback(String value, int index) {
        // Only the upper bound is checked. A negative index still gets a null from getString and
        // ends in the empty-callback branch.
        if (index < getArgCount()) {
            String funcName = getString(index);
            // The text "null" is rejected along with empty names, besides the JSON null that
            // getString already maps to null.
            if (TextUtils.isEmpty(funcName) || funcName.equals("null")) {
                log(Level.SEVERE, "Callback is empty at index " + index);
            } else {
                String result;
                if (value == null)
                    result = "null";
                else {
                    // value is put into script source as it stands, so it must already be a JS
                    // literal; raw U+2028 and U+2029 are escaped because they can break a string
                    // literal in the evaluated script.
                    result = value.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                }
                // With funcName cb and value 'x', this gives ;cb('x'); and the leading semicolon
                // keeps the call apart from any script before it.
                String command = MessageFormat.format(";{0}({1});", funcName, result);
                getController().evaluateScript(command);
            }
        } else {
            log(Level.SEVERE, "Callback not found at index " + index);
        }
    }

    /**
     * Sends result.toString() without quotes, which suits JSON objects, arrays and numbers; text
     * meant as a string must go through callbackString.
     */
    protected void callbackObject(Object result, int callbackIndex) {
        invokeCallback(result == null ? "null" : result.toString(), callbackIndex);
    }

    protected void callbackString(String result, int callbackIndex) {
        String value;
        if (result != null) {
            // Backslashes are doubled first so that the escapes added after them are not doubled
            // again; quotes and newlines are escaped and carriage returns dropped, so it's becomes
            // 'it\'s'.
            value = "'" + result.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "") + "'";
        } else value = "null";
        invokeCallback(value, callbackIndex);
    }

    // Answers {"error":{"code":..,"message":..}}, code one of CODE_*
    protected void callbackError(int code, String message, int callbackIndex) {
        try {
            // Code 5001 with message "bad" reaches the callback as an object whose error.code is
            // 5001 and whose error.message is "bad".
            callbackObject(new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)), callbackIndex);
        } catch (JSONException e) {
            logWithError(Level.SEVERE, "JSON serialization error", e);
        }
    }

    protected void callbackBoolean(boolean value, int callbackIndex) {
        invokeCallback(Boolean.toString(value), callbackIndex);
    }

    protected void callbackInt(int value, int callbackIndex) {
        invokeCallback(Integer.toString(value), callbackIndex);
    }

    protected void log(Level level, String text) {
        logWithError(level, text, null);
    }

    protected void log(Level level, String text, Throwable throwable) {
        logWithError(level, text, throwable);
    }

    protected void logWithError(Level level, String text, Throwable throwable) {
        if (!TextUtils.isEmpty(text)) {
            // Messages are cut to at most 200 characters; empty or null text is not logged at all,
            // even when a throwable is given.
            int index = Math.min(text.length(), 200);
            Logger.getLogger("FzClient").log(level, MessageFormat.format("FzClient.{0}: {1}", getMethodName(), text.substring(0, index)), throwable);
        }
    }

    protected boolean isAsync() {
        return false;
    }

    /**
     * The argument check only logs. A command given too few arguments never runs executeCommand
     * and never answers its callback.
     */
    public final void execute(WebViewController controller, String name, JSONArray args) {
        this.controller = controller;
        this.methodName = name;
        this.args = args;
        if (getRequiredArgCount() > 0 && getArgCount() < getRequiredArgCount())
            log(Level.SEVERE, MessageFormat.format("Too few arguments passed. {0} required", getRequiredArgCount()));
        else {
            // Async commands still run inline when execute is already on the main thread, because
            // runOnUiThread posts only from other threads.
            if (isAsync()) {
                getController().runOnUiThread(this);
            } else {
                executeCommand();
            }
        }
    }

    @Override
    public final void run() {
        executeCommand();
    }

    protected void showNotification(FzNotification notification) {
        getFzView().setNotification(notification);
    }

    protected void dispatchEvent(String eventJs, String commandId) {
        getController().storeConfirmation(eventJs, commandId);
    }

    /**
     * Subclasses override this to demand a minimum; 0 turns the check in execute off.
     */
    protected int getRequiredArgCount() {
        return 0;
    }

    protected abstract void executeCommand();

    /**
     * Adds only commands that also implement FzView.ViewStateListener, and only once, as judged by
     * contains.
     */
    protected void registerViewState() {
        if (this instanceof FzView.ViewStateListener && !getFzView().getViewStateObservable().contains(this))
            getFzView().getViewStateObservable().add((FzView.ViewStateListener) this);
    }

    /**
     * Removes without a contains check, so calling it when not registered is a plain remove.
     */
    protected void unregisterViewState() {
        if (this instanceof FzView.ViewStateListener)
            getFzView().getViewStateObservable().remove(this);
    }

    /**
     * Like getInt, an out-of-range index gives 0, and optLong gives 0 for a value that is not
     * numeric.
     */
    protected long getLong(int index) {
        return index < getArgCount() && index >=0 ? args.optLong(index) : 0;
    }

}
