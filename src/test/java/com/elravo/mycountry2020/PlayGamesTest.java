/*
 * Drives Google Play Games sign-in through SDLMain's engine-facing calls and checks what reaches
 * the Games tables, the stored settings and the engine log. Each test starts a fresh activity with
 * an empty EngineLog and signs in by answering the resolve activity that SignInGPGS starts.
 * Results are read back through GetSetting_String and IsSigned. After every test, SignOutGPGS and
 * nativeQuit end the sign-in and the engine that test started.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J30 Google Play Games: PlayServiceHelper over GameHelper and the Games stand-in, as the activity and engine drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
	private ActivityController<SDLActivity> game;

	/**
	 * EngineLog is cleared after create but before start, so the log holds what start sends,
	 * including the flag call the first test looks for.
	 */
	@Before
	public void create() {
		game = GameLauncher.create();
		EngineLog.clear();
		game.start();
	}

	@After
	public void signOutAndStopEngine() {
		SDLMain.SignOutGPGS();
		SDLActivity.nativeQuit();
	}

	/**
	 * Plays the resolve screen. SignInGPGS must have started an activity for result with
	 * RC_RESOLVE, and its answer is fed back through onActivityResult with the given code and
	 * data.
	 */
	private void signIn(int resultCode, Intent data) {
		SDLMain.SignInGPGS();
		assertEquals(GameHelper.RC_RESOLVE, shadowOf(game.get()).getNextStartedActivityForResult().requestCode);
		game.get().onActivityResult(GameHelper.RC_RESOLVE, resultCode, data);
	}

	@Test
	public void signInStatsAchievementsLeaderboardEventsAndSignOut() {
		assertTrue("no silent sign-in for a new player", EngineLog.lines().contains("mcSetFlags(1026, 1)"));
		assertEquals(0, SDLMain.IsSigned());

		signIn(Activity.RESULT_OK, null);
		// idleUntil waits for the engine call that follows a successful sign-in. The main looper
		// is then idled so the posted work that stores settings runs before they are read.
		assertTrue(MainLoop.idleUntil("mcSetFlags(1026, 2)"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0.0", SDLMain.GetSetting_String("pchurn", "", ""));
		assertEquals("0.0", SDLMain.GetSetting_String("pspend", "", ""));
		// Without the accounts permission gpgsid stays empty, while gpgsid_pl holds the player id,
		// which is also stored as SOCNETS_GPGS_NAME.
		assertEquals("", SDLMain.GetSetting_String("gpgsid", "", ""));
		String playerId = SDLMain.GetSetting_String("gpgsid_pl", "", "");
		assertTrue(playerId.startsWith("g"));
		assertEquals(playerId, SDLMain.GetSetting_String("SOCNETS_GPGS_NAME", "", ""));
		assertEquals(1, SDLMain.IsSigned());

		SDLMain.GiveAchivement("ach_first_city");
		SDLMain.GiveAchivementNow("ach_mayor");
		SDLMain.SetCurrentCV(5000);
		SDLMain.jni_GPEvent("ev_build");
		assertTrue(Games.Achievements.unlocked.containsAll(java.util.List.of("ach_first_city", "ach_mayor")));
		assertEquals(Long.valueOf(5000), Games.Leaderboards.scores.get("LEADERBOARD_ID_PLACEHOLDER"));
		assertTrue(Games.Events.counts.get("ev_build") >= 1);

		// The argument picks what is opened: 0 starts request code 10901 and 1 starts 10900.
		SDLMain.OpenAchivements(0);
		assertEquals(10901, shadowOf(game.get()).getNextStartedActivityForResult().requestCode);
		SDLMain.OpenAchivements(1);
		assertEquals(10900, shadowOf(game.get()).getNextStartedActivityForResult().requestCode);

		// a restart signs the player in again without asking
		EngineLog.clear();
		game.stop().start();
		assertTrue(MainLoop.idleUntil("mcSetFlags(1026, 2)"));

		EngineLog.clear();
		// OpenAchivements(2) signs the player out: IsSigned drops to 0 and the engine gets the
		// same flag call it gets when no one is signed in.
		SDLMain.OpenAchivements(2);
		assertEquals(0, SDLMain.IsSigned());
		assertTrue(EngineLog.lines().contains("mcSetFlags(1026, 1)"));
	}

	@Test
	public void cancelledSignInSignedOutCallsAccountPermissionAndToken() {
		// A cancelled resolve leaves the player signed out, so the achievement, score and event
		// calls that follow must reach none of the Games tables.
		signIn(Activity.RESULT_CANCELED, null);
		assertTrue(EngineLog.lines().contains("mcSetFlags(1026, 1)"));
		SDLMain.GiveAchivement("ach_x");
		SDLMain.SetCurrentCV(7);
		SDLMain.jni_GPEvent("ev_x");
		assertTrue(!Games.Achievements.unlocked.contains("ach_x") && !Games.Events.counts.containsKey("ev_x"));

		// with the accounts permission the account name is kept too
		shadowOf(game.get().getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// The account name comes from the authAccount extra and is stored as gpgsid only because
		// GET_ACCOUNTS was granted just above.
		signIn(Activity.RESULT_OK, new Intent().putExtra("authAccount", "mayor@gmail.example"));
		assertTrue(MainLoop.idleUntil("mcSetFlags(1026, 2)"));
		assertEquals("mayor@gmail.example", SDLMain.GetSetting_String("gpgsid", "", ""));

		// no account to take a token for: the engine gets empty ones
		assertEquals("", SDLMain.GetTokenGPGS());
		EngineLog.clear();
		// Even with no token, jni_GetActiveProfileToken still answers the engine, passing an empty
		// user and an empty token.
		SDLMain.jni_GetActiveProfileToken();
		assertTrue(EngineLog.lines().contains("GotUserAndToken(, )"));

		// the Google account chosen on the device: its token
		shadowOf(AccountManager.get(game.get())).addAccount(new Account("mayor@gmail.example", "com.google"));
		// The result for request code 64174 carries the account chosen on the device. Because a
		// matching com.google account was added to AccountManager, GetTokenGPGS then returns a
		// token starting with gtoken-.
		game.get().onActivityResult(64174, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "mayor@gmail.example"));
		assertTrue(SDLMain.GetTokenGPGS().startsWith("gtoken-"));
	}
}
