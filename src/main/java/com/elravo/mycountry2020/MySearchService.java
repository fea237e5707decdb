/*
 * Declares a Retrofit endpoint that searches tweets for query q and returns JSON.
 */
package com.elravo.mycountry2020;

import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.GET;
import retrofit.http.Query;

/* package */
interface MySearchService {
    @GET("/1.1/search/tweets.json")
    void get(@Query("q") String q, Callback<JsonObject> cb);
}
