/*
 * Calls the engine's device, app, language, link, network and storage queries on a started
 * activity and checks each answer against the shadowed platform state. The default locale and time
 * zone are saved when the test object is built and restored after each test, since the tests
 * change them. CPU_ABI is put back inside its own test; other changes go to Robolectric shadows.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J40: the device, app and language queries the engine makes, and the links it opens. */
@RunWith(RobolectricTestRunner.class)
public class DeviceQueriesTest {
	private SDLActivity game;
	private final Locale locale = Locale.getDefault();
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void startActivity() {
		game = GameLauncher.create().start().get();
	}

	@After
	public void restore() {
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
	}

	@Test
	public void engineGetsDeviceAndAppAnswersAndUpgradeOpensStore() {
		// The four device names are joined and compared in the same order as the Build fields.
		assertEquals(Build.MODEL + Build.MANUFACTURER + Build.DEVICE + Build.PRODUCT, SDLMain.jni_getDeviceModel() + SDLMain.jni_getDeviceManufacturer() + SDLMain.jni_getDeviceName() + SDLMain.jni_getDeviceProduct());
		assertEquals("com.elravo.mycountry2020|1.0|1", SDLMain.jni_getBundleName() + "|" + SDLMain.jni_getBundleVersion() + "|" + SDLMain.jni_getBundleVersionCode());
		String reg = SDLMain.jni_getDeviceRegInfo();
		// Only the prefix, one inner key and the empty apid2 at the end are checked.
		assertTrue(reg, reg.startsWith("BOARD=" + Build.BOARD + "&") && reg.contains("&DISPLAY=") && reg.endsWith("&apid2="));
		// Storage 0 is the internal files directory with a trailing slash.
		assertEquals(game.getFilesDir().getAbsolutePath() + "/", SDLMain.getDocumentsPath(0));
		assertEquals(1, SDLMain.jni_IsAppInstalled("com.elravo.mycountry2020"));
		assertEquals(0, SDLMain.jni_IsAppInstalled("com.example.none"));
		// With no installer recorded for the package, the install source reads none.
		assertEquals("none", SDLMain.GetInstallPackage());
		Signature key = new Signature("0a0b0c");
		// The package gets one known signature, so GetSignature can be checked against that
		// signature's hashCode.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo("com.elravo.mycountry2020").signatures = new Signature[] {key};
		assertEquals(key.hashCode(), SDLMain.GetSignature());

		EngineLog.clear();
		// upgradeGame opens the main store link and sets one engine flag; the log was cleared so
		// that call stands alone.
		SDLMain.upgradeGame(5);
		assertEquals(Uri.parse(SDLMain.URL_TO_MAIN), shadowOf(game).getNextStartedActivity().getData());
		assertEquals("[mcSetFlags(999, 1)]", EngineLog.lines().toString());

		SDLMain.mcCallExternalBrowser("http://www.example/news");
		assertEquals(Uri.parse("http://www.example/news"), shadowOf(game).getNextStartedActivity().getData());
		SDLMain.jni_OpenScheme("fb://page/1");
		assertEquals(Uri.parse("fb://page/1"), shadowOf(game).getNextStartedActivity().getData());
	}

	@Test
	public void languageFollowsLocaleAndSelectedLanguageId() {
		// Each default locale maps to a language id, ru 1, es 3, ko 9, pt-BR 11 and lv 0, while
		// the name query still returns lv.
		int[] ids = new int[5];
		String[] tags = {"ru", "es", "ko", "pt-BR", "lv"};
		for (int i = 0; i < tags.length; i++) {
			Locale.setDefault(Locale.forLanguageTag(tags[i]));
			ids[i] = SDLMain.GetLanguage();
		}
		assertEquals("[1, 3, 9, 11, 0]", java.util.Arrays.toString(ids));
		assertEquals("lv", SDLMain.jni_getLanguageName());

		// The current language comes from selected_language in MyCountry_flags: unset gives en, 2
		// gives de, 42 gives unknown.
		assertEquals("en", SDLMain.jni_getCurrentLanguageName());
		game.getSharedPreferences("MyCountry_flags", 0).edit().putInt("selected_language", 2).commit();
		assertEquals("de", SDLMain.jni_getCurrentLanguageName());
		game.getSharedPreferences("MyCountry_flags", 0).edit().putInt("selected_language", 42).commit();
		assertEquals("unknown", SDLMain.jni_getCurrentLanguageName());
	}

	@Test
	public void schemeIsSupportedOnlyByAnExportedHandler() {
		assertEquals(0, SDLMain.jni_IsSchemeSupported("line://msg/text/hi"));
		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new android.content.pm.ActivityInfo();
		handler.activityInfo.packageName = "jp.naver.line.android";
		handler.activityInfo.name = "LineActivity";
		handler.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/hi")), handler);
		// A matching handler that is not exported still gives 0; changing the flag on the already
		// added ResolveInfo turns the answer to 1.
		assertEquals(0, SDLMain.jni_IsSchemeSupported("line://msg/text/hi"));
		handler.activityInfo.exported = true;
		assertEquals(1, SDLMain.jni_IsSchemeSupported("line://msg/text/hi"));
	}

	@Test
	public void networkTimeZoneOrientationAndStorageBranches() {
		assertTrue(SDLMain.jni_checkInternet());
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(SDLMain.jni_checkInternet());

		TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:30"));
		// GMT+03:30 is 3.5 hours, so 12,600,000 shows the offset is in milliseconds.
		assertEquals(12600000, SDLMain.jni_getTimeZoneOffset());

		// The default portrait mode is 3; the sas_portraitmode_override setting replaces it.
		assertEquals(3, SDLMain.jni_GetPortraitMode());
		SDLMain.SetSettingC_Int("sas_portraitmode_override", "", 2);
		assertEquals(2, SDLMain.jni_GetPortraitMode());

		// External storage, index 1, reads as empty with 0 space until the shadow reports it
		// mounted.
		assertEquals("", SDLMain.getDocumentsPath(1));
		assertEquals(0, SDLMain.getDocumentsPathSpace(1));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(game.getExternalFilesDir(null).getAbsolutePath() + "/", SDLMain.getDocumentsPath(1));

		String abi = Build.CPU_ABI;
		// armeabi makes the device low-performance; the static ABI is restored before the test
		// ends.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi");
		assertEquals(1, SDLMain.isLowPerformanceDevice());
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
		assertEquals(0, SDLMain.isLowPerformanceDevice());
	}
}
