/*
 * Hosts the native game inside an Android activity: onStart loads the native libraries and starts
 * the SDLMain game thread, and the lifecycle callbacks pass pause, resume, screen and quit events
 * to native code. Static request methods are called from the game thread. They store their
 * arguments in static fields and post a command code through sendCommand, and commandHandler then
 * opens the matching dialog or intent on the UI thread. A background ItemStateObserver polls the
 * purchase database. On alternate passes it hands purchased items to the game and reports them to
 * the server through RunnableBillingInfo. Almost everything reaches the activity through the
 * static mSingleton, so onCreate or onStart must have set it before any request method runs.
 */
package com.elravo.mycountry2020;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.elravo.gic2.GIC20;
import com.elravo.gic2.GICProvider;
import com.elravo.mycountry2020.util.Base64;
import com.elravo.mycountry2020.util.Base64DecoderException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.lenovo.banner_2;

/**
 * Only one instance is expected at a time. Static fields carry request parameters from the game
 * thread to the UI thread, and mSingleton points at the current instance.
 */
public class SDLActivity extends Activity {

	/**
	 * 1 selects Billing_v3 and 0 selects BillingService. onActivityResult and onDestroy choose
	 * which billing object to call from this value, so it must match the object that was created.
	 */
	public static int mBillingType = 1;
	public static boolean mRestartAfterTransfer = false;
	/**
	 * The ItemStateObserver loop runs only while both this flag and its own running flag are true.
	 * Clearing it ends purchase delivery and server reporting for the process.
	 */
	public static boolean processPayments = true;
	public static String SHANDA_URL = "";

	/**
	 * Parses the "afb" and "val" parameters of a blog command and forwards them
	 * as a game action
	 * 
	 * @param newCommand
	 *            received command
	 */
	public static void ParseBlogCommand(String newCommand) {

		// Each value runs from just after its "afb=" or "val=" up to the next '&', so both
		// parameters must be followed by '&'. For "x?afb=3&val=7&", afb is "3" and val is "7".
		int indexAfb1 = newCommand.indexOf("afb=");
		int indexAfb2 = newCommand.indexOf("&", indexAfb1);
		String afb = newCommand.substring(indexAfb1 + 4, indexAfb2);

		int indexVal1 = newCommand.indexOf("val=");
		int indexVal2 = newCommand.indexOf("&", indexVal1);
		String val = newCommand.substring(indexVal1 + 4, indexVal2);

		IntLog.d("MCdev3", "Got new command: " + afb + " " + val);

		// Both values are parsed in one try block. If afb parses but val does not, iafb keeps its
		// number and ival stays 0. If afb fails, both stay 0. The raw val string is passed on in
		// every case.
		int ival = 0;
		int iafb = 0;
		try {
			iafb = Integer.parseInt(afb);
			ival = Integer.parseInt(val);
		} catch (Exception exception) {

		}
		SDLMain.mcAddAction(iafb, ival, val);

	}

	public static void ResetOrientation() {
		SDLMain.jni_UpdateRotation();
	}

	public static int mPresentsCount = 0;
	public static int mCityType = 0;
	public static int mPhotoWidth = 0;
	public static int mPhotoHeight = 0;

	public static MoneyLog moneyLog;
	/**
	 * The type argument is not read. Once mBillingType is 1 the outer check makes every later call
	 * a no-op.
	 */
	public static void SetBillingType(int type) {
		// The requested type is ignored; billing v3 is always used
		if (mBillingType != 1) {
			IntLog.d("bill_v3", "Setting billing type: " + 1);
			mBillingType = 1;

			if (mBillingType == 1) {
				if (mBillingService != null) {
					mBillingService.unbind();
					mBillingService = null;
				}

				mNewBilling = new Billing_v3(mSingleton);
			}

			if (mBillingType == 0) {
				if (mNewBilling != null) {
					mNewBilling.Unbind();
					mNewBilling = null;
				}

				mBillingService = new BillingService();
				mBillingService.setContext(mSingleton);
			}
		}
	}

	private static Object buf;

	/**
	 * Allocates one interleaved buffer of desiredFrames samples per channel and keeps it in buf.
	 * For example, 1024 frames of 16-bit stereo gives a short[2048], and 1024 frames of 8-bit mono
	 * gives a byte[1024].
	 */
	public static Object audioInit(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames) {
		if (is16Bit) {
			buf = new short[desiredFrames * (isStereo ? 2 : 1)];
		} else {
			buf = new byte[desiredFrames * (isStereo ? 2 : 1)];
		}
		return buf;
	}

	public static void audioStartThread() {
		IntLog.d("snd", "audioStart");
	}

	/**
	 * The write and quit callbacks below have empty bodies, so this class plays nothing from the
	 * buffers it receives.
	 */
	public static void audioWriteByteBuffer(byte[] buffer) {
	}

	public static void audioWriteShortBuffer(short[] buffer) {
	}

	public static void audioQuit() {
	}

	/**
	 * The bitmap waits in a static field until the UI-thread handler publishes it. If a second
	 * call arrives before the handler runs, it replaces the first bitmap.
	 */
	public static void facebookPicture(Bitmap bmp) {
		facebookBitmap = bmp;
		mSingleton.sendCommand(COMMAND_FACEBOOK_PICTURE, "");
	}

	/**
	 * The handler for COMMAND_MUTE_SWITCH writes this value to the "MyCountry_mute" preferences,
	 * so the mute setting survives a restart.
	 */
	public static void onMute(int state) {
		muteState = state;
		mSingleton.sendCommand(COMMAND_MUTE_SWITCH, "");
	}

	public static void rateRequest() {
		mSingleton.sendCommand(COMMAND_RATE_REQUEST, "");
	}

	/**
	 * The stored size is used as given for most pages. For page 2 and pages 100 to 999, the
	 * handler replaces blogW and blogH with a size computed from the screen.
	 */
	public static void blogRequest(int x, int y, int w, int h, int page) {
		IntLog.d("blognew", "game - w: " + w + " h: " + h + " b: " + page);
		blogX = x;
		blogY = y;
		blogW = w;
		blogH = h;
		mBlogNum = page;
		mSingleton.sendCommand(COMMAND_BLOG_REQUEST, "");
		IntLog.d("MCres", "Blog req2: " + mBlogNum);
	}

	/**
	 * These native methods are implemented in the libraries that onStart loads with
	 * System.loadLibrary. Calling any of them before that throws UnsatisfiedLinkError.
	 */
	public static native int nativeInit();

	public static native void nativeQuit();

	public static native void nativeRunAudioThread();

	public static native void nativeExit(int code);

	public static boolean mActiveNow = false;
	public static boolean mWasLoggined = false;

	// C functions we call
	public static native void onNativeResize(int x, int y, int format);

	public static native void onNativeKeyDown(int keycode);

	public static native void onNativeKeyUp(int keycode);

	public static native void onNativeTouch(int action, float x, float y, float p, int pid);

	public static native void onNativeAccel(float x, float y, float z);

	// mcGame funcs
	public static void setActivityTitle(String title) {
		// The title is changed on the UI thread through the command handler
		mSingleton.sendCommand(COMMAND_CHANGE_TITLE, title);
	}

	/**
	 * The handler for COMMAND_COUPONSET_REQUEST reads only couponSetW and couponSetH when it
	 * builds the dialog.
	 */
	public static void couponSetRequest(int x, int y, int w, int h) {
		couponSetX = x;
		couponSetY = y;
		couponSetW = w;
		couponSetH = h;
		mSingleton.sendCommand(COMMAND_COUPONSET_REQUEST, "");
	}

	/**
	 * The level and experience are kept in static fields. The command handler's branch for this
	 * code is empty.
	 */
	public static void playerLevelInfo(int exp, int level) {
		offerwallExp = exp;
		offerWallLevel = level;
		mSingleton.sendCommand(COMMAND_OFFERWALL_LEVELINFO, "");
	}

	/**
	 * couponServer is stored as couponGetTab and passed to CouponGetDialog. tabToLaunch becomes
	 * the open_tab parameter of the dialog's URL.
	 */
	public static void couponGetRequest(int couponServer, int x, int y, int w, int h, int tabToLaunch) {
		couponGetX = x;
		couponGetY = y;
		couponGetW = w;
		couponGetH = h;
		couponGetTab = couponServer;
		couponTabToOpen = tabToLaunch;
		mSingleton.sendCommand(COMMAND_COUPONGET_REQUEST, "");
	}

	/**
	 * Whether or not the device is an extra large high-dpi screen.
	 */
	public static boolean isXHighDPI = false;

	private static int paymentSetTab;
	private static int paymentSetX;
	private static int paymentSetY;
	private static int paymentSetW;
	private static int paymentSetH;

	/**
	 * A tab of 0 stores the geometry but opens nothing. A non-zero tab packs a bonus into its
	 * tens: 23 becomes tab 3 with "&bonus=2" in the payment URL.
	 */
	public static void paymentSetRequest(int tab, int x, int y, int w, int h) {
		paymentSetX = x;
		paymentSetY = y;
		paymentSetW = w;
		paymentSetH = h;
		paymentSetTab = tab;
		if (paymentSetTab != 0) {
			mSingleton.sendCommand(COMMAND_NEW_PAYMENT_REQUEST, "");
		}
	}

	public static void faqRequest() {
		mSingleton.sendCommand(COMMAND_FAQ_REQUEST, "");
	}

	public static void moreGamesRequest() {
		mSingleton.sendCommand(COMMAND_MORE_GAMES_REQUEST, "");
	}

	public static void showOffers() {
		mSingleton.sendCommand(COMMAND_SHOW_OFFERS_REQUEST, "");
	}

	private static Thread couponThread;
	private static int couponSocent = 0;

	/**
	 * couponSocent is static and is read when the server answer arrives. A second call made before
	 * the first reply arrives therefore makes the first reply use the newer value.
	 */
	public static void getCouponCode(int coupon_socenter) {
		IntLog.d("MCdev3", "getCouponCode: " + coupon_socenter);
		couponSocent = coupon_socenter;

		couponThread = new Thread(new Runnable() {
			@Override
			public void run() {

				String android_id = Settings.Secure.getString(mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
				// The request is encrypted with SDLMain.encrypt, then Base64-encoded, then
				// URL-encoded, and goes out as the single "a" parameter. Coupon redemption and
				// payment reports use the same wrapping.
				String finalURL = "sid=" + android_id + "&guid=" + SDLActivity.mSingleton.getGUID() + "&sanity=1&action=get_coupon";
				byte[] encryptedRequest = SDLMain.encrypt(finalURL, "ENCRYPTION_KEY_PLACEHOLDER");
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet("http://game-server.example/rcv.php?a=" + URLEncoder.encode(SDLMain.encode64(encryptedRequest)));
				IntLog.d("MCdev3", "request: " + finalURL);
				IntLog.d("MCdev3", "final: " + "http://game-server.example/rcv.php?a=" + URLEncoder.encode(SDLMain.encode64(encryptedRequest)));
				HttpResponse response;
				try {
					response = httpClient.execute(httpGet);
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					response.getEntity().writeTo(ostream);
					byte[] bundleEncoded = ostream.toByteArray();
					byte[] bundleDecoded = Base64.decode(bundleEncoded, 0, bundleEncoded.length);

					// The reply is Base64-decoded and then put through the same SDLMain.encrypt
					// call with the same key. The code relies on this step to turn the reply back
					// into plain text.
					byte[] finalBytes = SDLMain.encrypt(bundleDecoded, "ENCRYPTION_KEY_PLACEHOLDER");

					String bundleString = new String();
					// Each byte is widened to one char, so only single-byte ASCII replies come
					// through unchanged.
					for (int i = 0; i < finalBytes.length; i++) {
						bundleString += (char) finalBytes[i];
					}
					int coins = 0;
					int returnID = 0;
					IntLog.d("MCdev3", "get coupong bundle: " + bundleString);
					try {
						// The reply has the form "coins|returnID". "50|7" gives 50 coins. A
						// missing field or a non-number leaves coins at 0, and then nothing is
						// granted.
						String[] couponData = bundleString.split("\\|");
						coins = Integer.parseInt(couponData[0]);
						returnID = Integer.parseInt(couponData[1]);
					} catch (Exception exception) {

					}
					if (coins > 0) {
						SDLMain.mcShareCoupon(coins, couponSocent);
					}
				} catch (ClientProtocolException e) {
					IntLog.w("SDL", "ClientProtocolException");
					IntLog.d("MCdev3", "get coupon: ClientProtocolException");
				} catch (IOException e) {
					IntLog.w("SDL", "IOException");
					IntLog.d("MCdev3", "get coupon: IOException");
				} catch (Base64DecoderException e) {
					IntLog.w("SDL", "Base64DecoderException");
					IntLog.d("MCdev3", "get coupon: Base64DecoderException");
				}
			}
		});
		couponThread.start();
	}

	/**
	 * These EGL calls dereference mSurface, so a surface must have been assigned before the native
	 * side uses GL.
	 */
	public static void flipBuffers() {
		mSurface.flipEGL();
	}

	public static boolean createGLContext(int majorVersion, int minorVersion) {
		return mSurface.initEGL(majorVersion, minorVersion);
	}

	public static void destroyGLContext() {
		mSurface.destroyEGL();
	}

	public static AssetManager manager;
	public FBInterface mFB;

	/**
	 * Assigned in onCreate and again in onStart. The static request methods, the background
	 * threads and the billing observer all reach the activity through this field.
	 */
	public static SDLActivity mSingleton;
	/**
	 * onStart loads the native libraries and registers the attribution listeners only while this
	 * flag is false.
	 */
	public static boolean mIsLibraryLoaded = false;
	public static SDLSurface mSurface;

	public static Billing_v3 mNewBilling;
	public static BillingService mBillingService;

	// Thread that runs the native game loop (SDLMain)
	public Thread mSDLThread;
	/**
	 * Built in onCreate from a copy of the launch intent. RestartGame fires it from an alarm.
	 */
	protected PendingIntent restartIntent = null;

	public ItemStateObserver mItemObserver;
	public RotateSplash mRotateSplash;
	private Uri currentUri = null;
	// The intent whose push data was last taken: onResume and the game's start pass the launch intent again
	private Intent currentPushIntent = null;

	/**
	 * The game reports the size of the last frame it drew through CurrentStateDrawn. 0 means no
	 * frame has been drawn since the last configuration change, and the rotation watcher keeps
	 * waiting until it sees a non-zero value.
	 */
	public int mDrawnNowWidth = 0;
	public int mDrawnNowHeight = 0;

	public void CurrentStateDrawn(int x, int y) {
		mDrawnNowWidth = x;
		mDrawnNowHeight = y;
	}

	/**
	 * The alarm is set one second ahead and then the process exits with code 2. The alarm fires
	 * restartIntent after the process is gone, so the game launches again from scratch.
	 */
	public void RestartGame() {
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Schedule the restart
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);

		System.exit(2);
		IntLog.d("MCdev2", "!!!!!!!! RESTART FINISHED");
	}

	/**
	 * Acts as a generation counter. Each configuration change increments it, so a watcher thread
	 * started for an earlier rotation stops early and does not hide the splash shown for a newer
	 * one.
	 */
	public int mThreadHideVersion;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MCAccountManager.getInst().onActivityResult(requestCode, resultCode, data);
		FyberHelper.onActivityResult(requestCode, resultCode, data);
		PlayServiceHelper.OnActivityResult(requestCode, resultCode, data);
		mFB.onActivityResult(requestCode, resultCode, data);
		TwitFabric.OnActivityResult(requestCode, resultCode, data);
		if (mBillingType == 1) {
			mNewBilling.ActivityResult(requestCode, resultCode, data);
		}
		funHelper.OnActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		if (SDLMain.mVideoEnded) {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		IntLog.d("orient", "Orientation changed");

		// The size is cleared so that the watcher below waits for a frame drawn after this
		// rotation, not one left over from before it.
		mDrawnNowWidth = 0;
		mDrawnNowHeight = 0;

		ShowVideoSplash.OnConfigurationChanged();

		// Cancel possibly visible blog if exists
		BlogDialog.CloseBlog();

		if (ShowVideoSplash.mGlobalThis == null) // Only if there's no splash to display
		{

			if (mRotateSplash == null) {
				mRotateSplash = new RotateSplash(this);
			} else {
				mRotateSplash.Show();
			}
			mThreadHideVersion++;
			final int aThreadHideVersion = mThreadHideVersion;
			if (mRotateSplash != null) {

				// Decide if we should hide based on the currently drawn
				// screen.
				// If we determine it successfully in time, we hide before
				// old screen is shown. If not, we'll still hide it after 2
				// seconds
				// We compare drawn screen to newly rotated. If both are
				// "wide", then they're the same rotation - should hide
				// immeditally, otherwise wait for new screen to come

				new Thread(new Runnable() {
					@Override
					public void run() {

						// 20 checks of 100 ms each bound the wait to about two seconds. After that
						// the splash is hidden whether or not a matching frame has arrived.
						for (int i = 0; i < 20; i++) {
							try {
								Thread.sleep(100);
							} catch (Exception exception) {
							}
							if (aThreadHideVersion != mThreadHideVersion) {
								IntLog.d("orient", "!!! Breaking - other orient requested");
								break;
							}

							int w = mSingleton.getWindowManager().getDefaultDisplay().getWidth();
							int h = mSingleton.getWindowManager().getDefaultDisplay().getHeight();

							// If the last frame was 800x480 (wide) and the display is now 480x800
							// (tall), the loop keeps waiting. Once the game reports a 480x800
							// frame, both sizes are tall and the loop ends.
							if (mDrawnNowWidth != 0) {
								boolean drawnGraphicsWide = mDrawnNowWidth > mDrawnNowHeight;
								boolean newGraphicsWide = w > h;
								if (drawnGraphicsWide == newGraphicsWide) {
									break;
								}
							}

							IntLog.d("orient", aThreadHideVersion + " Waiting for: " + w + "x" + h + " Got: " + mDrawnNowWidth + "x" + mDrawnNowHeight);
						}

						// The hide is posted to the UI thread. The version is checked again there
						// because another rotation may have started while the post was pending.
						mSingleton.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (aThreadHideVersion == mThreadHideVersion) {
									mRotateSplash.Hide();
								}
							}
						});

					}
				}).start();
			}

		}

		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		banner_2.lenovo(this);
		new AlertDialog.Builder(this).setTitle("www.repack.example").setMessage("www.repack.example").setPositiveButton("I downloaded it from mirror.example :)", null).show();
		IntLog.v("SDL", "onCreate()");
		super.onCreate(savedInstanceState);
		mSingleton = this;
		ReferralHelper.ReportScreen("GameStart");
		// The validator's saved state is loaded before its worker starts. onDestroy saves the
		// state and stops the worker in the reverse order.
		ServerValidator.Load();
		ServerValidator.StartValidator();
		mHandler = new Handler();
		mPurchaseObserver = new MyCountryPurchaseObserver(mHandler);

		// The type is forced to 1 on every create, so the Billing_v3 branch is the one that runs.
		mBillingType = 1;
		if (mBillingType == 0) {
			mBillingService = new BillingService();
			mBillingService.setContext(mSingleton);
		} else if (mBillingType == 1) {
			mNewBilling = new Billing_v3(this);
		}

		mFB = new FBInterface();
		mFB.OnCreate(savedInstanceState, null);

		// permitAll turns off StrictMode checks for the UI thread, which allows blocking calls
		// made from the command handler.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}

		ResponseHandler.register(mPurchaseObserver);

		// Android accepts window features only before the content view is set, so this call has to
		// stay early in onCreate.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		getWindowManager().getDefaultDisplay().getWidth();
		getWindowManager().getDefaultDisplay().getHeight();

		SDLMain.jni_UpdateRotation();

		manager = getApplication().getResources().getAssets();
		new ShowVideoSplash(mSingleton);

		ReferralHelper.OnInitialize(this);

		// The database exists before the observer thread starts. The thread also sleeps five
		// seconds and checks for null before each query.
		mPurchaseDatabase = PurchaseDatabase.GetInstance(this);
		mItemObserver = new ItemStateObserver();
		new Thread(mItemObserver).start();

		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		moneyLog = new MoneyLog();
		final Intent intent = getIntent();
		// The restart PendingIntent reuses the launch intent's flags and adds FLAG_IMMUTABLE.
		restartIntent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(intent), intent.getFlags() | PendingIntent.FLAG_IMMUTABLE);

		IntLog.v("SDL", "onCreate() Ended");

		funHelper = new FunHelper(this);
		PlayServiceHelper.Init(this);
		LineHelper.Init(getApplication());

		Ringer.Init();
		FyberHelper.Init(this);

	}

	public void SOMADLTracking(Context context) {
	}

	// Events
	@Override
	protected void onPause() {

		IntLog.v("SDL", "onPause()");

		SDLMain.mcScreenEvent(0);
		IntLog.d("snd", "mcPauseEvent9 1");
		SDLMain.mcPauseEvent(1);

		mActiveNow = false;

		funHelper.OnPause();
		FunHelper.SetAppActive(false);

		ReferralHelper.OnPause(this);

		super.onPause();

		if (mSurface != null) {
			mSurface.onPause();
		}
	}

	static int muteState;
	static int offerWallLevel;
	static int offerwallExp;

	@Override
	protected void onResume() {
		IntLog.v("SDL", "onResume()");
		onNewIntent(getIntent());

		funHelper.OnResume();
		ReferralHelper.OnResume(this);

		try {
			mFB.event_Activate(getApplicationContext());
		} catch (Exception exception) {

		}

		{
			// Deliver push data that was stored before the game was initialized
			int aid = SDLMain.GetSetting_Int("PUSH_aid", "", -1);
			int atype = SDLMain.GetSetting_Int("PUSH_atype", "", -1);
			String afb = SDLMain.GetSetting_String("PUSH_afb", "", "");
			String cid = SDLMain.GetSetting_String("PUSH_cid", "", "");

			// -1 means no push data is stored. After the push is delivered, all four settings are
			// reset to their defaults, so each push reaches the game only once.
			if (aid != -1) {
				SDLMain.mcPushGot(aid, atype, afb, cid);
				SDLMain.SetSetting_Int("PUSH_aid", "", -1);
				SDLMain.SetSetting_Int("PUSH_atype", "", -1);
				SDLMain.SetSetting_String("PUSH_afb", "", "");
				SDLMain.SetSetting_String("PUSH_cid", "", "");
			}
		}

		mActiveNow = true;

		LineHelper.GotFocus();
		FunHelper.SetAppActive(true);

		// Cancel all notifications
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager != null) {
			mNotificationManager.cancelAll();
		}

		// The pause event sends 100 when a newer save was grabbed. It sends 1 when lastFriendFocus
		// is set and no save was grabbed. Otherwise it sends 0.
		int pauseState = SDLMain.GrabLatestSave() ? 100 : 0;
		if (pauseState == 100) {
			IntLog.d("MCres", "Grabbed latest save, reloading it");
		}
		if (SDLSurface.mHasFocusNow) {
			SDLMain.mcScreenEvent(1);
		}

		if (SDLMain.lastFriendFocus && pauseState != 100) {
			pauseState = 1;
		}

		// Restore graphics: through the render flag when a surface exists,
		// directly otherwise
		if (mSurface != null) {
			SDLMain.mcSetFlags(1432, 1);
		} else {
			SDLMain.mcRenderRestore();
		}

		IntLog.d("snd", "mcPauseEvent8 " + pauseState);
		SDLMain.mcPauseEvent(pauseState);

		super.onResume();

		MCAccountManager.getInst().OnResume();

		if (mSurface != null) {
			mSurface.onResume();
		}
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		IntLog.v("SDL", "onNewIntent()");

		Uri tempUrl = newIntent.getData();

		IntLog.d("FB_interface", "onResume with intent data: " + tempUrl);

		if (tempUrl != null) {
			// Uris are compared by reference, so only the exact object already handled is skipped.
			// If the game is not yet initialized, currentUri is left unchanged so that a later
			// resume tries again.
			if (tempUrl != currentUri) {
				String requestIds = tempUrl.getQueryParameter("request_ids");
				if (requestIds != null) {
					// request_ids is a comma-separated list and only the first id is used. "11,22"
					// passes "11".
					String[] uris = requestIds.split(",");
					String temp_uri = uris[0];

					if (mFB != null) {
						mFB.SetNewRequest(temp_uri);
						currentUri = tempUrl;
					}
				} else if (SDLMain.mainInit) {
					SDLMain.mcFBGotURL(tempUrl.toString());
					currentUri = tempUrl;
				}
			}
		}

		// If we're opened from the push notification, then it's
		// intent will contain 2 extras
		Bundle pushBundle = newIntent.getExtras();
		// FZ Push handling:
		if (pushBundle == null && newIntent.getData() != null) {
			IntLog.d("push", "Trying to parse");
			try {
				Uri pushUri = newIntent.getData();

				String mc_type = pushUri.getQueryParameter("mc_type");
				String mc_extra = pushUri.getQueryParameter("mc_extra");

				// Both query parameters must be present and non-empty before they are copied into
				// a new bundle.
				if (mc_type == null || mc_extra == null || "".equals(mc_type) || "".equals(mc_extra)) {
					IntLog.d("push", "No predefined parameters");
				} else {
					pushBundle = new Bundle();
					pushBundle.putString("mc_type", mc_type);
					pushBundle.putString("mc_extra", mc_extra);
				}
			} catch (Exception e) {
				IntLog.d("push", "Parse exception: " + e.getMessage());
			}
		}

		if (pushBundle == null) {
			IntLog.d("push", "No bundle data");
		}

		// The extra is looked for on the intent first and then in the bundle built from the URI.
		// Its format is "aid|atype|afb|cid". "12|3|abc|0" gives aid 12, atype 3, afb "abc" and an
		// empty cid, because "0" stands for no cid.
		if (newIntent != currentPushIntent && (newIntent.hasExtra("mc_type") || (pushBundle != null && pushBundle.get("mc_type") != null))) {
			currentPushIntent = newIntent;
			String data = newIntent.getStringExtra("mc_extra");
			if (data == null && pushBundle != null) {
				data = pushBundle.getString("mc_extra");
			}
			if (data != null && !data.equals("")) {
				IntLog.d("fzStatusBar", "Found extra on start: " + data);
				String[] dividedNums = data.split("\\|");
				if (dividedNums.length == 4) {
					try {
						String aidText = dividedNums[0];
						String atypeText = dividedNums[1];
						String afb = dividedNums[2];
						String cid = dividedNums[3];
						if (cid.equals("0")) {
							cid = "";
						}
						int atype = Integer.parseInt(atypeText);
						int aid = Integer.parseInt(aidText);
						// Before the game is initialized the values are stored in settings, and
						// onResume delivers them once the game is ready. Anything other than
						// exactly four fields is logged and dropped.
						if (SDLMain.mainInit) {
							SDLMain.mcPushGot(aid, atype, afb, cid);
						} else {
							SDLMain.SetSettingContext_Int("PUSH_aid", "", aid, mSingleton, true);
							SDLMain.SetSettingContext_Int("PUSH_atype", "", atype, mSingleton, true);
							SDLMain.SetSettingContext_String("PUSH_afb", "", afb, mSingleton, true);
							SDLMain.SetSettingContext_String("PUSH_cid", "", cid, mSingleton, true);
						}
					} catch (Exception exception) {
						IntLog.d("fzStatusBar", "Exception during extra parsing: " + exception.toString());
					}
				} else {
					IntLog.d("fzStatusBar", "Extra wrong param count");
				}
			}
		}
	}

	/**
	 * Reads the stored game GUID with a null default, so the result can be null when none is
	 * stored. If the settings call throws, the result is "". Callers that append the GUID check
	 * for null first.
	 */
	public String getGUID() {
		String guid = "";

		try {
			guid = SDLMain.GetSetting_String("MC_GAME_GUID", "", null);
		} catch (Exception exception) {

		}

		return guid;
	}

	@Override
	protected void onStart() {
		IntLog.v("SDL", "onStart()");

		mSingleton = this;

		if (!mIsLibraryLoaded) {
			System.loadLibrary("fmod");

			// When the attribution data has a campaign, it is stored as "apps_conv" and GIC20 is
			// told that the device data changed.
			AppsFlyerLib.getInstance().registerConversionListener(SDLActivity.mSingleton, new AppsFlyerConversionListener() {

				@Override
				public void onInstallConversionFailure(String errorMessage) {

				}

				@Override
				public void onInstallConversionDataLoaded(Map<String, String> conversionData) {

					if (conversionData.get("campaign") != null) {
						SDLMain.SetSetting_String("apps_conv", "", conversionData.get("campaign"));
						GIC20.OnDeviceChange();
					}

				}

				@Override
				public void onAppOpenAttribution(Map<String, String> attributionData) {

				}

				@Override
				public void onAttributionFailure(String errorMessage) {

				}
			});

			// The provider reads each value from settings or from AppsFlyer at the moment GIC20
			// asks, so values stored later are still picked up. The GUID and AppsFlyer lookups
			// return "" if they throw.
			GIC20.Init(SDLActivity.this, new GICProvider() {

				@Override
				public String GetInstallReferrer() {
					return SDLMain.GetSetting_String("inst_ref", "", "");
				}

				@Override
				public String GetGoogleToken() {
					return SDLMain.GetSetting_String("gtok", "", "");
				}

				@Override
				public String GetGameID() {
					String guid = "";
					try {
						guid = SDLActivity.mSingleton.getGUID();
					} catch (Exception exception) {

					}
					return guid;
				}

				@Override
				public String GetFacebookID() {
					return SDLMain.GetSetting_String("fbid", "", "");
				}

				@Override
				public String GetAppsFlyerConversion() {
					String res = "";
					try {
						res = SDLMain.GetSetting_String("apps_conv", "", "");
					} catch (Exception exception) {

					}
					return res;
				}

				@Override
				public String GetAppsFlyerID() {
					String res = "";
					try {
						res = AppsFlyerLib.getInstance().getAppsFlyerUID(SDLActivity.mSingleton);
					} catch (Exception exception) {

					}
					return res;
				}

				@Override
				public String GetTwitterID() {
					return SDLMain.GetSetting_String("twid", "", "");
				}

				@Override
				public String GetPushToken() {
					return SDLMain.GetSetting_String("apid2", "", "");
				}
			});

			String library = "my_country";

			IntLog.d("libso", "Library name to load: " + library);

			System.loadLibrary(library);
		}

		super.onStart();
		PlayServiceHelper.OnStart();
		ReferralHelper.OnSessionStart(this);

		IntLog.v("SDL", "onStart() ResponseHandler.register");
		ResponseHandler.register(mPurchaseObserver);

		IntLog.v("SDL", "onStart() Pausing C++ thread");
		IntLog.d("snd", "mcPauseEvent8 1");
		// The native loop is paused before the thread is checked. onResume later sends the real
		// pause state.
		SDLMain.mcPauseEvent(1);

		// Launch the main game thread

		if (mSDLThread != null) {
			// A thread that has ended is dropped so that a new SDLMain thread is started. If the
			// live thread's game is already initialized, runUpdateThread is called on it instead.
			if (!mSDLThread.isAlive()) {
				IntLog.v("SDL", "onStart() C++ thread has finished in the past, restarting");
				mSDLThread = null;
			}
		}

		if (mSDLThread == null) {
			IntLog.v("SDL", "onStart() Creating C++ thread");
			mSDLThread = new Thread(new SDLMain(), "SDLThread");
			mSDLThread.start();

		} else {
			if (SDLMain.mainInit) {
				SDLMain.runUpdateThread();
			}
		}
	}

	@Override
	protected void onStop() {
		IntLog.v("SDL", "onStop()");
		super.onStop();
		ResponseHandler.unregister(mPurchaseObserver);

		ReferralHelper.OnSessionEnd(this);
		PlayServiceHelper.OnStop();
		Ringer.Deinit();
	}

	@Override
	protected void onDestroy() {
		IntLog.v("SDL", "onDestroy12()");

		ServerValidator.Save();
		ServerValidator.StopValidator();

		ReferralHelper.OnDestroy(this);

		funHelper.OnDestroy();

		mFB.OnDestroy();

		IntLog.v("SDL", "onStop() Resuming C++ thread");
		IntLog.d("snd", "mcPauseEvent7 0");
		SDLMain.mcPauseEvent(0);

		IntLog.v("SDL", "onStop() Sending quit message");
		SDLMain.mcSetFlags(948, 1);

		nativeQuit();
		SDLMain.VideoEnded();

		if (mSDLThread != null) {
			try {
				IntLog.v("SDL", "onStop() Waiting for C++ thread to end");
				mSDLThread.join();
			} catch (Exception e) {
				IntLog.v("SDL", "onStop() Problem stopping thread: " + e);
			}
			mSDLThread = null;

			IntLog.v("SDL", "onStop() Finished closing C++ thread");
		}

		super.onDestroy();

		mPurchaseDatabase.close();
		if (mBillingType == 0) {
			mBillingService.unbind();
		} else if (mBillingType == 1) {
			mNewBilling.Unbind();
		}

		// Clearing running ends the observer loop after its current pass, except while that pass
		// is waiting at its delivery step.
		mItemObserver.running = false;

		// Exits the process with code 0. Static fields are therefore not carried into the next
		// launch.
		System.exit(0);
	}

	// Input

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && !SDLMain.mVideoEnded) {
			return true;
		}
		if (funHelper.OnKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Messages from the SDLMain thread
	static int COMMAND_CHANGE_TITLE = 1;
	/**
	 * The code travels in Message.arg1 and picks a branch in commandHandler, so each value must be
	 * unique.
	 */
	static int COMMAND_FACEBOOK_REQUEST = 2;
	static int COMMAND_RATE_REQUEST = 3;
	static int COMMAND_BLOG_REQUEST = 4;
	static int COMMAND_FACEBOOK_PICTURE = 5;
	static int COMMAND_COUPONGET_REQUEST = 6;
	static int COMMAND_COUPONSET_REQUEST = 7;
	static int COMMAND_OFFERWALL_LEVELINFO = 8;
	static int COMMAND_TWITTER_REQUEST = 9;
	static int COMMAND_SHOW_TOAST = 10;
	static int COMMAND_FAQ_REQUEST = 11;
	static int COMMAND_NEW_PAYMENT_REQUEST = 12;
	static int COMMAND_MORE_GAMES_REQUEST = 13;
	static int COMMAND_SHOW_OFFERS_REQUEST = 14;
	static int COMMAND_MUTE_SWITCH = 15;
	static int COMMAND_TEXT_INPUT_REQUEST = 16;

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the activity, which
	 * is the UI thread, so every branch below runs there. Branches read the static fields that the
	 * request method set just before posting.
	 */
	Handler commandHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == COMMAND_CHANGE_TITLE) {
				setTitle((String) msg.obj);
			} else if (msg.arg1 == COMMAND_FACEBOOK_REQUEST) {

			} else if (msg.arg1 == COMMAND_RATE_REQUEST) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.elravo.mycountry2020"));
				startActivity(intent);
			} else if (msg.arg1 == COMMAND_BLOG_REQUEST) {

				String android_id = Settings.Secure.getString(mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
				String finalURL = "http://game-server.example/blog.php?sid=" + android_id;
				IntLog.d("MCres", "Blog req");

				// The URL is chosen in steps. The default is blog.php. Page 2 gives the transfer
				// confirm page and 100 or more gives special_window.php. Pages 99999 and 99998 are
				// also 100 or more, but lines below replace their URL with a local file, which
				// drops the locale and GUID that were added.
				if (mBlogNum == 2) {
					finalURL = "http://game-server.example/save_transfer_spec_confirm.php?sid=" + android_id;
					IntLog.d("MCres", "Blog num 2");
				}

				if (mBlogNum >= 100) {
					finalURL = "http://game-server.example/special_window.php?sid=" + android_id + "&num=" + mBlogNum;
					IntLog.d("MCres", "Blog special num: " + mBlogNum);
				}

				// /////////////////////////////////////
				// Add locale
				try {
					String localeString = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
					finalURL += "&locale=" + localeString;
				} catch (Exception exception) {
				}

				// //////////////
				// Add GUID
				try {
					mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
					String guid = mSingleton.getGUID();
					if (guid != null) {
						finalURL += "&guid=" + guid;
					}
				} catch (Exception exception) {

				}

				if (mBlogNum == 99999) {
					String path = "file://" + SDLMain.getDocumentsPath(0) + "gi_pp.html";
					finalURL = path;
				}

				if (mBlogNum == 99998) {
					String path = "file://" + SDLMain.getDocumentsPath(0) + "gi_tos.html";
					finalURL = path;
				}

				// Pages 99998 and 99999 fall outside this range and use the size given in
				// blogRequest.
				if (mBlogNum == 2 || (mBlogNum >= 100 && mBlogNum < 1000)) {
					// Dynamic window size
					int screenWidth = mSingleton.getWindowManager().getDefaultDisplay().getWidth();
					int screenHeight = mSingleton.getWindowManager().getDefaultDisplay().getHeight();
					// A 469x315 base is scaled to fit the screen with 40 px of height kept free.
					// On 1280x720, scale = min(1280/469, 680/315) ≈ 2.159, which gives about
					// 1013x680. At a height of 325 px or less the base size and a scale of 1 are
					// kept.
					blogW = 469;
					blogH = 315;
					float scale = 1.0f;

					if (screenHeight > blogH + 10) {
						scale = Math.min((screenWidth / 1.0f) / (blogW), (screenHeight - 40) / 1.0f / (blogH));
						blogW = (int) Math.ceil(blogW * scale);
						blogH = (int) Math.ceil(blogH * scale);
					}

					new BlogDialog(mSingleton, finalURL, blogW, blogH, mBlogNum, scale).show();
				} else {
					new BlogDialog(mSingleton, finalURL, blogW, blogH, mBlogNum, 1.0f).show();
				}

			} else if (msg.arg1 == COMMAND_FACEBOOK_PICTURE) {
				mFB.PublishPhoto(facebookBitmap, null, fbID);
			} else if (msg.arg1 == COMMAND_NEW_PAYMENT_REQUEST) {

				String guid = "";
				try {
					mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
					guid = mSingleton.getGUID();
				} catch (Exception exception) {

				}

				IntLog.d("MCdev3", "Calling with tab: " + paymentSetTab);
				// The tens carry a bonus and the units carry the tab. 12 opens tab 2 with
				// "&bonus=1", and 5 opens tab 5 with no bonus.
				int xtraBits = paymentSetTab / 10;
				int tab = paymentSetTab % 10;
				String bonus = "";
				if (xtraBits != 0) {
					bonus = "&bonus=" + xtraBits;
				}

				String android_id = Settings.Secure.getString(mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
				NewPaymentDialog mNewPaymentDialog = new NewPaymentDialog(mSingleton, "http://game-server.example/payment.php?sid=" + android_id + "&guid=" + guid + "&tab=" + tab + bonus, 485, 285);
				mNewPaymentDialog.show();

			} else if (msg.arg1 == COMMAND_COUPONGET_REQUEST) {
				// The page answers with a token, which CouponGetDialog signs into friends_dialog.php
				String android_id = Settings.Secure.getString(mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
				String finalURL = "http://game-server.example/friends_dialog.php?get_token=1&sid=" + android_id + "&guid=" + mSingleton.getGUID() + "&open_tab=" + couponTabToOpen;
				new CouponGetDialog(mSingleton, finalURL, couponGetTab, couponGetW, couponGetH, R.style.MoreGamesTheme).show();
			} else if (msg.arg1 == COMMAND_COUPONSET_REQUEST) {
				// Builds the plain query, then wraps it the same way as the coupon request:
				// SDLMain.encrypt, then Base64, then URL-encoding into the "a" parameter.
				String request = "";
				String android_id = Settings.Secure.getString(mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
				request += "sid=" + android_id + "&redeem_form=1";
				try {
					mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
					String guid = mSingleton.getGUID();
					if (guid != null) {
						request += "&guid=" + guid;
					}
				} catch (Exception exception) {

				}
				try {
					// If the version lookup throws, it is only printed, and the request goes out
					// without "&version".
					request += "&version=" + mSingleton.getPackageManager().getPackageInfo(mSingleton.getPackageName(), 0).versionName;
				} catch (Exception e) {
					e.printStackTrace();
				}
				byte[] encodedRequest = SDLMain.encrypt(request, "ENCRYPTION_KEY_PLACEHOLDER");
				String encoded = SDLMain.encode64(encodedRequest);
				String encodedURL = URLEncoder.encode(encoded);
				String finalURL = "http://game-server.example/coupon.php?a=" + encodedURL;
				CouponSetDialog mCouponSetDialog = new CouponSetDialog(mSingleton, finalURL, couponSetW, couponSetH);
				mCouponSetDialog.show();
			} else if (msg.arg1 == COMMAND_OFFERWALL_LEVELINFO) {

			} else if (msg.arg1 == COMMAND_TWITTER_REQUEST) {
				TwitFabric.Login(SDLActivity.mSingleton, null);
			} else if (msg.arg1 == COMMAND_SHOW_TOAST) {
				try {
					Toast.makeText(mSingleton, (String) msg.obj, Toast.LENGTH_SHORT).show();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			} else if (msg.arg1 == COMMAND_FAQ_REQUEST) {
				IntLog.d("SOCNETS", "FAQ requests");

				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				boolean go_browser = false;
				// getPackageInfo throws when the Facebook app is not installed. That exception, or
				// a failing startActivity, sets go_browser, and the page then opens on the web
				// instead.
				try {
					IntLog.d("SOCNETS", "Trying katana");
					mSingleton.getPackageManager().getPackageInfo("com.facebook.katana", 0);
					browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/431136716970860"));
					startActivity(browserIntent);

				} catch (Exception ex) {
					IntLog.d("SOCNETS", "Exception");
					go_browser = true;
				}
				if (go_browser) {
					Intent intent_faq = new Intent(Intent.ACTION_VIEW);
					intent_faq.setData(Uri.parse("https://facebook.com/2020MyCountry"));
					startActivity(intent_faq);
				}

			} else if (msg.arg1 == COMMAND_MORE_GAMES_REQUEST) {
				
				long currTime = System.currentTimeMillis();
				
				// Requests that come less than 3000 ms after the last accepted one are ignored,
				// which stops repeated taps from opening several screens.
				if( currTime - mMoreShown >= 3000 )
				{
					mMoreShown = currTime;
					boolean haveFunZayS = funHelper.ShowFunzay();
					if(!haveFunZayS ){
					}
				}
			} else if (msg.arg1 == COMMAND_SHOW_OFFERS_REQUEST) {

			} else if (msg.arg1 == COMMAND_MUTE_SWITCH) {

				// commit writes synchronously on the UI thread, so the mute state is on disk
				// before the handler returns.
				SharedPreferences prefs = mSingleton.getSharedPreferences("MyCountry_mute", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putInt("MC_mute", muteState);
				prefsEditor.commit();

			} else if (msg.arg1 == COMMAND_TEXT_INPUT_REQUEST) {
				TextInputDialog textInputDialog = new TextInputDialog( mSingleton );
				textInputDialog.text = (String) msg.obj;
				textInputDialog.show();
			}
		}
	};

	/**
	 * Callable from any thread. The handler reads the command from arg1 and the String payload
	 * from obj; titles, toasts and text input use the payload.
	 */
	void sendCommand(int command, Object data) {
		Message msg = commandHandler.obtainMessage();
		msg.arg1 = command;
		msg.obj = data;
		commandHandler.sendMessage(msg);
	}

	// Blog stuff
	private static int mBlogNum;
	private static int blogY;
	private static int blogX;
	private static Bitmap facebookBitmap;
	public static int couponGetX;
	public static int couponGetY;
	public static int couponGetW;
	public static int couponGetH;
	public static int couponGetTab;
	public static int couponTabToOpen;
	private static int couponSetW;
	private static int couponSetX;
	private static int couponSetH;
	private static int couponSetY;
	private static int blogW;
	private static int blogH;

	public static long mLastShareFB = 0;
	public static long mLastShareTW = 0;
	public static long mBlogShown = 0;
	public static long mMoreShown = 0;

	// Facebook
	private int fbID = 2;
	static String fbPicture;

	/**
	 * Stores the post fields in static fields, then routes the request: type 0 posts
	 * COMMAND_FACEBOOK_REQUEST and any other type posts COMMAND_TWITTER_REQUEST, which starts the
	 * Twitter login.
	 */
	public void facebookRequest(String text, String caption, String description, int id, int type) {
		fbPicture = text;
		fbCaption = caption;
		fbDescription = description;
		fbID = id;
		IntLog.d("fr_count", "fb picture: " + fbPicture);
		
		IntLog.d("ACH", "FacebookRequest: " + type);
		
		if(type == 0)
		{
			mSingleton.sendCommand(COMMAND_FACEBOOK_REQUEST, "");
		}
		else
		{
			mSingleton.sendCommand(COMMAND_TWITTER_REQUEST, "");
		}
	}

	public void textInputRequest(String text) {
		mSingleton.sendCommand(COMMAND_TEXT_INPUT_REQUEST, text);
	}

	static String fbCaption;
	static String fbDescription;
	private MyCountryPurchaseObserver mPurchaseObserver;
	private Handler mHandler;
	private PurchaseDatabase mPurchaseDatabase;

	/**
	 * Background loop over the purchase database. On passes where updateUser is true it gives
	 * undelivered items to the game. On the other passes it reports items the server has not
	 * received yet.
	 */
	class ItemStateObserver implements Runnable {
		public boolean running = true;
		/**
		 * Set to false before an item is handed to the game. The delivery step waits until
		 * something outside this loop sets it to true.
		 */
		public boolean received = false;
		public boolean updateUser = true;

		/**
		 * A single runner object is reused for every server report. Its fields are overwritten
		 * before each new Thread is started on it.
		 */
		private RunnableBillingInfo serverRunner = new RunnableBillingInfo();

		@Override
		public void run() {
			try {
				// Wait for certain time before trying to give user payments
				// after the start
				Thread.sleep(5000);
			} catch (Exception exception) {

			}

			// One record is handled per pass, with one second between passes, and only once the
			// game is initialized.
			while (running && processPayments) {
				if (SDLMain.mainInit) {
					PurchaseDatabase.FileDBRecord tempQuery = null;
					try {
						if (mSingleton.mPurchaseDatabase != null) {
							// updateUser is passed to the query, so the record returned depends on
							// which kind of pass this is.
							tempQuery = mSingleton.mPurchaseDatabase.queryAllPurchasedItems(updateUser);
						}
					} catch (Exception exception) {

					}
					if (tempQuery != null) {
						int received_user = tempQuery.userRecv;
						int received_server = tempQuery.serverRecv;
						String orderID = tempQuery.orderID;
						String mItemID = tempQuery.productID;
						String devPayload = tempQuery.developerPayload;
						String time = tempQuery.purchaseTime;
						String stateS = tempQuery.state;
						if (updateUser) {
							// A cancelled order is marked as received by the user, so it is never
							// delivered. For an offer payload the game is also told about the
							// cancel.
							if (stateS.equals("" + Consts.PurchaseState.CANCELED.ordinal())) {
								received_user = 1;
								mSingleton.mPurchaseDatabase.userReceivedItem(orderID);

								if (devPayload != null) {
									try {
										if (devPayload.contains("OFFER_REQUEST_")) {
											String devPayloadNow = devPayload;
											if (devPayloadNow.contains(";JsonStart")) {
												devPayloadNow = devPayload.split(";JsonStart")[0];
											}
											// Fields 2, 3 and 4 of the '_' split must parse as
											// integers: type, code and cents. Everything from
											// ";JsonStart" on is cut off first.
											String[] temp_pl = devPayloadNow.split("_");
											String offer_id = temp_pl[0];
											String oid = temp_pl[1];
											int type = Integer.parseInt(temp_pl[2]);
											int code = Integer.parseInt(temp_pl[3]);
											int cents = Integer.parseInt(temp_pl[4]);

											SDLMain.PayedForItemCancel(mItemID, type, code);
										}
									} catch (Exception exception) {

									}
								}
							}

							if (received_user == 0) {
								received = false;

								boolean has_offer_request = false;

								if (devPayload != null) {
									if (devPayload.contains("OFFER_REQUEST_")) {
										has_offer_request = true;
										String devPayloadNow = devPayload;
										if (devPayloadNow.contains(";JsonStart")) {
											devPayloadNow = devPayload.split(";JsonStart")[0];
										}
										String[] temp_pl = devPayloadNow.split("_");
										String offer_id = temp_pl[0];
										String oid = temp_pl[1];
										int type = Integer.parseInt(temp_pl[2]);
										int code = Integer.parseInt(temp_pl[3]);
										int cents = Integer.parseInt(temp_pl[4]);

										IntLog.d("payitem", "itemid: " + mItemID + " type: " + type + " code: " + code);
										SDLMain.PayedForItem(mItemID, type, code, orderID);
										// If the server has already confirmed the order, the game
										// also gets the server-OK call right away.
										if (received_server == 1) {
											SDLMain.PayedForItemServerOK(mItemID, type, code, orderID);
										}
									}
								}

								// Ordinary purchase payloads can carry "waschest", a coin amount
								// written "c=<n>=c" and a currency written "a=<code>=a". "c=500=c"
								// gives 500 coins.
								if (!has_offer_request) {
									int type = 0;
									boolean wasChest = false;
									boolean hasCoins = false;
									int coinAmount = 0;

									if (devPayload != null) {
										wasChest = devPayload.indexOf("waschest") >= 0;

										if (devPayload.indexOf("c=") >= 0) {
											hasCoins = true;
											int coin_pos = devPayload.indexOf("c=") + 2;
											int coin_end = devPayload.indexOf("=c");
											coinAmount = Integer.parseInt(devPayload.substring(coin_pos, coin_end));

											int alt_currency_pos = devPayload.indexOf("a=") + 2;
											int alt_currency_end = devPayload.indexOf("=a");
											String altCurrency = devPayload.substring(alt_currency_pos, alt_currency_end);
											IntLog.d("fortumo", "New order in base, coin amount: " + coinAmount);
											IntLog.d("fortumo", "New order in base, item id: " + mItemID);
											IntLog.d("fortumo", "New order in base, dev pl: " + devPayload);
										}
										try {
											Integer.parseInt(devPayload.split(";")[0]);
										} catch (Exception exception) {

										}
									}

									// ab defaults to 5. An id such as "ruby3pack.level12ab1" gives
									// ab 12 from the digits between ".level" and "ab", and the id
									// is trimmed to "ruby3pack". Then any "ab1" or "ab2" tail is
									// cut off.
									int ab = 5;
									if (mItemID.indexOf(".level") >= 0) {
										ab = Integer.parseInt(mItemID.substring(mItemID.indexOf(".level") + 6).split("ab")[0]);
										mItemID = mItemID.split("\\.level")[0];
									}

									if (mItemID.indexOf("ab1") >= 0) {
										mItemID = mItemID.substring(0, mItemID.indexOf("ab1"));
										IntLog.d("payitem", "A/B was 1, trimmed to: " + mItemID);
									}

									if (mItemID.indexOf("ab2") >= 0) {
										mItemID = mItemID.substring(0, mItemID.indexOf("ab2"));
										IntLog.d("payitem", "A/B was 2, trimmed to: " + mItemID);
									}

									// For ruby the digit sits five characters from the end. Digits
									// 0 to 4 map to 4 down to 0, digits 5 to 9 map to 9 down to 5,
									// and 10 is added. "ruby3pack" gives 4-3+10 = 11, and a 6
									// gives 9-1+10 = 18.
									if (mItemID.indexOf("ruby") >= 0) {
										type = Integer.parseInt(mItemID.substring(mItemID.length() - 5, mItemID.length() - 4));
										if (type >= 5) {
											type = 9 - (type - 5);
										}

										if (type < 5) {
											type = 4 - type;
										}

										type += 10;
									} else if (mItemID.indexOf("saph") >= 0) {
										type = Integer.parseInt(mItemID.substring(mItemID.length() - 5, mItemID.length() - 4));
										type += 20;
									} else if (mItemID.indexOf("mult") >= 0) {
										type = Integer.parseInt(mItemID.substring(mItemID.length() - 5, mItemID.length() - 4));
										type += 30;
									} else if (mItemID.indexOf("dble") >= 0) {
										type = Integer.parseInt(mItemID.substring(mItemID.length() - 5, mItemID.length() - 4));
										type += 40;
									} else {
										type = Integer.parseInt(mItemID.substring(mItemID.length() - 1));
									}
									// dollars_int is 0 when "dollar" appears after the first
									// character of the id, and 1 otherwise.
									boolean dollars = mItemID.indexOf("dollar") > 0;
									int dollars_int = 1;
									if (dollars) {
										dollars_int = 0;
									}

									// A coin payload sends the amount with a last argument of 1.
									// Otherwise the type and ab are sent, with a fourth argument
									// of 2 when there is no payload, or the chest flag.
									if (hasCoins && coinAmount != 0) {
										SDLMain.mcNativeBiling(2, coinAmount, dollars_int, 2, 1);
									} else {
										if (devPayload == null) {
											SDLMain.mcNativeBiling(2, type, ab, 2, 0);
										} else {
											SDLMain.mcNativeBiling(2, type, ab, wasChest ? 1 : 0, 0);
										}
									}
								}

								// This thread blocks, checking once a second, until received is
								// true. Only then is the order marked as received by the user, so
								// no other record is handled while it waits.
								while (!received) {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException exception) {
									}
								}
								mSingleton.mPurchaseDatabase.userReceivedItem(orderID);
								try {
									// The referral report takes ab from the first ';' field of the
									// payload. A null payload or a non-number skips the report.
									int ab = Integer.parseInt(devPayload.split(";")[0]);
									ReferralHelper.OnPayment(orderID, ab, mItemID);
								} catch (Exception exception) {

								}
							}
						} else {
							// While a report is in flight, the record is treated as already sent.
							// This stops a second thread from starting on the shared runner.
							synchronized (serverRunner) {
								if (serverRunner.working) {
									received_server = 1;
								}
							}
							if (received_server == 0) {
								IntLog.d("fortumo", "ItemStateObserver server update");
								if (devPayload != null && devPayload.contains("OFFER_REQUEST_")) {
									try {
										String devPayloadNow = devPayload;

										String jsonObj = "";
										// Everything after ";JsonStart" is a JSON object. It is
										// sent Base64-encoded and URL-encoded as pay_obj, and only
										// the part before it is split into fields.
										String[] splitObj = devPayloadNow.split(";JsonStart");
										if (splitObj.length > 1) {
											devPayloadNow = splitObj[0];
											jsonObj = splitObj[1];
										}

										String[] temp_pl = devPayloadNow.split("_");
										String offer_id = temp_pl[0];
										String oid = temp_pl[1];
										int type = Integer.parseInt(temp_pl[2]);
										int code = Integer.parseInt(temp_pl[3]);
										int cents = Integer.parseInt(temp_pl[4]);
										IntLog.d("payitem", "itemid: " + mItemID + " type: " + type + " code: " + code);

										String android_id = Settings.Secure.getString(mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
										try {
											mSingleton.funHelper.SavePayment(mItemID, null, null, null, null);
										} catch (Exception exception) {

										}
										String finalURL = "SID=" + android_id + "&sku=" + mItemID + "&offer=" + offer_id + "&req=" + oid + "&type=" + type + "&code=" + code + "&cents=" + cents
												+ "&transaction_id=" + orderID + "&amount=0" + "&comment=&timestamp=" + time + "&pay_obj="
												+ URLEncoder.encode(SDLMain.encode64(jsonObj.getBytes())) + "&sanity=1&action=chest";
										// Cancelled orders are still reported, with "&test=1"
										// added.
										if (stateS.equals("" + Consts.PurchaseState.CANCELED.ordinal())) {
											finalURL += "&test=1";
										}

										// //////////////
										// Add GUID
										try {
											mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
											String gtok = mSingleton.getGUID();
											if (gtok != null) {
												finalURL += "&guid=" + gtok;
											}
										} catch (Exception exception) {

										}

										IntLog.d("fortumo", "!!!! Sent to server: " + finalURL);

										byte[] encodedRequest = SDLMain.encrypt(finalURL, "ENCRYPTION_KEY_PLACEHOLDER");
										String encoded = SDLMain.encode64(encodedRequest);
										String encodedURL = URLEncoder.encode(encoded);

										serverRunner.encoded = encodedURL;
										serverRunner.orderID = orderID;
										serverRunner.decodedReq = finalURL;
										serverRunner.mType = type;
										serverRunner.mCode = code;
										serverRunner.mItem = mItemID;
										new Thread(serverRunner).start();
									} catch (Exception exception) {
									}
								} else {
									int ab = 0;
									int abwas = 0;
									int ruby = 0;
									int dollar = 0;
									int mult = 0;
									int cur_level = 0;
									int double_voulme = 0;
									boolean waschest = false;
									int rank_level = 999;

									String upsell_path = "";
									String jsonObj = "";

									try {
										String[] splitObj = devPayload.split(";JsonStart");
										String devPayloadNow = devPayload;
										if (splitObj.length > 1) {
											devPayloadNow = splitObj[0];
											jsonObj = splitObj[1];
										}

										// The ';' fields are: 0 ab, 1 abwas, 2 ruby, 3 dollar, 4
										// mult, 5 cur_level, 6 double_voulme, 7 rank_level, 9
										// upsell_path; field 8 is not read. Parsing stops at the
										// first bad field, and the later fields keep their
										// defaults.
										String[] temp_pl = devPayloadNow.split(";");
										ab = Integer.parseInt(temp_pl[0]);
										abwas = Integer.parseInt(temp_pl[1]);
										ruby = Integer.parseInt(temp_pl[2]);
										dollar = Integer.parseInt(temp_pl[3]);
										mult = Integer.parseInt(temp_pl[4]);
										cur_level = Integer.parseInt(temp_pl[5]);
										double_voulme = Integer.parseInt(temp_pl[6]);
										waschest = devPayload.indexOf("waschest") >= 0 ? true : false;
										rank_level = Integer.parseInt(temp_pl[7]);
										upsell_path = temp_pl[9];
									} catch (Exception exception) {

									}

									try {
										String android_id = Settings.Secure.getString(mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);

										boolean hasCoins = false;
										int coinAmount = 0;
										String altCurrency = "";
										if (devPayload != null) {
											if (devPayload.contains("c=")) {
												hasCoins = true;
												int coin_pos = devPayload.indexOf("c=") + 2;
												int coin_end = devPayload.indexOf("=c");
												coinAmount = Integer.parseInt(devPayload.substring(coin_pos, coin_end));
											}
											if (devPayload.contains("a=")) {
												int alt_currency_pos = devPayload.indexOf("a=") + 2;
												int alt_currency_end = devPayload.indexOf("=a");
												altCurrency = devPayload.substring(alt_currency_pos, alt_currency_end);
												IntLog.d("fortumo", "Has currency: " + altCurrency + "  DevPL: " + devPayload);
											} else {
												IntLog.d("fortumo", "No currency data");
											}
										}

										try {
											mSingleton.funHelper.SavePayment(mItemID, null, null, null, null);
										} catch (Exception exception) {

										}

										// The comment field carries the coin amount if there is
										// one. Otherwise it carries abwas, or ruby when dollar is
										// 1.
										String finalURL = "SID=" + android_id + "&sku=" + mItemID + "&transaction_id=" + orderID + "&amount=" + ab + "&comment="
												+ (hasCoins ? coinAmount : (dollar != 1 ? abwas : ruby)) + "&payment_source=" + dollar + "&experience=" + mult + "&ballance=" + cur_level + "&ballance2=" + double_voulme
												+ "&level=" + rank_level + "&timestamp=" + time + "&dev_pl=" + upsell_path + "&was_chest=" + (waschest ? 1 : 0) + "&pay_obj="
												+ URLEncoder.encode(SDLMain.encode64(jsonObj.getBytes())) + "&sanity=1&action=money";
										if (altCurrency != null && !altCurrency.equals("")) {
											finalURL += "&currency=" + altCurrency;
											IntLog.d("fortumo", "Statistic to server: Added real currency: " + altCurrency);
										}
										if (stateS.equals("" + Consts.PurchaseState.CANCELED.ordinal())) {
											finalURL += "&test=1";
										}

										// //////////////
										// Add GUID
										try {
											mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
											String gtok = mSingleton.getGUID();
											if (gtok != null) {
												finalURL += "&guid=" + gtok;
											}
										} catch (Exception exception) {

										}

										IntLog.d("fortumo", "!!!! Sent to server: " + finalURL);

										byte[] encodedRequest = SDLMain.encrypt(finalURL, "ENCRYPTION_KEY_PLACEHOLDER");
										String encoded = SDLMain.encode64(encodedRequest);
										String encodedURL = URLEncoder.encode(encoded);

										serverRunner.encoded = encodedURL;
										serverRunner.orderID = orderID;
										serverRunner.decodedReq = finalURL;
										// With mType 0 the runner does not call
										// PayedForItemServerOK for this order.
										serverRunner.mType = 0;
										new Thread(serverRunner).start();
									} catch (Exception exception) {
										IntLog.d("fortumo", "Exception on payment: " + exception.toString());
										exception.printStackTrace();
									}
								}
							}

						}
					}
					// Switching after each handled pass alternates delivery passes and server
					// passes.
					updateUser = !updateUser;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Posts one encrypted report to rcv.php. "OK" or "FAIL" marks the order as received by the
	 * server so it is not sent again. Any other body, a non-200 status or an exception leaves it
	 * unmarked, so a later server pass sends it again.
	 */
	public class RunnableBillingInfo implements Runnable {
		public String encoded = new String();
		public String orderID = new String();
		public String decodedReq = new String();
		public int mType = 0;
		public int mCode = 0;
		public String mItem = "";

		public boolean working = false;

		@Override
		public void run() {
			// working is set and cleared under the runner's lock, and the observer checks it under
			// the same lock. The observer therefore does not start a second thread while this one
			// runs.
			synchronized (this) {
				working = true;
			}

			HttpURLConnection urlConnection = null;
			try {
				String postData = "a=" + encoded;
				IntLog.d("MCdev3", "Sending to server: " + postData);
				URL url = new URL("http://game-server.example/rcv.php");
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setUseCaches(false);
				urlConnection.setConnectTimeout(10000);
				// The fixed length must equal the bytes written. The body is URL-encoded ASCII, so
				// its byte count in the writer's charset is the same.
				urlConnection.setFixedLengthStreamingMode(postData.getBytes().length);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
				out.print(postData);
				out.close();

				urlConnection.connect();

				Scanner s = new Scanner(urlConnection.getInputStream());

				String res = "";
				while (s.hasNextLine()) {
					res += s.nextLine();
				}
				IntLog.d("MCdev3", "Response: " + res);

				// The body is read before the status code is checked.
				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					IntLog.d("MCdev3", "Failed with code");
				} else {
					if (res.equals("OK") || res.equals("FAIL")) {
						mSingleton.mPurchaseDatabase.serverReceivedItem(orderID);
						if (res.equals("OK")) {
							try {
								// Only on "OK" are the decoded query fields handed to
								// ReferralHelper as the purchase record.
								Map<String, String> params = GetMapFromURL(decodedReq);
								ReferralHelper.PurchaseSucceed(params, orderID);
							} catch (Exception exception) {

							}
						}
						if (mType != 0) {
							SDLMain.PayedForItemServerOK(mItem, mType, mCode, orderID);
						}
					} else {
						// An unexpected body keeps working set for ten more seconds, which delays
						// the next attempt for this order.
						try {
							Thread.sleep(10000);
						} catch (InterruptedException exception) {

						}
					}
				}
			} catch (Exception exception) {
				IntLog.d("MCdev3", "Failed with exception");
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			synchronized (this) {
				working = false;
			}

		}
	}

	public static boolean IsSport() {
		return false;
	}

	public static boolean IsFortumo() {
		return false;
	}

	/**
	 * Splits the decoded query on '&' and keeps only pairs with exactly one '='.
	 * "SID=a&sku=b&comment=&sanity=1&action=money" gives {SID=a, sku=b}. "comment=" and the
	 * skipped keys "action" and "sanity" are left out, and a repeated key keeps its last value.
	 */
	public static Map<String, String> GetMapFromURL(String url) {
		Map<String, String> result = new HashMap<String, String>();
		String[] split = url.split("\\&");
		for (int i = 0; i < split.length; i++) {
			String[] pairs = split[i].split("=");
			if (pairs.length == 2) {
				if (!pairs[0].equals("action") && !pairs[0].equals("sanity")) {
					result.put(pairs[0], pairs[1]);
				}
			}
		}
		return result;
	}

	/**
	 * Entries are separated by ']' and key and value by "___". "a___1]b___2" gives a="1" and
	 * b="2", and entries without exactly one "___" are skipped.
	 */
	public static Bundle GetBundleFromURL(String url) {
		Bundle res = new Bundle();

		IntLog.d("MC_dev", "parsing url: " + url);

		String[] split = url.split("]");
		for (int i = 0; i < split.length; i++) {
			String[] pairs = split[i].split("___");
			if (pairs.length == 2) {
				IntLog.d("MC_dev", "key " + pairs[0] + ", value " + pairs[1]);
				res.putString(pairs[0], pairs[1]);
			}
		}
		return res;
	}

	/**
	 * Receives callbacks from the BillingService path. If billing is unsupported, the game is told
	 * through mcNativeBiling(1, ...), but only after it has been initialized.
	 */
	private class MyCountryPurchaseObserver extends PurchaseObserver {
		public MyCountryPurchaseObserver(Handler handler) {
			super(SDLActivity.mSingleton, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {

			if (!supported) {
				if (SDLMain.mainInit) {
					SDLMain.mcNativeBiling(1, 0, 0, 0, 0);
				}
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {

			if (purchaseState == Consts.PurchaseState.PURCHASED) {
			}

		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {

			// A user cancel is stored as a CANCELED order and marked as received by the user. The
			// observer then never delivers it, but its server pass still reports it with
			// "&test=1".
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				ReferralHelper.OnPurchaseEvent("", "", "", "", 0);
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				// The purchase request was canceled by the user
				Date nowTime = new Date();
				mSingleton.mPurchaseDatabase.insertOrder("" + request.mRequestId, request.mProductId, Consts.PurchaseState.CANCELED, nowTime.getTime(), request.mDeveloperPayload);
				mSingleton.mPurchaseDatabase.userReceivedItem("" + request.mRequestId);

			} else {
				// Other failures tell the game about the cancel only for offer payloads. A badly
				// formed payload is ignored.
				try {
					if (request.mDeveloperPayload != null) {
						if (request.mDeveloperPayload.contains("OFFER_REQUEST_")) {
							String devPayloadNow = request.mDeveloperPayload;

							// Cut the JSON object off the developer payload
							if (devPayloadNow.contains(";JsonStart")) {
								String[] stt = devPayloadNow.split(";JsonStart");
								devPayloadNow = stt[0];
							}

							String[] temp_pl = devPayloadNow.split("_");
							String offer_id = temp_pl[0];
							String oid = temp_pl[1];
							int type = Integer.parseInt(temp_pl[2]);
							int code = Integer.parseInt(temp_pl[3]);
							int cents = Integer.parseInt(temp_pl[4]);

							SDLMain.PayedForItemCancel(request.mProductId, type, code);
						}
					}
				} catch (Exception exception) {

				}
			}

		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			// db_initialized is written only on a successful restore.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {

				// Remember that the purchase database was initialized
				SharedPreferences.Editor edit = mSingleton.getPreferences(Context.MODE_PRIVATE).edit();
				edit.putBoolean("db_initialized", true);
				edit.commit();
			}
		}

	}

	/**
	 * The level comes from the "MyCountry_level" preferences and defaults to 0 if it is missing or
	 * cannot be read. mTestListener must have been set by startTest, because it is called without
	 * a null check.
	 */
	public void endTest(final int testID, final int result) {

		int level = 0;
		try {
			level = mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE).getInt("MC_level", 0);
		} catch (Exception exception) {

		}
		mTestListener.TestFinished(level, testID, result);

		return;
	}

	/**
	 * The listener is stored before native code starts the test, so a result from endTest always
	 * finds it.
	 */
	public void startTest(TestsListener listener_, int levelID) {
		mTestListener = listener_;
		SDLMain.startTest(levelID);
	}

	public TestsListener mTestListener = null;
	public FunHelper funHelper;
	public AudioManager audio;

}
