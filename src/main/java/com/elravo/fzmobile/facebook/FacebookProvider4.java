package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public class FacebookProvider4 implements FacebookProvider
{
    // Authorization is not supported by this provider; it always reports an error.
    @Override
    public void authorize(Activity act, String applicationId, List<String> permissions, FacebookCallback callback) {
        callback.onError();
    }

    /**
     * Does nothing, since authorize here starts no activity.
     */
    @Override
    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public String getAccessToken() {
        // Always null: authorize never succeeds here, so no token is ever obtained.
        return null;
    }

}
