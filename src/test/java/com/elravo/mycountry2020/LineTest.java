/*
 * Checks the engine's LINE entry points on SDLMain against the LINE SDK classes, reading results
 * from the calls the engine was told (EngineLog) and from the game settings. Each test launches
 * the activity, logs out and clears the engine log, so no login carries over from an earlier test.
 * The login is answered by hand through the SDK's auth manager, and MainLoop.idleUntil runs the
 * main looper until the expected engine call arrives.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.api.ApiClient;
import jp.line.android.sdk.exception.LineSdkLoginError;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.login.LineLoginFuture.ProgressOfLogin;
import jp.line.android.sdk.model.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J28 LINE: the engine's calls into LineHelper (started with the activity) over the LINE stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LineTest {
	/**
	 * A friend whose name holds a quote and a backslash, used to check that the friends JSON is
	 * escaped so it parses back to the same name.
	 */
	private static final User QUOTED = new User("U0000000000000000000000000000f003", "Ann \"Q\" C:\\", "https://profile.line.example/f003");
	private ActivityController<SDLActivity> game;

	@Before
	public void create() {
		game = GameLauncher.create().start();
		SDLMain.jni_LogoutLine();
		EngineLog.clear();
	}

	@After
	public void stopEngine() {
		SDLActivity.nativeQuit();
		// FRIENDS is static, so QUOTED is taken out again so that a later test does not see it.
		ApiClient.FRIENDS.remove(QUOTED);
	}

	private static LineAuthManager user() {
		return LineSdkContextManager.getSdkContext().getAuthManager();
	}

	@Test
	public void loginFriendsAutologinLogout() throws Exception {
		SDLMain.jni_AutologinLine();
		// Autologin without any earlier login leaves the user logged out.
		assertEquals(0, SDLMain.jni_IsLoggedLine());

		SDLMain.jni_LoginLine();
		user().answerLogin(ProgressOfLogin.SUCCESS, null);
		assertTrue(MainLoop.idleUntil("mcSetFlags(1027, 5)"));
		assertEquals(1, SDLMain.jni_IsLoggedLine());
		// A successful login stores the LINE user's id and display name in the game settings.
		assertEquals(LineAuthManager.USER_MID, SDLMain.GetSetting_String("SOC_LINE_ID", "", ""));
		assertEquals("Stand-in User", SDLMain.GetSetting_String("SOC_LINE_NAME", "", ""));

		ApiClient.FRIENDS.add(QUOTED);
		SDLMain.jni_FriendsLine();
		assertTrue(MainLoop.idleUntil("mcLineFriends({ \"data\": [{\"id\": \"U0000000000000000000000000000f001\", \"name\": \"Friend One\", "
				+ "\"url\": \"https://profile.line.example/f001\" },{\"id\": \"U0000000000000000000000000000f002\""));
		String friends = EngineLog.calls("mcLineFriends(").get(0);
		// substring(14, length - 1) strips "mcLineFriends(" (14 characters) and the closing
		// parenthesis, leaving the JSON; index 2 is QUOTED, after the two friends listed before
		// it.
		assertEquals(QUOTED.displayName, new JSONObject(friends.substring(14, friends.length() - 1))
				.getJSONArray("data").getJSONObject(2).getString("name"));

		EngineLog.clear();
		SDLMain.jni_AutologinLine();
		// After a login, autologin reports the logged-in flags at once: the log is checked without
		// running the looper.
		assertTrue(EngineLog.lines().contains("mcSetFlags(1027, 5)"));

		SDLMain.jni_LogoutLine();
		assertEquals(0, SDLMain.jni_IsLoggedLine());
		assertTrue(EngineLog.lines().contains("mcSetFlags(1027, 6)"));
	}

	@Test
	public void cancelledFailedAndUnfinishedLoginsAndSignedOutFriends() {
		SDLMain.jni_FriendsLine();
		// Asking for friends while logged out answers an empty data list.
		assertTrue(MainLoop.idleUntil("mcLineFriends({ \"data\": []})"));

		SDLMain.jni_LoginLine();
		user().answerLogin(ProgressOfLogin.CANCELED, null);
		assertTrue(MainLoop.idleUntil("mcSetFlags(1027, 6)"));

		EngineLog.clear();
		SDLMain.jni_LoginLine();
		user().answerLogin(ProgressOfLogin.FAILED, LineSdkLoginError.FAILED_WEB_LOGIN);
		assertTrue(MainLoop.idleUntil("mcSetFlags(1027, 6)"));
		// mIsLogging is false again after a failed login.
		assertFalse(LineHelper.mIsLogging);

		// the LINE app returns focus without ever finishing the login: reported as failed after 3 s
		EngineLog.clear();
		SDLMain.jni_LoginLine();
		// The resume comes without any login answer; waiting up to 5000 ms covers the 3 s after
		// which the login counts as failed.
		game.pause().resume();
		assertTrue(EngineLog.waitFor("mcSetFlags(1027, 6)", 5000));
		assertEquals(0, SDLMain.jni_IsLoggedLine());
	}
}
