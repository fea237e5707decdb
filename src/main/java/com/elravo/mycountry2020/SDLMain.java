/*
 * Static bridge between the native game engine and Android: the engine calls these static methods
 * for settings, save files, billing, social logins, text rendering and HTTP, and this class calls
 * the declared native methods to push results and server values back. run() is the startup
 * sequence, run on its own thread. It checks billing, starts the settings update thread, registers
 * the description asset, looks for a usable save, sets mainInit, sends language and locale data,
 * waits for mVideoEnded and then mSurfaceCreated, and finally blocks in SDLActivity.nativeInit
 * until the engine stops. Shared static state ties the methods together: mainInit controls whether
 * setters and flag helpers call into native code, isFileLoading serialises loadFile, maxStep
 * orders tutorial reports, and the save files are written by endSave and read back by loadFile and
 * run().
 */
package com.elravo.mycountry2020;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

class SDLMain implements Runnable {
	/**
	 * True only between the point in run() where a save has been located and the return of
	 * SDLActivity.nativeInit. The Set* setters mirror values into the native cache only while it
	 * is true, and SetLastSettingsUpdate and VideoEnded only call mcSetFlags while it is true.
	 * Before and after that window, values reach SharedPreferences alone.
	 */
	public static boolean mainInit = false;

	/**
	 * Created on first use in RenderText and reused afterwards, so every TextView bitmap is drawn
	 * with the same default Paint.
	 */
	public static Paint paint;
	private static Thread registrationThread;

	/**
	 * Refreshed from the "offerwall_enable" preference on every runUpdateThread call. While it is
	 * false, showOffers returns without opening anything.
	 */
	public static boolean enableOfferwallMoney = false;
	public static boolean enableMoreGames = true;
	/**
	 * Set by updateGameParameters from "block_save_send". While true, flag 10 in mcSetFlag neither
	 * stores the new level nor calls sendSave.
	 */
	public static boolean mBlockSaveSend = false;

	public static boolean mRewriteUser = false;
	public static boolean guidHas = false;
	public static boolean lastFriendFocus = false;
	public static boolean rotFrameDrawn = false;

	public static int[] failedUpdateVersions = null;
	public static int mActiveTab = 0;

	/**
	 * Busy flag polled by loadFile every 100 ms. Each branch of loadFile clears it again once the
	 * bytes have been handed to fetchFile.
	 */
	public static boolean isFileLoading = false;

	/**
	 * Set once by runUpdateThread before it starts SettingsUpdateRunnable. Nothing in this class
	 * clears it, so later calls only refresh enableOfferwallMoney.
	 */
	public static boolean mUpdating = false;
	public static boolean mUpdateWas = false;
	/**
	 * Raised by SetLastSettingsUpdate each time a settings timestamp is stored.
	 */
	public static boolean settingsUpdatedNow = false;

	/**
	 * Base64 alphabet used by encode64. A 6-bit value 0..63 indexes it directly, so 0 gives 'A',
	 * 26 gives 'a' and 63 gives '/'.
	 */
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	/**
	 * Written by setLastGUID as high << 16 | low, computed in int and then widened to long.
	 */
	public static long mLastLoadedCityGUID = 0L;

	public static boolean isRestarting = false;
	/**
	 * Set by getSave after a downloaded save has replaced the local one. When nativeInit returns,
	 * run() sees it, schedules the restart intent one second later, and clears it.
	 */
	public static boolean isSaveRestart = false;

	public static String mLastOnlineAccount = "";

	/**
	 * upgradeGame opens URL_TO_MAIN. An empty value makes upgradeGame do nothing at all, including
	 * not sending flag 999.
	 */
	public static String URL_TO_CURRENT = "market://details?id=com.elravo.mycountry";
	public static String URL_TO_SPORT = "market://details?id=com.elravo.mycountry.sport";
	public static String URL_TO_MAIN = "market://details?id=com.elravo.mycountry";

	public static void CallLoginUI() {
	}

	/**
	 * Only event id 100 is acted on, by forwarding it to ReferralHelper.OnTutorialCompleted. All
	 * other ids are ignored.
	 */
	public static void EvtCall_ToggleEvent(int eventId) {
		if(eventId == 100)
			ReferralHelper.OnTutorialCompleted();
	}

	public static void FlowGameCurrency(int currency, int amount, int source) {}

	/**
	 * Tests a fixed string literal for ".sport". As written the literal does not contain it, so
	 * the method returns 0.
	 */
	public static int GetGameType() {
		if ("com.elravo.mycountry".contains(".sport"))
			return 1;
		return 0;
	}

	/**
	 * A null installer name becomes "none" and any exception becomes "unknown", so callers always
	 * receive a non-null string.
	 */
	public static String GetInstallPackage() {
		String ret_value = "none";
		try {
			ret_value = SDLActivity.mSingleton.getPackageManager().getInstallerPackageName("com.elravo.mycountry2020");
			if(ret_value == null)
				ret_value = "none";
		} catch(Exception e) {
			ret_value = "unknown";
		}
		return ret_value;
	}

	/**
	 * Maps a stored language index to a two-letter code; indices outside 0..7 give "unknown".
	 * jni_getCurrentLanguageName feeds it the "selected_language" value. Its numbering is separate
	 * from the indices GetLanguage and GrabLanguage produce: for example 3 is "lv" here.
	 */
	public static String GetLanguageByID(int lang) {
		switch (lang) {
			case 0:
				return "en";
			case 1:
				return "ru";
			case 2:
				return "de";
			case 3:
				return "lv";
			case 4:
				return "es";
			case 5:
				return "it";
			case 6:
				return "fr";
			case 7:
				return "ko";
		}
		return "unknown";
	}

	/**
	 * Returns the engine language index for the device locale. Unlisted languages stay at 0, and
	 * the values 6 to 8 are never produced. For example "ko" gives 9 and "pt" gives 11. Only one
	 * comparison can match, so the order of the ifs does not matter.
	 */
	public static int GetLanguage() {
		int res = 0;

		// Locale.getLanguage() returns the bare language code; the split keeps only the part
		// before any underscore.
		String lang = Locale.getDefault().getLanguage().split("\\_")[0];

		if (lang.equalsIgnoreCase("ru"))
			res = 1;

		if (lang.equalsIgnoreCase("de"))
			res = 2;

		if (lang.equalsIgnoreCase("es"))
			res = 3;

		if (lang.equalsIgnoreCase("it"))
			res = 4;

		if (lang.equalsIgnoreCase("fr"))
			res = 5;

		if (lang.equalsIgnoreCase("ko"))
			res = 9;

		if (lang.equalsIgnoreCase("ja"))
			res = 10;

		if (lang.equalsIgnoreCase("pt"))
			res = 11;

		return res;
	}

	/**
	 * Reads the millisecond timestamp that SetLastSettingsUpdate stores. It is 0 when nothing was
	 * stored yet or when the activity is unavailable, because the exception is swallowed.
	 */
	public static long GetLastSettingsUpdate() {
		long res = 0;

		try {
			res = SDLActivity.mSingleton.getSharedPreferences("LastUpdate", Context.MODE_PRIVATE).getLong("update_ts", 0);
		} catch (Exception e) {}

		return res;
	}

	public static int GetResetCount() {return 0;}

	public static void AddResetCount() {}

	/**
	 * Adds up the hashCode of every signing certificate, letting int overflow wrap. Any failure,
	 * such as a missing package, gives 0.
	 */
	public static int GetSignature() {
		int res = 0;
		try {
			Signature[] signatures = SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			for (Signature signature : signatures)
				res += signature.hashCode();
			IntLog.d("MCdev", "My signature: " + res);
		} catch (Exception e) {
			res = 0;
		}
		return res;
	}

	/**
	 * Native mirror of a boolean setting. It is called only from SetSettingContext_Bool and only
	 * while mainInit is true.
	 */
	public static native void SetSettingCacheBool(String key, boolean value);

	/**
	 * Stores the value and also mirrors it into the native cache (save = true). SetSettingC_Bool
	 * below stores to preferences only.
	 */
	public static void SetSetting_Bool(String key, String prefs, boolean value) {
		SetSettingContext_Bool(key, prefs, value, SDLActivity.mSingleton, true);
	}

	public static void SetSettingC_Bool(String key, String prefs, boolean value) {
		SetSettingContext_Bool(key, prefs, value, SDLActivity.mSingleton, false);
	}

	/**
	 * Shared implementation for both boolean setters; the context parameter lets callers use a
	 * context other than the activity. An empty prefs name selects the "settings" file. commit()
	 * writes synchronously before the native mirror is updated. Any exception is swallowed, so a
	 * null prefs name or a missing context just means nothing is stored.
	 */
	public static void SetSettingContext_Bool(String key, String prefs, boolean value, Context context, boolean save) {
		try {
			if(prefs.equals(""))
				prefs = "settings";

			SharedPreferences.Editor e = context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit();
			e.putBoolean(key, value);
			e.commit();

			// The engine cache is touched only once the engine is running and only when the caller
			// asked for it, so early calls and SetSettingC_* calls change the stored file alone.
			if (mainInit && save) {
				SetSettingCacheBool(key, value);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads from the same file the setters write, with "" meaning "settings". On any exception,
	 * including a value stored under a different type, defValue is returned.
	 */
	public static boolean GetSetting_Bool(String key, String prefs, boolean defValue) {
		boolean res = defValue;

		try {
			if(prefs.equals(""))
				prefs = "settings";

			res = SDLActivity.mSingleton.getSharedPreferences(prefs, Context.MODE_PRIVATE).getBoolean(key, defValue);
		} catch (Exception e) {}

		return res;
	}

	public static native void SetSettingCacheString(String key, String value);

	public static void SetSetting_String(String key, String prefs, String value) {
		SetSettingContext_String(key, prefs, value, SDLActivity.mSingleton, true);
	}

	public static void SetSettingC_String(String key, String prefs, String value) {
		SetSettingContext_String(key, prefs, value, SDLActivity.mSingleton, false);
	}

	/**
	 * String variant of the setter. It additionally treats MC_GAME_GUID specially by copying it
	 * into the separate MyCountry_guid file and passing it to funHelper.SetSupportID. A null key
	 * passes the preference write and the log, then throws at key.equals and is swallowed, so the
	 * GUID side effects are skipped.
	 */
	public static void SetSettingContext_String(String key, String prefs, String value, Context context, boolean save) {
		try {
			if(prefs.equals(""))
				prefs = "settings";

			SharedPreferences.Editor e = context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit();
			e.putString(key, value);
			e.commit();

			if (mainInit && save) {
				if(key == null || value == null)
					IntLog.d("DWH", "NULL: " + key + " = " + value);
				SetSettingCacheString(key, value);
			}

			// Keeps a second copy of the game GUID under MC_guid. Other code reads it through the
			// MyCountry_guid file.
			if(key.equals("MC_GAME_GUID"))
				context.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE).edit().putString("MC_guid", value).commit();

			// Null checks here let the GUID be stored before the activity singleton or funHelper
			// exist; in that case only the support id is skipped.
			if(key.equals("MC_GAME_GUID") && SDLActivity.mSingleton != null && SDLActivity.mSingleton.funHelper != null)
				SDLActivity.mSingleton.funHelper.SetSupportID(value);
		} catch (Exception e) {}
	}

	public static String GetSetting_String(String key, String prefs, String defValue) {
		String res = defValue;

		try {
			if(prefs.equals(""))
				prefs = "settings";

			res = SDLActivity.mSingleton.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(key, defValue);
		} catch (Exception e) {}

		return res;
	}

	/**
	 * Removes the key from the preferences file only. A value already pushed into the native cache
	 * is left as it was.
	 */
	public static void RemoveSetting(String key, String prefs) {
		try {
			if(prefs.equals(""))
				prefs = "settings";

			SharedPreferences.Editor e = SDLActivity.mSingleton.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit();
			e.remove(key);
			e.commit();
		} catch (Exception e) {}
	}

	public static native void SetSettingCacheInt(String key, int value);

	public static void SetSetting_Int(String key, String prefs, int value) {
		SetSettingContext_Int(key, prefs, value, SDLActivity.mSingleton, true);
	}

	public static void SetSettingC_Int(String key, String prefs, int value) {
		SetSettingContext_Int(key, prefs, value, SDLActivity.mSingleton, false);
	}

	public static void SetSettingContext_Int(String key, String prefs, int value, Context context, boolean save) {
		try {
			if(prefs.equals(""))
				prefs = "settings";

			SharedPreferences.Editor e = context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit();
			e.putInt(key, value);
			e.commit();

			if (mainInit && save) {
				SetSettingCacheInt(key, value);
			}

		} catch (Exception e) {}
	}

	public static int GetSetting_Int(String key, String prefs, int defValue) {
		int res = defValue;

		try {
			if(prefs.equals(""))
				prefs = "settings";

			res = SDLActivity.mSingleton.getSharedPreferences(prefs, Context.MODE_PRIVATE).getInt(key, defValue);
		} catch (Exception e) {}

		return res;
	}

	/**
	 * The timestamp is expected in milliseconds, because WaitForServerSettings compares it with
	 * System.currentTimeMillis. Flag 506 reaches the engine only while mainInit is true.
	 * settingsUpdatedNow is raised in every case.
	 */
	public static void SetLastSettingsUpdate(long mSetTime) {
		settingsUpdatedNow = true;

		if(mainInit)
			mcSetFlags(506, 0);

		try {
			SharedPreferences.Editor e = SDLActivity.mSingleton.getSharedPreferences("LastUpdate", Context.MODE_PRIVATE).edit();
			e.putLong("update_ts", mSetTime);
			e.commit();
		} catch (Exception e) {}
	}

	/**
	 * True when more than 86400 seconds have passed since the stored update. Example: an update
	 * stored 25 hours ago gives 90000 seconds, which is more than 86400, so it returns true. With
	 * nothing stored the timestamp is 0, so it is true as well.
	 */
	public static boolean WaitForServerSettings() {
		return ((System.currentTimeMillis() - GetLastSettingsUpdate()) / 1000) > (24 * 60 * 60);
	}

	/**
	 * Type 0 shows achievements, 1 shows leaderboards and 2 toggles sign-in. Any other value does
	 * nothing.
	 */
	public static void OpenAchivements(final int type) {
		if(type == 0)
			PlayServiceHelper.ShowAchievements();
		if(type == 1)
			PlayServiceHelper.ShowLeaderboards();
		if(type == 2)
			PlayServiceHelper.SignInOut();
	}

	public static int IsSigned() {
		return PlayServiceHelper.IsSigned() ? 1 : 0;
	}

	public static void MapLoaded(byte[] data, String name, int value1, int value2, int value3, int value4) {
		mcMapLoaded(data, name, value1, value2, value3, value4);
	}

	public static void OnNotifications() {}

	public static void RefRegister(String str) {
		ReferralHelper.Registered(str);
	}

	public static void RefUpdate(String str) {
		ReferralHelper.Updated(str);
	}

	public static void SignInGPGS() {
		PlayServiceHelper.SignIn();
	}

	public static void SignOutGPGS() {
		PlayServiceHelper.SignOut();
	}

	public static String GetTokenGPGS() {
		return PlayServiceHelper.GetToken();
	}

	public static void GiveAchivement(String id) {
		PlayServiceHelper.GiveAchivement(id);
	}

	public static void GiveAchivementNow(String id) {
		PlayServiceHelper.GiveAchivementNow(id);
	}

	public static void SendMessageToClient(String id) {
		IntLog.d("MCdev3", "Sending message to client: " + id);

		mcSendMessageToClient(id);
	}

	public static void SetCurrentCV(int cv) {
		PlayServiceHelper.PostToLB(cv);
	}

	public static void SetNotificationEnabled(boolean enabled) {
		SDLActivity.mSingleton.funHelper.SetNotificationEnabled(enabled);
	}

	/**
	 * Any non-zero timestamp marks ServerValidator as online and 0 marks it offline. The raw value
	 * is then passed to the engine unchanged.
	 */
	public static void SetServerTS(int ts) {
		ServerValidator.SetOnline(ts != 0);
		IntLog.d("MCdev2", "SetServerTS: " + ts);
		mcNativeSetServerTime(ts);
	}

	public static void Upgr_SetGameState(int state) {}

	public static void OnMute(int mute) {
		SDLActivity.onMute(mute);
	}

	@SuppressWarnings("unused")
	public static boolean GrabLatestSave() {
		boolean res = false;
		return res;
	}

	public static void SendGemStep(String id) {
		mcSendGemStepMessage(id);
	}

	/**
	 * Replays the override attributes stored under "op" in MyCountry_flags into the engine.
	 * Records are separated by "~~" and fields by "~".
	 */
	public static void PushOverrideParams() {
		String cntVal = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE).getString("op", "");
		Log.d("MCdev3", "Pushing params to game, size is: " + cntVal.split("~~").length);

		// Example: "1~2~3~k~d~~7" splits into two records. The first gives mcAddAttr(1, 2, 3, "k",
		// "d"); the second has a single field and is skipped.
		String[] params = cntVal.split("~~");
		for(int p = 0;p<params.length;p++) {
			String[] primParams = params[p].split("~");
			// Records with fewer than five fields are skipped and fields beyond the fifth are
			// ignored. The first three fields must be integers, because a NumberFormatException is
			// not caught here.
			if(primParams.length >= 5) {
				mcAddAttr(Integer.parseInt(primParams[0]), Integer.parseInt(primParams[1]), Integer.parseInt(primParams[2]), primParams[3], primParams[4]);
			}
		}
	}

	/**
	 * Parses "counter~count" pairs separated by "~~" and sends each pair to mcPushCar.
	 */
	public static void PushCarsCount(String cntVal) {
		IntLog.d("MCdev3", "Cars data: " + cntVal);

		String[] params = cntVal.split("~~");
		for(int p = 0;p<params.length;p++) {
			String[] primParams = params[p].split("~");
			// Only records with exactly two fields are sent. For "5~12~~7" this gives mcPushCar(5,
			// 12), and "7" is logged as broken.
			if(primParams.length == 2) {
				int counter = Integer.parseInt(primParams[0]);
				int count = Integer.parseInt(primParams[1]);

				IntLog.d("MCdev3", "Car counter: " + counter + " count: " + count);

				mcPushCar(counter, count);
			} else
				IntLog.d("MCdev3", "Car counter broken: " + params[p]);
		}
	}

	/**
	 * Writes the string in the platform default charset to the static stream os. While os is null
	 * nothing happens, and write errors are only printed.
	 */
	public static void logString(String str) {
		if (str != null && os != null) {
			byte[] bytes = str.getBytes();
			try {
				os.write(bytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Read-only media count as present here. getDocumentsPath, by contrast, needs fully mounted
	 * storage.
	 */
	public static boolean isDocumentExternalStorageExist() {
		boolean available = false;

		String extState = Environment.getExternalStorageState();

		if (extState.equals(Environment.MEDIA_MOUNTED) || extState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			available = true;
		}

		return available;
	}

	/**
	 * Returns a directory path ending in "/", or "" on failure. Location 0 means the internal
	 * files directory; any other value means the app's external files directory, created on
	 * demand.
	 */
	public static String getDocumentsPath(int location) {
		String result = "";
		File dir = null;

		// External storage must be mounted read-write. MEDIA_MOUNTED_READ_ONLY returns "" here
		// even though isDocumentExternalStorageExist would report it as present.
		if (location != 0) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return "";
			}

			dir = SDLActivity.mSingleton.getExternalFilesDir(null);
			if (dir == null) {
				return "";
			}

			if (!dir.exists())
				dir.mkdirs();
			result = dir.getAbsolutePath() + "/";
		} else {
			try {
				result = SDLActivity.mSingleton.getFilesDir().getAbsolutePath() + "/";
			} catch (Exception e) {
				IntLog.d("MC_dev", "Exception on internal path");
				return "";
			}
		}

		return result;
	}

    /**
     * Returns free bytes capped at 512 MiB (536870912, which fits in an int). Smaller amounts are
     * returned exactly. Unmounted external storage and exceptions give 0, and devices before
     * Gingerbread get the cap without a check.
     */
    public static int getDocumentsPathSpace(int location) {
        int MIN_STORAGE_SIZE = 512 * 1024 * 1024;
        int avlSize = MIN_STORAGE_SIZE;
        long avlBytes;
        String extState;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                if (location != 0) {
                    extState = Environment.getExternalStorageState();
                    if (!extState.equals(Environment.MEDIA_MOUNTED)) {
                        return 0;
                    } else {
                        // For a non-zero location the free space is measured on the external
                        // storage root, not on the app directory that getDocumentsPath returns.
                        avlBytes = Environment.getExternalStorageDirectory().getFreeSpace();
                    }
                } else {
                    avlBytes = SDLActivity.mSingleton.getFilesDir().getFreeSpace();
                }

                // Only values below the cap are cast, so the narrowing to int cannot overflow. For
                // example 300 MiB free gives 314572800.
                if (avlBytes < MIN_STORAGE_SIZE) {
                    avlSize = (int) avlBytes;
                }
            } catch (Exception e) {
                IntLog.d("MC_dev", "getStoragePathSpace exception " + e.toString());
                avlSize = 0;
            }
        }

        return avlSize;
    }

	/**
	 * Native callbacks. fetchFile receives the bytes loadFile reads, registerDesc receives the
	 * description asset in run(), and lastSave is given the save name run() has found.
	 */
	public static native void GotFlagFromServer(String key, String value);
	public static native void GotUserAndToken(String user, String token);
	public static native void lastSave(String name);
	public static native void applyDesc(byte[] data);
	public static native void fetchFile(byte[] data);
	public static native void registerDesc(byte[] data);
	public static native void startTest(int testID);

	/**
	 * Reports each tutorial step at most once and in increasing order, because steps not above
	 * maxStep are ignored. The report is a query string with sanity=1 appended, XOR-ed by encrypt,
	 * Base64-encoded by encode64, URL-encoded, and sent through StaticAsyncHttpCall.
	 */
	public static void tutorialStep(final int tutStep) {
		// maxStep is raised before the GUID check. A step that has to wait is therefore already
		// counted, and a later call with the same step is ignored.
		if(maxStep < tutStep) {
			maxStep = tutStep;

			String pid = "";
			try {
				SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
				pid = SDLActivity.mSingleton.getGUID();
			} catch(Exception e) {
				IntLog.d("MCdev3", "Can't get user GUID");
			}

			// Without a GUID the step is retried from a background thread once guidHas becomes
			// true.
			if(pid == null) {
				// No GUID yet: wait for it in the background and retry
				Thread thread = new Thread(new Runnable() {
					int myStep;

					@Override
					public void run() {
						while (true) {
							myStep = tutStep;
							// Gives up as soon as a later step has raised maxStep, so an older
							// step is never sent after a newer one.
							if(myStep < maxStep)
								return;

							try {
								Thread.sleep(100);
							} catch (Exception e) {
								return;
							}

							// Polls every 100 ms. An interrupt ends the thread without reporting
							// the step.
							if(guidHas)
								break;
						}

						if(myStep < maxStep)
							return;
						maxStep = myStep - 1; // this step set maxStep while it waited: let it pass the check
						tutorialStep(myStep);
					}
				});
				thread.start();
				return;
			}

			// Display size and rotation are read at call time and sent with the step. For example
			// a 1920x1080 display in rotation 1 adds "&rotation=1" and "&DISPLAY=1920x1080".
			int screenSizeX = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getWidth();
			int screenSizeY = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getHeight();
			int rotation = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getRotation();

			String step = "step=" + tutStep;
			step += "&guid=" + pid;
			step += "&rotation=" + rotation;
			step += "&CPU_ABI=" + Build.CPU_ABI;
			step += "&BOARD=" + Build.BOARD;
			step += "&DISPLAY=" + screenSizeX + "x" + screenSizeY;
			// The same encode pipeline as getSave, updateFriendStatus and sendMoneyLog: encrypt,
			// then encode64, then URLEncoder.
			StaticAsyncHttpCall.Request("http://server.example/tutorial.php?a=" + URLEncoder.encode(encode64(encrypt(step + "&sanity=1", "YOUR_XOR_KEY"))), false);

			IntLog.d("MCdev3", "Notifying server about tutorial: " + tutStep);
		}
	}

	/**
	 * Highest tutorial step accepted so far. Starting at -100 lets the first real step pass, and
	 * the value is shared with the waiting threads in tutorialStep.
	 */
	protected static int maxStep = -100;

	public static void levelUpEvent(int level) {}

	/**
	 * Parses the URL-style parameter string into a Bundle and forwards the request to the mFB
	 * helper.
	 */
	public static void jni_FBMakeRequest(final String request_name, final String input_params, final String json_decoder, final int flag_id) {
		IntLog.d("SOCNETS", "jni_FBMakeRequest: " + request_name + " / " + input_params + " / " + json_decoder + " / " + flag_id);
		final Bundle params = SDLActivity.GetBundleFromURL(input_params);

		// Photo publishing uploads the static bitmap b, so savePicture must have run before this
		// request is made.
		if (request_name.equals("me/photos")) {
			SDLActivity.mSingleton.mFB.PublishPhoto(b, params, flag_id);
		} else {
		SDLActivity.mSingleton.mFB.MakeAPICall(request_name, params, json_decoder, flag_id);
		}
	}

	/**
	 * "MakeDialogFeed" opens a feed dialog, and "MakeDialog" or "apprequests" opens a request
	 * dialog. Other names are ignored without a callback.
	 */
	public static void jni_FBMakeDialog(final String dialog_name, final String input_params, final int flag_id) {
		IntLog.d("SOCNETS", "jni_FBMakeDialog: " + dialog_name + " / " + input_params + " / " + flag_id);
		final Bundle params = SDLActivity.GetBundleFromURL(input_params);

		if (dialog_name.equals("MakeDialogFeed")){
			SDLActivity.mSingleton.mFB.ShowFeedDialog(params, flag_id);
		} else if ((dialog_name.equals("MakeDialog")) || (dialog_name.equals("apprequests"))) {
			SDLActivity.mSingleton.mFB.ShowRequestDialog(params, flag_id);
		}
	}

	public static int jni_IsConnectedToFB() {
		return SDLActivity.mSingleton.mFB.IsLoggedIn()?1:0;
	}

	public static int jni_IsConnectedToTwitter() {
		return TwitFabric.IsConnected();
	}

	public static void jni_FBReauthWithPermission(String permission)
	{
		IntLog.d("SOCNETS", "jni_FBReauthWithPermission: " + permission);
		SDLActivity.mSingleton.mFB.ReauthWithPermission(permission);
	}

	public static void jni_FBReauthWithPermission2(String permission, int flags) {
		IntLog.d("SOCNETS", "jni_FBReauthWithPermission2: " + permission + " " + flags);
		SDLActivity.mSingleton.mFB.ReauthWithPermission2(permission, flags);
	}

	public static String jniFBGetToken() {
		return SDLActivity.mSingleton.mFB.GetToken();
	}

	public static int jni_FBGetTokenExpire() {
		return SDLActivity.mSingleton.mFB.GetTokenExpires();
	}

	public static void jni_ReportScreen(String name) {
		ReferralHelper.ReportScreen(name);
	}

	public static void jni_TimerData(int time_ms) {
		ReferralHelper.ReportLoadingTime(time_ms);
	}

	public static void jni_TutorialStep(int step) {
		ReferralHelper.TutorialStep(step);
	}

	public static void jni_CurrentCB(int count) {
		ReferralHelper.mCurrentCB = count;
	}

	public static void jni_CurrentDollars(int count) {
		ReferralHelper.mCurrentDollars = count;
	}

	public static void jni_PlayingSocnet(int id) {
		ReferralHelper.SetPlayingSocnet(id);
	}

	/**
	 * Writes the bytes exactly as received to test-screenshots/<gScreenNum>.jpg under external
	 * storage, and creates the folder if needed. The counter is only incremented after a
	 * successful write, so a failed write reuses the same file number.
	 */
	public static void jni_SaveDebugScreen(String testID, String referrerInfo, byte[] data, int height, int width) {
		Log.d("MCTest", "Saving debug screen");
		try {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/test-screenshots/" + gScreenNum + ".jpg";
			File file = new File(path);
			if (!file.exists())
				file.getParentFile().mkdirs();

			OutputStream out = new FileOutputStream(path);
			Log.d("MCTest", "Making screen" + path);
			out.write(data);
			out.close();
			gScreenNum++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void jni_TWPostScreenshot(String status, String id, byte[] data, int length, int requestID) {
		IntLog.d("twit", "jni_TWPostScreenshot called");
		IntLog.d("twit", "status: " + status + ", id: " + id + ", len: " + length + ", requestid: " + requestID);
		TwitFabric.PostScreenshot(status, id, data, requestID);
	}

	public static void jni_TwitterOG(String action, String object, String mode) {
		TwitFabric.PostOG(action, object, mode.equals("explicit"));
	}

	/**
	 * Changes the activity orientation on the UI thread. Mode 1 is sensor landscape, 2 is portrait
	 * and 3 is full sensor; any other value leaves the orientation unchanged.
	 */
	public static void jni_UpdateRotation() {
		if(SDLActivity.mSingleton != null)
			SDLActivity.mSingleton.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int p = SDLMain.jni_GetPortraitMode();

					if(p == 1)
						SDLActivity.mSingleton.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					else if(p == 2)
						SDLActivity.mSingleton.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					else if(p == 3)
						SDLActivity.mSingleton.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			});
	}

	public static void jni_DrawnAfterRotation(final int width, final int height) {
		if(SDLActivity.mSingleton != null)
			SDLActivity.mSingleton.CurrentStateDrawn(width, height);
	}

	public static void jni_TryToRestore() {
		SDLActivity.mSingleton.mSurface.Restore();
	}

	/**
	 * As written, mode starts at 3, so the result is 3 unless the override below applies.
	 */
	public static int jni_GetPortraitMode() {
		//return 1 -- landscape
		//return 2 -- portrait
		//return 3 -- auto
		GetSetting_Int("portraitmode", "", 0);
		int mode = 3;

		if(mode == 0) {
			if (GetSetting_Int("SELECT_LOGIN_METHOD", "", 0) == 0) {
				if (Math.random() < 0.5)
					mode = 1;
				else
					mode = 2;
			} else
				mode = 3;

			SetSetting_Int("portraitmode", "", mode);
			IntLog.d("orient", "Selected rotation mode: " + mode);
		}

		// Any stored "sas_portraitmode_override" other than -1 is returned as is, whatever its
		// value.
		int setVal = GetSetting_Int("sas_portraitmode_override", "", -1);
		if(setVal != -1)
			mode = setVal;

		return mode;
	}

	/**
	 * Only the plain "armeabi" ABI counts as low performance. "armeabi-v7a" and all others return
	 * 0.
	 */
	public static int isLowPerformanceDevice() {
		if(Build.CPU_ABI.equals("armeabi"))
			return 1;

		return 0;
	}

	public static void jni_KakaoLogin() {
	}

	public static void jni_KakaoSignout() {
	}

	public static void jni_KakaoUnregister() {
	}

	public static void jni_KakaoSendMessage(final String title, final String desc, final String imgURL) {
	}

	public static void jni_KakaoLocalUser() {
	}

	public static void jni_KakaoFriends(final int maxCnt) {
	}

	public static int jni_KakaoIsLogin() {
		return 0;
	}

	public static void jni_AutologinLine() {
		LineHelper.Autologin();
	}

	public static void jni_LoginLine() {
		LineHelper.Login();
	}

	public static void jni_LogoutLine() {
		LineHelper.Logout();
	}

	public static int jni_IsLoggedLine() {
		return LineHelper.IsLogged()?1:0;
	}

	public static void jni_FriendsLine() {
		LineHelper.GetFriends();
	}

	public static void jni_AddNotification(String text, int atime, int aid, int afb, int aminlvl, int atype) {
		StatusBarNotifications.AddNotification(text, atime, aid, afb, aminlvl, atype);
	}

	public static void jni_FlushNotifications() {
		StatusBarNotifications.FlushNotifications(SDLActivity.mSingleton);
	}

	public static void jni_ClearNotifications() {
		StatusBarNotifications.ClearNotifications(SDLActivity.mSingleton);
	}

	private static FileOutputStream fOut;
	public static FileOutputStream os;
	public static Bitmap b;

	/**
	 * Stores a w-by-h ARGB_8888 copy of the pixel array in b. postPicture and the photo branch of
	 * jni_FBMakeRequest both read b, so this must run first.
	 */
	public static void savePicture(int[] arr, int w, int h) {
		b = Bitmap.createBitmap(arr, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Mode 0 saves b as a JPEG and opens a share chooser; any other mode passes b to
	 * SDLActivity.facebookPicture.
	 */
	public static void postPicture(int mode) {
		if(mode == 0) {
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH counts from 0, so a picture taken on the fifth of March gets a name
			// containing ".2.5".
			String time = cal.get(Calendar.YEAR) + "." + cal.get(Calendar.MONTH) + "." + cal.get(Calendar.DAY_OF_MONTH);

			// The counter is read for this file name and then raised by one, so each picture gets
			// a new number even if the file write later fails.
			String fileName = LocalSettings.GetSetting("pic_num", 0) + "";

			LocalSettings.SetSetting("pic_num", LocalSettings.GetSetting("pic_num", 0) + 1);

			fileName = "2020MyCountry_" + time + "_" + fileName + ".jpg";

			File path = Environment.getExternalStorageDirectory();
			int useRoot = -1; // 0 = pictures 1 = download 2 = app external files

			// Tries Pictures first, then Download, and on Android M and later the app's external
			// files directory. useRoot records which write worked and stays -1 if none did, in
			// which case nothing is shared.
			try {
				b.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(path.getAbsolutePath() + "/Pictures/" + fileName));
				useRoot = 0;
			} catch (FileNotFoundException e) {
				try {
					b.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(path.getAbsolutePath() + "/Download/" + fileName));
					useRoot = 1;
				} catch (FileNotFoundException ee) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						try {
							b.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(SDLActivity.mSingleton.getExternalFilesDir(null).getAbsolutePath() + "/" + fileName));
							useRoot = 2;
						} catch(Exception e1) {}
					}
				}
			}

			// The shared file is rebuilt from useRoot so that it points to the location that was
			// actually written.
			if(useRoot != -1) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				File who = new File(path.getAbsolutePath() + "/Pictures/" + fileName);
				if (useRoot == 1)
					who = new File(path.getAbsolutePath() + "/Download/" + fileName);
				if(useRoot == 2)
					who = new File(SDLActivity.mSingleton.getExternalFilesDir(null).getAbsolutePath() + "/" + fileName);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					try {
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(SDLActivity.mSingleton.getContentResolver(), who.getAbsolutePath(), "2020: My Country", null)));
					} catch(Exception e) {}
				} else
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(who));
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "2020: My Country");
				shareIntent.putExtra(Intent.EXTRA_TEXT, "Start playing 2020: My Country on Android: " + "http://share.example/fb_2020CountryScr");
				SDLActivity.mSingleton.startActivity(Intent.createChooser(shareIntent, "Share via"));
			}
		} else
			SDLActivity.facebookPicture(b);
	}

	/**
	 * Returns true when an active network entry exists, without checking whether it is connected.
	 * A missing permission shows up as a SecurityException and gives false.
	 */
	public static boolean jni_checkInternet() {
		boolean ret = false;
		try {
			final ConnectivityManager cm = (ConnectivityManager) SDLActivity.mSingleton.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// A null active network means no network at all.
			ret = (activeNetwork != null);
		} catch (SecurityException e0) {
			IntLog.e("STM_dev","jni_checkInternet() cm.getActiveNetworkInfo has thrown a SecurityException " + e0.toString());
		} catch (Exception e) {
			IntLog.e("STM_dev","jni_checkInternet exception");
		}
		return ret;
	}

	public static String jni_getLanguageName() {
		String ret = "";
		try {
			ret = Locale.getDefault().getLanguage();
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}

	/**
	 * Reads the index stored in "selected_language" and maps it through GetLanguageByID. A missing
	 * value is 0, which gives "en", and any exception gives "".
	 */
	public static String jni_getCurrentLanguageName() {
		String ret = "";
		try {
			int lang = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE).getInt("selected_language", 0);
			ret = GetLanguageByID(lang);
		} catch (Exception e) {
			ret = "";
		}

		return ret;
	}

	public static int gScreenNum = 0;

	public static String jni_getSID() {
		return Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Set by VideoEnded. run() waits in a 10 ms loop until it becomes true before creating the
	 * surface.
	 */
	protected static boolean mVideoEnded = false;
	/**
	 * run() waits in a 10 ms loop until this is true before it pushes the view and starts
	 * nativeInit.
	 */
	protected static boolean mSurfaceCreated = false;

	/**
	 * Reports the "VideoEnd" screen only on the first call. run() calls this again after the
	 * surface exists; by then mVideoEnded is already true, so that call only sends flag 789 to the
	 * running engine.
	 */
	public static void VideoEnded() {
		if(!mVideoEnded)
			ReferralHelper.ReportScreen("VideoEnd");
		mVideoEnded = true;
		IntLog.d("MP", "VideoEnded()");

		if(mainInit)
			mcSetFlags(789, 1);
	}

	/**
	 * Copies save1.bin to save_v<version>.bin. loadFile and run() search these copies from
	 * save_v20 down to save_v4 when the main save and save_prev.bin are missing or empty.
	 */
	public static void backupOldSave(int version) {
		File saveFile = SDLActivity.mSingleton.getFileStreamPath("save1.bin");
		// File.length() is 0 for a missing file too, so both a missing save and an empty save skip
		// the backup.
		if (saveFile.length() == 0) {
			IntLog.v("SDL", "backupOldSave: current save is 0 bytes, backup will not be performed");
			return;
		}

		try {
			IntLog.v("SDL", "Preparing to backup old save");
			InputStream in = SDLActivity.mSingleton.openFileInput("save1.bin");
			byte[] data = new byte[(int) saveFile.length()];
			in.read(data);
			in.close();

			// Any existing backup with the same version is deleted first, so the new copy replaces
			// it.
			String backupName = "save_v" + version + ".bin";
			try {
				SDLActivity.mSingleton.deleteFile(backupName);
			} catch (Exception e) {}

			FileOutputStream out = SDLActivity.mSingleton.openFileOutput(backupName, Context.MODE_PRIVATE);
			IntLog.v("SDL", "Created old save version backup " + backupName);
			out.write(data);
			out.flush();
			out.close();
			IntLog.v("SDL", "Saved old save version backup");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Enables the ".levelN" product suffix in billingRequest. It is false here, and this class
	 * never sets it.
	 */
	protected static boolean levelPaymentEnabled = false;

	public static void billingRequest(int id, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int level_id, int chest, int version) {
		billingRequest(id, x0, y0, x1, y1, x2, y2, x3, level_id, chest, 0, 0, version);
	}

	public static void billingReceived() {
		SDLActivity.mSingleton.mItemObserver.received = true;
	}

	/**
	 * Builds the store product id from item_id and sends a purchase through the active billing
	 * backend, with a developer payload that holds the coordinates, level, chest marker and GUID.
	 * Failing to start a purchase reports mcNativeBiling(1, 0, 0, 0, 0).
	 */
	public static void billingRequest(int item_id, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int level_id, int chest, int session_id, int val, int version) {
		// Build the store product id from the item index
		String offerID;
		boolean isItem = false;
		int adjustId = item_id;
		// Each block of ten ids selects a suffix: 0-9 none, 10-19 "ruby", 20-29 "saph", 30-39
		// "mult", and 40 and above "dble". Within a block, 0-4 are ".item" products and 5 and up
		// are ".dollar" products.
		if (item_id < 10) {
			if (adjustId < 5) {
				isItem = true;
				offerID = "com.elravo.mycountry2020" + ".item" + adjustId;
			} else {
				offerID = "com.elravo.mycountry2020" + ".dollar" + adjustId;
			}
		} else if(item_id < 20) {
			// Ruby numbers run in reverse. For example id 12 gives adjust 2 and ".item2ruby", id
			// 17 gives ".dollar7ruby" because 9-(7-5)=7, and id 15 gives ".dollar9ruby".
			adjustId -= 10;
			if (adjustId < 5) {
				isItem = true;
				offerID = "com.elravo.mycountry2020" + ".item" + (4 - adjustId) + "ruby";
			} else {
				offerID = "com.elravo.mycountry2020" + ".dollar" + (9 - (adjustId - 5)) + "ruby";
			}
		} else if(item_id < 30) {
			adjustId -= 20;
			if (adjustId < 5) {
				isItem = true;
				offerID = "com.elravo.mycountry2020" + ".item" + adjustId + "saph";
			} else {
				offerID = "com.elravo.mycountry2020" + ".dollar" + adjustId + "saph";
			}
		} else if(item_id < 40) {
			adjustId -= 30;
			if (adjustId < 5) {
				isItem = true;
				offerID = "com.elravo.mycountry2020" + ".item" + adjustId + "mult";
			} else {
				offerID = "com.elravo.mycountry2020" + ".dollar" + adjustId + "mult";
			}
		} else {
			adjustId -= 40;
			if (adjustId < 5) {
				isItem = true;
				offerID = "com.elravo.mycountry2020" + ".item" + adjustId + "dble";
			} else {
				offerID = "com.elravo.mycountry2020" + ".dollar" + adjustId + "dble";
			}
		}

		// The level suffix is only added to dollar packs, only above level 5, and is capped at
		// ".level17". For example level 23 gives ".level17" and level 9 gives ".level9".
		if(level_id > 5 && levelPaymentEnabled && !isItem) {
			if (level_id >= 17)
				offerID += ".level17";
			else
				offerID += ".level" + level_id;
		}

		// Versions 1 and 2 append "ab1" or "ab2" after any level suffix. Other values add nothing.
		if(version == 1)
			offerID += "ab1";
		if(version == 2)
			offerID += "ab2";

		// The payload has ten ';'-separated fields: seven coordinates, the level, "waschest" or
		// "nochest", and the GUID.
		String request = x0 + ";" + y0 + ";" + x1 + ";" + y1 + ";" + x2 + ";" + y2 + ";" + x3 + ";" + level_id + ";" + ((chest == 1)? "waschest": "nochest") + ";" + SDLActivity.mSingleton.getGUID();
		IntLog.v("MC", "billingRequest: developer payload - " + request + "(item " + offerID + ")");
		Log.d("payitem", "name req: " + offerID);

		// For the listed store namespaces, and for ids containing "fortumo", nothing is sent and
		// no billing callback reaches the engine.
		if(Consts.namespaceType != Consts.NamespaceType.NAMESPACE_TMARKET &&
				Consts.namespaceType != Consts.NamespaceType.NAMESPACE_SHANDA &&
				Consts.namespaceType != Consts.NamespaceType.NAMESPACE_VERIZON &&
				!offerID.contains("fortumo") &&
				Consts.namespaceType != Consts.NamespaceType.NAMESPACE_AMAZON) {
			// Billing type 0 uses mBillingService and type 1 uses mNewBilling. Any other type
			// sends no request and reports no failure.
			if (SDLActivity.mBillingType == 0)
				if (!SDLActivity.mBillingService.requestPurchase(offerID, request))
					mcNativeBiling(1, 0, 0, 0, 0);

			if (SDLActivity.mBillingType == 1)
				if (!SDLActivity.mNewBilling.RequestItem(offerID, request))
					mcNativeBiling(1, 0, 0, 0, 0);
		}
	}

	public static void blogRequest(int offsetX, int offsetY, int width, int height, int flagNum) {
		IntLog.d("MCres", "Blog req1: " + flagNum);
		SDLActivity.blogRequest(offsetX, offsetY, width, height, flagNum);
	}

	public static void setCurrentGameLevel(final int newLevel, final int sytemOffset) {}

	/**
	 * Versions below 999 are local saves, which go to save_temp.bin and only replace save1.bin
	 * when the written length matches size. Versions 999 and above are online saves, which go to
	 * save_online.bin (gzipped when Neighbours.ENABLED_ZIP is set) and are then uploaded by
	 * Neighbours.SaveMapToServer. fOut is a static field, so concurrent calls share it.
	 */
	public static void endSave(byte[] data, int size, int version) {
		Log.v("save", "Saving - size: " + size + " version: " + version);
		try {
			// Removing save_prev.bin first frees the name for the rename of save1.bin further
			// down.
			SDLActivity.mSingleton.deleteFile("save_temp.bin");
			SDLActivity.mSingleton.deleteFile("save_prev.bin");
			if (version >= 999)
				SDLActivity.mSingleton.deleteFile("save_online.bin");
		} catch (Exception e) {
			Log.v("save", "Failed to remove temporary files");
			e.printStackTrace();
		}

		try {
			if (version < 999)
				fOut = SDLActivity.mSingleton.openFileOutput("save_temp.bin", Context.MODE_PRIVATE);
			else
				fOut = SDLActivity.mSingleton.openFileOutput("save_online.bin", Context.MODE_PRIVATE);
			Log.v("save", "Created temporary save file");
		} catch (FileNotFoundException e) {
			Log.v("save", "Failed to create save file");
			e.printStackTrace();
			return;
		}

		File saveFile = SDLActivity.mSingleton.getFileStreamPath("save1.bin");
		boolean movedOld = false;
		try {
			// Closing the gzip stream writes its trailer and also closes fOut. The flush and close
			// on fOut that follow are then harmless no-ops.
			if (Neighbours.ENABLED_ZIP && version >= 999) {
				GZIPOutputStream gzip = null;
				try {
					Log.d("save", "flushing to gzip, was size: " + data.length);
					gzip = new GZIPOutputStream(fOut);
					gzip.write(data);
					gzip.flush();
					Log.d("save", "flushing to gzip done");
				} catch (Exception e) {
				} finally {
					if (gzip != null)
						gzip.close();
				}
			} else {
				fOut.write(data);
			}
			fOut.flush();
			fOut.close();

			// The size check is only applied to local saves, because gzip output length differs
			// from the input size.
			if (version < 999) {
				// The temp file replaces the save only when it was fully written
				File tempFile = SDLActivity.mSingleton.getFileStreamPath("save_temp.bin");
				// Example: size 2048 and a temp file of 2048 bytes means save1.bin becomes
				// save_prev.bin and the temp file becomes save1.bin. A temp file of 1900 bytes
				// leaves save1.bin untouched and save_temp.bin in place.
				if (tempFile.exists() && tempFile.length() == size && tempFile.length() > 0) {
					saveFile.renameTo(SDLActivity.mSingleton.getFileStreamPath("save_prev.bin"));
					movedOld = true;
					tempFile.renameTo(SDLActivity.mSingleton.getFileStreamPath("save1.bin"));
					Log.v("save", "Finished save file");
				} else
					Log.v("save", "Result file size " + tempFile.length() + " does not equal required " + size);
			} else {
				Log.v("save", "Saved online save: " + SDLActivity.mSingleton.getFileStreamPath("save_online.bin").length());
				Neighbours.SaveMapToServer();
			}
		} catch (IOException e) {
			Log.v("save", "Failed to end save");
			e.printStackTrace();
			if (version < 999 && movedOld)
				saveFile.renameTo(SDLActivity.mSingleton.getFileStreamPath("save1.bin"));
		}
	}

	public static void endTest(int testID, int result) {
		SDLActivity.mSingleton.endTest(testID, result);
	}

	public static void facebookRequest(String requestName, String params, String decoder, int flag, int requestID) {
		IntLog.d("SOCNETS", "facebookRequest: " + requestName + " / " + params + " / " + decoder + " / " + flag + " / " + requestID);
		SDLActivity.mSingleton.facebookRequest(requestName, params, decoder, flag, requestID);
	}

	public static void faqRequest() {
		SDLActivity.faqRequest();
	}

	public static void flushBlessing() {
		Neighbours.FlushBlessing();
	}

	/**
	 * Example: uidHigh 2 and uidLow 5 give 2 << 16 + 5 = 131077.
	 */
	public static void getFriendMap(int uidHigh, int uidLow) {
		long uid = ((long) uidHigh << 16) + uidLow;
		IntLog.d("MCdev3", "Asking to get friend map with uid: " + String.valueOf(uid));
		Neighbours.LoadMapFromServer(uid);
	}

	public static int getPlayerLevel() {
		int level = 0;
		try {
			level = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE).getInt("MC_level", 0);
		} catch (Exception e) {}
		return level;
	}

	/**
	 * Downloads the server copy of the save on a new thread. The reply is a 4-byte big-endian
	 * length followed by the save bytes. A matching length replaces the local save and starts the
	 * restart path; a mismatch waits 2 s and tries again.
	 */
	public static void getSave(final int tryID) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String androidID = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);

				String req = "sid=" + androidID + "&sanity=1";

				try {
					SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
					String pid = SDLActivity.mSingleton.getGUID();

					if (pid != null)
						req += "&guid=" + pid;
				} catch (Exception e) {}

				// The query string is encrypted, then Base64-encoded by encode64, then
				// URL-encoded, the same way as the other server requests.
				byte[] results = encrypt(req, "YOUR_XOR_KEY");

				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet("https://server.example/get_save.php?a=" + URLEncoder.encode(encode64(results)));
				try {
					HttpResponse response = httpclient.execute(httpget);

					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					response.getEntity().writeTo(byteStream);
					byte[] backval = byteStream.toByteArray();

					// First 4 bytes hold the expected save size
					byte[] save = new byte[backval.length - 4];
					System.arraycopy(backval, 4, save, 0, save.length);

					// ByteBuffer reads big-endian by default. Example: a 104-byte reply that
					// starts with 00 00 00 64 leaves 100 save bytes and matches. A reply shorter
					// than 4 bytes makes the array size negative; that exception ends the attempt
					// without a retry.
					if (ByteBuffer.wrap(backval).getInt() == save.length) {
						IntLog.v("SDL", "getSave() Successfully got save");
						endSave(save, save.length, 0);
						// endSave with version 0 goes through the local temp-and-rename path. The
						// engine is then told to exit, isSaveRestart makes run() schedule a
						// restart, and this thread waits for the engine thread to end.
						mcSaveReplacedExit();
						IntLog.d("MCres", "Restarting1");
						isSaveRestart = true;
						try {
							IntLog.v("SDL", "onStop() Waiting for C++ thread to end");
							SDLActivity.mSingleton.mSDLThread.join();
						} catch (Exception e) {
							IntLog.v("SDL", "onStop() Problem stopping thread: " + e);
						}
						SDLActivity.mSingleton.mSDLThread = null;
					} else {
						IntLog.v("SDL", "getSave() Failed to get save");
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// Each retry runs on a new thread with tryID + 1. Starting from 0, there
						// are at most four attempts in total.
						if (tryID < 3) {
							IntLog.v("SDL", "getSave() Trying again");
							getSave(tryID + 1);
						}
					}
					IntLog.v("SDL", "onStop() Finished closing C++ thread");
				} catch (ClientProtocolException e) {
					IntLog.w("SDL", "ClientProtocolException");
					IntLog.d("MCres", e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					IntLog.w("SDL", "IOException");
					IntLog.d("MCres", e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					IntLog.w("SDL", "Exception");
					IntLog.d("MCres", e.getMessage());
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	public static void jni_ShowFaq() {
		HelpShift.ShowFaq();
	}

	public static int jni_NewSupportSupported() {
		return HelpShift.Available()?1:0;
	}

	/**
	 * The HelpShift support screen is used only when "sas_new_support" is 1 and
	 * HelpShift.Available() is true. Otherwise funHelper shows its own support screen.
	 */
	public static void jni_OpenSupport() {
		if(GetSetting_Int("sas_new_support", "", 0) == 1 && HelpShift.Available())
			HelpShift.ShowSupport();
		else
			SDLActivity.mSingleton.funHelper.ShowSupport();
	}

	public static void jni_CheckSupportInit() {
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(GetSetting_Int("sas_new_support", "", 0) == 1)
					HelpShift.EnsureInit();
			}
		});
	}

	public static void jni_SignOutTW() {
		TwitFabric.Logout();
	}

	public static void jni_LoginToFB(int _show) {
		IntLog.d("SOCNETS", "jni_LoginToFB: " + _show);

		SDLActivity.mSingleton.mFB.Login(_show == 1);
	}

	public static void jni_LoginToTwitter() {
		TwitFabric.Login(SDLActivity.mSingleton, null);
	}

	public static void jni_LogoutFromFB(int _show) {
		IntLog.d("SOCNETS", "jni_LogoutFromFB: " + _show);

		SDLActivity.mSingleton.mFB.Logout(_show);
	}

	public static void jni_Retweet(String text) {
		TwitFabric.TryRetweetStart(text);
	}

	/**
	 * Size of the bitmap from the last jni_CreateText call. Native code reads them through
	 * jni_CreateTextWidth and jni_CreateTextHeight, so it must do so before the next
	 * jni_CreateText overwrites them.
	 */
	public static int gLastTextWidth = 1;
	public static int gLastTextHeight = 1;
	public static ByteBuffer gByteRes = null;
	public static byte[] gArrayRes = null;

	public static int jni_CreateTextWidth() {
		return gLastTextWidth;
	}

	public static int jni_CreateTextHeight() {
		return gLastTextHeight;
	}

	public static String jni_getBundleName() {
		return SDLActivity.mSingleton.getPackageName();
	}

	public static String jni_getBundleVersion() {
		String ret = "";
		try {
			ret = SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), 0).versionName;
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}

	public static String jni_getBundleVersionCode() {
		String ret;
		try {
			ret = (new Integer(SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), 0).versionCode)).toString();
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}

	public static String jni_getDeviceModel() {
		return Build.MODEL;
	}

	public static String jni_getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String jni_getDeviceName() {
		return Build.DEVICE;
	}

	public static String jni_getDeviceProduct() {
		return Build.PRODUCT;
	}

	/**
	 * Returns a query string that combines board, brand, ABI, screen size, dpi, referral id,
	 * current time in ms, IMEI, Wi-Fi MAC and its SHA-1 hex, and the stored "apid2". Fields that
	 * cannot be read are left empty.
	 */
	public static String jni_getDeviceRegInfo() {
		String macName = "";
		String macHash = "";
		String IMEI = "";

		try {
			TelephonyManager telephonyManager = (TelephonyManager)SDLActivity.mSingleton.getSystemService(Context.TELEPHONY_SERVICE);
			IMEI = telephonyManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			WifiManager manager = (WifiManager) SDLActivity.mSingleton.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = manager.getConnectionInfo();
			// The hash is only computed when a MAC address is available; otherwise both u_ma and
			// u_mah are empty.
			if(info != null && info.getMacAddress() != null) {
				macName = info.getMacAddress();

				MessageDigest messageDigest;
				byte[] HashBytes;

				messageDigest = MessageDigest.getInstance("SHA-1");
				String HashString = new String(messageDigest.digest(macName.getBytes()));
				HashBytes = HashString.getBytes();

				String HexChar;
				for (int i = 0; i < HashBytes.length; i++) {
					// Adding 256 makes every byte three hex digits, and substring(1) drops the
					// leading 1. For example 0x0A gives 266, which is "10a", which becomes "0a".
					HexChar = Integer.toString((HashBytes[i] & 0xFF) + 256, 16).substring(1);
					macHash += HexChar;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		float screenDensityX = 0.0f;
		float screenDensityY = 0.0f;
		{
			DisplayMetrics dm = new DisplayMetrics();
			SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenDensityX = dm.xdpi;
			screenDensityY = dm.ydpi;
		}

		String screen = "" + SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getWidth() + "x" + SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getHeight();

		Date now = new Date();
		long mCurrentTime = now.getTime();

		String mUserPID = GetSetting_String("apid2", "", "");

		return "BOARD=" + Build.BOARD +
				"&BRAND=" + Build.BRAND +
				"&CPU_ABI=" + Build.CPU_ABI +
				"&DISPLAY=" + screen +
				"&FINGERPRINT=" + Build.FINGERPRINT +
				"&xdpi=" + screenDensityX +
				"&ydpi=" + screenDensityY +
				"&referral_id=" + EventCall.GetRef() +
				"&referral_timestamp=" + mCurrentTime +
				"&IMEI=" + IMEI +
				"&u_ma=" + macName +
				"&u_mah=" + macHash +
				"&apid2=" + mUserPID;
	}

	/**
	 * Builds a Calendar for the locale in the system configuration and returns that calendar's
	 * time zone. Any exception falls back to TimeZone.getDefault().
	 */
	public static TimeZone getTimeZone() {
		TimeZone tz;
		try {
			Configuration config = new Configuration();
			Settings.System.getConfiguration(SDLActivity.mSingleton.getContentResolver(), config);
			Calendar calendar = Calendar.getInstance(config.locale);
			tz = calendar.getTimeZone();
		} catch (Exception e) {
			tz = TimeZone.getDefault();
		}

		return tz;
	}

	/**
	 * Offset from UTC in milliseconds at the current instant, including daylight saving. For
	 * example UTC+3 gives 10800000. Failures give 0.
	 */
	public static int jni_getTimeZoneOffset() {
		int ret = 0;
		try {
			Date now = new Date();
			ret = getTimeZone().getOffset(now.getTime());
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * TextView-based renderer. Only RenderText_Layout is called from jni_CreateText. Gravity 1
	 * centres the text, 2 aligns it right, and anything else keeps the default alignment. The
	 * result is the measured view plus cubs_step of padding on every side.
	 */
	public static Bitmap RenderText(String text, float text_size, int color_red, int color_green, int color_blue, int rect_width, int gravity, int cubs_step, boolean need_scale) {
		// Turns literal backslash-n sequences sent by native code into real line breaks.
		String realText = text.replace("\\n", "\n");

		if (paint == null)
			paint = new Paint();

		TextView text_view = new TextView(SDLActivity.mSingleton);
		text_view.setText(realText);
		text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
		text_view.setTextColor(Color.argb(255, color_red, color_green, color_blue));
		text_view.setDrawingCacheEnabled(true);

		if(gravity == 1)
			text_view.setGravity(Gravity.TOP|Gravity.CENTER);
		if(gravity == 2)
			text_view.setGravity(Gravity.TOP|Gravity.RIGHT);

		if(rect_width > 0) {
			text_view.measure(MeasureSpec.makeMeasureSpec(rect_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

			// The shrink step is 10% of the text size rounded down, but at least 2. For example
			// size 30 gives 3, so sizes 27 and then 24 are tried.
			int stepCoeff = (int)Math.floor(text_size * 0.10);
			if (stepCoeff < 2) stepCoeff = 2;

			int stepResult = 0;
			int lineCount = text_view.getLineCount();
			if(lineCount == 2) {
				int step = stepCoeff;
				// Only text that wraps to exactly two lines is shrunk. The loop ends as soon as
				// the line count changes or the step exceeds twice the shrink step.
				stepResult = lineCount;
				// Shrink the text step by step, watch if it fits into one line
				while (stepResult == lineCount && step <= stepCoeff*2) {
					text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size - step);
					text_view.measure(MeasureSpec.makeMeasureSpec(rect_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					stepResult = text_view.getLineCount();
					step += stepCoeff;
				}

				// If no smaller size brought the text to a different line count, the original size
				// is restored and measured again.
				if(stepResult == lineCount) {
					text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
					text_view.measure(MeasureSpec.makeMeasureSpec(rect_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				}
			}

			// lineCount was read before any shrinking. Single-line text is measured again without
			// the width limit, so the bitmap is no wider than the text.
			if(lineCount == 1) {
				text_view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
		} else { // Just measure
			text_view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}

		// Laying out at the measured size fills the drawing cache, which is drawn below at the
		// cubs_step offset.
		text_view.layout(0, 0, text_view.getMeasuredWidth(), text_view.getMeasuredHeight());
		Bitmap result = Bitmap.createBitmap(text_view.getMeasuredWidth()+2*cubs_step, text_view.getMeasuredHeight()+2*cubs_step, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		canvas.drawBitmap(text_view.getDrawingCache(), cubs_step, cubs_step, paint);
		return result;
	}

	/**
	 * StaticLayout-based renderer used by jni_CreateText. It uses the same gravity values, the
	 * same two-line shrink rule and the same cubs_step padding as RenderText, and draws on a fresh
	 * TextPaint each call.
	 */
	public static Bitmap RenderText_Layout(String text, float text_size, int color_red, int color_green, int color_blue, int rect_width, int gravity, int cubs_step, boolean need_scale) {
		String realText = text.replace("\\n", "\n");

		TextPaint textPaintObject = new TextPaint();
		textPaintObject.setTextSize(text_size);
		textPaintObject.setColor(Color.argb(255, color_red, color_green, color_blue));

		Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
		if(gravity == 1)
			alignment = Layout.Alignment.ALIGN_CENTER;
		if(gravity == 2)
			alignment = Layout.Alignment.ALIGN_OPPOSITE;

		// The box is the smaller of rect_width and the text's natural width rounded to the nearest
		// pixel; 0 means the natural width. For example rect 200 with text measuring 150.4 gives
		// 150.
		int boxSize = rect_width;
		if(boxSize == 0) // No box size, just measure text
			boxSize = (int) (textPaintObject.measureText(realText) + 0.5);
		else if(boxSize > (int) (textPaintObject.measureText(realText) + 0.5))
			boxSize = (int) (textPaintObject.measureText(realText) + 0.5);

		StaticLayout myStaticLayout = new StaticLayout(realText, textPaintObject, boxSize, alignment, 1f, 0.0f, true);

		// Shrinking only runs when a width was given and the text breaks into exactly two lines.
		if(rect_width > 0 && myStaticLayout.getLineCount() == 2) {
			int stepCoeff = (int)Math.floor(text_size * 0.10);
			if (stepCoeff < 2) stepCoeff = 2;

			int stepResult = 0;
			int lineCount = myStaticLayout.getLineCount();
			if(lineCount == 2) {
				int step = stepCoeff;
				stepResult = lineCount;
				// Shrink the text step by step, watch if it fits into one line
				while (stepResult == lineCount && step <= stepCoeff*2 && text_size - step > 0) {
					// The loop also stops before the text size would reach 0 or below.
					textPaintObject.setTextSize(text_size - step);
					myStaticLayout = new StaticLayout(realText, textPaintObject, boxSize, alignment, 1f, 0.0f, true);
					stepResult = myStaticLayout.getLineCount();
					step += stepCoeff;
				}

				if(stepResult == lineCount) {
					textPaintObject.setTextSize(text_size);
					myStaticLayout = new StaticLayout(realText, textPaintObject, boxSize, alignment, 1f, 0.0f, true);
				}
			}

			if(lineCount == 1) {
				if(rect_width > (int) (textPaintObject.measureText(realText) + 0.5))
					rect_width = (int) (textPaintObject.measureText(realText) + 0.5);
			}
		}

		// The height is the bottom of the last line plus top and bottom padding. The width is the
		// layout width plus the same padding.
		int realHeight = myStaticLayout.getLineBottom(myStaticLayout.getLineCount()-1) + 2*cubs_step;

		Bitmap result = Bitmap.createBitmap(myStaticLayout.getWidth()+2*cubs_step, realHeight, Bitmap.Config.ARGB_8888);
		Canvas c =  new Canvas(result);
		c.translate(cubs_step, cubs_step);//position the text
		myStaticLayout.draw(c);
		return result;
	}

	public static void jni_FunzayEnableEvents(int _wrap_mode, int _enable)
	{
		if( SDLActivity.mSingleton.funHelper != null )
		{
			SDLActivity.mSingleton.funHelper.SetGameEventsEnabled(_enable==1);
		}
	}

	/**
	 * Renders the text to a bitmap, records its size in gLastTextWidth and gLastTextHeight, and
	 * returns the raw pixel bytes as copyPixelsToBuffer writes them. It returns null on failure or
	 * when the result is empty.
	 */
	public static byte[] jni_CreateText(int text_size, int color_red, int color_green, int color_blue, int rect_width, int gravity, String str, int cubs_step, int need_scale) {

		float text_size_r = text_size;
		boolean param_need_scale = (need_scale == 1);

		try {
			Bitmap resultImage = RenderText_Layout(str, text_size_r, color_red, color_green, color_blue, rect_width, gravity, cubs_step, param_need_scale);

			gLastTextWidth = resultImage.getWidth();
			gLastTextHeight = resultImage.getHeight();

			// Buffer size in bytes. For example a 100x20 ARGB_8888 bitmap needs 100*20*4 = 8000.
			// Before API 12 the same figure comes from rowBytes * height.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
				gByteRes = ByteBuffer.allocate(resultImage.getByteCount());
			else
				gByteRes = ByteBuffer.allocate(resultImage.getRowBytes() * resultImage.getHeight());

			resultImage.copyPixelsToBuffer(gByteRes);

			gByteRes.rewind();

			// array() returns the buffer's own backing array, so gArrayRes and gByteRes share the
			// same bytes.
			gArrayRes = gByteRes.array();

		} catch (Exception e) {
			IntLog.d("textrender","Failed: " + e.toString());
			gArrayRes = null;
			e.printStackTrace();
		}

		// A render exception leaves gArrayRes null, and null is returned. This happens, for
		// example, when empty text with no padding would need a bitmap of width 0.
		if (gArrayRes != null && gArrayRes.length > 0) {
			return gArrayRes;
		}

		return null;
	}

	public static String jni_getPrefferedName()
	{
		return MCAccountManager.getInst().GetPrefferedGoogleAccountID(false);
	}

	public static int jni_GoogleIDAsync()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 1 : 0;
	}

	public static String jni_GetGoogleID()
	{
		return MCAccountManager.getInst().GetPrefferedGoogleAccountID(true);
	}

	public static int jni_GoogleIDSelected()
	{
		if(MCAccountManager.getInst().GetSelectedGoogleID().equalsIgnoreCase(""))
			return 0;

		return 1;
	}

	/**
	 * On Android M and later, an empty user and token are reported right away. Earlier versions
	 * ask PlayServiceHelper for the token.
	 */
	public static void jni_GetActiveProfileToken()
	{
		if(jni_GoogleIDAsync() == 1)
		{
			GotUserAndToken("", "");
		}
		else
			PlayServiceHelper.GetActiveProfileToken();
	}

	public static void jni_GPEvent(String ev)
	{
		PlayServiceHelper.Event(ev);
	}

	public static void jni_FyberVideoPlay() {
		FyberHelper.playVideo();
	}

	public static int jni_FyberVideoPlaying() {
		return FyberHelper.isVideoPlaying()?1:0;
	}

	public static int jni_FyberVideoAvailable() {
		return FyberHelper.isVideoAvailable()?1:0;
	}

	public static void jni_VideoShow(String placeID, String parameters, int height) {
		VideoAds.VideoShow(SDLActivity.mSingleton, placeID, height);
	}

	public static void jni_VideoLoad(String placeID, String parameters, int height, int width) {
		VideoAds.VideoLoad(SDLActivity.mSingleton, placeID, height, width);
	}

	public static void jni_VideoRegisterClick(String placeID, int x, int y, int width, int height) {
		VideoAds.RegisterClick(placeID, x, y, width, height);
	}

	public static void jni_VideoUpdateClick(String placeID, int x, int y, int width, int height) {
		VideoAds.UpdateUnitPosition(x, y, width, height);
	}

	public static void jni_VideoUnregisterClick(String placeID) {
		VideoAds.UnregisterClick(placeID);
	}

	/**
	 * Flattens a preferences file into "key=value" pairs joined by "|". An empty name means
	 * MyCountry_flags. Values are converted with toString and not escaped, and the order is
	 * whatever order the map iterates in.
	 */
	public static String jni_getAllPrefsAsString(String applicationName) {
		String retVal = "";

		SharedPreferences pref = null;
		if (applicationName.length() == 0) {
			pref = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
		} else {
			pref = SDLActivity.mSingleton.getSharedPreferences(applicationName, Context.MODE_PRIVATE);
		}

		Map<String, ?> prefsMap = pref.getAll();
		for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
			if (retVal.equals("") == false) {
				retVal = retVal + "|";
			}
			retVal = retVal + entry.getKey() + "=" + entry.getValue().toString();
		}

		return retVal;
	}

	/**
	 * Performs a plain GET and returns the body bytes. Any failure, including a non-2xx status, is
	 * swallowed, and the method returns what was buffered so far: an empty array, or a partial
	 * body if reading broke off midway.
	 */
	public static byte[] jni_MakeHTTPS(String URL) {
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		ByteArrayBuffer baf = new ByteArrayBuffer(1024 * 5);

		try {
			IntLog.d("https", "Making https to: " + URL);
			urlConnection = (HttpURLConnection) new URL(URL).openConnection();

			urlConnection.connect();

			// Integer division keeps the status class. For example 404/100 = 4, which rejects the
			// response, while 204/100 = 2 accepts it.
			if(urlConnection.getResponseCode() / 100 != 2) {
				IntLog.d("https", "Failed response code");
				throw new Exception("Wrong response code");
			}

			in = urlConnection.getInputStream();
			byte[] buf = new byte[1024];
			int current = 0;
			int take = 0;
			while ((take = in.read(buf, 0, buf.length)) != -1) {
				baf.append(buf, 0, take);
				current += take;
			}

			IntLog.d("https", "Readed: " + current + " bytes");
		} catch (Exception e) {
		} finally {
			try {
				if(in != null)
					in.close();
			} catch (Exception e) {
			}
			try {
				if(urlConnection != null)
					urlConnection.disconnect();
			} catch (Exception e) {
			}
		}
		return baf.toByteArray();
	}

	public static void jni_OpenScheme(String scheme) {
		try {
			Uri uri = Uri.parse(scheme);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			SDLActivity.mSingleton.startActivity(intent);
		} catch(Exception e) {

		}
	}

	public static int jni_IsAppInstalled(String packagename) {
		try {
			SDLActivity.mSingleton.getPackageManager().getPackageInfo(packagename, 0);
			return 1;
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Returns 1 only when some activity resolves the URI and is exported. When no activity
	 * resolves it, the null result throws and the method returns 0.
	 */
	public static int jni_IsSchemeSupported(String scheme){
		try {
			Uri uri = Uri.parse(scheme);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			ActivityInfo resolveResult = intent.resolveActivityInfo(SDLActivity.mSingleton.getPackageManager(), 0);
			if (resolveResult.exported) {
				return 1;
			} else {
				return 0;
			}
		} catch(Exception e) {
			return 0;
		}
	}

	public static String jni_getDisp(String id) {
		if(SDLActivity.mBillingType != 1)
			return "";

		return SDLActivity.mNewBilling.GetDispl(id);
	}

	/**
	 * Loads a file and delivers its bytes through fetchFile. Because the method is static and
	 * synchronized, calls run one at a time; isFileLoading is an additional busy flag.
	 */
	public static synchronized void loadFile(String name, int flags) {
		while (isFileLoading) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
		}
		isFileLoading = true;

		// save1.bin has a fallback chain: first save_prev.bin, then save_v20 down to save_v4. The
		// name read at the end is whichever file the chain settled on.
		if (name.equals("save1.bin")) {
			GrabLatestSave();
			IntLog.v("SDL", "loadFile: trying to load file " + name);
			try {
				File saveFile = SDLActivity.mSingleton.getFileStreamPath(name);
				// An existing save of 0 bytes is treated the same as a missing one.
				if (!saveFile.exists() || (saveFile.exists() && saveFile.length() == 0)) {
					IntLog.v("SDL", "loadFile: save file size is 0 bytes, trying to load save_prev.bin");
					if (SDLActivity.mSingleton.getFileStreamPath("save_prev.bin").exists()) {
						saveFile = SDLActivity.mSingleton.getFileStreamPath("save_prev.bin");
						IntLog.v("SDL", "loadFile: save_prev.bin exists and its size is " + saveFile.length());
						name = "save_prev.bin";
					}
				}

				// Stops at the first backup that exists and is not empty. An empty backup is
				// remembered but the search goes on, so if all backups are empty, the name ends on
				// the last one found.
				if (!saveFile.exists() || (saveFile.exists() && saveFile.length() == 0)) {
					for (int v = 20; v > 3; v--) {
						String backupName = "save_v" + v + ".bin";
						IntLog.v("SDL", "loadFile: save file size is 0 bytes or it doesn't exist, trying to load " + backupName);
						if (SDLActivity.mSingleton.getFileStreamPath(backupName).exists()) {
							saveFile = SDLActivity.mSingleton.getFileStreamPath(backupName);
							IntLog.v("SDL", "loadFile: " + backupName + " exists and its size is " + saveFile.length());
							name = backupName;
							if (saveFile.length() != 0)
								break;
						}
						IntLog.v("SDL", "loadFile: cannot find backup " + backupName);
					}
				}

				// If the chain found no file, openFileInput throws FileNotFoundException; it is
				// logged and fetchFile is not called.
				FileInputStream in = SDLActivity.mSingleton.openFileInput(name);
				int size = (int) saveFile.length();
				IntLog.d("MCres", "Save file size: " + size);
				byte[] data = new byte[size];
				int read = in.read(data);
				IntLog.d("MCres", "Save file readed count: " + read);
				IntLog.v("SDL", "loadFile: first byte " + (int) data[0]);
				fetchFile(data);
				in.close();
			} catch (FileNotFoundException e) {
				IntLog.w("SDL", "loadFile: an error (save requested) " + name);
				e.printStackTrace();
			} catch (IOException e) {
				IntLog.w("SDL", "loadFile: an error (save requested) " + name);
				e.printStackTrace();
			}
			IntLog.v("SDL", "loadFile: success with " + name);
			isFileLoading = false;
		} else {
			try {
				// Bit 0 of flags marks a gzipped asset, which is decompressed in 512-byte chunks.
				// For example flags 3 takes this path and flags 2 does not.
				if (flags != 0 && (flags & 1) != 0) {
					// Gzipped asset
					GZIPInputStream in = new GZIPInputStream(SDLActivity.manager.open(name, AssetManager.ACCESS_BUFFER));
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[512];
					while (true) {
						int read = in.read(buf);
						if (read <= 0)
							break;
						out.write(buf, 0, read);
					}
					fetchFile(out.toByteArray());
					if (in != null)
						in.close();
					if (out != null)
						out.close();
					isFileLoading = false;
					return;
				}

				try {
					// Names containing "/system/fonts/" are read from the file system rather than
					// from assets. A failure here falls through to the asset read below.
					if (name.indexOf("/system/fonts/") != -1) {
						IntLog.v("SDL", "loadFile FONTS: " + name);
						File file = new File(name);
						if (file != null) {
							FileInputStream in = new FileInputStream(file);
							int available = in.available();
							byte[] data = new byte[available];
							in.read(data);
							IntLog.v("SDL", "loadFile FONTS: size " + available);
							fetchFile(data);
							in.close();
							isFileLoading = false;
							return;
						}
					}
				} catch (Exception e) {
					IntLog.w("JAVA loadFile", "loadFile: fail FONTS" + e.toString());
				}

				// Plain assets are read in one call into a buffer sized by available(). Opened
				// with ACCESS_BUFFER, that is the whole asset.
				InputStream in = SDLActivity.manager.open(name, AssetManager.ACCESS_BUFFER);
				byte[] data = new byte[in.available()];
				in.read(data);
				fetchFile(data);
				in.close();
			} catch (IOException e) {
				IntLog.w("SDL", "loadFile: an error " + name);
				e.printStackTrace();
			}
			isFileLoading = false;
		}
	}

	public static void logCBPurchase(int action, int value, int cost, int time) {
		SDLActivity.moneyLog.insert(action, value, cost, time);
	}

	/**
	 * Combines the two halves as high << 16 | low. For example low 5 and high 2 give 131077.
	 */
	public static void setBlessing(int _cityID, int _buildID, int _low, int _high) {
        IntLog.d("MCdev3", "Got low: " + _low + " high: " + _high);

        Neighbours.SetBlessing(_cityID, _buildID, (_high << 16) | _low);
	}


    /**
     * Same packing as setBlessing, computed in int and then widened to long.
     */
    public static void setLastGUID(int _low, int _high) {
        mLastLoadedCityGUID = (_high << 16) | _low;
    }

    /**
     * Packs the halves the other way round: low is shifted up and high stays in the lower bits.
     * For example low 5 and high 2 give 2 | 327680 = 327682.
     */
    public static void sendBlessing(int _cityID, int _buildID, int _low, int _high) {
        long GUID = (long) _high | (_low << 16);
        IntLog.d("MCdev3", "Got low33: " + _low + " high: " + _high);
        IntLog.d("MCdev3", "And combined: " + GUID);

        Neighbours.SendBlessing(_cityID, _buildID, GUID);
    }

	public static void helpRequest() {}

    /**
     * Opens URL_TO_MAIN and then sends flag 999 = 1, even when the intent failed. Ksize is only
     * logged.
     */
    public static void upgradeGame(int Ksize) {
        IntLog.d("MCdev3", "upgradeGame : " + Ksize);
		String upgrURL = SDLMain.URL_TO_MAIN;

		if(!upgrURL.equals("")) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(upgrURL));
				SDLActivity.mSingleton.startActivity(i);
			} catch(Exception e) {
				IntLog.d("MCdev3", "Exception on open: " + e);
			}
			mcSetFlags(999, 1);
		}
    }

	public static native void mcRender();
	public static native void mcResize(int width, int height);
	public static native void mcLoadedDataOrImage(int flag_id);
	public static native void mcClosedPost();
	public static native void mcFBGotURL(String url);
	public static native void FBReauthWithPermissionFinished(String nothing, int result_code);
	public static native void FBMakeRequestFinished(String jsonstring, int flag_id, int result_code);
	public static native void FBDidSignIn(int result_code);
	public static native void FBIntentData(String msg);
	public static native void KakaoResult(int what, int retCode, String resStr, String token);
	public static native int  mcGetParam(int id);
	public static native void SetCurrentLoggedUser(String user, int isMain);
	public static native void TWOnResponse(int rID, String response, int requestStatus);
	public static native void TWDidSignIn(int result);
	public static native void PayedForItem(String item, int session_id, int val, String order_info);
	public static native void PayedForItemServerOK(String item, int session_id, int val, String order_info);
	public static native void PayedForItemCancel(String item, int session_id, int val);
	public static native void mcSetFriendCount(int val);
	public static native void mcSetFriendStatus(int cityID, int userID, int val);
	public static native void mcLineFriends(String friends);
	public static native void mcGotoFriend(long UID, int AID);
	public static native void mcServerValidateRes(int val, int buildGUID, int buildID, int promoCount, int currTS);
    public static native void mcAddPresent(int type, int time);
    public static native void mcSetUpgradeState(int type);
	public static native void mcAddAction(int action, int value, String data);
	public static native void mcAddAttr(int type, int id, int value, String key, String data);
	public static native void mcAskToSaveOnline();
	public static native void mcBlessesSetBless(int cityID, int buildID, int low, int high);
	public static native void mcBlessesSetCount(int count);
	public static native void mcFyberVideoAward(int amount);
	public static native void mcMapLoaded(byte[] data, String name, int value1, int value2, int value3, int value4);
	public static native void mcNativeBiling(int status, int value1, int value2, int value3, int value4);
	public static native void mcNativeCloseWindow();
	public static native void mcNativeSetServerTime(int ts);
	public static native void mcNativeTouch(int action, float x, float y, float pressure, int pointerID);
	public static native void mcOnTextInput(String text);
	public static native void mcPauseEvent(int paused);
	public static native void mcPauseSounds(int paused);
	public static native void mcPushCar(int counter, int count);
	public static native void mcPushGot(int aid, int atype, String afb, String cid);
	public static native void mcPushHollidayBless(int cityID, int buildID, int value);
	public static native void mcRenderRestore();
	public static native void mcRenderSuspend();
	public static native void mcSendGemStepMessage(String message);
	public static native void mcSendMessageToClient(String message);
	public static native void mcServerSendMelneNorAnticheats(String data);
	public static native void mcSet91Notif(int value);
	public static native void mcSetBillingDisabled(int disabled);
	public static native void mcSetBless(int cityID, int buildID, int type, int value, String name);
	public static native void mcSetBonus(int type, int value);
	public static native void mcSetFlags(int flag, int value);
	public static native void mcSetGUID(int low, int high);
	public static native void mcSetHollidayLikes(int holiday, int likes, int value);
	public static native void mcSetLanguage(int lang);
	public static native void mcSetMutedState(int muted);
	public static native void mcSetNotificationsEnabled(int enabled);
	public static native void mcSetThousandsDelimeter(int delimiter);
	public static native void mcSetUpdateProgress(int progress);
	public static native void mcSetVisitingName(String name);
	public static native void mcShareCoupon(int id, int value);
	public static native void mcTwitterEvent(int event, int value);
	public static native void mcUpdateCalendar(int day, int type, int value);
	public static native void mcVideoLoad(String placeID, int width, int height);
	public static native void mcVideoLoadExtended(String placeID, int width, int height, String title, String text, String iconURL, String imageURL, String buttonText, String clickURL, String extra, float rating, float scale);

	public static void mcCallLoginChineese(int type) {}

	public static void mcCallPaymentChineese(int item, int value) {}

	public static void mcFBGenerateUser() {
		try {
			if (SDLActivity.mSingleton.mFB != null)
				SDLActivity.mSingleton.mFB.RequestUserID();
		} catch (Exception e) {}
	}

	public static int mcGetSetting(String key, int defValue) {
		return LocalSettings.GetSetting(key, defValue);
	}

	public static void mcSetSetting(String key, int value) {
		LocalSettings.SetSetting(key, value);
	}

	/**
	 * Handles flags coming from the engine. This is separate from the native mcSetFlags, which
	 * goes the other way. Flags 5, 7, 8, 10, 90, 91 and 97 have effects here; all other flags are
	 * ignored.
	 */
	public static void mcSetFlag(int flag, int value) {
		if (flag == 5) {
			MCAccountManager.getInst().InvalidateToken();
			MCAccountManager.getInst().LogOut();
		}

		if (flag == 7)
			SDLActivity.mPresentsCount = value;

		if (flag == 8)
			SDLActivity.mCityType = value;

		if (flag == 10 && !mBlockSaveSend) {
			try {
				SharedPreferences.Editor e = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE).edit();
				e.putInt("MC_level", value);
				e.commit();
			} catch (Exception e) {}

			IntLog.d("gauth", "Game level upped to " + value);
			sendSave(true, 0);
		}

		if (flag == 91 && SDLActivity.mNewBilling != null)
			SDLActivity.mNewBilling.CheckInventory();

		if (flag == 90)
			SDLActivity.SetBillingType(GetSetting_Int("bill_type", "", 1));

		if (flag == 97) {
			SDLActivity.mSingleton.mFB.event_Level(value);
			ReferralHelper.OnLevelUp(SDLActivity.mSingleton, value);
		}
	}

	/**
	 * Keeps only the low 8 bits of the value and the 8 bits starting at bit 16. For example uid
	 * 131077 (0x20005) gives city 5 and user 2.
	 */
	public static void mcUpdateFriendStatus(long uid, int status) {
		mcSetFriendStatus((int) (uid & 0xFFL), (int) (uid >> 16 & 0xFFL), status);
	}

	/**
	 * Starts a purchase of a named product. An unset billing type (-1) becomes type 1 first. The
	 * payload has the form "OFFER_REQUEST_<type>_<session>_<value>"; for example type 2, session
	 * 17 and value 500 give "OFFER_REQUEST_2_17_500".
	 */
	public static void payForItem(String _itemName, int type, int _session_id, int _value)
	{
		Log.d("payitem", "Pay request: " + _itemName + " type: " + type + " code: " + _session_id);

		if(SDLActivity.mBillingType == -1)
			SDLActivity.SetBillingType(1);

		String developerPayload = "OFFER_REQUEST_"+type+"_"+_session_id+"_"+_value;

		if(SDLActivity.mBillingType == -1)
			SDLActivity.SetBillingType(1);

		if (SDLActivity.mBillingType == 0)
			if (!SDLActivity.mBillingService.requestPurchase(_itemName, developerPayload))
				mcNativeBiling(1, 0, 0, 0, 0);

		if (SDLActivity.mBillingType == 1)
			if (!SDLActivity.mNewBilling.RequestItem(_itemName, developerPayload))
				mcNativeBiling(1, 0, 0, 0, 0);
	}

	/**
	 * Stores the player's level and currencies under MyCountry_level. funHelper.SetLevel runs
	 * before commit, so if it throws, none of the values are stored. getPlayerLevel reads MC_level
	 * back.
	 */
	public static void playerLevelInfo(int exp, int level, int gold, int cb, int diamonds, int hearts, int countryCost) {
		SDLActivity.playerLevelInfo(exp, level);
		try {
			SharedPreferences.Editor e = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE).edit();
			e.putInt("MC_level", level);
			e.putInt("MC_exp", exp);
			e.putInt("MC_gd", gold);
			e.putInt("MC_cb", cb);
			e.putInt("MC_dm", diamonds);
			e.putInt("MC_hr", hearts);
			e.putInt("MC_cc", countryCost);
			SDLActivity.mSingleton.funHelper.SetLevel(level);
			IntLog.d("gauth", "Country cost: " + countryCost + " hearts: " + hearts);
			e.commit();
			TwitFabric.UpdateParams();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setLastOnlineAccount(String account) {
		IntLog.d("gauth", "Last online account name: " + account);
		SDLMain.mLastOnlineAccount = account;
	}

	/**
	 * A positive direction raises and a negative direction lowers the music stream, with the
	 * system volume UI shown; 0 changes nothing. The return value is always 1000.
	 */
	public static int soundVolume(int stream, int direction) {
		try {
			if (direction > 0)
				SDLActivity.mSingleton.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			else if (direction < 0)
				SDLActivity.mSingleton.audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1000;
	}

	public static void showOffers() {
		if(!enableOfferwallMoney)
			return;

		SDLActivity.showOffers();
	}

	public static void moreGamesRequest() {
		if(enableMoreGames)
			SDLActivity.moreGamesRequest();
	}

	public static void rateRequest() {
		SDLActivity.rateRequest();
	}

	public static void textInputRequest(String text) {
		SDLActivity.mSingleton.textInputRequest(text);
	}

	public static void couponGetRequest(int couponServer, int x, int y, int w, int h, int tabToLaunch) {
		SDLActivity.couponGetRequest(couponServer, x, y, w, h, tabToLaunch);
	}

	public static void couponSetRequest(int x, int y, int w, int h) {
		SDLActivity.couponSetRequest(x, y, w, h);
	}

	/**
	 * Opens a BlogDialog on the UI thread. Flags 99999 and 99998 replace the URL with local HTML
	 * files from the internal files directory.
	 */
	public static void jni_BlogRequest(int offset_x, int offset_y, final int width, final int height, final int flagNum, final int font_size, final int color_rr, final int color_gg, final int color_bb, final String url) {
		IntLog.d("BLOG", "Blog url req: " + url);

		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			public void run() {
				String pageURL = url;

				if(flagNum == 99999)
					pageURL = "file://" + getDocumentsPath(0) + "gi_pp.html";

				if(flagNum == 99998)
					pageURL = "file://" + getDocumentsPath(0) + "gi_tos.html";

				int dialogWidth = width;
				int dialogHeight = height;

				// Flag 2 and flags 100 to 999 scale a 469x315 base box to fit the screen width and
				// the screen height minus 40. Example: on 1280x720 the scale is min(2.73, 2.16) =
				// 2.16, giving a dialog of about 1013x680. Screens 325 px high or less keep the
				// given size and scale 1.
				if(flagNum == 2 || (flagNum >= 100 && flagNum < 1000)) {
					IntLog.d("BLOG", "Autoscale");

					int screenWidth = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getWidth();
					int screenHeight = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getHeight();

					float baseWidth = 469;
					float baseHeight = 315;
					float scaleK = 1.0f;

					if(screenHeight > baseHeight + 10) {
						scaleK = Math.min((screenWidth / scaleK) / baseWidth, ((screenHeight - 40) / scaleK) / baseHeight);
						dialogWidth = (int)Math.ceil(baseWidth * scaleK);
						dialogHeight = (int)Math.ceil(baseHeight * scaleK);
					}

					BlogDialog dialog = new BlogDialog(SDLActivity.mSingleton, pageURL, dialogWidth, dialogHeight, flagNum, scaleK);
					dialog.show();
				} else {
					IntLog.d("BLOG", "Default scale");

					// Flags 0 and 1 use 90% of the screen on a portrait-shaped screen. In
					// landscape, and for other flags, the size passed in is used.
					if ((flagNum == 0) || (flagNum == 1)) {
						int screenWidth = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getWidth();
						int screenHeight = SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getHeight();

						if (screenHeight > screenWidth) {
							dialogWidth = (int) (screenWidth * 0.9);
							dialogHeight = (int) (screenHeight * 0.9);
						}
					}

					BlogDialog dialog = new BlogDialog(SDLActivity.mSingleton, pageURL, dialogWidth, dialogHeight, flagNum, 1.0f);
					dialog.show();
				}
			} 
		});
	}

	public static void helpNeighbour() {
		IntLog.d("MCdev3", "helpNeighbour request");

		SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_COUPONGET_REQUEST, "");
	}

	public static void paymentSetRequest(int tab, int x, int y, int w, int h) {
		SDLActivity.paymentSetRequest(tab, x, y, w, h);
	}

    /**
     * Compares with case-sensitive equals. GrabLanguage relies on this to match a lower-case
     * locale code against the "dis_lang" list.
     */
    public static boolean Contains(String[] base, String str)
	{
		for (int i = 0; i < base.length; i++)
			if (base[i].equals(str))
				return true;
		return false;
	}

    public static void mcLoadStep(final int step) {
    	CrashStats.LoadStepNow(step);
    }

	/**
	 * Sends density and language to the engine. A densityDpi of 280 or more sets flag 1000 and
	 * isXHighDPI, and flag 965 receives xdpi truncated to an int.
	 */
	static public void GrabLanguage() {
		IntLog.d("MC", "Grabbing current language");

		String localeInternal = Locale.getDefault().getLanguage();
		IntLog.d("MC", "Got locale: " + localeInternal);
		String locale = localeInternal.split("\\_")[0];

		{
			DisplayMetrics dm = new DisplayMetrics();
			SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(dm);
			IntLog.d("MC", "Got density: " + dm.densityDpi + " / " + dm.xdpi);
			if(dm.densityDpi >= 280) {
				mcSetFlags(1000, 1);
				SDLActivity.isXHighDPI = true;
			}

			mcSetFlags(965, (int)dm.xdpi);
		}

		// "dis_lang" is a "~"-separated list of locale codes that must not be selected
		// automatically.
		String languages = SDLMain.GetSetting_String("dis_lang", "MyCountry_flags", "");
		IntLog.d("ACH", languages);
		String[] langArray = languages.split("~");

		// The language is first set to English (0), and then replaced only for a supported locale
		// that is not disabled. For example locale "de" with dis_lang "de~fr" stays at 0. The
		// indices match GetLanguage.
		mcSetLanguage(0);
		if (locale.equalsIgnoreCase("ru") && !SDLMain.Contains(langArray, locale)) mcSetLanguage(1);
		if (locale.equalsIgnoreCase("de") && !SDLMain.Contains(langArray, locale)) mcSetLanguage(2);
		if (locale.equalsIgnoreCase("es") && !SDLMain.Contains(langArray, locale)) mcSetLanguage(3);
		if (locale.equalsIgnoreCase("it") && !SDLMain.Contains(langArray, locale)) mcSetLanguage(4);
		if (locale.equalsIgnoreCase("fr") && !SDLMain.Contains(langArray, locale)) mcSetLanguage(5);
		if (locale.equalsIgnoreCase("ko") && !SDLMain.Contains(langArray, locale)) mcSetLanguage(9);
		if (locale.equalsIgnoreCase("ja") && !SDLMain.Contains(langArray, locale)) mcSetLanguage(10);
		if (locale.equalsIgnoreCase("pt") && !SDLMain.Contains(langArray, locale)) mcSetLanguage(11);
	}

	public static native void mcScreenEvent(int iEvent);

	public static native void mcSaveReplacedExit();

	/**
	 * Sends every MyCountry_flags entry, joined as "key=value|...", to the server together with
	 * the GUID and the version name. Only the flags part is URL-encoded.
	 */
	public static void sendSavedParams() {
	    SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);

	    String postVars = "";

	    Map<String,?> prefsMap = prefs.getAll();
	    for (Map.Entry<String, ?> entry : prefsMap.entrySet()){
	        if(postVars.equals("") == false)
	        	postVars += "|";
	        postVars += entry.getKey() + "=" + entry.getValue().toString();
	    }

	    String pid = "";
		try {
			SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
			pid = SDLActivity.mSingleton.getGUID();
		} catch(Exception e) {}

		String version = "";

		try {
			version = SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), 0).versionName;
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		String serverURL = "http://server.example/debug_client_settings2.php?guid=" + pid + "&version=" + version + "&flags=" + URLEncoder.encode(postVars);
		IntLog.d("MCdev3", "Sending saved params: " + serverURL);
		StaticAsyncHttpCall2.Request(serverURL);
	}

	public static void servervalidate(int flag, int buildGUID, int buildID, int promoCount) {
		ServerValidator.Validate(flag, buildGUID, buildID, promoCount);
	}

	/**
	 * Standard Base64 with '=' padding. Each 3-byte group fills a 24-bit chunk, which is split
	 * into four 6-bit indices into ALPHABET. Example: "Ma" (0x4D 0x61) gives chunk 0x4D6100, whose
	 * indices are 19, 22 and 4, so the result is "TWE=".
	 */
	public static String encode64(byte[] input) {
		StringBuilder base64 = new StringBuilder();
		for (int i = 0; i < input.length; i += 3) {
			int chunk;
			int complete = 0, missing = 0;

			// & 0xFF stops sign extension, so a byte such as 0xFF adds 255 and not -1.
			chunk = (input[i] & 0xFF) << 16;
			if (i + 1 < input.length) {
				chunk = chunk | ((input[i + 1] & 0xFF) << 8);
				complete++;
			} else
				missing++;
			if (i + 2 < input.length) {
				chunk = chunk | (input[i + 2] & 0xFF);
				complete++;
			} else
				missing++;

			// One missing byte drops the fourth character and two missing bytes drop the last two,
			// with each dropped character replaced by '='.
			for (int j = 0; j < 4 - missing; j++) {
				base64.append(ALPHABET[(chunk & (63 << (6 * (3 - j)))) >> (6 * (3 - j))]);
			}
			for (int j = 0; j < missing; j++) {
				base64.append('=');
			}
		}
		return base64.toString();
	}

	/**
	 * XOR of each character's low byte with the key, repeated cyclically. For example a
	 * 5-character input with a 3-character key uses key positions 0, 1, 2, 0, 1. Characters above
	 * 0xFF lose their high byte, and applying the same key again restores the bytes.
	 */
	public static byte[] encrypt(String input, String key) {
		byte[] output = new byte[input.length()];
		for (int i = 0; i < input.length(); i++)
			output[i] = (byte) (((byte)input.charAt(i)) ^ (byte)key.charAt(i % key.length()));

		return output;
	}

	/**
	 * Byte-array form of the same cyclic XOR, with one output byte per input byte.
	 */
	public static byte[] encrypt(byte[] input, String key) {
		byte[] output = new byte[input.length];
		for (int i = 0; i < input.length; i++)
			output[i] = (byte) (input[i] ^ (byte)key.charAt(i % key.length()));

		return output;
	}

	/**
	 * Sends a like (any status other than 1) or an invite (status 1) for the target uid. Status 2
	 * also adds sys_city=1. Without a GUID nothing is sent.
	 */
	public static void updateFriendStatus(int uid0, int uid1, int targetStatus) {
		Date date = new Date();

		// Example: uid0 2 and uid1 5 give 131077, the same packing as getFriendMap.
		long toSend = ((long) uid0 << 16) + uid1;
		IntLog.d("gauth", "updateFriendStatus: " + toSend + " / " + targetStatus);

		String contents = "ts=" + date.getTime() + "&sanity=1";

		String site = "friends_like.php";
		if(targetStatus == 1)
			site = "friends_invite.php";

		try {
			SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
			String pid = SDLActivity.mSingleton.getGUID();
			if(pid == null) {
				IntLog.d("MCdev3", "No GUID to save with");
				return;
			}

			contents += "&userid=" + pid;
			IntLog.d("MCdev3", "Saving with GUID: " + pid);
		} catch(Exception e) {}

		contents += "&useridtarget=" + toSend;

		if(targetStatus == 2)
			contents += "&sys_city=1";

		IntLog.d("gauth", "final request: " + contents);

		byte[] results = encrypt(contents, "YOUR_XOR_KEY");

		IntLog.d("gauth", "Requesting: " + "http://server.example/" + site + "?a=" + URLEncoder.encode(encode64(results)));

		StaticAsyncHttpCall2.Request("http://server.example/" + site + "?a=" + URLEncoder.encode(encode64(results)));
	}

	/**
	 * Uploads up to 32 money log records on a new thread. They are removed only when the server
	 * answers exactly "OK" or "FAIL"; any other reply or a network error keeps them for a later
	 * call.
	 */
	public static void sendMoneyLog() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				String androidID = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);

				String req = "sid=" + androidID;

				String pid = "";
				try {
					SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
					pid = SDLActivity.mSingleton.getGUID();

					if (pid != null)
						req += "&guid=" + pid;

				} catch (Exception e) {}

				req += "&list=";

				boolean wasFirst = true;
				// Stops at the first null entry, so at most the first 32 records are sent.
				for(int q = 0;q<32;q++) {
					MoneyLog.FileDBRecord rec = SDLActivity.moneyLog.getEntry(q);
					if(rec == null)
						break;

					if(!wasFirst)
						req += "|";

					// Fields and records both use "|", so the list is a flat sequence that has to
					// be read in groups of four. For example two records give 8 values.
					req += rec.action + "|" + rec.value + "|" + rec.cost + "|" + rec.time;
					wasFirst = false;
				}

				req += "&sanity=1";
				req += "&action=cb_purchase";

				byte[] results = encrypt(req, "YOUR_XOR_KEY");

				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet("http://server.example/rcv.php?a=" + URLEncoder.encode(encode64(results)));
				try {
					HttpResponse response = httpclient.execute(httpget);

					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					response.getEntity().writeTo(byteStream);
					byte[] backval = byteStream.toByteArray();

					String result = new String();
					for(int q = 0;q<backval.length;q++)
						result += (char)backval[q];

					// The reply is decoded byte by byte into chars before comparing.
					if(result.equals("OK") || result.equals("FAIL")) {
						SDLActivity.moneyLog.removeEntries(32);
					}
				} catch (ClientProtocolException e) {
					IntLog.w("SDL", "ClientProtocolException");
				} catch (IOException e) {
					IntLog.w("SDL", "IOException");
				}
			}
		});
		thread.start();
	}

	private static Thread updateThread2 = null;

	public static void testSaveRestore(final int newVersion) {
	}
	
	public static int mUpdateNum = 0;

	public static void SetUpdateProgress(int num) {
		mcSetUpdateProgress(num);
	}

	public static void SetVisitingName(String name) {
        mcSetVisitingName(name);
	}

	/**
	 * Each call starts a new thread, so overlapping calls run in parallel.
	 */
	public static void updateFromServer(final boolean local, final int newVersion) {
		new Thread(new ServerUpdateRunnable().SetParams(local, newVersion)).start();
	}

	static boolean isGlobalUpdateInProgress = false;
	static boolean resetUpdateTime = false;

	/**
	 * Refreshes the offerwall flag on every call, but starts SettingsUpdateRunnable only when
	 * mUpdating is false.
	 */
	public static void runUpdateThread() {
		enableOfferwallMoney = GetSetting_Int("offerwall_enable", "MyCountry_flags", 1) == 1;

		if (!mUpdating) {
			mUpdating = true;
			updateThread2 = new Thread(new SettingsUpdateRunnable());
			updateThread2.start();
		}
	}

	public static void FacebookClosed() {
		IntLog.d("ACH", "FacebookClosed");
		mcClosedPost();
	}

	public static void TwitterClosed() {
		IntLog.d("ACH", "TwitterClosed");
		mcClosedPost();
	}

    protected static boolean updatedAlreadyToday = false;
    
	public static void validateDaily() {
		DailyHelper.ValidateBonus();
	}

	public static void SetCurrentCityBlesses (int _cityID, int _buildID, long _value) {
		mcBlessesSetBless(_cityID, _buildID, (int)_value & 0xFF, (int)(_value >> 16) & 0xFF);
	}

	public static void SetCurrentCityBlessCount (int _cityID) {
		mcBlessesSetCount(_cityID);
	}

	public static void pushCityStats(int friends, int saphire, int fromTime) {
	}

	public static void pushNotification(String resName, int hord, int isLevel) {
	}

	/**
	 * Each call starts its own SaveSendRunnable thread. mcSetFlag calls this on every level-up
	 * unless mBlockSaveSend is set.
	 */
	public static void sendSave(boolean local, final int newVersion) {
		new Thread(new SaveSendRunnable(local, newVersion)).start();
	}

	// Reads a big-endian int
    public static int ReadInt(InputStream file) throws IOException {
    	// Reads four bytes, most significant first. For example 00 00 01 02 gives 258. The stream
    	// must have four bytes left, because read() returns -1 at the end of the stream.
    	return (file.read() << 24) | (file.read() << 16) | (file.read() << 8) | file.read();
	}

	public static void mcCallExternalBrowser(String URL) {
		IntLog.d("MC", "Open URL: " + URL);
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
			SDLActivity.mSingleton.startActivity(browserIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * Pushes server-controlled values stored in MyCountry_flags to the engine as numbered flags,
	 * using the defaults shown when a key is missing. Flag 947 is always sent last.
	 */
	public static void updateGameParameters() {
		SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);

		mcSetFlags(4, prefs.getInt("flag4", 0));
		mcSetFlags(20, prefs.getInt("flag20", 0));
		mcSetFlags(21, prefs.getInt("sapphire_enable", 1));
		mcSetFlags(132, prefs.getInt("neighbours_enabled", 0));
		// Flag 132 is sent twice, the second time with a fixed 1 right after the stored value.
		mcSetFlags(132, 1);
		mcSetFlags(133, prefs.getInt("timed_enabled", 1));
		mcSetFlags(134, prefs.getInt("mystery_enabled", 0));
		mcSetFlags(135, prefs.getInt("boxes_enabled", 0));
		mcSetFlags(136, prefs.getInt("tbuild_enabled", 0));
		mcSetFlags(137, prefs.getInt("timed_xp_mult", 1000));
		mcSetFlags(138, prefs.getInt("timed_time", 86400));
		mcSetFlags(139, prefs.getInt("timed_time_out", 172800));
		mcSetFlags(140, prefs.getInt("mystery_step_m", 500));
		mcSetFlags(141, prefs.getInt("drop_last_item", 1));
		mcSetFlags(142, prefs.getInt("drop_common", 1000));
		mcSetFlags(143, prefs.getInt("pay_chests", 0));
		mcSetFlags(147, prefs.getInt("taipei_end", 0));
		// The fixed literal does not contain "sport", so the stored "sport_expire" value is sent.
		mcSetFlags(144, (int) (!"com.elravo.mycountry".contains("sport") ? prefs.getInt("sport_expire", 0) : 1641219678L));
		mcSetFlags(145, prefs.getInt("dracula_bless_ts", 0));
		mcSetFlags(146, prefs.getInt("dracula_bless_cnt", 0));
		mcSetFlags(148, prefs.getInt("dracula_drop", 400));
		mcSetFlags(149, prefs.getInt("dracula_time_diff", 43200));
		mcSetFlags(150, prefs.getInt("xmas_chest", 0));
		mcSetFlags(151, prefs.getInt("more_games", 0));
		mcSetFlags(155, prefs.getInt("perks_enabled2", 0));
		mcSetFlags(156, prefs.getInt("dailycb_disabled", 0));
		mcSetFlags(157, prefs.getInt("max_level", 30));
		mcSetFlags(158, prefs.getInt("piligrim_block", 0));
		mcSetFlags(160, prefs.getInt("dracula_drop_special", 0));
		mcSetFlags(162, prefs.getInt("black_friday", 0));
		mcSetFlags(508, prefs.getInt("day_now", 0));
		mcSetFlags(163, prefs.getInt("pack_1", 0));
		mcSetFlags(164, prefs.getInt("pack_2", 0));
		mcSetFlags(165, prefs.getInt("pack_3", 0));
		mcSetFlags(166, prefs.getInt("pack_4", 0));
		mcSetFlags(167, prefs.getInt("snow_end", 1330603200));
		mcSetFlags(168, prefs.getInt("perks_delta", 1200));
		mcSetFlags(169, prefs.getInt("calendar_block", 0));
		mcSetFlags(170, prefs.getInt("christmas_gem", 0));
		mcSetFlags(171, prefs.getInt("ruby_tasks", 0));
		mcSetFlags(172, prefs.getInt("quality_btn", 1));
		mcSetFlags(173, prefs.getInt("ruby_x3", 0));
		mcSetFlags(179, prefs.getInt("friend_bless_limit", 3));
		mcSetFlags(180, prefs.getInt("friend_bless_timeout", 28800));
		mcSetFlags(181, prefs.getInt("new_friends", 1));
		mcSetFlags(182, prefs.getInt("new_wt", 1));
		mcSetFlags(183, prefs.getInt("force_112", 0));
		mcSetFlags(184, prefs.getInt("filler_diff", 0));
		mcSetFlags(185, prefs.getInt("filler_en", 0));

		// A value of 1 blocks the save upload and level store in mcSetFlag flag 10; any other
		// value allows them again.
		mBlockSaveSend = prefs.getInt("block_save_send", 0) == 1;

		if (prefs.getInt("validator", 1) == 0)
			ServerValidator.mBlocked = true;

		// "city_likes" holds "holiday~likes~value" triples separated by "~~". Records with a
		// different field count, or with text that is not a number, are skipped.
		String cityLikes = prefs.getString("city_likes", "");
		String[] likes = cityLikes.split("~~");
		IntLog.d("gauth", "City likes: " + cityLikes);
		for (int q = 0; q < likes.length; q++) {
			String[] likeParams = likes[q].split("~");
			if (likeParams.length == 3) {
				try {
					mcSetHollidayLikes(Integer.parseInt(likeParams[0]), Integer.parseInt(likeParams[1]), Integer.parseInt(likeParams[2]));
				} catch (Exception e) {}
			}
		}

		mcSetFlags(175, prefs.getInt("gem_active", 0));
		mcSetFlags(176, prefs.getInt("foolsday_effects", 1333965600));
		mcSetFlags(178, prefs.getInt("foolsday_effects_force", 0));

		SDLActivity.SHANDA_URL = prefs.getString("shnd_url", "");

		String guid = SDLActivity.mSingleton.getGUID();
		if (guid != null && !guid.equalsIgnoreCase("")) {
			try {
				long parsedGuid = Long.parseLong(guid);
				int guidLow = (int) (0xFFFFL & parsedGuid);
				int guidHigh = (int) (parsedGuid >> 16 & 0xFFFFL);
			} catch (Exception e) {}
		}

		int sdlDelay = prefs.getInt("sdl_delay", 0);
		if (sdlDelay != 0) {
			IntLog.d("MCdev3", "Setting game delay: " + sdlDelay);
			mcSetFlags(174, sdlDelay);
		}

		mcSetFlags(507, prefs.getInt("days_offset", 0));
		mcSetFlags(128, prefs.getInt("level_pay", 0));

		IntLog.SetLogLevel(prefs.getString("log_level", ""));
		// The check is indexOf > 0, so an "n" only counts from the second character on. For
		// example "dn" sets flag 949, while "n" alone does not.
		if (prefs.getString("log_level", "").indexOf("n") > 0)
			mcSetFlags(949, 1);

		// Perk cost q goes to flag 600+q and perk time q to flag 610+q, for q = 0..6, giving flags
		// 600-606 and 610-616.
		for (int q = 0; q < 7; q++) {
			mcSetFlags(q + 600, prefs.getInt("perk_cost_" + q, 0));
			mcSetFlags(q + 610, prefs.getInt("perk_time_" + q, 0));
		}

		// "cal_upd" holds "day~type~value" triples separated by "~~". Unlike city_likes, a
		// non-numeric field here throws out of the method.
		String[] calendarUpdates = prefs.getString("cal_upd", "").split("~~");
		for (int q = 0; q < calendarUpdates.length; q++) {
			String[] calParams = calendarUpdates[q].split("~");
			IntLog.d("MCdev3", "Calendar update: " + calendarUpdates[q]);
			if (calParams.length == 3) {
				IntLog.d("MCdev3", "Send to game: " + calParams[0] + " " + calParams[1] + " " + calParams[2]);
				mcUpdateCalendar(Integer.parseInt(calParams[0]), Integer.parseInt(calParams[1]), Integer.parseInt(calParams[2]));
			}
		}

		mcSetFlags(947, 1);
	}

	/**
	 * Billing types other than 0 and 1 report no support.
	 */
	public boolean IsBillingSupported() {
		if(SDLActivity.mBillingType == 0)
			return SDLActivity.mBillingService.checkBillingSupported();

		if(SDLActivity.mBillingType == 1)
			return SDLActivity.mNewBilling.IsBillingSupported();

		return false;
	}

	/**
	 * Startup sequence on the main game thread. It returns only after the engine loop in
	 * nativeInit has ended, and then finishes the activity.
	 */
	@Override
	public void run() {
		// Without billing support the engine is told at once, through the same failure status that
		// billingRequest uses.
		if (!IsBillingSupported())
			mcNativeBiling(1, 0, 0, 0, 0);

		if (SDLActivity.mSingleton.getSharedPreferences("MyCountry_reg_send", Context.MODE_PRIVATE).getString("MyCountry_reg_send", null) == null) {
		}

		// The settings update thread starts before any save or asset work, so it runs in parallel
		// with the rest of startup.
		runUpdateThread();

		IntLog.v("MC", Environment.getExternalStorageDirectory().getAbsolutePath());

		// The description asset is registered before lastSave and before nativeInit. An
		// IOException is only printed.
		try {
			InputStream in = SDLActivity.manager.open("data/res_desc.bin", AssetManager.ACCESS_BUFFER);
			byte[] data = new byte[in.available()];
			in.read(data);
			IntLog.v("SDL", "Registering description file");
			registerDesc(data);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Same fallback order as loadFile: save1.bin, then save_prev.bin, then save_v20 down to
		// save_v4.
		GrabLatestSave();

		File saveFile = SDLActivity.mSingleton.getFileStreamPath("save1.bin");
		if (!saveFile.exists() || (saveFile.exists() && saveFile.length() == 0)) {
			IntLog.v("SDL", "run: save file size is 0 bytes, trying to load save_prev.bin");
			if (SDLActivity.mSingleton.getFileStreamPath("save_prev.bin").exists()) {
				saveFile = SDLActivity.mSingleton.getFileStreamPath("save_prev.bin");
				IntLog.v("SDL", "run: save_prev.bin exists and its size is " + saveFile.length());
			}
		}

		// Unlike loadFile, this search stops at the first backup that exists even if it is empty.
		// The check below then decides whether a save counts as found.
		if (!saveFile.exists() || (saveFile.exists() && saveFile.length() == 0)) {
			for (int v = 20; v > 3; v--) {
				String backupName = "save_v" + v + ".bin";
				IntLog.v("SDL", "run: save file size is 0 bytes or it doesn't exist, trying to load " + backupName);
				if (SDLActivity.mSingleton.getFileStreamPath(backupName).exists()) {
					saveFile = SDLActivity.mSingleton.getFileStreamPath(backupName);
					IntLog.v("SDL", "run: " + backupName + " exists and its size is " + saveFile.length());
					break;
				}
				IntLog.v("SDL", "run: cannot find backup " + backupName);
			}
		}

		// The engine is always given "save1.bin" as the name. When it asks loadFile for it,
		// loadFile repeats the fallback search and reads the file it finds.
		if (saveFile.exists() && saveFile.length() > 0)
			lastSave("save1.bin");
		else
			IntLog.v("SDL", "run: Didn't found a save file");

		// From here on, the setters mirror into the native cache and the flag helpers reach the
		// engine.
		mainInit = true;
		IntLog.d("MP", "1");

		GrabLanguage();

		// A push stored earlier is delivered once to the engine and its stored fields are then
		// reset, so it is not delivered again on the next start.
		if (GetSetting_Int("PUSH_aid", "", -1) != -1) {
			mcPushGot(GetSetting_Int("PUSH_aid", "", -1), GetSetting_Int("PUSH_atype", "", -1), GetSetting_String("PUSH_afb", "", ""), GetSetting_String("PUSH_cid", "", ""));
			SetSetting_Int("PUSH_aid", "", -1);
			SetSetting_Int("PUSH_atype", "", -1);
			SetSetting_String("PUSH_afb", "", "");
			SetSetting_String("PUSH_cid", "", "");
		}

		CrashStats.GameBeforeInit();

		// The grouping separator is passed as its char code. For example ',' gives 44.
		mcSetThousandsDelimeter(new DecimalFormatSymbols(Locale.getDefault()).getGroupingSeparator());

		IntLog.v("SDL", "SDLMain.run() C++ nativeInit called");
		IntLog.d("LoadTime", "--- Ended loading: " + new Timestamp(new Date().getTime()).getTime() / 10);

		// Waits until VideoEnded has run.
		while (!mVideoEnded) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {}
		}

		// The surface is created and installed on the UI thread. On KitKat and later the
		// navigation and status bars are hidden in sticky immersive mode.
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SDLActivity.mSurface = new SDLSurface(SDLActivity.mSingleton.getApplication());
					SDLActivity.mSingleton.setContentView(SDLActivity.mSurface);
					SDLActivity.mSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						SDLActivity.mSingleton.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
								| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
				} catch (Exception e) {}
			}
		});

		// Waits for the surface before the engine starts, because the engine draws into it.
		while (!mSurfaceCreated) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {}
		}

		// The current intent is replayed through onNewIntent just before the engine starts.
		SDLActivity.mSingleton.funHelper.PushView();
		SDLActivity.mSingleton.onNewIntent(SDLActivity.mSingleton.getIntent());
		VideoEnded();

		// Blocks for the whole game session and returns only when the engine thread ends.
		SDLActivity.nativeInit();

		// Stops the native mirroring, because the engine is no longer running.
		mainInit = false;
		IntLog.v("SDL", "SDLMain.run() C++ thread terminated, calling exit()");

		// After a save replaced by getSave, an RTC alarm fires restartIntent one second from now
		// so the app starts again with the new save.
		if (isSaveRestart) {
			IntLog.d("MCres", "Restarting - real");
			((AlarmManager) SDLActivity.mSingleton.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 1000, SDLActivity.mSingleton.restartIntent);
			isSaveRestart = false;
		}

		// Closes the activity on every exit path, whether or not a restart was scheduled.
		SDLActivity.mSingleton.finish();
	}
}
