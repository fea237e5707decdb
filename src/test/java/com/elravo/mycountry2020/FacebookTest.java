/*
 * Runs the engine's Facebook calls through the SDL activity and answers each login or dialog
 * screen by feeding a result to onActivityResult. It then checks the calls logged for the engine.
 * Each test logs out first so no session carries over, clears the log once the activity has
 * started, and quits the engine afterwards. Login and dialog outcomes are logged as soon as the
 * result is handled, but request responses come later, so MainLoop.idleUntil waits for them.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J26 Facebook: the engine's calls into FBInterface over the Facebook stand-in, and what the engine is told. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private ActivityController<SDLActivity> game;

	@Before
	public void create() {
		LoginManager.getInstance().logOut();
		game = GameLauncher.create().start();
		EngineLog.clear();
	}

	@After
	public void stopEngine() {
		SDLActivity.nativeQuit();
	}

	/** The user answers the login or dialog screen that the SDK opened. */
	private void answer(int requestCode, int resultCode, Intent data) {
		// Confirms the SDK opened the expected screen before handing it the result.
		assertEquals(requestCode, shadowOf(game.get()).getNextStartedActivityForResult().requestCode);
		game.get().onActivityResult(requestCode, resultCode, data);
	}

	@Test
	public void loginReauthPhotoRequestDialogAndRequestOpenReachEngine() {
		SDLMain.jni_LoginToFB(1);
		// RESULT_OK with no data is a successful login: FBDidSignIn(0), then a token whose expiry,
		// in seconds, lies in the future.
		answer(LoginManager.REQUEST_CODE, Activity.RESULT_OK, null);
		assertTrue(EngineLog.lines().contains("FBDidSignIn(0)"));
		assertEquals(1, SDLMain.jni_IsConnectedToFB());
		assertTrue(SDLMain.jniFBGetToken().length() > 0);
		assertTrue(SDLMain.jni_FBGetTokenExpire() > System.currentTimeMillis() / 1000);

		SDLMain.jni_FBReauthWithPermission2("publish_actions", 0);
		answer(LoginManager.REQUEST_CODE, Activity.RESULT_OK, null);
		assertTrue(EngineLog.lines().contains("FBReauthWithPermissionFinished(publish_actions, 0)"));

		SDLMain.savePicture(new int[16], 4, 4);
		// Parameters are name___value pairs; the trailing 7 is the engine's request id, echoed
		// back with result 0.
		SDLMain.jni_FBMakeRequest("me/photos", "message___hi", "POST", 7);
		assertTrue(MainLoop.idleUntil("FBMakeRequestFinished({\"id\":\"photo"));
		assertTrue(EngineLog.lines().toString(), EngineLog.lines().toString().contains(", 7, 0)"));

		// Dialog pairs are split by ], giving message, data gift42 and recipient 123.
		SDLMain.jni_FBMakeDialog("apprequests", "message___Help me]data___gift42]to___123", 8);
		shadowOf(Looper.getMainLooper()).idle();
		answer(GameRequestDialog.REQUEST_CODE, Activity.RESULT_OK, null);
		String sent = EngineLog.lines().stream().filter(l -> l.matches("FBMakeRequestFinished\\(\"\\{request: \\d+, to: 123}\", 8, 0\\)"))
				.findFirst().orElseThrow();
		// The request's number is pulled out to build the link the friend opens.
		String requestId = sent.replaceAll("\\D*(\\d+).*", "$1");

		// the friend opens the game from the request
		game.get().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.facebook.example/game?request_ids=" + requestId + ",99")));
		assertTrue(MainLoop.idleUntil("FBIntentData(gift42)"));

		SDLMain.mcFBGenerateUser();
		assertTrue(MainLoop.idleUntil("mcSetFlags(701, 1)"));
		// The generated user id is the logged-in user's id with the tp- prefix.
		assertEquals("tp-" + LoginManager.USER_ID, SDLMain.GetSetting_String("CustomFPID", "", ""));

		SDLMain.jni_LogoutFromFB(0);
		assertEquals(0, SDLMain.jni_IsConnectedToFB());
	}

	@Test
	public void signedOutCallsAreRefusedAndCancelledLoginSignsOut() {
		// Signed out, requests and dialogs finish with Not LoggedIn and result 4 and reauth with
		// 3, while the token reads empty and the expiry 0.
		SDLMain.jni_FBMakeRequest("me", "", "GET", 3);
		SDLMain.jni_FBMakeDialog("MakeDialog", "message___x", 4);
		SDLMain.jni_FBReauthWithPermission("publish_actions");
		assertTrue(EngineLog.lines().containsAll(Arrays.asList("FBMakeRequestFinished(Not LoggedIn, 3, 4)",
				"FBMakeRequestFinished(Not LoggedIn, 4, 4)", "FBReauthWithPermissionFinished(publish_actions, 3)")));
		assertEquals("", SDLMain.jniFBGetToken());
		assertEquals(0, SDLMain.jni_FBGetTokenExpire());

		SDLMain.mcFBGenerateUser();
		// Generating a user while signed out stores FAIL under CustomFPID.
		assertTrue(MainLoop.idleUntil("SetSettingCacheString(CustomFPID, FAIL)"));

		SDLMain.jni_LoginToFB(1);
		// A cancelled login reports FBDidSignIn(1) and leaves the session closed.
		answer(LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertTrue(EngineLog.lines().contains("FBDidSignIn(1)"));
		assertEquals(0, SDLMain.jni_IsConnectedToFB());
	}

	@Test
	public void declinedPermissionFailedRequestsAndDialogOutcomes() {
		SDLMain.jni_LoginToFB(1);
		answer(LoginManager.REQUEST_CODE, Activity.RESULT_OK, null);
		EngineLog.clear();

		ArrayList<String> declined = new ArrayList<>(Arrays.asList("publish_actions"));
		SDLMain.jni_FBReauthWithPermission2("publish_actions", 1);
		// Declined permissions come back in the result extras and give reauth result 1.
		answer(LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent().putStringArrayListExtra(LoginManager.EXTRA_DECLINED, declined));
		assertTrue(EngineLog.lines().contains("FBReauthWithPermissionFinished(publish_actions, 1)"));

		// without publish_actions the photo post fails, as does an unknown path
		SDLMain.savePicture(new int[16], 4, 4);
		SDLMain.jni_FBMakeRequest("me/photos", "", "POST", 5);
		SDLMain.jni_FBMakeRequest("me/nothing", "", "GET", 6);
		// Both requests are sent before the wait; both failures then carry result 1.
		assertTrue(MainLoop.idleUntil("FBMakeRequestFinished({FacebookRequestError: Unknown path"));
		String told = EngineLog.lines().toString();
		assertTrue(told, told.contains("publish_actions permission}, 5, 1)") && told.contains(", 6, 1)"));

		// the request dialog: cancelled, cancelled by the SDK, failed
		String[] errors = {null, "canceled", "network"};
		for (int i = 0; i < 3; i++) {
			SDLMain.jni_FBMakeDialog("apprequests", "message___m", 10 + i);
			shadowOf(Looper.getMainLooper()).idle();
			// No data, a canceled error and any other error give results 1, 2 and 3, with the
			// texts Canceled and Generic error.
			Intent data = errors[i] == null ? null : new Intent().putExtra(LoginManager.EXTRA_ERROR, errors[i]);
			answer(GameRequestDialog.REQUEST_CODE, Activity.RESULT_CANCELED, data);
		}
		told = EngineLog.lines().toString();
		assertTrue(told, told.contains("(Canceled, 10, 1)") && told.contains(", 11, 2)") && told.contains("(Generic error, 12, 3)"));
	}
}
