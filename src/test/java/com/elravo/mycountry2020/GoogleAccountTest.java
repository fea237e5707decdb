/*
 * Checks how the game picks a Google account. When no usable saved account exists,
 * MCAccountManager opens the account chooser, saves the chosen name as AccountUsed and reports the
 * outcome to the engine through mcSetFlags(1026, ...). Each test creates and starts the activity
 * without resuming it, clears MCAccountManager's static instance and the saved account, and reads
 * engine calls from EngineLog.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J29 Google account choice: MCAccountManager's chooser, the saved account and what the engine is told. */
@RunWith(RobolectricTestRunner.class)
public class GoogleAccountTest {
	private static final String NAME = "player@gmail.example";
	private ActivityController<SDLActivity> game;

	@Before
	public void create() {
		game = GameLauncher.create().start();
		// Clearing the static mInstance keeps one test's manager from carrying into the next.
		MCAccountManager.mInstance = null;
		SDLMain.SetSetting_String("AccountUsed", "", "");
		EngineLog.clear();
	}

	@After
	public void stopEngine() {
		SDLActivity.nativeQuit();
	}

	/** The engine asks for the name; the chooser opens; the user answers it. */
	private void choose(int resultCode) {
		// With no saved account, the first name request returns empty and starts the chooser for a
		// result with request code 64174.
		assertEquals("", SDLMain.jni_getPrefferedName());
		assertEquals(64174, shadowOf(game.get()).getNextStartedActivityForResult().requestCode);
		// The chooser's answer goes straight to onActivityResult, and only an OK result carries
		// the account name.
		game.get().onActivityResult(64174, resultCode, resultCode == Activity.RESULT_OK
				? new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, NAME) : null);
	}

	@Test
	public void chosenAccountIsSavedAndResumedOnNextStart() {
		choose(Activity.RESULT_OK);
		assertTrue(EngineLog.waitFor("mcSetFlags(1026, 3)", 5000));
		assertEquals(NAME, SDLMain.GetSetting_String("AccountUsed", "", ""));
		// The preferred name is the part of the address before the @, which here is player.
		assertEquals("player", SDLMain.jni_getPrefferedName());
		assertEquals(NAME, SDLMain.jni_GetGoogleID());
		assertEquals(1, SDLMain.jni_GoogleIDSelected());

		// next start: the saved account is on the device, so it is taken without the chooser
		shadowOf(AccountManager.get(game.get())).addAccount(new Account(NAME, "com.google"));
		// A fresh manager stands for the next start of the game.
		MCAccountManager.mInstance = null;
		EngineLog.clear();
		SDLMain.jni_getPrefferedName(); // "" until the saved account's token comes back (the game's other threads may ask first)
		assertTrue(EngineLog.waitFor("mcSetFlags(1026, 3)", 5000));
		assertEquals(NAME, SDLMain.jni_GetGoogleID());
		// This time no chooser was started.
		assertEquals(null, shadowOf(game.get()).getNextStartedActivityForResult());
	}

	@Test
	public void logOutInvalidatesTheLoginsToken() {
		Account account = new Account(NAME, "com.google");
		AccountManager accounts = AccountManager.get(game.get());
		shadowOf(accounts).addAccount(account);
		// The token is stored for auth type ah, and the check below peeks that same type.
		accounts.setAuthToken(account, "ah", "token-1");
		MCAccountManager.getInst().mActiveToken = "token-1"; // as a login's auth callback leaves it
		MCAccountManager.getInst().LogOut();
		// LogOut invalidates mActiveToken, so peeking the account's token now gives null.
		assertNull(accounts.peekAuthToken(account, "ah"));
	}

	@Test
	public void cancelledChooserAndVanishedSavedAccount() {
		choose(Activity.RESULT_CANCELED);
		// A cancelled chooser tells the engine mcSetFlags(1026, 4) and leaves no account selected.
		assertTrue(EngineLog.lines().contains("mcSetFlags(1026, 4)"));
		assertEquals(0, SDLMain.jni_GoogleIDSelected());

		// a saved account that is no longer on the device gives no token: the chooser opens again
		SDLMain.SetSetting_String("AccountUsed", "", "gone@gmail.example");
		EngineLog.clear();
		assertEquals("", SDLMain.jni_getPrefferedName());
		long end = System.currentTimeMillis() + 5000;
		// The chooser is started from the main looper, so the looper runs until the request shows
		// up or 5 s pass.
		while (shadowOf(game.get()).peekNextStartedActivityForResult() == null && System.currentTimeMillis() < end)
			shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(64174, shadowOf(game.get()).getNextStartedActivityForResult().requestCode);
		// A saved account that has vanished from the device never reports 1026 to the engine.
		assertTrue(EngineLog.lines().toString(), !EngineLog.lines().toString().contains("mcSetFlags(1026"));
	}
}
