/*
 * Logs the device in to the host's init endpoint, either once through login or repeatedly through
 * start, on a background thread, until it succeeds or stop is called. login builds device and game
 * parameters, signs them with the consumer secret, sends a GET and returns the data object of the
 * JSON answer, storing any new fzudid along the way. start reports each failure to the callback,
 * then waits on retryLock with a doubling delay; retryNow and stop end that wait early. The fields
 * cancelled, retryDelayMs and loginThread are shared between the caller's thread and the login
 * thread.
 */
package com.elravo.fzmobile.service;

import android.content.Context;
import android.text.TextUtils;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.ApiException;
import com.elravo.fzmobile.exceptions.FzUdidException;
import com.elravo.fzmobile.utils.DeviceInfo;
import com.elravo.fzmobile.http.HeaderList;
import com.elravo.fzmobile.http.HttpException;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpResponse;
import com.elravo.fzmobile.http.HttpStatus;
import com.elravo.fzmobile.http.NameValue;
import com.elravo.fzmobile.fzsecurity.SignatureParam;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUDIDManager;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginManager {
    /**
     * onStart runs once per start, on the login thread. onError runs once per failed attempt, and
     * onSuccess once, after which the thread ends.
     */
    public interface LoginCallback {
        void onSuccess(JSONObject data);
        void onError(Exception ex);
        void onStart();
    }

    /**
     * Retry delays run 4000, 8000, 16000 and 32000 ms, then stay at this cap, since 64000 is cut
     * to 50000.
     */
    private static final long MAX_RETRY_DELAY_MS = 50000;
    private static final long INITIAL_RETRY_DELAY_MS = 4000;
    private static final String INIT_PATH = "/v2/init";

    /**
     * Volatile so that a stop from another thread is seen by the login loop at its next check.
     */
    private volatile boolean cancelled = false;
    private final Logger LOG = Logger.getLogger("LoginManager");
    private final Context context;
    /**
     * The monitor the login thread waits on between attempts; retryNow and stop notify it to cut
     * the wait short.
     */
    private final Object retryLock = new Object();
    private final GameValuesProvider gameValuesProvider;
    /**
     * Null until start and again after a success; stop does nothing while it is null.
     */
    private Thread loginThread = null;
    private long retryDelayMs = INITIAL_RETRY_DELAY_MS;

    private static final String DEVICE_MODEL_KEY = "deviceModel";
    private static final String LANGUAGE_KEY = "language";
    private static final String LOCALE_KEY = "locale";
    private static final String OS_VERSION_KEY = "osVersion";
    private static final String SDK_VERSION_KEY = "sdkVersion";
    private static final String OS_KEY = "os";
    private static final String OS_ANDROID_VALUE = "android";
    private static final String FZUDID_KEY = "fzudid";
    private static final String ADVERT_ID_KEY = "advertId";
    private static final String ANDROID_ID_KEY = "androidId";
    private static final String DENSITY_KEY = "density";
    private static final String CONSUMER_KEY_KEY = "consumerKey";
    private static final String SIG_KEY = "sig";
    private static final String SUPPORT_ID_KEY = "supportId";
    private static final String GAME_VERSION_KEY = "gameVersion";
    private static final String PLAYER_LEVEL_KEY = "playerLevel";

    /**
     * Both arguments are checked at once, so a bad caller fails at construction rather than later
     * on the login thread.
     */
    public LoginManager(Context context, GameValuesProvider gameValuesProvider) {
        if (context == null) throw new NullPointerException("context must not be null");
        if(gameValuesProvider == null) throw new NullPointerException("gameValuesProvider must not be null");
        this.context = context;
        this.gameValuesProvider = gameValuesProvider;
    }

    /**
     * Converts the parameters to SignatureParam and signs them with the consumer secret. Any
     * Exception or Error, and a result equal to the string "null", yield null, which login treats
     * as a failed attempt and retries.
     */
    private String sign(List<NameValue> params) {
        Signer signer = new Signer();
        List<SignatureParam> listParams = new ArrayList<SignatureParam>();
        for (NameValue param : params) {
            listParams.add(new SignatureParam(param.getName(), param
                    .getValue()));
        }

        String sign;

        try {
            sign = signer.sign(listParams, gameValuesProvider.getConsumerSecret());
            if ("null".equals(sign)) {
                sign = null;
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to sign request", e);
            sign = null;
        } catch (Error e) {
            LOG.log(Level.WARNING, "Failed to sign request", e);
            sign = null;
        }

        return sign;
    }

    private List<NameValue> buildParams() {

        // A mutable list, because login appends the signature after signing.
        List<NameValue> params = new LinkedList<NameValue>();
        params.add(new NameValue(DEVICE_MODEL_KEY, DeviceInfo.getModel()));
        params.add(new NameValue(LANGUAGE_KEY, DeviceInfo.getLanguage()));
        params.add(new NameValue(LOCALE_KEY, DeviceInfo.getLocale()));
        params.add(new NameValue(OS_VERSION_KEY, DeviceInfo
                .getOsVersion()));
        params.add(new NameValue(SDK_VERSION_KEY, String
                .valueOf(Constants.VERSION)));
        params.add(new NameValue(OS_KEY, OS_ANDROID_VALUE));

        // The advertising id is preferred; the Android id is sent only when no advertising id is
        // available, so never both.
        String advertId = DeviceInfo.getAdvertId(context);
        if (!TextUtils.isEmpty(advertId)) {
            params.add(new NameValue(ADVERT_ID_KEY, advertId));
        } else {
            String androidId = DeviceInfo.getAndroidId(context);
            if (!TextUtils.isEmpty(androidId)) {
                params.add(new NameValue(ANDROID_ID_KEY,
                        androidId));
            }
        }

        // fzudid and supportId are added only when non-empty. Consumer key, game version and
        // player level are always added, even when null.
        String fzudid = DeviceInfo.getFzudid();
        if (!TextUtils.isEmpty(fzudid)) {
            params.add(new NameValue(FZUDID_KEY, fzudid));
        }

        String supportId = gameValuesProvider.getSupportId();
        if (!TextUtils.isEmpty(supportId)) {
            params.add(new NameValue(SUPPORT_ID_KEY, supportId));
        }

        // densityDpi is the screen's dots-per-inch bucket, sent as a decimal string.
        String density = String.valueOf(context.getResources()
                .getDisplayMetrics().densityDpi);
        params.add(new NameValue(DENSITY_KEY, density));

        params.add(new NameValue(CONSUMER_KEY_KEY, gameValuesProvider.getConsumerKey()));
        params.add(new NameValue(GAME_VERSION_KEY, gameValuesProvider.getGameVersion()));
        params.add(new NameValue(PLAYER_LEVEL_KEY, gameValuesProvider.getPlayerLevel()));
        return params;
    }

    public JSONObject login(URI host) throws ApiException, HttpException,
            IOException {
        // login checks the host itself; start instead checks it on each attempt and reports
        // through the callback.
        if (host == null) throw new NullPointerException("host must not be null");
        List<NameValue> params = buildParams();

        // Each failed signing sleeps i*200 ms: 200, 400, up to 2200 ms after the eleventh failure.
        // Then ApiException ends the login, after 13200 ms of waiting in total.
        int i = 0;
        String sig = null;
        // signing may fail temporarily, retry with a growing pause
        while ((sig = sign(params)) == null) {
            i++;
            long delay = i * 200;

            try {
                Thread.sleep(delay);
                if (i > 10) {
                    throw new ApiException(
                            Constants.ERROR_CODE_SIGNATURE_DECRYPT,
                            "Signature con't be decrypted");
                }
            } catch (InterruptedException e) {

            }
        }
        // sig is appended after signing, so it is not among the signed values.
        params.add(new NameValue(SIG_KEY, sig));
        String url = host.resolve(INIT_PATH).toString();
		// get returns the finished response, so login blocks the calling thread for the whole
		// request.
		HttpResponse response = HttpManager.getInstance().get(url, params, new HeaderList());

        // Any status other than OK, including network and unexpected errors, becomes an
        // ApiException carrying response.code.
        if (response.status != HttpStatus.OK) {
            String message = MessageFormat.format(
                    "Http error ({0}) occured while trying to login ", response.code);
            throw new ApiException(response.code, message);
        }

        JSONObject object = null;
        // An empty body makes login return null instead of failing.
        if (!response.body.equals("")) {
            try {
                object = new JSONObject(response.body);
                if (object.has("fzudid")) {
                    String udid = object.getString("fzudid");
                    try {
                        String savedFzUdid = FzUDIDManager.getUdid();
                        // A different fzudid from the server replaces the saved one; FzUDIDManager
                        // failures are ignored, so the login still succeeds.
                        if (udid != null && !udid.equals(savedFzUdid)) {
                            FzUDIDManager.storeUdid(context, udid, host);
                        }
                    } catch (FzUdidException ignored) {
                    }
                }
                // Only the data member is returned; optJSONObject gives null when it is missing or
                // not an object.
                object = object.optJSONObject("data");
            } catch (JSONException e) {
                // Malformed JSON becomes an ApiException with ERROR_CODE_JSON_WRONG.
                throw new ApiException(Constants.ERROR_CODE_JSON_WRONG,
                        e.getMessage());
            }
        }
        return object;
    }

    public void retryNow() {
        // The thread doubles this value after its wait, so the attempt woken here is followed by
        // an 8000 ms pause, not 4000.
        retryDelayMs = INITIAL_RETRY_DELAY_MS;
        synchronized (retryLock) {
            retryLock.notifyAll();
        }
    }

    public void start(final URI host, final LoginCallback callback) {
        // Reset first, so a manager that was stopped can be started again.
        cancelled = false;

        loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }

                // Each start begins again from the initial delay.
                retryDelayMs = INITIAL_RETRY_DELAY_MS;
                LOG.log(Level.INFO, "[INIT] Connecting");
                while (!cancelled) {
                    try {
                        // A missing host is reported as an ApiException and retried like any other
                        // failure, so the loop keeps going until stop.
                        if (host == null || host.toString().length() == 0) {
                            throw new ApiException(
                                    Constants.ERROR_CODE_HOST_NOT_FOUND,
                                    "Host not specified");
                        }
                        // Without fzudid support, a login needs an advertising id or an Android
                        // id; with neither, the attempt fails as bad data.
                        if (!FzUDIDManager.enabled &&
                                DeviceInfo.getAdvertId(context) == null &&
                                DeviceInfo.getAndroidId(context) == null) {
                            throw new ApiException(
                                    Constants.ERROR_CODE_DATA_WRONG,
                                    "Failed to authorize, because fzudid not supported and udid is null");
                        }
                        LOG.log(Level.FINE, "Trying to log in");

                        JSONObject data = login(host);

                        if (callback != null) {
                            callback.onSuccess(data);
                        }
                        LOG.log(Level.INFO, "[INIT] Connected");
                        // Clearing loginThread makes a later stop do nothing.
                        loginThread = null;
                        return;
                    } catch (IOException e) {
                        if (callback != null) {
                            callback.onError(new ApiException(
                                    Constants.ERROR_CODE_IO,
                                    "I/O error " + e.getMessage()));
                        }
                        LOG.log(Level.WARNING, MessageFormat.format(
                                "Failed to authorize due to error: {0}",
                                e.getMessage()), e);
                    } catch (ApiException e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                        LOG.log(Level.WARNING, MessageFormat.format(
                                "Failed to authorize due to error: {0}",
                                e.getMessage()), e);
                    } catch (HttpException e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                        LOG.log(Level.WARNING, MessageFormat.format(
                                "Failed to authorize due to error: {0}",
                                e.getMessage()), e);
                    }

                    synchronized (retryLock) {
                        try {
                            // Waits at most retryDelayMs, and notifyAll from retryNow or stop ends
                            // the wait early. An interrupt is only logged, and the next attempt
                            // follows at once.
                            retryLock.wait(retryDelayMs);
                        } catch (InterruptedException e) {
                            LOG.log(Level.SEVERE,
                                    "Can't pause login attempt");
                        }
                    }

                    // Doubled after every wait, for example from 4000 to 8000, and capped at
                    // 50000.
                    retryDelayMs = Math.min(retryDelayMs * 2,
                            MAX_RETRY_DELAY_MS);
                }
            }
        });

        loginThread.start();
    }

    public void stop() {
        if (loginThread != null) {
            // The loop sees this at its next check; an attempt already running finishes first, and
            // its callback still fires.
            cancelled = true;
            // Wakes the thread if it waits between retries, so that it ends now
            synchronized (retryLock) {
                retryLock.notifyAll();
            }
        }
    }

}
