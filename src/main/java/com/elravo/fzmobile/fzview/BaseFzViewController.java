/*
 * Bridges page JavaScript in the web views of an FzView to native Android features such as
 * intents, notifications, sharing, persistent properties, Facebook login and a redirect-following
 * tracking request. Pages either call the annotated methods directly or pass a JSON string
 * {"method": name, "params": [...]} to command, which routes by name to a private handler; unknown
 * names go to the observable. Handlers that answer build a snippet like ";cb(value);" and hand it
 * to executeJs, which runs it on the UI thread in the web view returned by getWebView. Every UI
 * change is posted to the UI thread, while network and file work runs in HttpManager or an
 * AsyncTask.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.Templates;
import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.facebook.FacebookCallback;
import com.elravo.fzmobile.facebook.FacebookConnector;
import com.elravo.fzmobile.fzview.observer.GameCallCallback;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.helpers.JSResponseHelper;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.webview.JSWebView;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the FzView controllers that pages talk to; it relies on the inherited getFzView and
 * getWebView, so which web view receives callback snippets depends on the subclass.
 */
abstract class BaseFzViewController extends FzViewController {
	
	public BaseFzViewController(FzView fzView) {
		super(fzView);
	}
	/**
	 * Method names that command matches exactly and case-sensitively; any other name is forwarded
	 * to the observable as an unknown message.
	 */
	public static final String COMMAND_CLOSE_FUNZAY = "closeFunzay";
	public static final String COMMAND_RECEIVE_NEWS_UPDATE = "onNewsCountChange";
	public static final String COMMAND_ON_LOADING_CLOSE = "onLoadingClose";
	public static final String COMMAND_RETRY = "retry";
	public static final String COMMAND_ON_JS_MESSAGE = "onJsMessage";
	public static final String COMMAND_ON_EVENTS_COUNT_CHANGE = "onEventsCountChange";
	public static final String COMMAND_GET_USER_DATA = "getUserData";
	/**
	 * Base name of the app-private file that shareData writes images to; an extension taken from
	 * the URL or MIME type is appended, so each share of the same type overwrites the previous
	 * file.
	 */
	private static final String SHARE_DATA_TEMP_FILE = "SharedImage";
	public static final String COMMAND_SHOW_ERROR_PAGE = "showErrorPage";
	public static final String COMMAND_SHOW_FUNZAY = "showFunzay";
	public static final String COMMAND_OPEN_URL = "openURL";
	public static final String COMMAND_QUEUE_NORIFICATION = "queueNotification";
	public static final String COMMAND_PERSISTENT_STORAGE_GET = "persistentStorageGet";
	public static final String COMMAND_PERSISTENT_STORAGE_SET = "persistentStorageSet";
	public static final String COMMAND_SHOW_NOTIFICATION_DATA = "showNotificationData";
	public static final String COMMAND_CAN_RUN_NATIVE_SCRIPT = "canRunNativeScript";
	public static final String COMMAND_RUN_NATIVE_SCRIPT = "runNativeScript";
	public static final String COMMAND_GET_PLAYER_INFO = "getPlayerInfo";
	public static final String COMMAND_GET_GL_RENDER_VERSION = "getRendererVersion";
	public static final String COMMAND_CAN_OPEN_URL = "canOpenURL";
	public static final String COMMAND_LOAD_EVENT = "loadEvent";
	public static final String COMMAND_EXECUTE_JS_IN_HIDDEN_WV = "executeJSInInvisibleWebView";
	public static final String COMMAND_EXECUTE_JS_IN_MAIN_WV = "executeJSInMainWebView";
	public static final String COMMAND_EXECUTE_JS_IN_SINGLE_WV = "executeJSInSingleWebView";
	public static final String COMMAND_GET_OPERATOR_NAME = "getMobileOperator";
	public static final String COMMAND_SHARE_DATA = "shareData";
	public static final String COMMAND_IS_PUSHES_ALLOWED = "isPushesAllowed";
	public static final String COMMAND_IS_NOTIFICATIONS_ALLOWED = "isNotificationsAllowed";
	public static final String COMMAND_SUPPORT_EXTRA_GET = "supportExtraGet";
	public static final String COMMAND_FBCONNECT = "fbconnect";
	public static final String COMMAND_GAME_CALL = "gameCall";
	public static final String COMMAND_METHOD_NAME = "method";
	public static final String COMMAND_PARAMS = "params";
	public static final String COMMAND_LOAD_HTML = "loadHtml";
	public static final String COMMAND_OPEN_URL_WITH_TRACKING = "openURLWithTracking";
	public static final String COMMAND_SHOW_NOTIFICATION = "showNotification";
	public static final String COMMAND_SHOW_WELCOME = "showWelcome";
	public static final String COMMAND_RUN_APP = "runApp";
	
	private final Logger logger = Logger.getLogger("BaseFzViewController");
	
	
	@JavascriptInterface
	public void changeDevelopmentServer(final String url) {
		// Only a debuggable build lets a page point the service at another host.
		if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
			return;
		// Reads the stored "ServiceSettings" object and builds a copy that keeps its consumer key,
		// secret, game version, player level and GCM flag but uses the given url as host. It then
		// closes the view, dispatches a synthetic BACK key-down to it and restarts FzService with
		// the new settings under the "KEY_SETTINGS" extra. A missing or unreadable settings file
		// is logged and nothing changes.
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Settings sets = null;
				try {
					sets = (Settings) IoHelper.loadObject(getContext(), "ServiceSettings");
				} catch (FileNotFoundException e) {
					logger.log(Level.SEVERE, "Could not find service setting when the file should exist", e);
					return;
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Unexpected exception while loading service settings", e);
					return;
				}
				
				if (sets == null) {
					logger.log(Level.SEVERE, "Couldn't find local copy of service settings");
					return;
				}
				else {
					Settings localSetting = new Settings(sets.getGameValuesProvider().getConsumerKey(), sets.getGameValuesProvider().getConsumerSecret(), 
						url, sets.getGameValuesProvider().getGameVersion(), sets.getGameValuesProvider().getPlayerLevel(), sets.getGameValuesProvider().isGcmEnabled());
							
					closeFunzay();
					getFzView().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
						
					Intent intent = new Intent(getContext(), FzService.class);
					intent.putExtra("KEY_SETTINGS", localSetting);
					getContext().startService(intent);
				}				
			}
		});
	}
	
	@JavascriptInterface
	public void closeFunzay() {
		// Hides the main web view when it is visible, otherwise closes the loading screen when it
		// is shown; when neither is on screen it returns early, so onHide is sent to the
		// observable only when something was actually hidden. Runtime errors are logged rather
		// than thrown into the UI thread.
		getFzView().runOnUiThread(new Runnable() {				
			@Override
			public void run() {
				try {
					if (getFzView().getWebViewMain().getVisibility() == View.VISIBLE) {
						getFzView().getControllerMain().hideFunzai();
					} else {
						if (getFzView().getControllerLoading().isShown())
							getFzView().getControllerLoading().onLoadingClose();
						else
							return;
					}
					logger.log(Level.FINE, "closeFunzay");
					getFzView().getObservable().onHide();
				}
				catch (RuntimeException e) {
					logger.log(Level.SEVERE, "Some error at BaseFzViewController.closeFunzay", e);					
				}
			}
		});
	}
	
	@JavascriptInterface
	public void command(final String commandStr) {
		// Both "method" and "params" are required, because getString and getJSONArray throw when a
		// key is missing; a call with no arguments must still send an empty array, e.g.
		// {"method":"retry","params":[]}. Parse failures are logged with at most the first 200
		// characters of the input.
		try {
			JSONObject obj = new JSONObject(commandStr);
			String method = obj.getString(COMMAND_METHOD_NAME);
			JSONArray params = obj.getJSONArray(COMMAND_PARAMS);
			if (method != null) {
				command(method, params);
			}
		}
		catch (JSONException e) {
			logger.log(Level.SEVERE, "Invalid command: " + commandStr.substring(0, Math.min(commandStr.length(), 200)), e);
		}
	}
		
	/**
	 * Handlers in the first group take the raw params array and read their own positions; the
	 * later branches pull positional arguments here and skip the call when too few are given.
	 * optString gives "" and optInt gives 0 for a value of the wrong type.
	 */
	protected void command(final String method, final JSONArray params) {
		logger.log(Level.FINE, "command: calling method " + method);
		if (method.equals(COMMAND_PERSISTENT_STORAGE_GET)) {
			persistentStorageGet(params);
		}
		else if (method.equals(COMMAND_SUPPORT_EXTRA_GET)) {
			supportExtraGet(params);
		}
		else if (method.equals(COMMAND_EXECUTE_JS_IN_HIDDEN_WV)) {
			executeJsInHiddedWebview(params);
		}
		else if (method.equals(COMMAND_EXECUTE_JS_IN_MAIN_WV)) {
			executeJSInMainWebView(params);
		}
		else if (method.equals(COMMAND_EXECUTE_JS_IN_SINGLE_WV)) {
			executeJsInSingleWebview(params);
		}
		else if (method.equals(COMMAND_LOAD_HTML)) {
			loadHtmlToSingle(params);
		} 
		else if (method.equals(COMMAND_CAN_OPEN_URL)) {
			canOpenUrl(params);
		}
		else if (method.equals(COMMAND_LOAD_EVENT)) {
			loadEvent(params);
		}
		else if (method.equals(COMMAND_CAN_RUN_NATIVE_SCRIPT)) {
			canRunNativeScript(params);
		}
		else if (method.equals(COMMAND_GET_GL_RENDER_VERSION)) {
			getGlRendererVersion(params);
		}
		else if (method.equals(COMMAND_RUN_NATIVE_SCRIPT)) {
			runNativeScript(params);
		}
		else if (method.equals(COMMAND_GET_PLAYER_INFO)) {
			getPlayerInfo(params);
		}
		else if (method.equals(COMMAND_SHOW_NOTIFICATION_DATA)) {
			showNotificationData(params);
		}
		else if (method.equals(COMMAND_IS_PUSHES_ALLOWED)) {
			isPushesAllowed(params);
		}
		else if (method.equals(COMMAND_IS_NOTIFICATIONS_ALLOWED)) {
			isNotificationsAllowed(params);
		}
		else if (method.equals(COMMAND_SHARE_DATA)) {
			shareData(params);
		}
		else if (method.equals(COMMAND_GET_OPERATOR_NAME)) {
			getOperatorName(params);
		}
		else if (method.equals(COMMAND_FBCONNECT)) {
			connectWithFacebook(params);
		}
		else if (method.equals(COMMAND_RECEIVE_NEWS_UPDATE)) {
			updateUnreadedNews(params);			
		}		
		else if (method.equals(COMMAND_GAME_CALL)) {
			// gameCall needs at least the game method name at index 0.
			if (params.length() > 0) {
				gameCall(params);
			}
		}
		else if (method.equals(COMMAND_CLOSE_FUNZAY)) {
			closeFunzay();
		}
		else if (method.equals(COMMAND_GET_USER_DATA)) {
			if (params.length() > 0) {
				String data = params.optString(0);
				getUserData(data);
			}
		}
		else if (method.equals(COMMAND_ON_EVENTS_COUNT_CHANGE)) {
			if (params.length() > 0) {
				int eventsCount = params.optInt(0);
				onEventsCountChange(eventsCount);
			}
		}
		else if (method.equals(COMMAND_ON_JS_MESSAGE)) {
			if (params.length() > 0) {
				String message = params.optString(0);
				onJsMessage(message);
			}
		}
		else if (method.equals(COMMAND_ON_LOADING_CLOSE)){
			onLoadingClose();
		}
		else if (method.equals(COMMAND_OPEN_URL)) {
			if (params.length() > 0) {
				String url = params.optString(0);
				openURL(url);
			}
		}
		else if (method.equals(COMMAND_PERSISTENT_STORAGE_SET)) {
			// A key alone stores nothing; both key and value must be present.
			if (params.length() > 1) {
				String key = params.optString(0);
				String value = params.optString(1);
				persistentStorageSet(key, value);
			}
		}		
		else if (method.equals(COMMAND_QUEUE_NORIFICATION)) {
			if (params.length() > 0) {
				String path = params.optString(0);
				queueNotification(path);
			}
		}
		else if (method.equals(COMMAND_RETRY)) {
			retry();
		}
		else if (method.equals(COMMAND_RUN_APP)) {
			if (params.length() > 0) {
				String javapath = params.optString(0);
				runApp(javapath);
			}
		}
		else if (method.equals(COMMAND_SHOW_ERROR_PAGE)) {
			if (params.length() > 0) {
				String errorMessage = params.optString(0);
				showErrorPage(errorMessage);
			}
		}
		else if (method.equals(COMMAND_SHOW_FUNZAY)) {
			// A missing location becomes "" and a missing origin stays null, the same defaults as
			// the one- and zero-argument showFunzay overloads.
			String location = "";
			if (params.length() > 0) {
				location = params.optString(0);
			}
			String comeFrom = null;
			if (params.length() > 1) {
				comeFrom = params.optString(1);
			}
			showFunzay(location, comeFrom);
		}
		else if (method.equals(COMMAND_SHOW_NOTIFICATION)) {
			if (params.length() > 0) {
				String pathString = params.optString(0);
				showNotification(pathString);
			}
		}
		else if (method.equals(COMMAND_SHOW_WELCOME)) {
			showWelcome();
		} 
		else if (method.equals(COMMAND_OPEN_URL_WITH_TRACKING)) {
			if (params.length() > 0) {
				openURLWithTracking(params);
			}
		} 
		else {
			// Unknown names reach the observable with the params serialised back to JSON text, so
			// the host can handle its own commands.
			getFzView().getObservable().didReceiveUnknownJSMessage(method, params.toString());
		}
	}
	
	protected void executeJs(final String jsCode) {
		// WebView calls must run on the UI thread, while bridge methods are invoked on a
		// background thread, so the snippet is posted instead of run directly.
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWebView().executeJs(jsCode);
			}
		});
	}
	
	protected Context getContext() {
		return getFzView().getContext();
	}
	
	@JavascriptInterface
	public int getWebviewHeight() {
		return getFzView().getHeightMeasured();
	}
	
	@JavascriptInterface
	public int getWebviewWidth() {
		return getFzView().getWidthMeasured();
	}
	
	@JavascriptInterface
	public void hideNotificationById(int id) {
		// Cancels the system notification with this id; an id with no notification showing has no
		// effect.
		NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(id);
	}
	
	/**
	 * Expects the callback name at index 0 and passes the player info's string form unquoted as a
	 * JavaScript expression, or the literal null, e.g. ";cb(null);" when the observable has no
	 * player.
	 */
	private void getPlayerInfo(final JSONArray params) {
		if (params.length() > 0) {
			String jsCallback = params.optString(0);
			PlayerInfo pInfo = getFzView().getObservable().getPlayerInfo();
			String jsCode = MessageFormat.format(";{0}({1});", jsCallback, pInfo != null ? pInfo.toString() : "null");            	
			executeJs(jsCode);
		}
	}
	
	/**
	 * Answers false when there is no FzView, and sends nothing when the callback name is empty;
	 * for example callback "cb" with notifications on runs ";cb(true);".
	 */
	private void isNotificationsAllowed(final JSONArray params) {
		if (params.length() > 0) {			
			String callback = params.optString(0);
			boolean allowed = false;
			FzView zv = getFzView();	
			if (zv != null) {
				allowed = zv.getController().getNotificationsAllowed();
			}
			if (callback != null && callback.length() > 0) {
				String callBackCode = ";" + callback + "(" + Boolean.toString(allowed) + ");";
				executeJs(callBackCode);
			}
		}
	}
	
	private void isPushesAllowed(final JSONArray params) {
		if (params.length() > 0) {
			String callback = params.optString(0);
			boolean allowed = false;
			FzView zv = getFzView();	
			if (zv != null) {
				allowed = zv.getController().getPushesAllowed();
			}
			if (callback != null && callback.length() > 0) {
				String callBackCode = ";" + callback + "(" + Boolean.toString(allowed) + ");";
				executeJs(callBackCode);
			}
		}
	}
	
	/**
	 * Resets the main web view scale to 1, then resolves a page address against the service host
	 * with the screen density and a comeFrom value of "game" followed directly by the comeFrom
	 * text. The news page puts the location in the path, the clans page also appends URI-encoded
	 * user id, name and score when player info exists, and every other location goes into the
	 * fragment. Example: density 480, comeFrom null and another location L gives
	 * "?density=480&comeFrom=game#L" resolved against the host.
	 */
	URI getMainViewUri(final Constants.Location location, String comeFrom) throws URISyntaxException, RemoteException {
		getFzView().getControllerMain().scaleWebView(1f);		
		final URI baseUri = new URI(getFzView().getFzService().getHost());		
		final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		URI webviewUri = null;
		String comeFromBy;
		if (comeFrom == null) comeFromBy = "";
		else comeFromBy = comeFrom;
		if (location.equals(Constants.Location.PAGE_NEWS))
			webviewUri = baseUri.resolve(MessageFormat.format("{0}?density={1}&comeFrom=game{2}", location, dm.densityDpi, comeFromBy));
		else if (location.equals(Constants.Location.PAGE_CLANS)) {
			String playerValues = "";
			PlayerInfo pi = getFzView().getObservable().getPlayerInfo();
			if (pi != null) {
				playerValues = MessageFormat.format("&user_id={0}&user_name={1}&user_scores={2}", 
					Uri.encode(pi.getUserId()).toString(), Uri.encode(pi.getUsername()).toString(), 
					Long.toString(pi.getScores()));
			}			
			webviewUri = baseUri.resolve(MessageFormat.format("{0}?density={1}&comeFrom=game{2}{3}", location, dm.densityDpi, comeFromBy, playerValues));
		} else {
			webviewUri = baseUri.resolve(MessageFormat.format("?density={0}&comeFrom=game{1}#{2}", dm.densityDpi, comeFromBy, location));
		}
		return webviewUri;
	}
	
	@JavascriptInterface
	public void getUserData(String data) {
		logger.log(Level.FINE, "Base user data: " + data);
		getFzView().getObservable().onUserData(data);
	}
	
	@JavascriptInterface
	public void onEventsCountChange(int count) {
		logger.log(Level.FINE, "Events count changed: " + count);
		IoHelper.setProperty(getContext(), "events_number", Integer.toString(count));
		getFzView().getObservable().onEventsCountChange(count);
	}
	
	@JavascriptInterface
	public void onJsMessage(String message) {
		logger.log(Level.FINE, "JsMessage: " + message);
		getFzView().getController().onJsMessage(getClass().getName(), message);
	}
	
	@JavascriptInterface
	public void onLoadingClose() {
		getFzView().getControllerLoading().onLoadingClose();
	}
	
	@JavascriptInterface
	public void openURL(String url) {
		logger.log(Level.FINE, "openURL");
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(url));
			getContext().startActivity(browserIntent);
		}
		catch (RuntimeException e) {
			logger.log(Level.SEVERE, "Some error at BaseFzViewController.openURL", e);
		}
	}
	
	@JavascriptInterface
	public void persistentStorageSet(String key, String value) {
		logger.log(Level.WARNING, "persistentStorageSet " + key);
		IoHelper.setProperty(getFzView().getContext(), key, value);
	}
	
	@JavascriptInterface
	public void persistentStorageSecureSet(String key, String value) {
		logger.log(Level.WARNING, "persistentStorageSecureSet " + key);
		IoHelper.setProperty2(getFzView().getContext(), key, value);
	}
	
	@JavascriptInterface
	public void queueNotification(String path) {
		getFzView().getControllerNotification().showNotification(path);
		logger.log(Level.WARNING, "queueNotification");
	}
	
	@JavascriptInterface
	public void nextNotification() {
		getFzView().getControllerNotification().showNextNotification();
	}
	
	@JavascriptInterface
	public void retry() {
		getFzView().getControllerMain().retry();
	}
	
	@JavascriptInterface
	public void runApp(String javapath){
		try {
			logger.log(Level.FINE, "runAp " + javapath);
			Context context = getContext();
			Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(javapath);
	
			if (context != null && LaunchIntent != null)
			{
			  context.startActivity(LaunchIntent);
			}
		}
		catch (RuntimeException e) {
			logger.log(Level.SEVERE, "Some error at BaseFzViewController.runApp", e);
		}
	}
	
	@JavascriptInterface
	public void setResource(String key, final int value) {
		logger.log(Level.FINE, "setResourceString" + key + value);
		getFzView().getObservable().onUserReward(key, value);
	}
	
	@JavascriptInterface
	@SuppressLint("NewApi")
	public void setHardwareLayerEnabled(final boolean enabled) {
		// Posted to the view's own queue because layer changes must happen on the UI thread; true
		// selects a hardware layer, false a software layer.
		getFzView().post(new Runnable() {
			@Override
			public void run() {
				getFzView().setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
			}
		});
	}
	
	
	@JavascriptInterface
	public void showErrorPage(String errorMessage) {
		final String messRetry = LocalizedStrings.get(3);
		final String messBack = LocalizedStrings.get(4);
		final String encodedMessage = errorMessage == null ? "" : TextUtils.htmlEncode(errorMessage);
		final String data = Templates.getErrorPage().replace("ERROR_MESSAGE", encodedMessage).replace("RETRY", messRetry).replace("BACK_TO_GAME", messBack);
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final JSWebView webView = getFzView().getWebViewMain();					
				// The main web view is made visible and resumed first when hidden, so the error
				// page is actually on screen.
				if (webView.getVisibility()!=View.VISIBLE) {
					webView.setVisibility(View.VISIBLE);
					getFzView().getControllerMain().resumeWebView();
				}
				webView.loadDataWithRoot(data);
				// Exposes the main controller to the error page under the name "FzClient", so its
				// buttons can call back into native code.
				webView.addJavascriptInterface(getFzView().getControllerMain(), "FzClient");
			}
		});
	}
	
	@JavascriptInterface
	public void showFunzay() {
		String location = "";
		showFunzay(location);
	}
	
	@JavascriptInterface
	public void showFunzay(String location) {
		String comeFrom = null;
		showFunzay(location, comeFrom);
	}
	
	@JavascriptInterface
	public void showFunzay(String location, String comeFrom) {
		Constants.Location loc = new Constants.Location(location);
		getFzView().showFunzay(loc, comeFrom);
	}
	
	@JavascriptInterface
	public void showNotification(String path) {
		try {
			URI baseUri = new URI(getFzView().getFzService().getHost());
			URI fullUri = baseUri.resolve(path);
			getFzView().getControllerNotification().addNotificationToQueue(fullUri);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unexpected exception at BaseFzViewController.showNotification", e);			
		}
	}
	
	@JavascriptInterface
	public void showWelcome() {
		showNotification("/notifications/welcome");
	}
	
	/**
	 * Params are an array of package names at index 0 and a callback at index 1; the answer maps
	 * each name to whether a launcher activity from exactly that package is installed. Example:
	 * ["com.a.b", "x"] answers {"com.a.b":true,"x":false} when com.a.b is installed.
	 */
	private void canOpenUrl(final JSONArray params)  {
		try {
			JSONArray all_applications = params.getJSONArray(0);
			final String pattern = "([a-z0-9]*)\\.([a-z0-9]*\\.)*([a-zA-Z0-9]*)";
			final Pattern pathPattern = Pattern.compile(pattern);
			final JSONObject gamesJson = new JSONObject();
			for (int i = 0; i < all_applications.length(); i++) {
				String gameClassPath = all_applications.getString(i);				
				// find searches anywhere in the string and every part of the pattern may be empty,
				// so any name containing a dot passes; names without one are answered false
				// without querying.
				boolean match = pathPattern.matcher(gameClassPath).find();
				if (match) {
					Intent intent = new Intent(Intent.ACTION_MAIN, null);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);				
					List<ResolveInfo> pkgAppsList = getContext().getPackageManager().queryIntentActivities(intent, 0);					
					// false is written first and overwritten with true on a match, so a name that
					// is not installed still appears in the answer.
					gamesJson.put(gameClassPath, false);					
					for (ResolveInfo info : pkgAppsList) {						
						if (info.activityInfo.packageName.equals(gameClassPath)) {
							gamesJson.put(gameClassPath, true);
						}
					}
				}
				else {
					gamesJson.put(gameClassPath, false);
				}
			}
			final String jsCallback = params.getString(1);							
	        // JSONObject escapes "/" as "\/"; undoing that keeps package names readable in the
	        // snippet.
	        String value_str = gamesJson.toString().replace("\\/", "/");	        
	        final String  jsCode = MessageFormat.format(";{0}({1});", jsCallback, value_str);            	
			executeJs(jsCode);						
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "BaseFzViewController.canOpenUrl unexpected json exception", e);
		}
	}
	
	/**
	 * Answers the architecture code from SystemHelper.getArch only when the native renderer
	 * version is positive, and 0 otherwise, so the page can treat 0 as "cannot run".
	 */
	private void canRunNativeScript(JSONArray params) {
		try {
			final String jsCallback = params.getString(0);
			int rendererVersion = NativeHelper.getRendererVersion();
			int arch = rendererVersion > 0 ? SystemHelper.getArch() : 0;
			String  jsCode = MessageFormat.format(";{0}({1});", jsCallback, arch);            	
			executeJs(jsCode);
		}
		catch(JSONException e) {
			logger.log(Level.SEVERE, "BaseFzViewController.canRunNativeScript unexpected json exception", e);
		}
	}
	
	private void getGlRendererVersion(JSONArray params) {
		// Sends the renderer version from NativeHelper as a number; with an empty callback name
		// nothing is sent.
		if (params.length() > 0) {			
			String jsCallback = params.optString(0);
			int rendererVersion = NativeHelper.getRendererVersion();
			if (jsCallback != null && !jsCallback.equals("")) {
				String jsString = ";" + jsCallback + "(" + rendererVersion + ");";
				executeJs(jsString);
			}
		}
	}
	
	private void executeJsInHiddedWebview(final JSONArray params) {
		// Index 0 holds the code, which the hidden controller runs; a missing element is logged.
		try {
			String js = params.getString(0);
			getFzView().getControllerHidden().executeJs(js);
		}
		catch (JSONException e) {
			logger.log(Level.SEVERE, "BaseFzViewController.executeJsInHiddedWebview unexpected json exception", e);
		}
	}
	
	private void executeJSInMainWebView(JSONArray params) {
		try {
			final String js = params.getString(0);			
			if (!TextUtils.isEmpty(js)) {
				// Visibility and error-page state are checked when the runnable runs, not when the
				// command arrives, so code sent while the main view is hidden or showing the error
				// page is dropped.
				getFzView().runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						if (getFzView().getWebViewMain().getVisibility() == View.VISIBLE && !getFzView().getControllerMain().isErrorPage()) {
							getFzView().getWebViewMain().executeJs(js);
						}
					}
				});
			}
		}
		catch (JSONException e) {
			logger.log(Level.SEVERE, "BaseFzViewController.executeJSInMainWebView unexpected json exception", e);
		}
	}
	
	private void executeJsInSingleWebview(JSONArray param) {
		try {
			final String js = param.getString(0);
			if (!TextUtils.isEmpty(js)) {
				// Empty code is ignored; non-empty code goes to the single controller's
				// executeJsSafely.
				getFzView().getControllerSingle().executeJsSafely(js);
			}
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "BaseFzViewController.executeJsInSingleWebview unexpected json exception", e);
		}
	}
	
	/**
	 * Params are the game method name, an optional array of arguments (null when absent) and an
	 * optional callback name. When the observable reports the call as not handled, the callback is
	 * answered with null so the page does not wait forever; a handled call answers through
	 * callbackResult with the result's string form unquoted, e.g. ";cb(42);".
	 */
	private void gameCall(JSONArray params) {
		String gameMethod = params.optString(0);
		if (gameMethod.length() > 0) {			//method
			JSONArray gameParams = params.optJSONArray(1);
			final String callback = params.optString(2);
			
			GameCallCallback gameCallCallback = null;
			if (!TextUtils.isEmpty(callback)) {
				gameCallCallback = new GameCallCallback() {					
					@Override
					public void callbackResult(Object result) {
						String value = result == null ? "null" : result.toString();
						String callbackString = ";" + callback + "(" + value + ");";
						executeJs(callbackString);
					}
				};
			}
			boolean done = getFzView().getObservable().onGameCall(gameMethod, gameParams, gameCallCallback);
			if (!done && gameCallCallback != null) {
				gameCallCallback.callbackResult(null);
			}
		} else {
			logger.log(Level.SEVERE, "BaseFzViewController.gameCall error: Game call with empty method");
		}
	}
	
	private void persistentStorageGet(JSONArray params) {
		try {
			// Accepts [key, callback] or [key, "true", callback]; with two elements index 1 is the
			// callback and a plain read is made, and with three the callback is at index 2 and the
			// flag chooses getProperty2. A missing key yields the text "null", which reaches the
			// page as the quoted string 'null'.
			String key = params.getString(0);
			String value;
			if (params.length() > 1 && "true".equals(params.getString(1)))
				value = IoHelper.getProperty2(getFzView().getContext(), key, "null");
			else
				value = IoHelper.getProperty(getFzView().getContext(), key, "null");
			// Backslashes are doubled before quotes are escaped, so the backslashes added for
			// quotes are not doubled again; a'b\c is sent as 'a\'b\\c'.
			value = value.replace("\\", "\\\\").replace("'", "\\'");			
			// With the secure flag second, the callback comes third.
			String jsCallback = params.getString(params.length() > 2 ? 2 : 1);
			String jsString = ";" + jsCallback + "('" + value + "');";            	
        	executeJs(jsString);
		}
		catch (JSONException e) {
			logger.log(Level.SEVERE, "BaseFzViewController.persistentStorageGet unexpected json exception", e);
		}
	}
	
	private void loadEvent(JSONArray params) {
		try {
			// Index 0 is an event URL resolved against the FzView host and index 1 a callback
			// passed to the event controller; a missing element or a bad URL is caught by the
			// broad catch and logged.
			String url = params.getString(0);
			final String callbackJS = params.getString(1);
			URI baseUri = getFzView().getHost();
			url = baseUri.resolve(url).toString();
			getFzView().getControllerEvent().showEvent(url, callbackJS);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "BaseFzViewController.loadEvent unexpected exception", e);
		}
	}
	
	private void showNotificationData(JSONArray params) {
		// The raw data string at index 0 is queued on the notification controller.
		if (params.length() > 0) {
			String data = params.optString(0);
			getFzView().getControllerNotification().addNotificationDataToQueue(data);
		}
	}
	
	private void runNativeScript(JSONArray params) {
		// Arguments and resolution stay null rather than "" when absent, so the event controller
		// can tell a missing value from an empty one.
		if (params.length() > 0) {
			String url = params.optString(0);
			String args = null;
			String resolution = null;
			
			if (params.length() > 1) {
				args = params.optString(1);
			}
			
			if (params.length() > 2) {
				resolution = params.optString(2);
			}
			getFzView().getControllerEvent().showNativeEvent(url, args, resolution);
		}
	}
	
	@SuppressLint("NewApi")
	void scaleWebView(float scale) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			float scaleByGraphicMenu = 1;
			if (scale > 1)
				scaleByGraphicMenu = 1/scale;
			
			// Layout is only touched when the drawing scale must change, so repeated calls with
			// the same scale are no-ops; the cast needs a FrameLayout parent.
			if (getWebView().getScaleX()!=scaleByGraphicMenu || getWebView().getScaleY()!=scaleByGraphicMenu) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getWebView().getLayoutParams();
				
				params.width = scale > 1 ? (int) (getWebviewWidth() * scale) : FrameLayout.LayoutParams.MATCH_PARENT;
				params.height = scale >1 ? (int) (getWebviewHeight() * scale) : FrameLayout.LayoutParams.MATCH_PARENT;
				params.leftMargin = scale > 1 ? (getWebviewWidth() - params.width)/2 : 0;
				params.topMargin = scale > 1 ? (getWebviewHeight() - params.height)/2 : 0;
				
				getWebView().setScaleX(scaleByGraphicMenu);
				getWebView().setScaleY(scaleByGraphicMenu);	
				getWebView().setLayoutParams(params);					
			}
		}
	}
	
	
	/**
	 * Params are the text, an optional image URI and an optional callback. Text alone opens the
	 * chooser right away as text/plain. With an image, the background task copies it into a
	 * private file, inserts it into MediaStore and attaches the returned URI before the chooser
	 * opens. When that fails, or the scheme is neither http/ftp nor data, the intent is shared
	 * without a stream or image type.
	 */
	private void shareData(JSONArray params) {
		if (params.length() > 0) {
			String text = params.optString(0);
			String imageFilePath = null;
			if (params.length() > 1) {
				imageFilePath = params.optString(1);
			}
			final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			String callback = null;
			if (params.length() > 2) {
				callback = params.optString(2);
			}
			if (imageFilePath == null || imageFilePath.length() == 0) {
				sharingIntent.setType("text/plain");
				getContext().startActivity(Intent.createChooser(sharingIntent, LocalizedStrings.get(5)));
			} else {
				final Uri imageUri = Uri.parse(imageFilePath);
				final String s = callback;
				new AsyncTask<Intent, Void, Intent>() {
					@Override
					protected Intent doInBackground(Intent... arg) {
						Intent intent = arg[0];
						
						Uri newUri = null;
						// startsWith also accepts https and ftps; the file extension is taken from
						// the URL, so a URL without one gives a name with an empty extension.
						if (imageUri.getScheme() != null && (imageUri.getScheme().startsWith("http") || imageUri.getScheme().startsWith("ftp"))) {
							String sharingFile = SHARE_DATA_TEMP_FILE + "." + MimeTypeMap.getFileExtensionFromUrl(imageUri.toString());
							try {
								URL newurl = new URL(imageUri.toString());
								InputStream istream = newurl.openStream();
								FileOutputStream ostream = getContext().openFileOutput(sharingFile, Context.MODE_PRIVATE);
								IOUtils.copy(istream, ostream);
								istream.close();
								ostream.close();
								newUri = Uri.parse(MediaStore.Images.Media.insertImage(getContext().getContentResolver(), getContext().getFileStreamPath(sharingFile).getAbsolutePath(), null, null));
		
							} catch (FileNotFoundException e) {
								logger.log(Level.SEVERE, "File not found " + sharingFile);
								e.printStackTrace();
							} catch (MalformedURLException e) {
								logger.log(Level.SEVERE, "Bad url format " + imageUri);
								e.printStackTrace();
							} catch (IOException e) {
								logger.log(Level.SEVERE, "I/O Error on get data from url " + imageUri);
								e.printStackTrace();
							} catch (Exception e) {
								logger.log(Level.SEVERE, "Some error on get data from url " + imageUri);
								e.printStackTrace();
							}
						} else if ("data".equals(imageUri.getScheme())){
							String sharingFile = SHARE_DATA_TEMP_FILE;			
							try {
								// Rewrites "data:image/png;base64,AAAA" to "image/png#%#%#%AAAA",
								// so the split gives the MIME type at index 0 and the base64
								// payload at index 1.
								String base64Img = imageUri.toString().replaceFirst("data:(\\S+)/(\\S+);base64,", "$1/$2#%#%#%");
								String imageData[] = base64Img.split("#%#%#%");
								sharingFile += "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(imageData[0]);							
								byte[] decodeData = Base64.decode(imageData[1], Base64.DEFAULT);
								ByteArrayInputStream inputStream = new ByteArrayInputStream(decodeData);
								FileOutputStream outputStream = getContext().openFileOutput(sharingFile, Context.MODE_PRIVATE);
								IOUtils.copy(inputStream, outputStream);
								inputStream.close();
								outputStream.close();
								
								newUri = Uri.parse(MediaStore.Images.Media.insertImage(getContext().getContentResolver(), getContext().getFileStreamPath(sharingFile).getAbsolutePath(), null, null));
							} catch (FileNotFoundException e) {
								logger.log(Level.SEVERE, "File not found " + sharingFile);
								e.printStackTrace();
							} catch (Exception e) {
								logger.log(Level.SEVERE, "Some error on get data from base64string " + imageUri);
								e.printStackTrace();
							}
						}						
						// newUri stays null after any failure above, and the intent then goes out
						// unchanged.
						if (newUri!= null) {
							intent.putExtra(Intent.EXTRA_STREAM, newUri);
							intent.setType("image/*");
						}
						return intent;						
					}
					@Override
	                protected void onPostExecute(Intent intent) {
						if (s != null && s.length() > 0) {
							getFzView().getControllerHidden().executeJs(s);
						}
						getContext().startActivity(Intent.createChooser(intent, LocalizedStrings.get(5)));
                    }
				}.execute(sharingIntent);	
				
			}
		}
	}
	
	/**
	 * Answers the operator name wrapped in single quotes, e.g. ";cb('Name');"; a missing callback
	 * at index 0 is logged.
	 */
	private void getOperatorName(JSONArray params) {
		try {
			String opName = SystemHelper.getMobileOperatorName(getContext());			
			String jsCallback = params.getString(0);
			String jsString = ";" + jsCallback + "('" + opName + "');";            	
        	executeJs(jsString);
		}
		catch (JSONException e) {
			logger.log(Level.SEVERE, "BaseFzViewController.getOperatorName unexpected json exception", e);
		}
	}
	
	/**
	 * Reads the "supportExtra" property (default text "null") and escapes backslashes and quotes
	 * the same way as persistentStorageGet.
	 */
	private void supportExtraGet(JSONArray params) {
		try {
			String value = IoHelper.getProperty(getFzView().getContext(), "supportExtra", "null");
			value = value.replace("\\", "\\\\").replace("'", "\\'");			
			String jsCallback = params.getString(0);
			String jsString = ";" + jsCallback + "('" + value + "');";            	
        	executeJs(jsString);
		}
		catch (JSONException e) {
			logger.log(Level.SEVERE, "BaseFzViewController.supportExtraGet unexpected json exception", e);
		}
	}
	
	private void updateUnreadedNews(JSONArray params) {
		if (params.length() > 0) {
			// Negative counts are clamped to zero before they are stored and sent, so -3 becomes
			// 0.
			int count = Math.max(0, params.optInt(0));
			IoHelper.setProperty(getContext(), "news_number", Integer.toString(count));
			getFzView().getObservable().onNewsUpdate(count);				
		}
	}
	
	/**
	 * Params are a callback, an optional permission array and an optional app id. An empty id, or
	 * one equal to "FACEBOOK_APP_ID", goes straight to the built-in Facebook authorize, which
	 * needs the context to be an Activity. Any other id first asks the observable for a token; the
	 * page gets callback("token") on success and callback(null) on error.
	 */
	private void connectWithFacebook(final JSONArray params) {
		if (params.length() == 0) {
			return;
		}
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					final String callback = params.optString(0);
					final ArrayList<String> allPermissions = new ArrayList<String>();
					JSONArray jsonPermissions = params.optJSONArray(1);
					if (jsonPermissions != null && jsonPermissions.length() > 0) {
						for (int i = 0; i<jsonPermissions.length(); ++i) {
							// getString can throw for a non-string element, which is why the
							// runnable catches JSONException.
							allPermissions.add(jsonPermissions.getString(i));
						}
					}					
					final String fbAppId = params.optString(2);
					final FacebookCallback innerCallback = new FacebookCallback() {			
						@Override
						public void onSuccess(String token) {
							String js = ";" + callback + "(\"" + token + "\");";
							executeJs(js);
						}
						@Override
						public void onError() {
							String js = ";" + callback + "(null);";
							executeJs(js);				
						} 
					};	
					if (TextUtils.isEmpty(fbAppId) || "FACEBOOK_APP_ID".equals(fbAppId))  {
						getFzView().getFacebook().authorize((Activity) getContext(), fbAppId, allPermissions, innerCallback);
					}
					else {					
						getFzView().getObservable().onFacebookTokenRequested(fbAppId, allPermissions, new FacebookConnector() {				
							@Override
							public void connect(String token, Error error) {
								// A user-cancel error ends with callback(null); an empty token
								// without that error falls back to the built-in authorize, posted
								// to the UI thread because the connector may answer from another
								// thread.
								if (error instanceof FacebookConnector.FzUserCanceledError) {
									logger.log(Level.SEVERE, error.getMessage());
									innerCallback.onError();
								}
								else if (!TextUtils.isEmpty(token)) {
									innerCallback.onSuccess(token);
								} else {							
									getFzView().runOnUiThread(new Runnable() {					
										@Override
										public void run() {
											getFzView().getFacebook().authorize((Activity) getContext(), fbAppId, allPermissions, innerCallback);
										}
									});
								}
							}
						});
					}
				} catch (JSONException e) {
					logger.log(Level.SEVERE, "Unexpected json error", e);
				}
			}
		});		
	}	
	
	private void loadHtmlToSingle(final JSONArray params) {
		if (params.length() > 0) {
			final String html = params.optString(0);
			if (!TextUtils.isEmpty(html)) {
				getFzView().getControllerSingle().loadHtml(html);
			}
		}
	}
	
	/**
	 * Wraps a page callback name; evalCallback passes its data unquoted, so the data must already
	 * be valid JavaScript such as JSON text, and nothing is sent when the name is empty.
	 */
	private class JSCallback {
		private String mCallback;
		
		public JSCallback(String callback) {
			mCallback = callback;
		}
		
		public void evalCallback(String data) {					
			if (!TextUtils.isEmpty(mCallback)) {
				String value = data == null ? "null" : data.toString();
				String callbackString = ";" + mCallback + "(" + value + ");";
				executeJs(callbackString);
			}			
		}	
	}
	
	/**
	 * Index 0 is an options object with openUrl, trackingUrl, timeout in seconds, maxRedirects
	 * (default 10) and a domainToStop list, and index 1 is the callback. When index 0 is not an
	 * object nothing happens and no callback is made. The browser is opened first; only if that
	 * works is the tracking URL requested, and outcomes are reported as "{}" or an error JSON from
	 * JSResponseHelper.
	 */
	private void openURLWithTracking(final JSONArray param) {
		final JSONObject data = param.optJSONObject(0);
		if (data != null) {
			final String callback = param.optString(1);
			final int timeout = data.optInt("timeout");
			final int maxRedirects;
			if (data.has("maxRedirects")) {
				maxRedirects = data.optInt("maxRedirects");
			}
			else {
				maxRedirects = 10;
			}
			final JSONArray domainToStopJson = data.optJSONArray("domainToStop");
			final ArrayList<String> domainToStop = domainToStopJson != null ? new ArrayList<String>(domainToStopJson.length()) : null;
			if (domainToStopJson != null) {			
				for (int i=0; i<domainToStopJson.length(); ++i) {
					domainToStop.add(domainToStopJson.optString(i));
				}
			}
			
			final String trackingUrl = data.optString("trackingUrl");
			final String openUrl = data.optString("openUrl");
			final JSCallback callbackImpl = new JSCallback(callback);
			// Without openUrl the tracking URL is never requested; the NO_OPEN_URL error is
			// reported instead.
			if (!TextUtils.isEmpty(openUrl)) {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(openUrl));
					getContext().startActivity(browserIntent);
				}
				catch (ActivityNotFoundException e) {
					callbackImpl.evalCallback(JSResponseHelper.formResponseJson(JSResponseHelper.OPEN_URL_ACTIVITY_NOT_FOUND_EXCEPTION, e.getMessage(), e.getClass().getName()));
					logger.log(Level.SEVERE, "BaseFzViewController.openURLWithTracking failed with exception", e);	
					// A failed browser launch reports the error and returns, so the tracking
					// request is skipped.
					return;
				}
				catch (Exception e) {
					callbackImpl.evalCallback(JSResponseHelper.formResponseJson(JSResponseHelper.OPEN_URL_EXCEPTION, e.getMessage(), e.getClass().getName()));
					logger.log(Level.SEVERE, "BaseFzViewController.openURLWithTracking failed with exception", e);	
					return;
				}
				if (TextUtils.isEmpty(trackingUrl)) {
					callbackImpl.evalCallback("{}");
				}
				else {
					// The tracking request runs on HttpManager's executor, keeping network I/O off
					// the UI thread.
					HttpManager.getInstance().executeCommand(new Runnable() {
						// Counts redirect hops across the recursive connect calls of this one
						// request.
						int redirects = 0;
						
						@Override
						public void run() {
							if (!TextUtils.isEmpty(trackingUrl)) {
								HttpURLConnection connection = createConnection(trackingUrl);
								connect(connection);
							}							
						}
						
						// Redirects are followed by hand (automatic following is off) so each hop
						// can be checked. A 2xx status answers "{}"; 301 to 307 with a Location
						// header is examined for the next hop; any other status answers an error
						// code of TRACKING_URL_ERROR_BASE plus the status, e.g. the base plus 404.
						private void connect(HttpURLConnection connection) {
							if (connection != null) {
								String redirectToUrl = null;
								try {
									connection.connect(); 	
									int http_status = connection.getResponseCode();
									if (http_status >= 200 && http_status < 300) {
										callbackImpl.evalCallback("{}");
									}
									else {
										if (http_status >= 301 && http_status <= 307 && connection.getHeaderField("Location") != null) {
											redirectToUrl = connection.getHeaderField("Location");
											if (domainToStop != null && domainToStop.size() > 0 && !TextUtils.isEmpty(redirectToUrl)) {
												for (String domainElement : domainToStop) {
													if (redirectToUrl.startsWith("http://" + domainElement)
														|| redirectToUrl.startsWith("https://" + domainElement) || redirectToUrl.startsWith("//" + domainElement)) {
														redirectToUrl = null;
														callbackImpl.evalCallback("{}");
														break;
													}
												}
											}
											if (!TextUtils.isEmpty(redirectToUrl) && Uri.parse(redirectToUrl).getScheme() == null) {
												redirectToUrl = new URL(connection.getURL(), redirectToUrl).toString();
											}
											// Redirects to other schemes end the chain with "{}"
											// instead of being requested.
											if (redirectToUrl != null && !redirectToUrl.startsWith("http://") && !redirectToUrl.startsWith("https://")) {
												redirectToUrl = null;
												callbackImpl.evalCallback("{}");
											}
											++redirects;
										}
										else {
											callbackImpl.evalCallback(JSResponseHelper.formResponseJson(JSResponseHelper.TRACKING_URL_ERROR_BASE + connection.getResponseCode(), 
												connection.getResponseMessage(), 
												"HttpException"));
										}
									}										
								}
								catch (Exception e) {
									callbackImpl.evalCallback(JSResponseHelper.formResponseJson(JSResponseHelper.TRACKING_URL_CONNECT_EXCEPTION, e.getMessage(), e.getClass().getName()));
									logger.log(Level.SEVERE, "BaseFzViewController.openURLWithTracking failed connect", e);
								}
								finally {
									// The connection is closed before the next hop is opened, so
									// only one is open at a time.
									connection.disconnect();
								}
								if (!TextUtils.isEmpty(redirectToUrl)) {
									// The counter is raised before this check, so with the default
									// of 10 the tenth redirect is still followed and the eleventh
									// reports the exceeded error; with maxRedirects 0 the first
									// redirect already does.
									if (redirects <= maxRedirects) {
										connection = createConnection(redirectToUrl);
										connect(connection);
									}
									else {
										callbackImpl.evalCallback(JSResponseHelper.formResponseJson(JSResponseHelper.TRACKING_URL_REDIRECTS_EXCEEDED_EXCEPTION, 
											MessageFormat.format("Max redirects {0} was exceeded", maxRedirects), 
											"ConnectionException"));
									}									
								}
							}
						}

						// Timeout is in seconds and is applied to both connect and read; 0 or a
						// missing value keeps the connection defaults. On failure the error is
						// reported and null is returned, which connect ignores.
						private HttpURLConnection createConnection(String trackingUrl) {
							HttpURLConnection connection = null;
							try {
								connection = (HttpURLConnection) new URL(trackingUrl).openConnection();
								if (timeout > 0) {
									connection.setConnectTimeout(timeout * 1000);
									connection.setReadTimeout(timeout * 1000);									
								}								
								connection.setInstanceFollowRedirects(false);			
							}
							catch (Exception e) {
								callbackImpl.evalCallback(JSResponseHelper.formResponseJson(JSResponseHelper.TRACKING_URL_OPEN_CONNECTION_EXCEPTION, e.getMessage(), e.getClass().getName()));
								logger.log(Level.SEVERE, "BaseFzViewController.openURLWithTracking failed open connection", e);
								connection = null;
							}							
							return connection;
						}					
					});
				}
			}
			else {
				// Reached when openUrl is missing or empty.
				callbackImpl.evalCallback(JSResponseHelper.formResponseJson(JSResponseHelper.NO_OPEN_URL_EXCEPTION, "No open url", "WrongArgumentsException"));
			}
		}					
	}
}
