/*
 * The constructor launches SDLActivity through GameLauncher, finds the FzView in the content view
 * and waits for its controller's first state. Tests then act as the page through loadPage, fetch
 * and command. They read what the app sent back with sent or sentLater, which run the Robolectric
 * main looper and collect javascript: loads.
 */
package com.elravo.fzmobile.fzview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import com.elravo.fzmobile.cache.WebViewAdapter;
import com.elravo.mycountry2020.GameLauncher;
import com.elravo.mycountry2020.SDLActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/**
 * The game started as Android starts it, with its overlay; the test plays the page's part: the web view's loads
 * (WebView under Robolectric runs no page) and the page's calls of FzClient.
 */
public final class OverlayGame {
	public static final String PAGE_URL = "https://mobile.example/gic4/?os=android&language=en&consumerKey=YOUR_CONSUMER_KEY";

	/**
	 * Started before the game, since field initializers run ahead of the constructor body.
	 */
	public final StandInServer server = StandInServer.start();
	public final ActivityController<SDLActivity> game;
	public final FzView view;
	public final WebViewAdapter web;
	public final WebViewController controller;

	/** Starts the game and waits until the overlay's login has an answer. */
	public OverlayGame() {
		game = GameLauncher.startGame(GameLauncher.create(), true);
		ViewGroup content = game.get().findViewById(android.R.id.content);
		FzView found = null;
		// Keeps the last FzView among the content's children.
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof FzView) found = (FzView) content.getChildAt(i);
		view = found;
		web = view.getWebView();
		controller = view.getWebController();
		// Runs the main looper until the controller has an init state or 15 seconds pass.
		waitUntil(() -> controller.getInitState() != null);
	}

	/** Runs the main looper's due tasks; returns the scripts the page was sent meanwhile. */
	public List<String> sent() {
		List<String> out = new ArrayList<>();
		ShadowWebView shadow = shadowOf(web);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		String last = shadow.getLastLoadedUrl();
		// Stops when the looper is idle or after 5000 tasks, so a task that keeps posting more
		// cannot hang the test.
		for (int i = 0; i < 5000 && !looper.isIdle(); i++) {
			looper.runOneTask();
			String url = shadow.getLastLoadedUrl();
			// Only a change of the last loaded URL counts, so two scripts loaded by one task yield
			// only the second. For example, "javascript:foo()" is returned as "foo()".
			if (url != last && url.startsWith("javascript:"))
				out.add(url.substring("javascript:".length()));
			last = url;
		}
		return out;
	}

	/** The overlay's second web view (openInternalWindow), or null. */
	public WebViewAdapter secondary() {
		for (int i = 0; i < view.getChildCount(); i++)
			if (view.getChildAt(i) instanceof WebViewAdapter && view.getChildAt(i) != web) return (WebViewAdapter) view.getChildAt(i);
		return null;
	}

	/** Scripts sent within a few seconds (answers that come from another thread). */
	public List<String> sentLater() throws InterruptedException {
		List<String> out = new ArrayList<>();
		// Polls every 20 ms up to 300 times, about 6 seconds, and stops at the first batch;
		// returns empty if nothing came.
		for (int i = 0; i < 300 && out.isEmpty(); i++) {
			Thread.sleep(20);
			out.addAll(sent());
		}
		return out;
	}

	/** The page calls FzClient.command('{"method":…,"params":[…]}'); returns the scripts it was sent. */
	public List<String> command(String method, Object... params) throws Exception {
		// Example: command("trackEvent", "fzclient_ready") sends
		// {"method":"trackEvent","params":["fzclient_ready"]}.
		controller.command(new JSONObject().put("method", method).put("params", new JSONArray(params)).toString());
		return sent();
	}

	/** The web view asks for a resource of the page (as WebView does for each request). */
	public String fetch(String url) throws Exception {
		// Calls the client's interception as WebView would; the body is read whole and decoded as
		// UTF-8.
		WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
		try (InputStream in = response.getData()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/** The page loads and its script reports ready and loaded; returns the scripts it was sent. */
	public List<String> loadPage() throws Exception {
		fetch(PAGE_URL);
		fetch("https://mobile.example/gic4/app.js");
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE_URL);
		List<String> out = command("trackEvent", "fzclient_ready");
		out.addAll(command("trackEvent", "fzclient_loaded"));
		return out;
	}

	/** Waits (running the main looper) until the condition holds. */
	public static boolean waitUntil(BooleanSupplier condition) {
		// Returns false instead of throwing on timeout or interrupt, so a caller that needs the
		// condition must check the result.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/** The script that triggers the event on the page. */
	public static String event(String name, String data) {
		// Example: event("x", null) gives FZ.Events.Dispatcher.trigger('x'); and event("x", "{}")
		// gives FZ.Events.Dispatcher.trigger('x', {});. The data goes in as script, and the name
		// goes inside the quotes as given.
		return "FZ.Events.Dispatcher.trigger('" + name + "'" + (data == null ? "" : ", " + data) + ");";
	}
}
