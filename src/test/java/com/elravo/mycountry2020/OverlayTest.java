/*
 * Starts the real overlay inside the game through OverlayGame, and plays the page's side itself.
 * The tests check the login sent to the host, the events the game pushes into the page as scripts,
 * and the answers to the page's commands. They also cover a failed login that is retried on
 * reconnection, the more-games and support pages, level, payment, lifecycle and back-key events,
 * the device-id service and its binder calls, resource caching, and pushes with token updates.
 * Each test quits the engine afterwards.
 */
package com.elravo.mycountry2020;

import static com.elravo.fzmobile.fzview.OverlayGame.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.cache.ResourceCache;
import com.elravo.fzmobile.fzudid.FzUDIDManager;
import com.elravo.fzmobile.fzudid.FzUDID_service;
import com.elravo.fzmobile.fzview.OverlayGame;
import com.elravo.fzmobile.gcm.GCMRegistrar;
import com.elravo.fzmobile.gcm.PushRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/** J34–J36, J38: the in-game overlay as the game starts and drives it, the page's part played by the test. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

	@After
	public void stopEngine() {
		SDLActivity.nativeQuit();
	}

	private static Map<String, String> lastLogin(StandInServer server) {
		List<StandInServer.Request> logins = server.received("/v2/init");
		// The newest /v2/init request, since a retried login adds more.
		return logins.get(logins.size() - 1).params();
	}

	@Test
	public void startLoadsPageFromHostAndTellsItTheSignedLogin() throws Exception {
		// Stored before the overlay starts, so the login carries it as supportId.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("MC_GAME_GUID", "guid-7").commit();
		OverlayGame o = new OverlayGame();

		assertEquals(OverlayGame.PAGE_URL, shadowOf(o.web).getLastLoadedUrl());
		// The page is loaded but stays hidden until it asks to be shown.
		assertEquals(View.INVISIBLE, o.web.getVisibility());
		// fetch returns what the overlay serves for a url, checked here for both the page and its
		// script.
		assertTrue(o.fetch(OverlayGame.PAGE_URL).contains("<script src=\"/gic4/app.js\">"));
		assertTrue(o.fetch("https://mobile.example/gic4/app.js").contains("FZ.Events = {Dispatcher"));

		Map<String, String> login = lastLogin(o.server);
		assertEquals("YOUR_CONSUMER_KEY", login.get("consumerKey"));
		assertEquals("guid-7", login.get("supportId"));
		assertEquals("android", login.get("os"));
		// The signature is checked only for its form: 32 lowercase hex digits.
		assertTrue(login.get("sig").matches("[0-9a-f]{32}"));

		List<String> sent = o.loadPage();
		// NATIVE_SDK_START is always the first script once the page has loaded.
		assertEquals(event("NATIVE_SDK_START", null), sent.get(0));
		assertTrue(sent.toString(), sent.contains(event("NATIVE_CHANGE_CONNECTION_STATE", "{\"state\":true}")));
		assertTrue(sent.toString(), sent.contains(event("NATIVE_SDK_INIT",
				"{\"success\":true,\"data\":{\"supportId\":\"guid-7\",\"playerLevel\":\"0\",\"gameVersion\":\"1.0\"}}")));
	}

	@Test
	public void failedLoginIsReportedAndRetriedWhenTheNetworkReturns() throws Exception {
		// With one init failure queued, the server answers the first login with 503.
		StandInServer.start().store.put("overlay.initFailures", 1);
		OverlayGame o = new OverlayGame();
		// The number of logins so far, to show that reconnecting adds exactly one.
		int logins = o.server.received("/v2/init").size();
		List<String> sent = o.loadPage();
		assertTrue(sent.toString(), sent.contains(event("NATIVE_SDK_INIT",
				"{\"success\":false,\"error\":{\"code\":503,\"message\":\"Http error 503\",\"class\":\"HttpException\"}}")));

		// the connection drops and comes back: the page hears both, and the login is tried again at once
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// The broadcast makes the overlay read the disconnected state just set.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(o.sent().contains(event("NATIVE_CHANGE_CONNECTION_STATE", "{\"state\":false}")));

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		List<String> retried = o.sent();
		assertTrue(retried.contains(event("NATIVE_CHANGE_CONNECTION_STATE", "{\"state\":true}")));
		// Removing ");" from the full event script leaves the prefix up to "success":true, so any
		// data after it may vary.
		String success = event("NATIVE_SDK_INIT", "{\"success\":true").replace(");", "");
		while (retried.stream().noneMatch(js -> js.startsWith(success)) && retried.addAll(o.sentLater()));
		assertTrue(retried.toString(), retried.stream().anyMatch(js -> js.startsWith(success)));
		assertEquals(logins + 1, o.server.received("/v2/init").size());
	}

	@Test
	public void moreGamesAndSupportTellThePageWhichPageToShow() throws Exception {
		// the server's settings allow the more games window
		StandInServer.start().store.put("settings", "flag4=1|more_games=1");
		OverlayGame o = new OverlayGame();
		// Waits for the server's more_games setting to reach SDLMain before asking for the window.
		assertTrue(OverlayGame.waitUntil(() -> SDLMain.enableMoreGames));
		// Throws away the scripts sent so far, so the check below sees only the answer to the
		// request.
		o.sent();
		// asked before the page is up: told once it has loaded
		SDLMain.moreGamesRequest();
		// While the page is not up, the request is held back rather than sent.
		assertTrue(o.sent().isEmpty());
		List<String> sent = o.loadPage();
		// The held request is sent last, after the page's load events.
		assertEquals(event("NATIVE_SHOW_FUNZAY", "{state:FZ.Constants.GIC_PAGES.INDEX}"), sent.get(sent.size() - 1));

		SDLMain.jni_OpenSupport();
		assertEquals(List.of(event("NATIVE_SHOW_FUNZAY", "{state:FZ.Constants.GIC_PAGES.SUPPORT.FAQ}")), o.sent());
		// the page shows itself over the game
		o.command("showUrl");
		assertEquals(View.VISIBLE, o.web.getVisibility());
	}

	@Test
	public void gameTellsOverlayLevelPaymentPushPermissionLifecycleAndBack() throws Exception {
		OverlayGame o = new OverlayGame();
		o.loadPage();

		SDLMain.playerLevelInfo(500, 12, 0, 0, 0, 0, 0);
		// The second argument of playerLevelInfo, 12, becomes the level the page is told.
		assertEquals(List.of(event("NATIVE_SET_PLAYER_LEVEL", "{\"level\":12}")), o.sent());
		// The level is also kept as a string in the provider's values.
		assertEquals("12", o.controller.getProviderValue().getString("playerLevel"));

		SDLMain.jni_FunzayEnableEvents(0, 1);
		assertEquals(List.of(event("NATIVE_CHANGE_ALLOW_OFFERS", "{\"state\":true}")), o.sent());

		// the purchase knows only the product; the event is repeated on each resume until the page confirms it
		o.game.get().funHelper.SavePayment("pack_1", null, null, null, null);
		// The purchase knows only its product, so the event holds only productId.
		String payment = event("NATIVE_SAVE_PAYMENT", "{\"productId\":\"pack_1\"}");
		assertEquals(List.of(payment), o.sent());
		o.game.pause();
		assertTrue(o.sent().contains(event("NATIVE_SDK_PAUSE", null)));
		o.game.resume();
		List<String> resumed = o.sent();
		assertTrue(resumed.toString(), resumed.containsAll(List.of(event("NATIVE_SDK_RESUME", null), payment)));
		o.command("trackEvent", "rpc_payment_success");
		o.game.pause().resume();
		// Once the page has tracked rpc_payment_success, the next resume no longer repeats the
		// payment.
		assertFalse(o.sent().contains(payment));

		// back goes to the game while the overlay is hidden, to the page while it shows
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		o.game.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// While the overlay is hidden, the back key sends nothing to the page.
		assertTrue(o.sent().isEmpty());
		o.command("showUrl");
		// While the page shows, the key is taken (onKeyDown returns true) and the page gets
		// NATIVE_BACK.
		assertTrue(o.game.get().onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(List.of(event("NATIVE_BACK", null)), o.sent());
	}

	@Test
	public void udidServiceAnswersTheLoginsDeviceIdAndKeepsGlobals() throws Exception {
		OverlayGame o = new OverlayGame();
		// the device id the server gave at login
		String fzudid = FzUDIDManager.getUdid();
		// The id must be the one the server stored for the advertId of the latest login.
		assertEquals(o.server.store.get("overlay.fzudid." + lastLogin(o.server).get("advertId")), fzudid);

		// another application of the overlay binds the service and asks
		Intent bind = new Intent(FzUDID_service.ACTION_GET_FZUDID)
				.putExtra(FzUDID_service.EXTRA_FZUDID_HOST, FzUDIDManager.uriHash(Constants.HOST_URI_PRODUCTION));
		// The host extra is FzUDIDManager's hash of the production host uri.
		IBinder binder = Robolectric.setupService(FzUDID_service.class).onBind(bind);
		// A call with only a nonce is answered with the device id.
		assertEquals(fzudid, transact(binder, 77).readString());

		transact(binder, 5, FzUDID_service.TRANSACTION_SET, "coins", "40");
		Parcel got = transact(binder, 6, FzUDID_service.TRANSACTION_GET, "coins", "none");
		assertEquals("40", got.readString());
		// GET answers the stored value, or the default it was given when the key was never set.
		assertEquals("none", transact(binder, 7, FzUDID_service.TRANSACTION_GET, "gems", "none").readString());
	}

	@Test
	public void loginGoesOnWhenTheDeviceIdServiceCannotBeBound() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Binding the service fails, yet the login still finishes and the id still comes from the
		// server.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, FzUDID_service.class));
		OverlayGame o = new OverlayGame();
		assertEquals(o.server.store.get("overlay.fzudid." + lastLogin(o.server).get("advertId")), FzUDIDManager.getUdid());
	}

	@Test
	public void pageResourceAnsweredWith203IsServedAndOneCutOffIsNotKept() throws Exception {
		OverlayGame o = new OverlayGame();
		// A 203 answer is served like a 200.
		o.server.route("mobile.example/gic4/offer.css", r -> new StandInServer.Response(203, "text/css", "p{}".getBytes(StandardCharsets.UTF_8)));
		assertEquals("p{}", o.fetch("https://mobile.example/gic4/offer.css"));

		// the connection drops in the middle of the body
		try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = host.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					while (!request.readLine().isEmpty());
					// Announces a 0x40 = 64-byte chunk but writes only the 2 bytes "p{", then
					// closes the socket, cutting the body short.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/css\r\nTransfer-Encoding: chunked\r\n\r\n40\r\np{".getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).start();
			Uri cut = Uri.parse("http://localhost:" + host.getLocalPort() + "/gic4/cut.css");
			// The cut body is not served, and no cache file is left behind for the uri.
			assertNull(ResourceCache.interceptRequest(o.view.getContext(), cut, null));
			assertFalse(ResourceCache.getCacheFile(o.view.getContext(), cut).exists());
		}
	}

	@Test
	public void pushWhileTheGameRunsIsShownByThePageAndTokenChangesAreSent() throws Exception {
		OverlayGame o = new OverlayGame();
		o.loadPage();
		Context app = RuntimeEnvironment.getApplication();
		// sent as Play services sends it, holding the permission the receiver asks for
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
		// The receiver asks for this permission from the sender, so it is granted first, or the
		// push would not be delivered.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("sender", "funzay").putExtra("fzmessage", "Gift").putExtra("title", "News").putExtra("url", "https://news.example/");
		// An ordered broadcast, the kind the push receiver gets.
		app.sendOrderedBroadcast(push, null);
		List<String> sent = o.sent();
		assertEquals(sent.toString(), 1, sent.size());
		// A push that arrives while the game runs becomes a NATIVE_SHOW_NOTIFICATION for the page,
		// not a status-bar notification.
		assertTrue(sent.get(0), sent.get(0).startsWith(event("NATIVE_SHOW_NOTIFICATION", "{\"title\":\"News\",\"message\":\"Gift\"").replace(");", "")));
		// The event carries a call to FzClient.openURL, which the page runs when the player clicks
		// it.
		assertTrue(sent.get(0), sent.get(0).contains("FzClient.openURL("));

		// the page runs the callback when the player clicks it
		o.controller.openURL("https://news.example/");
		// openURL starts an activity that views that url.
		assertEquals("https://news.example/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		// a new push token (as GCMIntentService.onRegistered passes it on) goes to the page once
		GCMRegistrar.setRegistrationId(app, "tok-1");
		// Marking the token as not yet registered makes the overlay pass it to the page, after
		// which it counts as registered.
		PushRegistrar.setRegisteredOnServer(app, false);
		assertEquals(List.of(event("NATIVE_UPDATE_PUSH_TOKEN", "{\"token\":\"tok-1\"}")), o.sent());
		assertTrue(PushRegistrar.isRegisteredOnServer(app));
		// getGCMPushId now answers the token as a quoted string.
		assertEquals(List.of(";cb('tok-1');"), o.command("getGCMPushId", "cb"));
	}

	/** Sends the nonce and the rest; returns the reply after checking that it echoes the nonce. */
	private static Parcel transact(IBinder binder, int nonce, Object... rest) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		// Every call begins with the nonce; for SET and GET the operation code follows it, then
		// the key and value.
		data.writeInt(nonce);
		for (Object o : rest)
			if (o instanceof Integer) data.writeInt((Integer) o);
			else data.writeString((String) o);
		// Every call uses FIRST_CALL_TRANSACTION; which operation is wanted travels in the data,
		// not in the transaction code.
		binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
		// The reply begins with the echoed nonce; it is read here, so callers read straight from
		// the next field.
		assertEquals(nonce, reply.readInt());
		return reply;
	}
}
