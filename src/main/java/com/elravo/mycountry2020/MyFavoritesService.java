/*
 * Declares Retrofit endpoints for Twitter API 1.1 favorites to list, create and destroy them, each
 * giving its JSON reply asynchronously through a Twitter SDK Callback.
 */
package com.elravo.mycountry2020;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/* package */
interface MyFavoritesService {
    @GET("/1.1/favorites/list.json")
    void get(Callback<JsonArray> cb);

    @POST("/1.1/favorites/create.json")
    void favorite(@Query("id") Long id, Callback<JsonObject> cb);

    @POST("/1.1/favorites/destroy.json")
    void unfavorite(@Query("id") Long id, Callback<JsonObject> cb);

}
