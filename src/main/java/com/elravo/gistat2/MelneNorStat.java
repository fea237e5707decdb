package com.elravo.gistat2;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.elravo.gistat2.customevent.CustomEventParams;
import com.elravo.gistat2.log.CustomLog;
import com.elravo.gistat2.log.CustomLogListener;
import com.elravo.helpers.CommonHelper;
import com.elravo.helpers.IOHelper;
import com.elravo.helpers.UDIDHelper;
import com.elravo.helpers.udid.ODIN;
import com.elravo.helpers.udid.OpenUDID_manager;
import com.elravo.helpers.udid.UserUDID;
import com.eltenix.core.logic.init.ActivityLifecycleTracker;
import com.eltenix.core.logic.init.PendingTasks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Main functional class. All interactions to server are implemented here.
 */
public final class MelneNorStat {
	static final String TAG = MelneNorStat.class.getSimpleName();

	/**
	 * Session end event ID, passed to onSuspend(int).
	 */
	public static final int GS_END_CLOSED = 4;
	/**
	 * Session end event ID, passed to onSuspend(int).
	 */
	public static final int GS_END_SUSPENDED = 3;
	/**
	 * Session end event ID, passed to onSuspend(int).
	 */
	public static final int GS_END_TERMINATED = 5;
	/**
	 * Session end event ID, passed to onSuspend(int).
	 */
	public static final int GS_END_UNKNOW = 0;
	/**
	 * Session start event ID, passed to onResume(int).
	 */
	public static final int GS_START_NEW = 1;
	/**
	 * Session start event ID, passed to onResume(int).
	 */
	public static final int GS_START_RESUMED = 2;
	/**
	 * Session start event ID, passed to onResume(int).
	 */
	public static final int GS_START_UNKNOWN = 0;

	/**
	 * Constant for data sending on Facebook social network
	 */
	public static final String SN_FACEBOOK = "fb";
	/**
	 * Constant for data sending on Google Plus social network
	 */
	public static final String SN_GPLUS = "gplus";
	/**
	 * Constant for data sending on Twitter social network
	 */
	public static final String SN_TWITTER = "twitter";
	/**
	 * Constant for data sending on Vk social network
	 */
	public static final String SN_VK = "vk";

	/**
	 * Constant for data sending on Social Network
	 */
	public static final String SN_REASON_ACHIEVEMENT_DONE = "ad";
	/**
	 * Constant for data sending on Social Network
	 */
	public static final String SN_REASON_BUILDING_NEW = "bldnew";
	/**
	 * Constant for data sending on Social Network
	 */
	public static final String SN_REASON_BUILDING_UPGRADE = "bldupg";
	/**
	 * Constant for data sending on Social Network
	 */
	public static final String SN_REASON_COLLECTION_CHARGED = "colch";
	/**
	 * Constant for data sending on Social Network
	 */
	public static final String SN_REASON_HELP_REQUEST = "help";
	/**
	 * Constant for data sending on Social Network
	 */
	public static final String SN_REASON_LEVELUP = "levelup";
	/**
	 * Constant for data sending on Social Network
	 */
	public static final String SN_REASON_OTHER = "other";
	/**
	 * Constant for data sending on Social Network
	 */
	public static final String SN_REASON_QUEST = "quest";
	/**
	 * Constant for data sending on Social Network
	 */
	public static final String SN_REASON_REFERRAL_CODE_SHARED = "rcs";
	/**
	 * Constant for data sending on Social Network
	 */
	public static final String SN_REASON_SCREENSHOT = "ss";
	/**
	 * Constant for data sending on Social Network
	 */
	public static final String SN_REASON_START_PLAYING = "playing";
	/**
	 * Constant. Tutorial has been done.
	 */
	public static final int TUTORIAL_COMPLETED = 1;
	/**
	 * Constant. Tutorial has been passed
	 */
	public static final int TUTORIAL_PASSED = 2;

	/**
	 * Keys into mValuesForDelayedMetrics; the whole map is written to the SHARE_DELAYED file, so
	 * level and timestamps stored under these keys outlive the process.
	 */
	private static final String DV_CURRENT_LEVEL = "current_level";
	private static final String DV_DEVICE_INFO_TIME = "device_info_time";
	private static final String DV_INGAME_PAYMENT_DAY = "ingame_payment_day";
	private static final String DV_RESUME_TIME = "resume_time";

	/**
	 * Capacity given to MelneNorStatRequestStorage when init creates it.
	 */
	static final long MAX_REQUEST_LIMIT = 300l;
	/**
	 * Short metric codes passed as the first argument of buildSignedRequest, telling the server
	 * which kind of record a request carries.
	 */
	static final String METRIC_AGE = "ag";
	static final String METRIC_CHEATER = "ch";
	static final String METRIC_COORDINATES = "cr";
	static final String METRIC_CURRENCY_ACCRUAL = "ca";
	static final String METRIC_CUSTOM_EVENT = "ce";
	static final String METRIC_DEVICE_INFO = "di";
	static final String METRIC_GAMESESSION = "gs";
	static final String METRIC_GAME_PAYMENT = "gp";
	static final String METRIC_GENDER = "gr";
	static final String METRIC_INGAME_PURCHASE = "ip";
	static final String METRIC_INSTALLATION = "is";
	static final String METRIC_LEVELUP = "lu";
	static final String METRIC_NEWUPDATE = "nu";
	static final String METRIC_ONLINE = "on";
	static final String METRIC_REAL_PAYMENT = "rp";
	static final String METRIC_SN_CONNECT = "sc";
	static final String METRIC_SN_POST = "sp";
	static final String METRIC_TUTORIAL = "tu";
	static final String METRIC_UDIDS = "ud";
	static final String METRIC_USER_UPDATE = "uu";
	/**
	 * Appended to every storage file name below, so SHARE_REQUEST becomes
	 * D2DStatRequestStorage202; a different value makes init look for different files and start
	 * from defaults.
	 */
	static final int SDK_VERSION = 202;
	/**
	 * Divisor used by getCurrentUnixTimeDay to turn a seconds timestamp into a whole day number.
	 */
	static final long SEC_PER_DAY = 86400;
	static final String SHARE_ACCRUAL = "D2DStatAccrualStorage" + SDK_VERSION;
	static final String SHARE_DELAYED = "D2DStatDelayedStorage" + SDK_VERSION;
	static final String SHARE_EVENT = "D2DStatEventStorage" + SDK_VERSION;
	static final String SHARE_PURCHASES = "D2DStatPurchasesStorage" + SDK_VERSION;
	static final String SHARE_REQUEST = "D2DStatRequestStorage" + SDK_VERSION;
	static final String SHARE_URL = "D2DStatURLStorage" + SDK_VERSION;
	/**
	 * Period given to the repeating flush job created in addTimeJob.
	 */
	static final long TIMEOUT_ALL = 120000l;
	static final String VERSION_SDK = "1.3.3";

	/**
	 * Main servers tried in array order; initWorkerServerList moves MAIN_SERVER_URL_INDEX forward
	 * when opening a connection throws, and only init resets it to 0.
	 */
	static final String[] MAIN_SERVER_URLS = {
			"https://sdknode-1.eltenix.com:8090/"
	};
	static int MAIN_SERVER_URL_INDEX = 0;

	/**
	 * Worker address received from the main server; an empty string means none is known yet, and
	 * the onResume job keeps polling until this becomes non-empty.
	 */
	static String WORKER_SERVER_URL = "";

	/**
	 * Assigned once in init; every file, system service, package and permission call below goes
	 * through it.
	 */
	private static Context mContext = null;
	private static String mCustomUDID;
	private static MelneNorStatRequestSender mRequestSender = null;
	private static MelneNorStatRequestStorage mRequestStorage = null;
	/**
	 * Start event ID stored by onResume and reported, with the end ID, when onSuspend builds the
	 * session record.
	 */
	private static int mSessionStartEventID = 0;

	/**
	 * Stops onResume and onSuspend from running twice in a row: each returns at once if the state
	 * already matches, while UNKNOWN lets the first call of either one through.
	 */
	private static enum SDKShutdownState {UNKNOWN, RESUMED, SUSPENDED}

	private static SDKShutdownState SDK_SHUTDOWN_STATE = SDKShutdownState.UNKNOWN;

	protected static String mApplicationKey = "";
	protected static String mApplicationSecretKey = "";
	/**
	 * Holds current level, resume time and two more timestamps; loadDelayedValues replaces the
	 * whole instance with the map read from file.
	 */
	protected static HashMap<String, Long> mValuesForDelayedMetrics = new HashMap<String, Long>();
	protected static MelneNorStatScheduler mScheduler = null;
	protected static MelneNorStatIngamePurchase mPurchases = null;
	protected static MelneNorStatPremiumAccrual mAccrual = null;
	protected static MelneNorStatCustomEvent mEvents = null;
	/**
	 * Set near the end of init, after the scheduler jobs are queued; an exception before that
	 * point leaves it false, so a later init call repeats the whole setup.
	 */
	protected static boolean isInited = false;
	/**
	 * Collects work requested before init; init replays it with runPending once isInited is true.
	 */
	private static final PendingTasks mPendingTasks = new PendingTasks();

	/**
	 * Initialize method, that receive necessary for work information (application key, secret key and context).
	 * <br>Call onResume() function after initialization.
	 *
	 * @param pContext             not null Context.
	 * @param pApplicationKey      primary alphanumeric application key, can be received from service UI
	 * @param pApplicationSecretKey private alphanumeric application secret key, can be received from service UI
	 */
	public static void init(Context pContext, String pApplicationKey, String pApplicationSecretKey) {
		// Once init has succeeded, later calls are ignored, even ones that pass different keys or
		// another context.
		if (!isInited) {
			try {
				MAIN_SERVER_URL_INDEX = 0;

				mContext = pContext;

				mApplicationKey = pApplicationKey;
				mApplicationSecretKey = pApplicationSecretKey;


				// Cached here so getCustomUDID can return it without a context lookup.
				mCustomUDID = UDIDHelper.getCustomUDID(mContext);
				// Defaults go in first and are then replaced by the saved map. loadDelayedValues
				// re-applies the defaults only when the loaded map is empty. The result is written
				// back, so the file exists from the first run on.
				initDelayedValues();
				loadDelayedValues();
				saveDelayedValues();
				mScheduler = MelneNorStatScheduler.create();
				// The queue saved by the last onSuspend is restored before the sender is built
				// around it, so leftover requests go out together with new ones.
				mRequestStorage = new MelneNorStatRequestStorage(MAX_REQUEST_LIMIT);
				mRequestStorage.load(mContext, MelneNorStat.SHARE_REQUEST);
				mRequestSender = new MelneNorStatRequestSender(mRequestStorage);
				// Each buffer is read from its own file; onResume reloads any that are still null,
				// and onSuspend writes all three back.
				mPurchases = IOHelper.loadObjectFromFile(pContext, MelneNorStat.SHARE_PURCHASES, MelneNorStatIngamePurchase.class);
				mAccrual = IOHelper.loadObjectFromFile(pContext, MelneNorStat.SHARE_ACCRUAL, MelneNorStatPremiumAccrual.class);
				mEvents = IOHelper.loadObjectFromFile(pContext, MelneNorStat.SHARE_EVENT, MelneNorStatCustomEvent.class);

				// OpenUDID sync has its own try, so a failure there is only logged and does not
				// abort the rest of init.
				try {
					OpenUDID_manager.sync(mContext);
				} catch (Exception e) {
					CustomLog.e("MelneNor", "", e);
				}

				// The flush job is queued before the worker-address job, so both are on the
				// scheduler when init returns.
				addTimeJob();

				// Passing null makes the job build and sign a fresh request from the app key.
				initWorkerServerList(null);
				isInited = true;
				// Runs after isInited is set, so deferred tasks such as setCurrentLevel write into
				// the map that init has just loaded.
				mPendingTasks.runPending();
				// the session starts now and follows the application's activities
				((Application) mContext.getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
			} catch (Exception ex) {
				CustomLog.e(TAG, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Adds a repeating job that flushes the accrual, custom-event and purchase buffers, in that
	 * order. Each send has its own try, so an exception in one buffer still lets the other two
	 * send on the same run. onResume calls this again when it has to create a new scheduler.
	 */
	private static void addTimeJob() {
		if (mScheduler != null) {
			mScheduler.addJob(new MelneNorStatSchedulerJob(new MelneNorStatSchedulerRunnable() {
				@Override
				public void run() {
					try {
						if (mAccrual != null) {
							mAccrual.send();
						}
					} catch (Exception e) {
						CustomLog.e(TAG, e.getMessage(), e);
					}

					try {
						if (mEvents != null) {
							mEvents.send();
						}
					} catch (Exception e) {
						CustomLog.e(TAG, e.getMessage(), e);
					}

					try {
						if (mPurchases != null) {
							mPurchases.send();
						}
					} catch (Exception e) {
						CustomLog.e(TAG, e.getMessage(), e);
					}
				}
			}, 0, MelneNorStat.TIMEOUT_ALL, true));
		}
	}

	/**
	 * Queues a one-shot job that asks the main server for the worker address. A non-null pRequest
	 * is an already signed query reused when moving to the next main server. null means sign a new
	 * query made of the app key and the function name get_worker_server_url.
	 */
	protected static void initWorkerServerList(final String pRequest) {
		if (mScheduler != null) {
			MelneNorStatSchedulerRunnable vRunnable = new MelneNorStatSchedulerRunnable() {
				@Override
				public void run() {
					// The saved address is read first, so WORKER_SERVER_URL keeps last run's value
					// even if this query fails; a missing file gives the empty string.
					WORKER_SERVER_URL = IOHelper.loadObjectFromFile(MelneNorStat.mContext, SHARE_URL, String.class);
					if (WORKER_SERVER_URL == null) {
						WORKER_SERVER_URL = "";
					}
					InputStream vInputStream = null;
					URL vURL = null;
					URLConnection vConnection = null;
					TreeMap<String, String> vParams = new TreeMap<String, String>();
					vParams.put("id", String.valueOf(mApplicationKey));
					vParams.put("f", "get_worker_server_url");
					String vRequest = pRequest;
					if (vRequest == null) {
						vRequest = MelneNorStatRequestBuilder.buildSignedRequest(vParams, String.valueOf(mApplicationKey), mApplicationSecretKey);
					}
					StringBuilder vURLString = new StringBuilder();
					// The URL is the current main server base, then web/, then the signed query
					// string.
					vURLString.append(MAIN_SERVER_URLS[MAIN_SERVER_URL_INDEX]).append("web/").append(vRequest);
					try {
						CustomLog.e(TAG, vURLString.toString());
						vURL = new URL(vURLString.toString());
						vConnection = vURL.openConnection();
					} catch (Exception exception) {
						CustomLog.e(TAG, exception.getMessage(), exception);
						// When opening the connection throws and another main server remains, a
						// new job is queued with the same signed request and this one ends; the
						// raised index stays in effect for later calls.
						if (MAIN_SERVER_URL_INDEX < MAIN_SERVER_URLS.length - 1) {
							MAIN_SERVER_URL_INDEX++;
							MelneNorStat.initWorkerServerList(vRequest);
							return;
						}
					}
					// Response lines are joined without separators, so the body is tested as one
					// string with line breaks removed.
					StringBuilder vDataResponse = new StringBuilder();
					try {
						vInputStream = vConnection.getInputStream();
						BufferedReader vReader = new BufferedReader(new InputStreamReader(vInputStream));

						String vStringLine = "";
						while ((vStringLine = vReader.readLine()) != null) {
							vDataResponse.append(vStringLine);
						}
						vReader.close();
					} catch (Exception exception) {
						CustomLog.e(TAG, exception.getMessage(), exception);
					}
					if (vDataResponse.toString().matches("https\\:\\/\\/\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\:\\d{2,5}")) {
						if (!WORKER_SERVER_URL.isEmpty() && !WORKER_SERVER_URL.equals(vDataResponse.toString())) {
							WORKER_SERVER_URL = vDataResponse.toString();
						} else {
							WORKER_SERVER_URL = vDataResponse.toString();
						}
						// The new address is saved for the next start. The user-data, identifier
						// and new-user reports are sent only on this success path, so they go out
						// once per received address.
						IOHelper.saveObjectToFile(MelneNorStat.mContext, WORKER_SERVER_URL, SHARE_URL, Context.MODE_PRIVATE);

						onUpdateUserData();
						onSendUDIDs();
						onNewUserData();
					} else {
						CustomLog.e(TAG, "Can't receive worker server url.");
					}
				}
			};
			mScheduler.addJob(new MelneNorStatSchedulerJob(vRunnable, 0, 0, false));
		}
	}

	/**
	 * Defaults: level 1 and three zero timestamps; a resume time of 0 means no open session, which
	 * onGamesessionEvent checks before reporting.
	 */
	protected static void initDelayedValues() {
		mValuesForDelayedMetrics.put(DV_CURRENT_LEVEL, (long) 1);
		mValuesForDelayedMetrics.put(DV_RESUME_TIME, (long) 0);
		mValuesForDelayedMetrics.put(DV_DEVICE_INFO_TIME, (long) 0);
		mValuesForDelayedMetrics.put(DV_INGAME_PAYMENT_DAY, (long) 0);
	}

	protected static void saveDelayedValues() {
		IOHelper.saveObjectToFile(mContext, mValuesForDelayedMetrics, SHARE_DELAYED, Context.MODE_PRIVATE);
	}

	protected static void loadDelayedValues() {
		// The saved map replaces the current one wholesale; its values are later read as Long, so
		// the file must hold Long values for these keys.
		mValuesForDelayedMetrics = IOHelper.loadObjectFromFile(mContext, SHARE_DELAYED, HashMap.class);
		if (mValuesForDelayedMetrics.size() == 0) {
			initDelayedValues();
		}
	}

	/**
	 * Set this listener to manually handle library log messages.
	 *
	 * @param pListener CustomLogListener instance.
	 */
	public static void setLogListener(CustomLogListener pListener) {
		// A null listener is ignored, so the one set earlier stays active.
		if (pListener != null) {
			CustomLog.setLogListener(pListener);
		}
	}


	/**
	 * This function must be called on onResume() event in your MainActivity,
	 * or you can call it on onStart() event, depends on method of delivery.<br>
	 * If internet connection is available, data sending to server is started.
	 */
	public static void onResume() {
		onResume(GS_START_UNKNOWN);
	}

	/**
	 * This function must be called on onResume() event in your MainActivity,
	 * or you can call it on onStart() event, depends on method of delivery.<br>
	 * If internet connection is available, data sending to server is started.
	 */
	public static void onResume(int pEventID) {
		try {

			// A second resume without a suspend in between returns here, so the queue is not
			// reloaded and the resume time is not moved.
			if(SDK_SHUTDOWN_STATE.equals(SDKShutdownState.RESUMED))
				return;

			SDK_SHUTDOWN_STATE = SDKShutdownState.RESUMED;

			// Brings back the queue that onSuspend saved and then cleared.
			mRequestStorage.load(mContext, SHARE_REQUEST);
			// This stamp is the session start that onSuspend later subtracts from the current
			// time.
			mValuesForDelayedMetrics.put(DV_RESUME_TIME, getCurrentUnixTime());
			if (mPurchases == null) {
				mPurchases = IOHelper.loadObjectFromFile(mContext, SHARE_PURCHASES, MelneNorStatIngamePurchase.class);
			}

			if (mAccrual == null) {
				mAccrual = IOHelper.loadObjectFromFile(mContext, SHARE_ACCRUAL, MelneNorStatPremiumAccrual.class);
			}

			if (mEvents == null) {
				mEvents = IOHelper.loadObjectFromFile(mContext, SHARE_EVENT, MelneNorStatCustomEvent.class);
			}

			mSessionStartEventID = pEventID;

			// Without a connection, this resume sends no online report and does not start the
			// sender; queued requests wait for a later resume.
			if (CommonHelper.checkInternetConnection(mContext)) {
				onUserOnlineState();
				// Repeating job that checks every 2000 whether the worker address is known. When
				// it is, the job starts the sender, flushes accruals once and removes itself;
				// until then it keeps polling.
				mScheduler.addJob(new MelneNorStatSchedulerJob(new MelneNorStatSchedulerRunnable() {

					@Override
					public void run() {
						if (!WORKER_SERVER_URL.isEmpty()) {
							mRequestSender.start();
							try {
								mAccrual.send();
							} catch (Exception ex) {
								CustomLog.e(TAG, ex.getMessage(), ex);
							}
							mScheduler.removeJob(getSchedulerJob());
						}
					}

				}, 0, 2000, true));
			}

			// When no scheduler exists, a new one is created and the flush job is added to it
			// again.
			if (mScheduler == null) {
				mScheduler = MelneNorStatScheduler.create();
				addTimeJob();
			}
		} catch (Exception ex) {
			CustomLog.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * This function must be called on onPause() event in your MainActivity,
	 * or you can call it on onStop() event, depends on method of delivery.<br>
	 * Stops data sending and saves unsent data.
	 */
	public static void onSuspend(int pEventID) {
		try {
			if(SDK_SHUTDOWN_STATE.equals(SDKShutdownState.SUSPENDED))
				return;

			// Order matters here. The sender stops first. The session record is then added
			// straight into storage, custom-event times are updated, and the resume time is reset.
			// Only after that is storage saved and cleared, so the saved file already contains the
			// session record.
			SDK_SHUTDOWN_STATE = SDKShutdownState.SUSPENDED;

			mRequestSender.stop();
			onGamesessionEvent(mSessionStartEventID, pEventID);
			// Custom events are given the stored resume time and the current time to close their
			// timing for this session.
			mEvents.updateTimeEvents(mValuesForDelayedMetrics.get(DV_RESUME_TIME), CommonHelper.getCurrentUnixTime());
			mValuesForDelayedMetrics.put(DV_RESUME_TIME, (long) 0);
			mRequestStorage.save(mContext, SHARE_REQUEST);
			// After saving, the in-memory queue is empty until onResume reloads it from the file.
			mRequestStorage.clear();
			saveDelayedValues();
			IOHelper.saveObjectToFile(mContext, mPurchases, SHARE_PURCHASES, Context.MODE_PRIVATE);
			IOHelper.saveObjectToFile(mContext, mAccrual, SHARE_ACCRUAL, Context.MODE_PRIVATE);
			IOHelper.saveObjectToFile(mContext, mEvents, SHARE_EVENT, Context.MODE_PRIVATE);
		} catch (Exception ex) {
			// Errors here go to the platform log, not to CustomLog, so a listener set through
			// setLogListener does not receive them.
			Log.d("MelneNor", "", ex);
		}
	}

	/**
	 * First parameter describes player coordinate, the Latitude.
	 * Second parameter describes player coordinate, the Longitude.
	 *
	 * @param pLatitude  player coordinate, the Latitude
	 * @param pLongitude player coordinate, the Longitude
	 */
	public static void setLatitudeAndLongitude(double pLatitude, double pLongitude) {
		if (mRequestSender != null) {
			// Coordinates are formatted with Double.toString; nothing is sent before init because
			// the sender is still null.
			String vRequest = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_COORDINATES, getCurrentUnixTime(), getCurrentLevel(), Double.toString(pLatitude), Double.toString(pLongitude));
			mRequestSender.sendRequest(new MelneNorStatRequest(vRequest, true, true), null, null);
		}
	}

	private static void onNewUserData() {
		if (mRequestSender != null) {
			// The user agent comes from the http.agent system property.
			String vUserAgentString = System.getProperty("http.agent");
			sendNewUserData(vUserAgentString);
		}
	}

	private static void sendNewUserData(String pUserAgent) {
		JSONObject vData = new JSONObject();
		// All fields are set inside one try, so if one throws, the later fields are skipped but
		// the request is still sent with whatever was gathered.
		try {
			vData.put("ip", CommonHelper.getIPAddress(true));
			vData.put("carrier", CommonHelper.getCarrierName(mContext));
			vData.put("os", "Android " + android.os.Build.VERSION.RELEASE);
			// Rooted state is encoded as 1 or 0.
			vData.put("isjailbreak", CommonHelper.isRooted() ? 1 : 0);
			vData.put("user_agent", pUserAgent);
		} catch (Exception e) {
			CustomLog.e("MelneNor", e.getMessage(), e);
		}
		String vRequest = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_NEWUPDATE, getCurrentUnixTime(), getCurrentLevel());
		MelneNorStatRequest vStatRequest = new MelneNorStatRequest(MelneNorStatRequest.MelneNorStatRequestMethod.POST, vRequest, true, true);
		try {
			// The JSON is sent as the POST body, encoded with the platform default charset.
			vStatRequest.setPostData(vData.toString().getBytes());
		} catch (IOException e) {
			CustomLog.e("MelneNor", e.getMessage(), e);
		}
		mRequestSender.sendRequest(vStatRequest, null, null);
	}


	private static void onSendUDIDs() {
		if (mRequestSender != null) {
			JSONObject vData = new JSONObject();
			// As in sendNewUserData, a failure on one field skips every field after it, but the
			// partial body is still sent.
			try {
				vData.put("mac_address", UDIDHelper.getMac(mContext));
				vData.put("odin", ODIN.getODIN1(mContext));
				vData.put("open_udid", OpenUDID_manager.getOpenUDID());
				// These three keys are always sent as empty strings on this platform.
				vData.put("mat_id", "");
				vData.put("ios_ifv", "");
				vData.put("ios_ifa", "");
				vData.put("d2d_udid", UDIDHelper.getCustomUDID(mContext));
				vData.put("custom_udid", UserUDID.getUserUDID(mContext));
				// IMEI is added only when READ_PHONE_STATE is granted; otherwise the key is left
				// out of the body.
				if ((mContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
					TelephonyManager vTelephoneManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
					vData.put("imei", vTelephoneManager.getDeviceId());
				}

				vData.put("os_id", Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));

			} catch (Exception e) {
				CustomLog.e("MelneNor", e.getMessage(), e);
			}
			String vRequest = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_UDIDS, getCurrentUnixTime(), getCurrentLevel());
			MelneNorStatRequest vStatRequest = new MelneNorStatRequest(MelneNorStatRequest.MelneNorStatRequestMethod.POST, vRequest, true, true);
			try {
				vStatRequest.setPostData(vData.toString().getBytes());
			} catch (IOException e) {
				CustomLog.e("MelneNor", e.getMessage(), e);
			}
			mRequestSender.sendRequest(vStatRequest, null, null);
		}
	}

	/**
	 * Call this function at your custom event
	 *
	 * @param pEventName a unique name, that describes custom event
	 */
	public static void onCustomEvent(String pEventName) {
		// Untimed and without parameters; the event is only buffered and leaves with the next
		// flush.
		if (mEvents != null && pEventName != null) {
			mEvents.put(pEventName, null, false);
		}
	}

	/**
	 * Call this function at your custom event
	 *
	 * @param pEventName      a unique name, that describes custom event
	 * @param pTiming
	 * If true, event timer started from current time before this method called.
	 * The end time fixed when method endCustomEvent called.
	 * @return If event is timed, returns unique Id needed to correct event fix.
	 * If event is not timed (method onCustomEvent(String)) returns 0.
	 */
	public static int onCustomEvent(String pEventName, boolean pTiming) {
		if (mEvents != null && pEventName != null) {
			// A timed event returns the ID that endCustomEvent needs; before init, or with a null
			// name, 0 is returned, the same as for an untimed event.
			return mEvents.put(pEventName, null, pTiming);
		}
		return 0;
	}

	/**
	 * Call this function at your custom event
	 *
	 * @param pEventName a unique name, that describes custom event
	 * @param pParams    custom parameters of your event, represented in CustomEventParams.
	 */
	public static void onCustomEvent(String pEventName, CustomEventParams pParams) {
		if (mEvents != null && pEventName != null) {
			mEvents.put(pEventName, pParams, false);
		}
	}

	/**
	 * Call this function at your custom event
	 *
	 * @param pEventName      a unique name, that describes custom event
	 * @param pParams    custom parameters of your event, represented in CustomEventParams.
	 * @param pTiming
	 * If true, event timer started from current time before this method called.
	 * The end time fixed when method endCustomEvent called.
	 * @return If event is timed, returns unique Id needed to correct event fix.
	 * If event is not timed (method onCustomEvent(String, CustomEventParams))
	 * returns 0.
	 */
	public static int onCustomEvent(String pEventName, CustomEventParams pParams, boolean pTiming) {
		if (mEvents != null && pEventName != null) {
			return mEvents.put(pEventName, pParams, pTiming);
		}
		return 0;
	}

	/**
	 * Fires custom event at the end moment and add it to queue.
	 * @param pEventName a unique name, that describes custom event
	 * @param pEventID Event ID received from method onCustomEvent
	 */
	public static void endCustomEvent(String pEventName, int pEventID) {
		if (mEvents != null && pEventName != null) {
			// Closes the timed event matching both name and ID; calls before init or with a null
			// name do nothing.
			mEvents.endCustomEvent(pEventName, pEventID, null);
		}
	}

	/**
	 * Fires custom event at the end moment and add it to queue.
	 * @param pEventName a unique name, that describes custom event
	 * @param pEventID Event ID received from method onCustomEvent
	 * @param pParams    custom parameters of your event, represented in CustomEventParams.
	 */
	public static void endCustomEvent(String pEventName, int pEventID, CustomEventParams pParams) {
		if (mEvents != null && pEventName != null) {
			mEvents.endCustomEvent(pEventName, pEventID, pParams);
		}
	}

	/**
	 * Call this function when the event occurred.
	 *
	 * @param pAmount   parameter describes how much currency was accrued.
	 * @param pReason   parameter describes the reason of this accrual.
	 * @param pCurrency parameter describes the ISO code of in-game currency.
	 */
	public static void onCurrencyAccrual(float pAmount, String pReason, String pCurrency) {
		if (mAccrual != null && pReason != null && pCurrency != null) {
			// Only buffered; the flush job, or the onResume job once the worker address is known,
			// sends it.
			mAccrual.put(pAmount, pReason, pCurrency);
		}
	}

	private static void onUpdateUserData() {
		if (mRequestSender != null) {
			WindowManager vWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			Display vDisplay = vWindowManager.getDefaultDisplay();
			DisplayMetrics vDisplayMetrics = new DisplayMetrics();
			vDisplay.getMetrics(vDisplayMetrics);
			StringBuilder vResolutionSize = new StringBuilder();
			// Resolution is height then width, so a display with heightPixels 1920 and widthPixels
			// 1080 reports 1920x1080.
			vResolutionSize.append(vDisplayMetrics.heightPixels).append("x").append(vDisplayMetrics.widthPixels);
			// Fallback version used only when the package lookup throws NameNotFoundException.
			String vApplicationVersion = "0.5";
			try {
				PackageInfo vPackageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				vApplicationVersion = vPackageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				CustomLog.e(TAG, e.getMessage(), e);
			}
			String vRequest = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_USER_UPDATE, getCurrentUnixTime(), getCurrentLevel(), Locale.getDefault().toString(), Build.MODEL, Build.VERSION.RELEASE, vResolutionSize.toString(), String.valueOf(vDisplayMetrics.densityDpi), UDIDHelper.getMac(mContext), VERSION_SDK, vApplicationVersion);
			mRequestSender.sendRequest(new MelneNorStatRequest(vRequest, true, true), null, null);
		}
	}

	private static void onUserOnlineState() {

		// Unlike the other senders there is no null check; onResume calls it only after init has
		// created the sender.
		String vRequest = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_ONLINE, getCurrentUnixTime(), getCurrentLevel());
		mRequestSender.sendRequest(new MelneNorStatRequest(vRequest, true, true), null, null);
	}

	/**
	 * Call this function when purchase occured.
	 *
	 * @param pPurchaseId          Item ID (in-game).
	 * @param pPurchaseType        Item Type (in-game).
	 * @param pPurchaseAmount      Amount of purchased items.
	 * @param pPurchasePrice       Sum price of purchased items in the event.
	 * @param pPurchasePriceCurrency Purchasing in the game currency.
	 */
	public static void onIngamePurchase(String pPurchaseId, String pPurchaseType, int pPurchaseAmount, float pPurchasePrice, String pPurchasePriceCurrency) {
		if (mPurchases != null && pPurchaseId != null && pPurchaseType != null && pPurchasePriceCurrency != null) {
			// The purchase is buffered under the current level, cast to int.
			mPurchases.put((int) getCurrentLevel(), new MelneNorStatIngamePurchase.MelneNorStatIngamePurchaseData(pPurchaseId, pPurchaseType, pPurchaseAmount, pPurchasePrice, pPurchasePriceCurrency));
		}
	}

	/**
	 * Call this function when player lvl up
	 *
	 * @param pLevel Level player
	 */
	public static void onLevelUp(long pLevel) {
		if (mRequestSender != null) {
			// The level is stored before the request is built, so both the request's level field
			// and its argument carry the new level, and every later request uses it too.
			mValuesForDelayedMetrics.put(DV_CURRENT_LEVEL, pLevel);
			String vRequest = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_LEVELUP, getCurrentUnixTime(), getCurrentLevel(), Long.toString(getCurrentLevel()));
			mRequestSender.sendRequest(new MelneNorStatRequest(vRequest, true, true), null, null);
		}
	}

	/**
	 * Call this function when the tutorial has been completed
	 *
	 * @param pCode Tutorial has been finished
	 */
	public static void onTutorialCompleted(int pCode) {
		if (mRequestSender != null) {
			// The code is sent as given; TUTORIAL_COMPLETED and TUTORIAL_PASSED are the two
			// declared values.
			String vRequest = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_TUTORIAL, getCurrentUnixTime(), getCurrentLevel(), Integer.toString(pCode));
			mRequestSender.sendRequest(new MelneNorStatRequest(vRequest, true, true), null, null);
		}
	}

	/**
	 * You can call this function when fiat currency payment occurred.
	 *
	 * @param pPaymentId              Unique transaction ID.
	 * @param pInAppPrice             Sum price, received by player's payment.
	 * @param pInAppName                   Name of purchased items.
	 * @param pInAppCurrencyISOCode       Purchasing currency.
	 */
	public static void onRealPayment(String pPaymentId, float pInAppPrice, String pInAppName, String pInAppCurrencyISOCode) {
		if (pPaymentId != null && pInAppName != null && pInAppCurrencyISOCode != null && mRequestSender != null) {
			// Price is formatted with String.valueOf(float); any null argument, or a call before
			// init, sends nothing.
			String vRequest = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_REAL_PAYMENT, getCurrentUnixTime(), getCurrentLevel(), pPaymentId, String.valueOf(pInAppPrice), pInAppName, pInAppCurrencyISOCode);
			MelneNorStatRequest vStatRequest = new MelneNorStatRequest(vRequest, true, true);
			mRequestSender.sendRequest(vStatRequest, null, null);
		}
	}

	/**
	 * You can call this function when you'll want to get some data from/with your social network accounts
	 * (Facebook, Twitter, Vk, Google+).
	 *
	 * @param pNetworkName - name of social network.
	 */
	public static void onSocialNetworkConnect(String pNetworkName) {
		if (pNetworkName != null && mRequestSender != null) {
			String vRequest = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_SN_CONNECT, getCurrentUnixTime(), getCurrentLevel(), pNetworkName);
			mRequestSender.sendRequest(new MelneNorStatRequest(vRequest, true, true), null, null);
		}
	}

	/**
	 * You can call this function when you'll want to post some data in your social network accounts
	 * (Facebook, Twitter, Vk, Google+).
	 *
	 * @param pNetworkName social network name
	 * @param pReason      posting reason.
	 */
	public static void onSocialNetworkPost(String pNetworkName, String pReason) {
		if (pNetworkName != null && pReason != null && mRequestSender != null) {
			String vRequest = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_SN_POST, getCurrentUnixTime(), getCurrentLevel(), pNetworkName, pReason);
			mRequestSender.sendRequest(new MelneNorStatRequest(vRequest, true, true), null, null);
		}
	}

	/**
	 * Sends the user's age.
	 *
	 * @param pAge user age
	 */
	public static void setAge(int pAge) {
		if (mRequestSender != null) {
			String vRequest = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_AGE, getCurrentUnixTime(), getCurrentLevel(), String.valueOf(pAge));
			mRequestSender.sendRequest(new MelneNorStatRequest(vRequest, true, true), null, null);
		}
	}

	/**
	 * Sends the user's gender.
	 *
	 * @param pGender gender code (example: 1)
	 */
	public static void setGender(int pGender) {
		if (mRequestSender != null) {
			String vRequest = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_GENDER, getCurrentUnixTime(), getCurrentLevel(), String.valueOf(pGender));
			mRequestSender.sendRequest(new MelneNorStatRequest(vRequest, true, true), null, null);
		}

	}

	/**
	 * You can call this function when user get some techniques for cheating, but haven't been banned.
	 * Sent as "1" for a cheater and "0" otherwise.
	 *
	 * @param pIsCheater (example: false)
	 */
	public static void setCheater(boolean pIsCheater) {
		if (mRequestSender != null) {
			String vRequest = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_CHEATER, getCurrentUnixTime(), getCurrentLevel(), pIsCheater ? "1" : "0");
			mRequestSender.sendRequest(new MelneNorStatRequest(vRequest, true, true), null, null);
		}
	}

	/**
	 * Reports a session only if a resume time was stored. The length is now minus resume, so a
	 * resume at 1000 and a suspend at 1600 gives 600. The record is stamped with the resume time
	 * rather than the current time and goes into storage, which onSuspend saves right after.
	 */
	private static void onGamesessionEvent(int pStartEventID, int pEndEventID) {
		long vLastResumeTime = mValuesForDelayedMetrics.get(DV_RESUME_TIME);
		if (vLastResumeTime > 0) {
			long vLastGameSessionLength = getCurrentUnixTime() - vLastResumeTime;
			String vRequest = MelneNorStatRequestBuilder.buildSignedRequest(METRIC_GAMESESSION, vLastResumeTime, getCurrentLevel(), Long.toString(vLastGameSessionLength), String.valueOf(pStartEventID), String.valueOf(pEndEventID));
			mRequestStorage.add(new MelneNorStatRequest(vRequest, true, true));
		}
	}

	/**
	 * Returns number of requests to server, which were not sent yet.
	 *
	 * @return number of not completed requests
	 */
	public static int getUnsendedRequestCount() {
		// Counts what storage holds now; right after onSuspend this is 0, because storage is
		// cleared after saving, until onResume reloads it.
		return mRequestStorage.size();
	}

	/**
	 * Interface to a local time provider.
	 */
	public interface TimeDelegate{
		public long getCurrentUnixTime();
	}

	/**
	 * When set, every timestamp from getCurrentUnixTime comes from this delegate instead of
	 * CommonHelper's clock.
	 */
	static TimeDelegate timeDelegate = null;

	/**
	 * Setter for timeDelegate.
	 * @see com.elravo.gistat2.MelneNorStat.TimeDelegate TimeDelegate
	 */
	public static void setTimeDelegate(TimeDelegate _timeDelegate){
		timeDelegate = _timeDelegate;
	}

	protected static String getAppKey() {
		return mApplicationKey;
	}

	protected static String getSecretKey() {
		return mApplicationSecretKey;
	}

	protected static String getCustomUDID() {
		return mCustomUDID;
	}

	protected static long getCurrentLevel() {
		Long lLevel = mValuesForDelayedMetrics.get(DV_CURRENT_LEVEL);
		// Returns -1 when the level key is missing from the map.
		return lLevel != null ? lLevel : -1;
	}

	protected static long getCurrentUnixTime() {
		return (timeDelegate != null ? timeDelegate.getCurrentUnixTime() : CommonHelper.getCurrentUnixTime());
	}

	protected static long getCurrentUnixTimeDay() {
		// Whole days since the epoch, so a timestamp of 172800 gives day 2.
		return getCurrentUnixTime() / SEC_PER_DAY;
	}

	protected static MelneNorStatRequestSender getRequestSender() {
		return mRequestSender;
	}

	protected static MelneNorStatRequestStorage getRequestStorage() {
		return mRequestStorage;
	}

	/**
	 * Returns Custom User ID.
	 *
	 * @return Custom User ID.
	 */
	public String getUserUDID() {
		// Instance method; it returns an empty string while no context has been set by init.
		return mContext != null ? UserUDID.getUserUDID(mContext) : "";
	}

	/**
	 * Stores Custom User ID; before init it is kept until init.
	 */
	public static void setUserUDID(final String pUserUDID) {
		// Before init the task is held in PendingTasks; afterwards it runs according to
		// runWhenInitialized, and saving needs the context that init sets.
		mPendingTasks.runWhenInitialized(new Runnable() {
			public void run() {
				UserUDID.setUserUDID(pUserUDID);
				UserUDID.saveCustomUdid(mContext);
			}
		});
	}

	/**
	 * Sets the player's level without a level-up event; before init it is kept until init.
	 */
	public static void setCurrentLevel(final long pLevel) {
		mPendingTasks.runWhenInitialized(new Runnable() {
			public void run() {
				// Changes the level used by later requests without sending a level-up record.
				mValuesForDelayedMetrics.put(DV_CURRENT_LEVEL, pLevel);
			}
		});
	}

	public static boolean isInitialized() {
		return isInited;
	}

	/**
	 * Returns Open UDID.
	 *
	 * @return Open UDID.
	 */
	public static String getOpenUDID() {
		return OpenUDID_manager.getOpenUDID();
	}

	/**
	 * Returns ODIN.
	 *
	 * @return ODIN.
	 */
	public static String getODIN() {
		// Reads through the stored context, so it relies on init having run.
		return ODIN.getODIN1(mContext);
	}

	public static long getLastResumeTime() {
		// Holds 0 outside a session, because onSuspend resets the resume time after reporting.
		return mValuesForDelayedMetrics != null ? mValuesForDelayedMetrics.get(DV_RESUME_TIME) : 1l;

	}

}
