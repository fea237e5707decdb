/*
 * Reads the value stored under the key in argument 0 from GlobalStorageManager for the current
 * host and returns it on callback index 1. The lookup answers through a callback, so the result
 * arrives whenever onResult fires. An empty key sends nothing.
 */
package com.elravo.fzmobile.jsactions;

import android.text.TextUtils;

import com.elravo.fzmobile.fzview.JsCommand;
import com.elravo.fzmobile.fzudid.GlobalStorageManager;

@SuppressWarnings("unused")
public final class UdidRequestController extends JsCommand {
    @Override
    protected int getRequiredArgCount() {
        return 2;
    }

    @Override
    protected void executeCommand() {
        String key = getString(0);
        if (!TextUtils.isEmpty(key)) {
            GlobalStorageManager.getValue(getContext(), getFzView().getHost().toString(), key, new GlobalStorageManager.Callback() {
                @Override
                public void onResult(String key, String value) {
                    callbackString(value, 1);
                }
            });
        }
    }
}
