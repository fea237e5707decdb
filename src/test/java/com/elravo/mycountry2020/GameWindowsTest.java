/*
 * Checks the windows the engine opens and the small commands it sends, on a fully started game
 * whose GUID is g77. Each test makes the SDLMain call the engine would make, then finds the latest
 * shown dialog and its WebView. It then drives the page client's shouldOverrideUrlLoading and
 * onPageFinished as a loading page would. Engine answers are read from EngineLog, and started
 * activities from the activity's shadow. A true return means the game handled the URL itself;
 * false lets the page load it.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.elravo.mycountry2020.util.Base64;

import standin.StandInServer;

/** J7-J12: the windows and small commands that the engine opens through SDLActivity.commandHandler. */
@RunWith(RobolectricTestRunner.class)
public class GameWindowsTest {
	private SDLActivity game;
	private String sid;

	@Before
	public void startGame() {
		// Clicking the splash makes startGame end it at once, so no splash timer fires during a
		// test.
		ActivityController<SDLActivity> c = GameLauncher.startGame(GameLauncher.create(), true);
		game = c.get();
		// sid is the device's ANDROID_ID, which the window URLs below carry.
		sid = Settings.Secure.getString(game.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Fixes the GUID to g77 so that the URLs and signatures below are predictable.
		SDLMain.SetSetting_String("MC_GAME_GUID", "", "g77");
		// Drops the calls made during the start, so each test sees only its own calls.
		EngineLog.clear();
	}

	@After
	public void stopEngine() {
		// Stops the engine loop that this test's start began.
		SDLActivity.nativeQuit();
	}

	@Test
	public void blogWindowShowsNewsAndItsCommandsReachEngine() {
		// Page 1 opens blog.php with the sid, the locale and the GUID.
		SDLMain.blogRequest(0, 0, 400, 300, 1);
		WebView web = shownWeb(BlogDialog.class);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://game-server.example/blog.php?sid=" + sid + "&locale=") && url.endsWith("&guid=g77"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// A link carrying afb and val is left to load. The engine is told on page finish rather
		// than on navigation: afb=12 and val=3 give mcAddAction(12, 3, 3).
		assertFalse(client.shouldOverrideUrlLoading(web, "http://game-server.example/blog.php?afb=12&val=3&x=1"));
		client.onPageFinished(web, "http://game-server.example/blog.php?afb=12&val=3&x=1"); // the link's page then loads
		assertEquals(List.of("mcAddAction(12, 3, 3)"), EngineLog.calls("mcAddAction"));

		// A link outside the game's host is handed to a started activity with the whole URL as its
		// data, even with close= in its fragment.
		assertTrue(client.shouldOverrideUrlLoading(web, "https://www.facebook.com/431136716970860#close=123"));
		assertEquals("https://www.facebook.com/431136716970860#close=123", shadowOf(game).getNextStartedActivity().getDataString());

		// close= on the game's host closes the window. Once the main looper runs, the dialog is
		// dismissed, mInstance is cleared and the engine is told.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://game-server.example/blog.php?close=123"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(BlogDialog.mInstance);
		assertTrue(EngineLog.lines().contains("mcNativeCloseWindow()"));
	}

	@Test
	public void blogPageNumberChoosesPageAndSaveTransferClosesItOnce() {
		String docs = "file://" + SDLMain.getDocumentsPath(0);
		// Each page number maps to a URL. Page 2 is the save-transfer confirmation, 150 is
		// special_window with num=150, and 99999 and 99998 are local HTML files in the documents
		// path.
		String[][] pages = {{"2", "http://game-server.example/save_transfer_spec_confirm.php?sid=" + sid + "&locale="},
				{"150", "http://game-server.example/special_window.php?sid=" + sid + "&num=150&locale="},
				{"99999", docs + "gi_pp.html"}, {"99998", docs + "gi_tos.html"}};
		for (String[] page : pages) {
			SDLMain.blogRequest(0, 0, 400, 300, Integer.parseInt(page[0]));
			String url = shadowOf(shownWeb(BlogDialog.class)).getLastLoadedUrl();
			assertTrue(url, url.startsWith(page[1]));
		}
		// With page 5, jni_BlogRequest loads the given URL as it is; with 99998, the local file is
		// loaded in place of the URL given.
		SDLMain.jni_BlogRequest(0, 0, 400, 300, 5, 12, 0, 0, 0, "http://game-server.example/event.php");
		assertEquals("http://game-server.example/event.php", shadowOf(shownWeb(BlogDialog.class)).getLastLoadedUrl());
		SDLMain.jni_BlogRequest(0, 0, 400, 300, 99998, 12, 0, 0, 0, "ignored");
		WebView web = shownWeb(BlogDialog.class);
		assertEquals(docs + "gi_tos.html", shadowOf(web).getLastLoadedUrl());

		// Reset first, so the transfer link's effect on the flag can be seen.
		SDLActivity.mRestartAfterTransfer = false;
		// Lets the start's settings update end first, so the count taken next leaves it out.
		GameLauncher.waitUntil(() -> !SDLMain.mUpdating, 10000);
		int asked = settingsAsked();
		EngineLog.clear();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The transfer link is left to load. It still sets mRestartAfterTransfer, fetches the
		// settings again, closes the window and tells the engine.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://game-server.example/x.php?transfer_save_from_server=1"));
		assertTrue(SDLActivity.mRestartAfterTransfer);
		assertTrue("the server's settings are fetched again", GameLauncher.waitUntil(() -> settingsAsked() > asked, 10000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(EngineLog.lines().contains("mcNativeCloseWindow()"));
		shadowOf(Looper.getMainLooper()).idle();
		EngineLog.clear();
		// A second transfer link on the closed window sends no second mcNativeCloseWindow.
		client.shouldOverrideUrlLoading(web, "http://game-server.example/x.php?transfer_save_from_server=1");
		assertTrue(EngineLog.calls("mcNativeCloseWindow").isEmpty());
	}

	@Test
	public void couponWindowOpensSignedRedeemPageAndClosesOnNavigation() throws Exception {
		SDLMain.couponSetRequest(10, 20, 300, 200);
		WebView web = shownWeb(CouponSetDialog.class);
		String url = shadowOf(web).getLastLoadedUrl();
		// The a parameter carries the request's fields encrypted and Base64-encoded; decode
		// reverses both steps to check them.
		assertTrue(url, url.startsWith("http://game-server.example/coupon.php?a="));
		String version = game.getPackageManager().getPackageInfo(game.getPackageName(), 0).versionName;
		// Decoded, a holds the sid, redeem_form=1, the GUID and the app's versionName.
		assertEquals("sid=" + sid + "&redeem_form=1&guid=g77&version=" + version, decode(url.substring(url.indexOf("a=") + 2)));

		// Navigating away from the coupon page closes the window and tells the engine once.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://game-server.example/redeemed.php"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(List.of("mcNativeCloseWindow()"), EngineLog.calls("mcNativeCloseWindow"));
	}

	@Test
	public void friendsWindowSignsTokenAndShareEarnsCoupon() throws Exception {
		SDLMain.couponGetRequest(1, 0, 0, 880, 590, 2);
		WebView web = shownWeb(CouponGetDialog.class);
		String url = shadowOf(web).getLastLoadedUrl();
		// Tab 2 shows up as open_tab=2, and opening the window pauses events with mcPauseEvent(1).
		assertTrue(url, url.startsWith("http://game-server.example/friends_dialog.php?get_token=1&sid=" + sid + "&guid=g77&open_tab=2#"));
		assertTrue(EngineLog.lines().contains("mcPauseEvent(1)"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// The token page is taken over and reloaded with a signature. That signature is
		// SDLMain.encrypt of guid, sid and token joined with their names, then encode64, then
		// URL-encoding; for token tk5 the input is guidg77sid, then the sid, then tk5.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://game-server.example/friends_dialog.php?token=tk5"));
		String signed = shadowOf(web).getLastLoadedUrl();
		String sig = SDLMain.encode64(SDLMain.encrypt("guidg77sid" + sid + "tk5", "YOUR_ENCRYPTION_KEY"));
		assertEquals("http://game-server.example/friends_dialog.php?sid=" + sid + "&guid=g77&open_tab=2&sig=" + URLEncoder.encode(sig), signed);

		// Resets mLastShareFB, a static that earlier tests could have set.
		SDLActivity.mLastShareFB = 0;
		EngineLog.clear();
		// A share link closes the window; once the server answers, the engine gets
		// mcShareCoupon(10, 0).
		client.shouldOverrideUrlLoading(web, "http://game-server.example/share.php?sn=fb");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(EngineLog.lines().contains("mcNativeCloseWindow()"));
		assertTrue(EngineLog.lines().toString(), EngineLog.waitFor("mcShareCoupon(10, 0)", 5000));
	}

	@Test
	public void friendsWindowCommandsReachEngineAndHelpNeighbourReopens() {
		// helpNeighbour opens the same friends window as couponGetRequest.
		SDLMain.helpNeighbour();
		WebView web = shownWeb(CouponGetDialog.class);
		WebViewClient client = shadowOf(web).getWebViewClient();
		EngineLog.clear();
		// These commands are handled but left to load, so each call returns false.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://game-server.example/f.php?friendcount=7&friendend=1"));
		assertFalse(client.shouldOverrideUrlLoading(web, "http://game-server.example/f.php?visitfriend=4200000001&other=1&top=123"));
		// A visitfriend value that is not a number is dropped, so only two calls reach the engine.
		// 4200000001 is above the int limit of 2147483647, which shows the id is kept whole.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://game-server.example/f.php?visitfriend=bad&other=1"));
		assertEquals(List.of("mcSetFriendCount(7)", "mcGotoFriend(4200000001, 1)"), EngineLog.calls("mcSetFriendCount", "mcGotoFriend"));

		// close.php closes the window and lifts the pause with mcPauseEvent(0).
		assertTrue(client.shouldOverrideUrlLoading(web, "http://game-server.example/close.php"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(EngineLog.lines().containsAll(List.of("mcPauseEvent(0)", "mcNativeCloseWindow()")));
	}

	@Test
	public void paymentWindowOpensTabWithBonusAndHandlesSmsAndClose() {
		// Request 0 opens no payment window.
		SDLMain.paymentSetRequest(0, 0, 0, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof NewPaymentDialog);

		// Per the URL below, request 23 opens tab=3 with bonus=2.
		SDLMain.paymentSetRequest(23, 0, 0, 0, 0);
		WebView web = shownWeb(NewPaymentDialog.class);
		assertEquals("http://game-server.example/payment.php?sid=" + sid + "&guid=g77&tab=3&bonus=2", shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// An sms: link is handed to an ACTION_VIEW activity with the link as its data.
		assertTrue(client.shouldOverrideUrlLoading(web, "sms:1234?body=pay"));
		Intent sms = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:1234?body=pay", sms.getDataString());

		// close= is left to load, yet it still closes the window and tells the engine.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://game-server.example/payment.php?close=123"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(EngineLog.lines().contains("mcNativeCloseWindow()"));
	}

	@Test
	public void textInputGivesTextToEngineAndBackDiscardsIt() {
		SDLMain.textInputRequest("Old");
		TextInputDialog dialog = (TextInputDialog) shown(TextInputDialog.class);
		EditText input = dialog.findViewById(R.id.MC2020SimpleInput);
		assertEquals("Old", input.getText().toString());
		input.setText("New town");
		// NEXT keeps the dialog open; only DONE sends the text and closes it.
		input.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertTrue(dialog.isShowing());
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(dialog.isShowing());
		assertEquals(List.of("mcOnTextInput(New town)"), EngineLog.calls("mcOnTextInput"));

		SDLMain.textInputRequest("");
		TextInputDialog second = (TextInputDialog) shown(TextInputDialog.class);
		((EditText) second.findViewById(R.id.MC2020SimpleInput)).setText("typed");
		// Back closes the dialog without sending, so the count stays at one.
		second.onBackPressed();
		assertFalse(second.isShowing());
		assertEquals(1, EngineLog.calls("mcOnTextInput").size());
	}

	@Test
	public void smallCommandsSetTitleOpenPagesAndStoreMute() {
		SDLActivity.setActivityTitle("My town");
		// Mute 1 is kept in the MyCountry_mute preferences under MC_mute.
		SDLMain.OnMute(1);
		SDLMain.rateRequest();
		// These commands post their work to the main thread, so the looper is run before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("My town", game.getTitle());
		assertEquals("https://play.google.com/store/apps/details?id=com.elravo.mycountry2020", shadowOf(game).getNextStartedActivity().getDataString());
		SDLMain.faqRequest();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://facebook.com/2020MyCountry", shadowOf(game).getNextStartedActivity().getDataString());
		assertEquals(1, game.getSharedPreferences("MyCountry_mute", Context.MODE_PRIVATE).getInt("MC_mute", 0));

		// Installing the package named below switches faqRequest from the web link to the app
		// link.
		PackageInfo katana = new PackageInfo();
		katana.packageName = "com.facebook.katana";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(katana);
		SDLMain.faqRequest();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("fb://page/431136716970860", shadowOf(game).getNextStartedActivity().getDataString());
	}

	/**
	 * Counts only the /update.php requests sent to host update.example; requests to other hosts on
	 * the same path are left out.
	 */
	private static int settingsAsked() {
		int n = 0;
		for (StandInServer.Request r : StandInServer.start().received("/update.php"))
			if (r.host.equals("update.example")) n++;
		return n;
	}



	private Dialog shown(Class<? extends Dialog> type) {
		// Runs posted main-thread work before looking, so a dialog shown from there is visible.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts, so a closed window or a window of another type fails the
		// assertion.
		assertTrue(String.valueOf(d), type.isInstance(d) && d.isShowing());
		return d;
	}

	private WebView shownWeb(Class<? extends Dialog> type) {
		return findWeb(shown(type).getWindow().getDecorView());
	}

	private static WebView findWeb(View v) {
		// Searches depth first and returns the first WebView found, or null if the tree has none.
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findWeb(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		return null;
	}

	private static String decode(String a) throws Exception {
		// The a value is URL-decoded and Base64-decoded, then passed through SDLMain.encrypt with
		// the key shown. The result is read as ISO-8859-1, so each byte becomes one char.
		byte[] b = URLDecoder.decode(a, "UTF-8").getBytes(StandardCharsets.US_ASCII);
		return new String(SDLMain.encrypt(Base64.decode(b, 0, b.length), "ENCRYPTION_KEY_PLACEHOLDER"), StandardCharsets.ISO_8859_1);
	}
}
