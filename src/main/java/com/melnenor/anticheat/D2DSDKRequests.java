/*
 * Builds the payment check request in two steps: a GET build gives a URL carrying f, id and uid,
 * with the secret handed to the builder under "s", then that URL is reused for a POST whose only
 * parameter, with an empty name, is a JSON body holding platform, receipt, sig and key. It reads
 * the cached values of D2DAntiCheaterSDKClient, so baseCheck must have filled them first.
 */
package com.melnenor.anticheat;

import com.melnenor.network.D2DHttpMethod;
import com.melnenor.network.D2DRequest;
import com.melnenor.network.D2DRequestBuilder;

import org.json.JSONObject;

/**
 * Static class with methods for creating D2DRequest objects.
 */
class D2DSDKRequests {

    /**
     * Create D2DRequest object for payment validation.
     */
    public static D2DRequest makeVerifyPaymentRequest(String receipt, String signature, String publicKey) {
        String secret = D2DAntiCheaterSDKClient.INSTANCE.getAppSecretKey();

        D2DRequestBuilder builder = new D2DRequestBuilder(D2DAntiCheaterSDKClient.INSTANCE.getCurrentServerUrl());
        builder.addParam("f", "check_receipt");
        builder.addParam("id", D2DAntiCheaterSDKClient.INSTANCE.getAppKey());
        builder.addParam("uid", D2DAntiCheaterSDKClient.INSTANCE.getUdid());
        String fittingUrl = builder.build(D2DHttpMethod.GET, "s", secret).getUrl();

        JSONObject postData = new JSONObject();

        try {
            postData.put("platform", "android");
            postData.put("receipt", receipt);
            postData.put("sig", signature);
            postData.put("key", publicKey);

        } catch (Exception e) {}

        D2DRequestBuilder postDataBuilder = new D2DRequestBuilder(fittingUrl);
        postDataBuilder.addParam("", postData.toString());
        D2DRequest request = postDataBuilder.build(D2DHttpMethod.POST);

        return request;
    }

}
