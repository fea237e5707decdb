/*
 * Single shared client behind the anti-cheat entry points. verifyTime compares the clock with a
 * time saved in the app's shared preferences; the payment methods first load the server url, app
 * key, secret key and udid from static fields of MelneNorStat by reflection, cache them here, then
 * send a verify request built by D2DSDKRequests and map the reply through D2DSDKResponses. Each
 * public verify method checks that the MelneNorStat class loads before anything else, and the
 * getters are read while the request is built, so baseCheck must succeed first.
 */
package com.melnenor.anticheat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melnenor.network.D2DAsyncTask;
import com.melnenor.network.D2DRequest;
import com.melnenor.network.D2DResponse;
import com.melnenor.network.D2DResponseListener;
import com.elravo.gistat2.MelneNorStat;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutionException;

enum D2DAntiCheaterSDKClient {

    INSTANCE;

    /**
     * Cached values start empty so baseCheck fetches them on first use; once non-empty they are
     * kept and never fetched again.
     */
    private String currentServerUrl = "";
    private String appKey = "";
    private String appSecretKey = "";
    private String udid = "";

    D2DAntiCheaterSDKClient() {
    }

    /**
     * Every public call looks up the class by name before MelneNorStat is used, so a missing main
     * SDK is reported as NoMainSdkException.
     */
    private boolean mainSdkCheck() {
        // Class.forName also initializes the class, so the first check runs MelneNorStat's static
        // initializers.
        try {
            Class.forName("com.elravo.gistat2.MelneNorStat");
            return true;

        } catch (ClassNotFoundException e) {
            Log.e("D2DAntiCheaterSDK", "Main sdk does not found. Please, add it and try again");

            return false;
        }
    }

    /**
     * The saved time defaults to the current time, so the first call is VALID. The current time is
     * stored before comparing, so one backward jump is reported once: saved 1000, now 900 gives
     * INVALID and saves 900, and a later 950 is VALID again.
     */
    public D2DTimeVerifyingStatus verifyTime(Context context) throws NoMainSdkException {
        if (!mainSdkCheck()) {
            throw new NoMainSdkException("Couldn't find main MelneNor sdk. Please add it first.");
        }

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        long currentTime = D2DCommonUtils.getUnixTime();
        long checkTime = prefs.getLong("d2dchecktime", currentTime);

        // commit writes synchronously, so the new time is stored before the result is returned.
        prefs.edit().putLong("d2dchecktime", currentTime).commit();

        return currentTime >= checkTime ? D2DTimeVerifyingStatus.VALID : D2DTimeVerifyingStatus.INVALID;
    }

    /**
     * Fills the cached values from MelneNorStat in a fixed order: url, app key, secret key, udid. A
     * value is fetched only while it is null or empty. The check stops at the first value that
     * stays empty, so the later ones are not fetched.
     */
    private boolean baseCheck() {
        if (currentServerUrl == null || currentServerUrl.length() == 0) {
            currentServerUrl = obtainCurrentServerUrl();
            if (currentServerUrl == null || currentServerUrl.length() == 0) {
                Log.e("AntiCheaterSDK ERROR", "Couldn't obtain server url. Initialize main sdk first.");
                return false;
            }
        }

        if (appKey == null || appKey.length() == 0) {
            appKey = obtainAppKey();
            if (appKey == null || appKey.length() == 0) {
                Log.e("AntiCheaterSDK ERROR", "Couldn't obtain app key. Initialize main sdk first.");
                return false;
            }
        }

        if (appSecretKey == null || appSecretKey.length() == 0) {
            appSecretKey = obtainAppSecretKey();
            if (appSecretKey == null || appSecretKey.length() == 0) {
                Log.e("AntiCheaterSDK ERROR", "Couldn't obtain app secret key. Initialize main sdk first.");
                return false;
            }
        }

        if (udid == null || udid.length() == 0) {
            udid = obtainUDID();
            if (udid == null || udid.length() == 0) {
                Log.e("AntiCheaterSDK ERROR", "Couldn't obtain udid. Initialize main sdk first.");
                return false;
            }
        }

        return true;
    }

    /**
     * Blocks the caller on task.get until the request finishes. An interruption or execution
     * failure leaves response null, which becomes INTERNAL_ERROR, as does a failed baseCheck.
     */
    public D2DPaymentVerifyingStatus verifyPayment(String receipt, String signature, String publicKey) throws NoMainSdkException {
        if (!mainSdkCheck()) {
            throw new NoMainSdkException("Couldn't find main MelneNor sdk. Please add it first.");
        }

        if (!baseCheck()) {
            return D2DPaymentVerifyingStatus.INTERNAL_ERROR;
        }

        D2DRequest request = D2DSDKRequests.makeVerifyPaymentRequest(receipt, signature, publicKey);
        D2DAsyncTask task = new D2DAsyncTask(null);
        task.execute(request);

        D2DResponse response = null;
        try {
            response = task.get();

        } catch (InterruptedException e) {
            e.printStackTrace();

        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return response != null ? D2DSDKResponses.parseVerifyResponse(response.getResponse()) : D2DPaymentVerifyingStatus.INTERNAL_ERROR;
    }

    /**
     * A failed baseCheck reports INTERNAL_ERROR to the listener on the calling thread before
     * returning; a transport failure reports SERVER_ERROR, and a reply is parsed as in the
     * synchronous call. A null listener is told nothing.
     */
    public void verifyPaymentAsync(final String receipt, final String signature, final String publicKey, final D2DOnVerifyListener listener) throws NoMainSdkException {
        if (!mainSdkCheck()) {
            throw new NoMainSdkException("Couldn't find main MelneNor sdk. Please add it first.");
        }

        if (!baseCheck()) {
            if (listener != null) {
                listener.onVerify(D2DPaymentVerifyingStatus.INTERNAL_ERROR);
            }
            return;
        }

        D2DResponseListener responseListener = new D2DResponseListener() {
            @Override
            public void onSuccess(D2DResponse result) {
                if (listener != null) {
                    D2DPaymentVerifyingStatus status = D2DSDKResponses.parseVerifyResponse(result.getResponse());
                    listener.onVerify(status);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.e("D2D Send Request Error", "Code: " + errorCode + "; Message: " + message);

                if (listener != null) {
                    listener.onVerify(D2DPaymentVerifyingStatus.SERVER_ERROR);
                }
            }
        };


        D2DRequest request = D2DSDKRequests.makeVerifyPaymentRequest(receipt, signature, publicKey);
        D2DAsyncTask task = new D2DAsyncTask(responseListener);
        task.execute(request);
    }

    /**
     * Reads the static WORKER_SERVER_URL and appends "/web/?" when it is non-empty. A missing
     * field or access failure is printed and leaves "", which makes baseCheck fail.
     */
    private String obtainCurrentServerUrl() {
        String url = "";
        try {
            Field urlField = MelneNorStat.class.getDeclaredField("WORKER_SERVER_URL");
            urlField.setAccessible(true);

            url = (String) urlField.get(null);
            if (url != null && url.length() > 0) {
                url += "/web/?";
            }

        } catch (NoSuchFieldException e) {
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            e.printStackTrace();

        }

        return url;
    }

    /**
     * Reads the private static mApplicationKey the same way; a failed lookup returns "", and a
     * null field value is returned as null, both of which make baseCheck fail.
     */
    private String obtainAppKey() {
        String key = "";

        try {
            Field appKeyField = MelneNorStat.class.getDeclaredField("mApplicationKey");
            appKeyField.setAccessible(true);

            key = (String) appKeyField.get(null);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            e.printStackTrace();

        }

        return key;
    }

    /**
     * Same lookup for mApplicationSecretKey.
     */
    private String obtainAppSecretKey() {
        String key = "";

        try {
            Field appKeyField = MelneNorStat.class.getDeclaredField("mApplicationSecretKey");
            appKeyField.setAccessible(true);

            key = (String) appKeyField.get(null);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            e.printStackTrace();

        }

        return key;
    }

    /**
     * Same lookup for mCustomUDID.
     */
    private String obtainUDID() {
        String udid = "";

        try {
            Field udidField = MelneNorStat.class.getDeclaredField("mCustomUDID");
            udidField.setAccessible(true);

            udid = (String) udidField.get(null);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            e.printStackTrace();

        }

        return udid;
    }

    /**
     * Read by D2DSDKRequests; these hold empty strings until baseCheck has filled them.
     */
    public String getCurrentServerUrl() {
        return currentServerUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecretKey() {
        return appSecretKey;
    }

    public String getUdid() {
        return udid;
    }
}
