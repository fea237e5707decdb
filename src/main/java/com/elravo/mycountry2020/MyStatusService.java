/*
 * Declares Retrofit endpoints for the user timeline, mentions, posting a status with a reply
 * target and media ids, and retweeting, each replying through a Twitter SDK Callback.
 */
package com.elravo.mycountry2020;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/* package */
interface MyStatusService {
    @GET("/1.1/statuses/user_timeline.json")
    void get(Callback<JsonArray> cb);

    @GET("/1.1/statuses/mentions_timeline.json")
    void getmentions(Callback<JsonArray> cb);
    
    @POST("/1.1/statuses/update.json")
    void tweet(@Query("status") String status, @Query("in_reply_to_status_id") Long inReplyToStatusId,
               @Query("media_ids") String mediaIds, Callback<JsonObject> cb);

    /**
     * tweetId is sent as the "id" query, while params fills the {tweet_id} path segment.
     */
    @POST("/1.1/statuses/retweet/{tweet_id}.json")
    void retweet(@Query("id") Long tweetId, @Path("tweet_id") String params, Callback<JsonObject> cb);
}
