/*
 * Maps the server's JSON reply to a payment status.
 */
package com.melnenor.anticheat;

import org.json.JSONException;
import org.json.JSONObject;

/* package */class D2DSDKResponses {

    /**
     * Text that is not a JSON object gives INTERNAL_ERROR. A missing status defaults to 3, which,
     * like any code other than 0, 1 or 2, also gives INTERNAL_ERROR; 0 is VALID, 1 INVALID and 2
     * SERVER_ERROR.
     */
    public static D2DPaymentVerifyingStatus parseVerifyResponse(String response) {
        JSONObject json = null;

        try {
            json = new JSONObject(response);

        } catch (JSONException e) {
            e.printStackTrace();
            return D2DPaymentVerifyingStatus.INTERNAL_ERROR;
        }

        int status = json.optInt("status", 3);

        D2DPaymentVerifyingStatus result;
        switch (status) {
            case 0:
                result = D2DPaymentVerifyingStatus.VALID;
                break;
            case 1:
                result = D2DPaymentVerifyingStatus.INVALID;
                break;
            case 2:
                result = D2DPaymentVerifyingStatus.SERVER_ERROR;
                break;
            default:
                result = D2DPaymentVerifyingStatus.INTERNAL_ERROR;
        }

        return result;
    }

}
