/*
 * Calls the settings and save bridge directly. The native library is loaded, and an activity is
 * built but not started and set as SDLActivity's singleton. mainInit decides whether a write is
 * echoed: writes before it is set are only stored, and writes after it are also passed to the
 * engine. Each test starts and ends with it false.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J13 the settings bridge and J14 the local saves, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
	private SDLActivity game;

	@Before
	public void setUp() {
		System.loadLibrary("my_country");
		game = SDLActivity.mSingleton = Robolectric.buildActivity(SDLActivity.class).get();
		SDLMain.mainInit = false;
		EngineLog.clear();
	}

	@After
	public void tearDown() {
		SDLMain.mainInit = false;
	}

	@Test
	public void settingsAreKeptAndWritesAfterStartAreEchoedToEngine() {
		// Written before mainInit, so it is not echoed; it is removed later and reads back as the
		// default -1.
		SDLMain.SetSetting_Int("MC_count", "", 5);
		SDLMain.mainInit = true;
		SDLMain.SetSetting_String("MC_GAME_GUID", "", "4242");
		SDLMain.SetSetting_Bool("MC_sound", "MyCountry_opts", true);
		SDLMain.SetSettingC_Int("MC_quiet", "", 9);
		SDLMain.RemoveSetting("MC_count", "");
		SDLMain.mcSetSetting("bill_support", 1);

		assertEquals(-1, SDLMain.GetSetting_Int("MC_count", "", -1));
		// 9, written under an empty file name, reads back under settings, so both names reach the
		// same store.
		assertEquals(9, SDLMain.GetSetting_Int("MC_quiet", "settings", 0));
		assertTrue(SDLMain.GetSetting_Bool("MC_sound", "MyCountry_opts", false));
		assertEquals(1, LocalSettings.GetSetting("bill_support", 999));
		// Only the String and Bool writes are echoed; the C write, the removal and mcSetSetting
		// are not.
		assertEquals(List.of("SetSettingCacheString(MC_GAME_GUID, 4242)", "SetSettingCacheBool(MC_sound, 1)"), EngineLog.calls("SetSettingCache"));
		// the game's GUID reaches the readers of both names
		assertEquals("4242", game.getGUID());
		assertEquals("4242", game.getSharedPreferences("MyCountry_guid", 0).getString("MC_guid", null));
	}

	@Test
	public void endSaveReplacesSaveKeepsPreviousAndLoadFileFetchesIt() throws Exception {
		SDLMain.endSave(new byte[] {1, 2, 3}, 3, 10);
		// Each complete save moves the previous one to save_prev.bin.
		SDLMain.endSave(new byte[] {4, 5, 6, 7}, 4, 10);
		assertArrayEquals(new byte[] {1, 2, 3}, read("save_prev.bin"));
		SDLMain.endSave(new byte[] {8, 9}, 5, 10); // not fully written: the save stays
		assertArrayEquals(new byte[] {4, 5, 6, 7}, read("save1.bin"));
		// backupOldSave copies the current save to save_v with the given number.
		SDLMain.backupOldSave(7);
		assertArrayEquals(new byte[] {4, 5, 6, 7}, read("save_v7.bin"));

		SDLMain.loadFile("save1.bin", 0);
		assertEquals(List.of("fetchFile(byte[4])"), EngineLog.lines());
	}

	@Test
	public void loadFileFallsBackToPreviousSaveThenNewestNonEmptyBackup() throws Exception {
		write("save1.bin", new byte[0]);
		write("save_prev.bin", new byte[] {1, 2});
		write("save_v9.bin", new byte[0]);
		write("save_v5.bin", new byte[] {1, 2, 3, 4, 5});

		// The empty save falls back to save_prev.bin; once that is gone it falls back to the
		// newest non-empty backup: save_v9 is empty, so save_v5's five bytes are fetched.
		SDLMain.loadFile("save1.bin", 0);
		game.deleteFile("save_prev.bin");
		SDLMain.loadFile("save1.bin", 0);
		assertEquals(List.of("fetchFile(byte[2])", "fetchFile(byte[5])"), EngineLog.lines());
		// The loading flag is back to false once the engine has been handed the bytes.
		assertFalse(SDLMain.isFileLoading);
	}

	private void write(String name, byte[] data) throws Exception {
		try (FileOutputStream out = game.openFileOutput(name, 0)) {
			out.write(data);
		}
	}

	private byte[] read(String name) throws Exception {
		return Files.readAllBytes(game.getFileStreamPath(name).toPath());
	}
}
