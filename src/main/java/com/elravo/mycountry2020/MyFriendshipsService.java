/*
 * Declares Retrofit endpoints that follow or unfollow a Twitter user by screen name, each
 * returning JSON through a Callback.
 */
package com.elravo.mycountry2020;

import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.POST;
import retrofit.http.Query;

/* package */
interface MyFriendshipsService {
    /**
     * The second argument fills the "follow" query parameter.
     */
    @POST("/1.1/friendships/create.json")
    void follow(@Query("screen_name") String screen_name, @Query("follow") String params, Callback<JsonObject> cb);

    @POST("/1.1/friendships/destroy.json")
    void unfollow(@Query("screen_name") String screen_name, Callback<JsonObject> cb);

}
