/*
 * Runs every command the overlay page can send through FzClient.command against a live
 * OverlayGame, and checks the script each command sends back to the page plus any visible side
 * effect. It then checks the error answers and the status reports of the internal window. Each
 * test starts the overlay and loads its page, and gathers root-logger messages in log so that
 * effects seen only in the log can be checked. call records each command name so the first test
 * can prove it reached every name that JsCommand.getCommands() knows. stop quits the engine after
 * each test.
 */
package com.elravo.mycountry2020;

import static com.elravo.fzmobile.fzview.OverlayGame.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.elravo.fzmobile.cache.ResourceCache;
import com.elravo.fzmobile.cache.WebViewAdapter;
import com.elravo.fzmobile.fzview.JsCommand;
import com.elravo.fzmobile.fzview.OverlayGame;
import com.elravo.fzmobile.utils.StreamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J37: the page's FzClient.command calls, one per name of JsCommand.getCommands(), and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class JsCommandsTest {
	/**
	 * Messages from every java.util.logging logger while a test runs; commands that answer the
	 * page nothing are checked through this list.
	 */
	private final List<String> log = new ArrayList<>();
	/**
	 * Added to the root logger, so it receives records from all child loggers; flush and close
	 * have nothing to release.
	 */
	private final Handler logHandler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			log.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};
	/**
	 * Names passed to call; sorted, so a failed comparison with the command map's key set prints
	 * in name order.
	 */
	private final Set<String> run = new TreeSet<>();
	private OverlayGame o;

	@Before
	public void startOverlay() throws Exception {
		// Added before the overlay is built, so messages from its construction and page load are
		// caught too.
		Logger.getLogger("").addHandler(logHandler);
		o = new OverlayGame();
		// Brings the page up so commands have something to answer; the scripts it returns are not
		// checked here.
		o.loadPage();
	}

	@After
	public void stop() {
		Logger.getLogger("").removeHandler(logHandler);
		// Quits the engine the overlay started, once per test.
		SDLActivity.nativeQuit();
	}

	/** The page calls the command with a callback named cb; returns what cb was called with. */
	private List<String> call(String method, Object... params) throws Exception {
		// Recorded before the call, so a name that answers nothing, such as an unknown one, still
		// counts as tried.
		run.add(method);
		return o.command(method, params);
	}

	/** A command that answers from another thread: its answer may come while the call runs, or within a few seconds. */
	private List<String> callLater(String method, Object... params) throws Exception {
		List<String> now = call(method, params);
		// An empty list means the command has not answered yet, so sentLater waits for the script
		// that the command's own thread sends; a non-empty answer is returned as is.
		return now.isEmpty() ? o.sentLater() : now;
	}

	private static String cb(Object value) {
		// cb(true) gives ";cb(true);", the script the page's callback runs; string values are
		// passed already written as JSON, so cb adds no quotes.
		return ";cb(" + value + ");";
	}

	@Test
	public void everyNameRunsItsCommandAndAnswersThePage() throws Exception {
		// Commands that answer take the callback name as their last argument, and the expected
		// answer is the exact script built by cb.
		assertEquals(List.of(cb(true)), call("isElraVoAvailable", "cb"));
		assertEquals(List.of(cb("{\"host\":\"https:\\/\\/mobile.example\",\"production\":true}")), call("getHostInfo", "cb"));
		assertTrue(call("getRemoteConfig", "cb").get(0).contains("\"gameVersion\":\"1.0\""));
		// trackEvent with fzclient_ready calls no callback; instead it fires the page's
		// NATIVE_SDK_START event.
		assertEquals(List.of(event("NATIVE_SDK_START", null)), call("trackEvent", "fzclient_ready"));
		call("trackEventWithParameters", "level_up", new JSONObject().put("n", 2));
		// trackEventWithParameters sends nothing to the page, so its only visible effect is this
		// log line with the parameters written as JSON.
		assertTrue(log.toString(), log.contains("Event level_up {\"n\":2}"));

		assertEquals(List.of(event("NATIVE_CHANGE_ALLOW_OFFERS", "{\"state\":true}")), call("setAllowShowOffers", true));
		assertEquals(List.of(cb(true)), call("isEventsAllowed", "cb"));
		// the game offers no methods: every call is answered with null
		assertEquals(List.of(cb(null)), call("processActionTrigger", "openShop", new JSONArray().put(1), "cb"));
		// With no push registration, getGCMPushId answers an error object with code 5002 instead
		// of an id.
		assertEquals(List.of(cb("{\"error\":{\"code\":5002,\"message\":\"Not registered for pushes\"}}")), call("getGCMPushId", "cb"));

		// Sets the support id first, so the three tracked-info answers below can be checked for
		// it.
		SDLMain.SetSetting_String("MC_GAME_GUID", "", "guid-9");
		// Only the start is compared: removing the closing ");" from cb(...) leaves a prefix that
		// ends after isCheater, so any later fields may vary.
		assertTrue(call("getTrackedUserInfo", "cb").get(0).startsWith(cb("{\"supportId\":\"guid-9\",\"isCheater\":false").replace(");", "")));
		assertTrue(call("getTrackedAppInfo", "cb").get(0).contains("\"consumerKey\":\"YOUR_CONSUMER_KEY\",\"supportId\":\"guid-9\""));
		// Device info arrives as a single-quoted string, not as a bare object, which is why the
		// prefix is ;cb('{"model":.
		assertTrue(call("getTrackedDeviceInfo", "cb").get(0).startsWith(";cb('{\"model\":"));
		// The device id differs from device to device, so only the fact of a single answer is
		// checked.
		assertEquals(1, call("getTrackedDeviceId", "cb").size());

		// preloadResources answers from another thread with the url and whether it was stored.
		assertEquals(List.of(cb("{\"url\":\"\\/gic4\\/app.js\",\"success\":true}")), callLater("preloadResources", "/gic4/app.js", "cb"));
		assertEquals(List.of(cb(true)), call("cleanPreloaded", "cb"));
		// Called with a null uri, getCacheFile gives the cache directory; no files left there
		// shows that cleanPreloaded removed what preloadResources stored.
		assertEquals(0, ResourceCache.getCacheFile(o.view.getContext(), null).listFiles().length);
		assertEquals(List.of(cb(true)), callLater("checkUrlReachability", "/gic4/", "cb"));

		call("showUrl");
		assertEquals(View.VISIBLE, o.web.getVisibility());
		call("closeOverlay");
		// closeOverlay hides the page as INVISIBLE, not GONE, and showUrl makes it VISIBLE again.
		assertEquals(View.INVISIBLE, o.web.getVisibility());
		call("setRestrictDataSend", true);
		// The flag is kept as the string "true" in the values read by StreamUtils.getValue.
		assertEquals("true", StreamUtils.getValue(o.view.getContext(), "restrictDataSend", null));
		// kept and sent again until the page confirms the id
		assertEquals(List.of("alert(1)"), call("executeJavaScript", "alert(1)", "evt1"));
		// evt1 has not been confirmed by the page, so the pause and resume send alert(1) again.
		o.game.pause().resume();
		List<String> resumed = o.sent();
		assertTrue(resumed.contains("alert(1)"));
		// the resume logs in again: its answer reaches the page from another thread, before the calls below
		for (int i = 0; i < 3 && resumed.stream().noneMatch(script -> script.contains("'NATIVE_SDK_INIT'")); i++)
			resumed.addAll(o.sentLater());

		// The HTML goes into a second web view, reached through o.secondary(); its callback is
		// answered later, when the window's page loads.
		call("openInternalWindow", "<p>offer</p>", 0, JSONObject.NULL, "cb");
		assertEquals("<p>offer</p>", shadowOf(o.secondary()).getLastLoadDataWithBaseURL().data);
		// setNotification answers show, and getLastPopupData then gives back the same data it was
		// passed.
		assertEquals(List.of(cb("{\"status\":\"show\"}")), call("setNotification", new JSONObject().put("title", "News"), "cb"));
		assertEquals(List.of(cb("{\"title\":\"News\"}")), call("getLastPopupData", "cb"));
		// one is shown: the next one is busy
		assertEquals(List.of(cb("{\"status\":\"busy\"}")), call("setNotification", new JSONObject(), "cb"));

		// Fails if a name was added to JsCommand's command map without being called above.
		assertEquals(JsCommand.getCommands().keySet(), run);
	}

	@Test
	public void commandsAnswerErrorsWithTheirCodes() throws Exception {
		// Before any notification has been set, getLastPopupData answers code 5000.
		assertEquals(List.of(cb("{\"error\":{\"code\":5000,\"message\":\"No notification\"}}")), call("getLastPopupData", "cb"));
		// A string where an object is needed is refused with code 5001, as is the empty url below;
		// both are answered at once, on the calling thread.
		assertEquals(List.of(cb("{\"error\":{\"code\":5001,\"message\":\"Notification data must be an object\"}}")),
				call("setNotification", "News", "cb"));
		assertEquals(List.of(cb("{\"error\":{\"code\":5001,\"message\":\"Url is empty\"}}")), call("checkUrlReachability", "", "cb"));
		// A path the host does not serve is checked from another thread and answered with plain
		// false, not an error object.
		assertEquals(List.of(cb(false)), callLater("checkUrlReachability", "/gic4/none.png", "cb"));
		// Given an array, preloadResources answers an array with one result per url, and the
		// host's 404 is carried into that url's error.
		assertEquals(List.of(cb("[{\"url\":\"\\/gic4\\/none.png\",\"success\":false,\"error\":{\"code\":404,\"message\":\"Http error 404\"}}]")),
				callLater("preloadResources", new JSONArray().put("/gic4/none.png"), "cb"));

		// no answer at all: an unknown name, too few arguments, no JSON
		assertTrue(call("noSuchCommand", "cb").isEmpty());
		// getHostInfo needs its callback name; with none it answers nothing and logs how many
		// arguments it needs.
		assertTrue(call("getHostInfo").isEmpty());
		// Text that is not valid JSON, passed straight to the controller, is refused before any
		// command is looked up.
		o.controller.command("{method:");
		assertTrue(o.sent().isEmpty());
		// These three failures can be seen only in the log, so every message is checked.
		assertTrue(log.toString(), log.containsAll(List.of("Command not found noSuchCommand",
				"FzClient.getHostInfo: Too few arguments passed. 1 required", "Invalid command: {method:")));
	}

	@Test
	public void notificationsAndInternalWindowReportWhatBecameOfThem() throws Exception {
		// with the game's notifications off, the page's notification is dismissed
		SDLMain.SetNotificationEnabled(false);
		assertEquals(List.of(cb("{\"status\":\"dismiss\"}")), call("setNotification", new JSONObject(), "cb"));

		// the web view loads the window's page and the user follows its link
		call("openInternalWindow", "<a href='#buy'>buy</a>", 0, JSONObject.NULL, "cb");
		WebViewAdapter window = o.secondary();
		// The window stays invisible until its page finishes loading.
		assertEquals(View.INVISIBLE, window.getVisibility());
		// The test calls the web view's client directly, as WebView would when the page finishes.
		shadowOf(window).getWebViewClient().onPageFinished(window, "https://mobile.example/");
		assertEquals(View.VISIBLE, window.getVisibility());
		// Only once the page is shown is the callback from openInternalWindow answered with show.
		assertEquals(List.of(cb("{\"status\":\"show\"}")), o.sent());
		shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://mobile.example/#buy");
		// Following a link answers user_click with the link's hash and closes the window, so
		// secondary() is null afterwards.
		assertEquals(List.of(cb("{\"status\":\"user_click\",\"hash\":\"#buy\"}")), o.sent());
		assertNull(o.secondary());
	}

	@Test
	public void internalWindowIsDismissedOnceWhenItsPageFailsAndNotForAnImage() throws Exception {
		// The image is on another host, so its failure is a failure of a resource, not of the
		// window's page.
		call("openInternalWindow", "<img src='https://cdn.example/offer.png'>", 0, JSONObject.NULL, "cb");
		WebViewAdapter window = o.secondary();
		// One host-lookup error is used for both requests, so only the main-frame flag differs
		// between them.
		WebResourceError lookupFailed = new WebResourceError() {
			@Override
			public int getErrorCode() {
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			@Override
			public CharSequence getDescription() {
				return "net::ERR_NAME_NOT_RESOLVED";
			}
		};
		shadowOf(window).getWebViewClient().onReceivedError(window, request("https://cdn.example/offer.png", false), lookupFailed);
		// A resource that fails to load leaves the window as it is and sends nothing.
		assertTrue(o.sent().isEmpty());
		shadowOf(window).getWebViewClient().onReceivedError(window, request("https://mobile.example/", true), lookupFailed);
		// When the main frame fails, the window is dismissed and the error code -2,
		// WebViewClient.ERROR_HOST_LOOKUP, is passed to the page.
		assertEquals(List.of(cb("{\"status\":\"dismiss\",\"error\":{\"code\":-2,\"message\":\"Loading error\"}}")), o.sent());
	}

	/** A request of the window's web view as WebView reports it: the page's own (main frame) or one of its resources. */
	private static WebResourceRequest request(String url, boolean mainFrame) {
		// Only the url and the main-frame flag vary; every other field describes a plain GET with
		// no headers and no gesture.
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}
}
