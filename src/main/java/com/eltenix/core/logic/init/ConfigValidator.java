/*
 * Decides whether SDK setup may proceed. It returns false when the SdkManager is already ready, or
 * when the context, app key or secret key is missing or empty, or when the API level is below 14.
 */
package com.eltenix.core.logic.init;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class ConfigValidator {

    public boolean validateConfig(Context context, String appKey, String secretKey, SdkManager sdk) {
        // An already-ready SDK is refused without a log line. The other failures each log their
        // reason.
        if (sdk != null && sdk.isReady())
            return false;

        if (context == null) {
            Log.e("ElteNix", "Context is null");
            return false;
        } else if (appKey == null || appKey.equals("")) {
            Log.e("ElteNix", "Application key is null or empty");
            return false;
        } else if (secretKey == null || secretKey.equals("")) {
            Log.e("ElteNix", "Secret key is null or empty");
            return false;
        }

        if (android.os.Build.VERSION.SDK_INT < 14) {
            Log.e("ElteNix", "Android API version < 14. SDK take off.");
            return false;
        }

        return true;
    }
}
