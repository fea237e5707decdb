/*
 * Checks that a picture the engine hands to SDLMain is written as a JPEG named by date and counter
 * and offered through a share chooser. It also checks that the Facebook post is refused without an
 * access token and goes through with a publish_actions token, and that debug screens become
 * numbered files. Each test launches the game and clears the Facebook token and engine log first,
 * then quits the native side afterwards.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.facebook.AccessToken;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J31 screenshots: the engine's picture is saved as a JPEG and shared, or posted as a Facebook photo; debug screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
	private ActivityController<SDLActivity> game;

	@Before
	public void create() {
		game = GameLauncher.create().start();
		AccessToken.setCurrentAccessToken(null);
		EngineLog.clear();
	}

	@After
	public void stopEngine() {
		SDLActivity.nativeQuit();
	}

	/**
	 * Searches Pictures, then Download under external storage, then the app's external files
	 * folder, and returns the first match or null, so the test accepts any of these three save
	 * places.
	 */
	private File savedJpeg(String name) {
		File ext = Environment.getExternalStorageDirectory();
		for (File dir : new File[] {new File(ext, "Pictures"), new File(ext, "Download"), game.get().getExternalFilesDir(null)})
			if (new File(dir, name).exists())
				return new File(dir, name);
		return null;
	}

	@Test
	public void pictureIsSavedAndSharedOrPostedToFacebook() throws Exception {
		int[] pixels = new int[8 * 6];
		java.util.Arrays.fill(pixels, 0xFF3366CC);
		SDLMain.savePicture(pixels, 8, 6);

		// The counter read before the post is the number in the file name, and the post must raise
		// it by one.
		int num = LocalSettings.GetSetting("pic_num", 0);
		SDLMain.postPicture(0);
		assertEquals(num + 1, LocalSettings.GetSetting("pic_num", 0));
		// Calendar.MONTH counts from 0, so a picture saved in March carries month 2 in its name.
		java.util.Calendar cal = java.util.Calendar.getInstance();
		String name = "2020MyCountry_" + cal.get(java.util.Calendar.YEAR) + "." + cal.get(java.util.Calendar.MONTH) + "."
				+ cal.get(java.util.Calendar.DAY_OF_MONTH) + "_" + num + ".jpg";
		File jpeg = savedJpeg(name);
		assertNotNull(name, jpeg);
		// Only the JPEG start-of-image marker FF D8 is checked, not the rest of the file.
		byte[] head = Files.readAllBytes(jpeg.toPath());
		assertTrue(head.length > 2 && head[0] == (byte) 0xFF && head[1] == (byte) 0xD8);

		Intent chooser = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());

		// posting to Facebook: refused while signed out, posted with the publish permission
		SDLMain.postPicture(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(EngineLog.lines().contains("FBMakeRequestFinished(Not LoggedIn, 2, 4)"));
		AccessToken.setCurrentAccessToken(new AccessToken("t", "u1", new Date(System.currentTimeMillis() + 60000), List.of("publish_actions")));
		SDLMain.postPicture(1);
		assertTrue(MainLoop.idleUntil("FBMakeRequestFinished({\"id\":\"photo"));
	}

	@Test
	public void debugScreensAreNumberedFiles() throws Exception {
		byte[] data = {(byte) 0xFF, (byte) 0xD8, 9, 9, (byte) 0xFF, (byte) 0xD9};
		// gScreenNum gives the next file number and each save moves it on by one, so the two saves
		// land in first.jpg and first+1.jpg, each holding exactly the bytes given.
		int first = SDLMain.gScreenNum;
		SDLMain.jni_SaveDebugScreen("t1", "", data, 2, 2);
		SDLMain.jni_SaveDebugScreen("t1", "", new byte[] {1}, 2, 2);
		File dir = new File(Environment.getExternalStorageDirectory(), "test-screenshots");
		assertArrayEquals(data, Files.readAllBytes(new File(dir, first + ".jpg").toPath()));
		assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File(dir, (first + 1) + ".jpg").toPath()));
	}
}
