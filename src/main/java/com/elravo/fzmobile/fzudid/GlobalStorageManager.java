/*
 * Reads or writes a host-scoped global value across all installed apps offering the fzudid
 * service, using the binder protocol of FzUDID_service. Each static call creates a one-shot
 * instance. It binds to the queued services one at a time, sends one transaction and unbinds
 * before moving on. A get stops at the first non-null value and, if that value came from another
 * app, copies it into this app's own service before the callback fires. A set writes to every
 * service.
 */
package com.elravo.fzmobile.fzudid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GlobalStorageManager implements ServiceConnection {

    /**
     * Called once, when the queue is exhausted, with the key and the final value, or null if no
     * service had one.
     */
    public static interface Callback {
        void onResult(String key, String value);
    }

    private final Context context;
    private final String key;
    private final Random random = new Random();
    private final Logger logger = Logger.getLogger("GlobalStorageManager");

    private String value = null;
    private String host = null;
    /**
     * Snapshot of matching services taken at construction; services installed later are not
     * included.
     */
    private Queue<ResolveInfo> pendingServices;
    /**
     * Zero means idle. A get can change to TRANSACTION_SET partway through to copy a found value.
     */
    private int operation = 0;
    private Callback callback = null;

    public static void getValue(@NonNull Context context, @NonNull String host, @NonNull String key, Callback callback) {
        new GlobalStorageManager(context, host, key).requestGet(callback);
    }

    /**
     * No callback, so completion is not reported; the value is written to every matching service
     * in turn.
     */
    public static void setValue(@NonNull Context context, @NonNull String host, @NonNull String key, String value) {
        new GlobalStorageManager(context, host, key).requestSet(value);
    }

    private GlobalStorageManager(@NonNull Context context, @NonNull String host, @NonNull String key) {
        this.context = context;
        pendingServices = new LinkedList<ResolveInfo>(context.getPackageManager().queryIntentServices(new Intent(FzUDID_service.ACTION_GET_FZUDID), 0));
        this.key = key;
        this.host = host;
    }

    public void requestGet(@Nullable Callback callback) {
        // Only the first request on an instance runs, because operation never returns to zero.
        if (operation == 0) {
            // Clearing value matters because it is sent as the default in get transactions, so
            // absent keys come back null.
            this.value = null;
            this.operation = FzUDID_service.TRANSACTION_GET;
            this.callback = callback;
            bindNextService();
        }
    }

    public void requestSet(@Nullable String value) {
        if (operation == 0) {
            this.value = value;
            this.operation = FzUDID_service.TRANSACTION_SET;
            this.callback = null;
            bindNextService();
        }
    }

    private void bindNextService() {
        // Nothing is bound while the instance is idle.
        if (operation == FzUDID_service.TRANSACTION_GET || operation == FzUDID_service.TRANSACTION_SET) {
            ResolveInfo info = pendingServices.poll();
            if (info != null) {
                ServiceInfo serviceInfo = info.serviceInfo;
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name));
                intent.setAction(FzUDID_service.ACTION_GET_FZUDID);
                intent.putExtra(FzUDID_service.EXTRA_FZUDID_HOST, host);
                try {
                    // false: the service cannot be bound and no connection will come
                    if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                        bindNextService();
                    }
                } catch (Exception e) {
                    bindNextService();
                }
            } else {
                // Reached after the last service; a set has a null callback, so only gets report
                // here.
                if (callback != null) {
                    callback.onResult(key, value);
                }
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Parcel out = Parcel.obtain();
        Parcel in = Parcel.obtain();

        try {
            int nonce = random.nextInt();
            out.writeInt(nonce);
            // Order must match GlobalStorageBinder's reads: nonce, operation, key, then value,
            // which is the default for get and the new value for set.
            out.writeInt(operation);
            out.writeString(key);
            out.writeString(value);

            binder.transact(IBinder.FIRST_CALL_TRANSACTION, out, in, 0);
            if (nonce == in.readInt()) {
                switch (operation) {
                    case FzUDID_service.TRANSACTION_GET: {
                        String globalValue = in.readString();
                        if (globalValue != null) {
                            value = globalValue;
                            // Clearing the queue stops querying other apps once a value is found.
                            pendingServices.clear();
                            // value came from another application: copy it into our own service
                            if (!context.getPackageName().equals(name.getPackageName())) {
                                // Resolves this app's own FzUDID_service so the value can be
                                // written there next.
                                ResolveInfo info = context.getPackageManager().resolveService(new Intent(context, FzUDID_service.class), 0);
                                if (info != null) {
                                    pendingServices.add(info);
                                }
                                // Switching to set makes the next bindNextService write value into
                                // the own store. The callback is kept, so it fires after the copy
                                // with the found value.
                                operation = FzUDID_service.TRANSACTION_SET;
                            }
                        }
                    }
                    break;

                    case FzUDID_service.TRANSACTION_SET:
                        break;
                }
            }
        } catch (RemoteException e) {
            logger.log(Level.FINE, "Error occured on getting fzudid from service", e);
        } finally {
            // Unbinding and recycling both parcels happen even after a RemoteException, before the
            // next service is tried.
            context.unbindService(this);
            out.recycle();
            in.recycle();
        }
        // Continues the chain outside the try so a failed transaction still moves on to the next
        // service.
        bindNextService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
