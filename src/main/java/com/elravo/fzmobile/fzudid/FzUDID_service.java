/*
 * Bound service exposing this app's preferences to other apps through a raw Binder protocol. A
 * caller writes a nonce, an operation code and then arguments. The binder echoes the nonce and
 * then returns a per-host global value for get, writes or removes one for set, and returns the
 * fzudid stored for the host for any other code. The host comes from the binding intent, so each
 * binding serves one host.
 */
package com.elravo.fzmobile.fzudid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elravo.fzmobile.utils.DeviceInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class FzUDID_service extends Service {

    /**
     * Operation codes read as the second int of a transaction; any other value takes the fzudid
     * branch.
     */
    public static final int TRANSACTION_GET = 1001;
    public static final int TRANSACTION_SET = 1002;

    public static final String EXTRA_ACTION_NAME = "action_name";
    public static final String EXTRA_FZUDID_HOST = "fzudid_host";
    public static final String ACTION_GET_FZUDID = "com.elravo.fzmobile.GETFZUDID";

    /**
     * Only intents with ACTION_GET_FZUDID get the storage binder; any other action binds to a
     * plain Binder that handles no requests here.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (ACTION_GET_FZUDID.equals(intent.getAction())) {
            return new GlobalStorageBinder(this, intent);
        } else {
            return new Binder();
        }
    }

    /**
     * Delegates to FzUDIDManager.getUdid, so it throws until the manager has initialized.
     */
    public static final String getUDID() throws Exception {
        return FzUDIDManager.getUdid();
    }

    public static final String getUDIDOnReady() {
        return DeviceInfo.getReadyUdid();
    }

    private static class GlobalStorageBinder extends Binder {

        private final SharedPreferences prefs;
        private final String host;
        private final String packageName;

        public GlobalStorageBinder(Context context, Intent intent) {
            packageName = context.getPackageName();
            prefs = context.getSharedPreferences(FzUDIDManager.PREFS_NAME, MODE_PRIVATE);
            // Fixed for the lifetime of this binder; every key it reads or writes is scoped by
            // this value.
            host = intent.getStringExtra(EXTRA_FZUDID_HOST);
        }

        /**
         * A host whose hashCode is 255 and key "k" give "global:ff:k", kept apart from the
         * "fzudid:" keys.
         */
        private String storageKey(@NonNull String key) {
            return "global:" + Integer.toHexString(host.hashCode()) + ":" + key;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // The nonce is echoed before anything else, so the caller can check the reply before
            // reading its value.
            reply.writeInt(data.readInt());
            switch (data.readInt()) {
                case TRANSACTION_GET: {
                    String key = data.readString();
                    // An empty key writes nothing after the nonce.
                    if (!TextUtils.isEmpty(key)) {
                        // The caller supplies the default, so a missing key returns whatever the
                        // caller sent.
                        String defaultValue = data.readString();
                        String storedValue = prefs.getString(storageKey(key), defaultValue);
                        Logger.getLogger("GlabalStorageManager").log(Level.FINE, "Get global application " + packageName + " value " + key + " = " + storedValue);
                        reply.writeString(storedValue);
                    }
                    break;
                }
                case TRANSACTION_SET: {
                    String key = data.readString();
                    if (!TextUtils.isEmpty(key)) {
                        String value = data.readString();
                        // A null value removes the entry; apply writes asynchronously.
                        if (value == null) {
                            prefs.edit().remove(storageKey(key)).apply();
                        } else {
                            prefs.edit().putString(storageKey(key), value).apply();
                        }
                        Logger.getLogger("GlabalStorageManager").log(Level.FINE, "Set global application " + packageName + " value " + key + " = " + value);
                    }
                    break;
                }
                default: {
                    /*
                     * Any other operation returns the fzudid stored for the host
                     */
                    String storedValue = prefs.getString(FzUDIDManager.prefixedKey(host), null);
                    Logger.getLogger("FzUDID_manager").log(Level.FINE, "Loading fzudid from " + packageName + " store " + storedValue);
                    reply.writeString(storedValue);
                    break;
                }
            }
            // Returning true reports every code as handled, including unknown ones.
            return true;
        }
    }
}
