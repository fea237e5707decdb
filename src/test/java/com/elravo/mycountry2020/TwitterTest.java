/*
 * Drives Twitter through SDLMain's jni calls and checks the callbacks the engine logs. It covers
 * sign-in through the auth screen's activity result and the screenshot, OG and retweet posts to
 * StandInServer's API. It also covers sign-out and the refusals when signed out, cancelled or
 * rejected by the server. Each test starts the game, signs out and clears the log first, and quits
 * the native side afterwards.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** J27 Twitter: the engine's calls into TwitFabric, sign-in over the Twitter stand-in, posts to the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	private ActivityController<SDLActivity> game;

	@Before
	public void create() {
		game = GameLauncher.create().start();
		SDLMain.jni_SignOutTW();
		EngineLog.clear();
	}

	@After
	public void stopEngine() {
		SDLActivity.nativeQuit();
	}

	/**
	 * jni_LoginToTwitter must open the auth screen with TwitterAuthClient.REQUEST_CODE; the test
	 * then feeds the result straight to the activity's onActivityResult, as that screen would.
	 */
	private void signIn(int resultCode) {
		SDLMain.jni_LoginToTwitter();
		assertEquals(TwitterAuthClient.REQUEST_CODE, shadowOf(game.get()).getNextStartedActivityForResult().requestCode);
		game.get().onActivityResult(TwitterAuthClient.REQUEST_CODE, resultCode, null);
	}

	@Test
	public void loginScreenshotOgRetweetAndLogout() {
		StandInServer server = StandInServer.start();
		signIn(Activity.RESULT_OK);
		assertTrue(EngineLog.lines().contains("TWDidSignIn(0)"));
		assertEquals(1, SDLMain.jni_IsConnectedToTwitter());
		// The signed-in account's ID is kept in the twid setting.
		assertEquals("4000000001", SDLMain.GetSetting_String("twid", "", ""));

		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
		// Seven image bytes are posted; the server's echo of the text and media_bytes 7 comes back
		// in the response callback for request 21.
		SDLMain.jni_TWPostScreenshot("My city today", "", jpeg, jpeg.length, 21);
		assertTrue(MainLoop.idleUntil("TWOnResponse(21, {"));
		assertTrue(EngineLog.lines().toString(), EngineLog.lines().toString().contains("\"text\":\"My city today\",\"user\":\"standin-4000000001\",\"media_bytes\":7}, 0)"));

		SDLMain.jni_TwitterOG("built", "a stadium", "explicit");
		assertTrue(MainLoop.idleUntil("mcTwitterEvent(2, 1)"));
		java.util.List<StandInServer.Request> posts = server.received("/statuses/update.json");
		// The OG status joins its two parts with a space.
		assertEquals("built a stadium", posts.get(posts.size() - 1).params().get("status"));

		SDLMain.jni_Retweet("#2020MyCountry update");
		assertTrue(MainLoop.idleUntil("mcTwitterEvent(1, 1)"));
		assertTrue(server.received(".json").stream().anyMatch(r -> r.path.startsWith("/1.1/statuses/retweet/")));

		SDLMain.jni_SignOutTW();
		assertEquals(0, SDLMain.jni_IsConnectedToTwitter());
		// Signing out empties twid.
		assertEquals("", SDLMain.GetSetting_String("twid", "", ""));
	}

	@Test
	public void signedOutCancelledAndRefusedPosts() {
		SDLMain.jni_TWPostScreenshot("x", "", new byte[] {1}, 1, 22);
		SDLMain.jni_TwitterOG("a", "b", "implicit");
		// Signed out, both posts are refused at once without waiting on the server.
		assertTrue(EngineLog.lines().containsAll(java.util.List.of("TWOnResponse(22, Not LoggedIn, 4)", "mcTwitterEvent(2, 0)")));

		// a retweet while signed out signs in first; the user cancels
		SDLMain.jni_Retweet("anything");
		// Cancelling the sign-in that the retweet opened reports a failed sign-in, a failed
		// retweet and a closed post.
		game.get().onActivityResult(TwitterAuthClient.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertTrue(EngineLog.lines().containsAll(java.util.List.of("TWDidSignIn(1)", "mcTwitterEvent(1, 0)", "mcClosedPost()")));

		signIn(Activity.RESULT_OK);
		EngineLog.clear();
		// the server refuses a second retweet of the same tweet, a duplicate status and a post without an image
		SDLMain.jni_Retweet("twice");
		assertTrue(MainLoop.idleUntil("mcTwitterEvent(1, 1)"));
		SDLMain.jni_Retweet("twice");
		assertTrue(MainLoop.idleUntil("mcTwitterEvent(1, 0)"));
		SDLMain.jni_TwitterOG("same", "post", "explicit");
		assertTrue(MainLoop.idleUntil("mcTwitterEvent(2, 1)"));
		SDLMain.jni_TwitterOG("same", "post", "explicit");
		assertTrue(MainLoop.idleUntil("mcTwitterEvent(2, 0)"));
		SDLMain.jni_TWPostScreenshot("no image", "", new byte[0], 0, 23);
		// A post with no image bytes is refused with 400.
		assertTrue(MainLoop.idleUntil("TWOnResponse(23, 400 Bad Request"));
	}
}
