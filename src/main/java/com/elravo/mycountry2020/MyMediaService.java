/*
 * Declares a multipart Retrofit endpoint that posts a status with one attached media part,
 * replying asynchronously with JSON.
 */
package com.elravo.mycountry2020;

import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedInput;

/* package */
interface MyMediaService {
    @Multipart
    @POST("/1.1/statuses/update_with_media.json")
    void upload(@Part("status") String status, @Part("in_reply_to_status_id") Long inReplyToId,
                @Part("media[]") TypedInput media, Callback<JsonObject> cb);
}
