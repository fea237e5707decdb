package com.melnenor.anticheat;

import android.content.Context;

/**
 * Entry point for anti-cheater functionality. Use it for time and payment validation.
 *
 * @see com.melnenor.anticheat.D2DPaymentVerifyingStatus
 * @see com.melnenor.anticheat.D2DTimeVerifyingStatus
 */
public class D2DAntiCheaterSDK {

    /**
     * Compare current save time with the last save time to control situation where
     * user tries to manipulate his device time.
     *
     * @param context Application context for preferences.
     * @return Status of time validation.
     * @see com.melnenor.anticheat.D2DTimeVerifyingStatus
     */
    public static D2DTimeVerifyingStatus verifyTime(Context context) throws NoMainSdkException {
        // Delegates to the single client instance. Throws NoMainSdkException when the MelneNorStat
        // class cannot be loaded by name.
        return D2DAntiCheaterSDKClient.INSTANCE.verifyTime(context);
    }

    /**
     * Validate payment receipt on the server and return synchronously payment validation status.
     * This method makes http call so please avoid executing it on UI thread.
     *
     * @param receipt Receipt from payment response.
     * @param signature Signature from payment response.
     * @param publicKey Public key of your app.
     * @return Payment validation status.
     * @see com.melnenor.anticheat.D2DPaymentVerifyingStatus
     */
    public static D2DPaymentVerifyingStatus verifyPayment(String receipt, String signature, String publicKey) throws  NoMainSdkException {
        // Blocks the calling thread until the request task finishes. An interrupted or failed wait
        // returns INTERNAL_ERROR instead of throwing.
        return D2DAntiCheaterSDKClient.INSTANCE.verifyPayment(receipt, signature, publicKey);
    }

    /**
     * Validate payment receipt on the server and return asynchronously payment validation status.
     *
     * @param receipt Receipt from payment response.
     * @param signature Signature from payment response.
     * @param publicKey Public key of your app.
     * @param listener Listener for getting response.
     */
    public static void verifyPaymentAsync(String receipt, String signature, String publicKey, D2DOnVerifyListener listener) throws  NoMainSdkException {
        // The listener may be null, in which case the result is dropped. If the server url, app
        // key, secret key or udid cannot be obtained, INTERNAL_ERROR is reported to the listener
        // at once.
        D2DAntiCheaterSDKClient.INSTANCE.verifyPaymentAsync(receipt, signature, publicKey, listener);
    }
}
