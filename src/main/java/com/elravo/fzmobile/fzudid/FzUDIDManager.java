/*
 * Finds a per-host fzudid: it first reads the app's own preferences and, failing that, binds in
 * turn to every installed service answering ACTION_GET_FZUDID, asks each for its stored value and
 * counts identical answers. When the candidate list runs out, the most frequent answer becomes the
 * static cachedUdid, is saved locally and initialized is set under LOCK, waking threads in
 * waitUntilInitialized. All of this state is static, so callers read the result through getUdid
 * after initialize or initializeFromUri has finished. Binding is asynchronous, so initialize
 * usually returns before the result exists.
 */
package com.elravo.fzmobile.fzudid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.elravo.fzmobile.exceptions.FzUdidException;

import java.net.URI;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FzUDIDManager implements ServiceConnection {

    private final Logger logger = Logger.getLogger("FzUDID Manager");

    private final Context context;
    private final Random random;

    /**
     * Maps each distinct fzudid a service returned to how many services returned it; filled by
     * onServiceConnected and read by selectMostFrequent.
     */
    private Map<String, Integer> receivedCounts;
    /**
     * Candidates not yet tried; bindNextService takes the head each step until the list is empty.
     */
    private List<ResolveInfo> services;
    /**
     * Becomes true once a candidate belongs to this app's own package; checked only when the list
     * is exhausted.
     */
    private boolean isOwnService;

    /**
     * Guards initialized and the wait/notify handshake between the finishing lookup and
     * waitUntilInitialized.
     */
    private final static Object LOCK = new Object();
    private static String cachedUdid = null;
    private static boolean initialized = false;
    private String host;

    public final static String PREFS_NAME = "funzay_prefs";
    public final static String KEY_PREFIX = "fzudid";
    public static boolean enabled = true;

    /**
     * Resetting initialized means a second initialize makes getUdid throw again until the new
     * lookup ends.
     */
    private FzUDIDManager(Context context, String host) {
        this.context = context;
        random = new Random();
        receivedCounts = new HashMap<String, Integer>();
        this.host = host;
        synchronized (LOCK) {
            initialized = false;
        }
    }

    /**
     * Throws until initialization finishes; after that it can still return null when neither local
     * storage nor any service had a value.
     */
    public static String getUdid() throws FzUdidException {
        if (!initialized) {
            throw new FzUdidException("FzUDID didn't initialized");
        }
        return cachedUdid;
    }

    /**
     * Orders keys by descending count, so a TreeMap built with it has the most frequent fzudid
     * first. With counts a=3, b=1, compare(a, b) returns -1 and a comes first.
     */
    private class CountComparator implements Comparator<Object> {

        @Override
        public int compare(Object lhs, Object rhs) {
            if (receivedCounts.get(lhs) < receivedCounts.get(rhs)) {
                return 1;
            } else if (receivedCounts.get(lhs) == receivedCounts.get(rhs)) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * For key "123" this yields "fzudid:123", the same key FzUDID_service uses in its default
     * reply.
     */
    public static String prefixedKey(String key) {
        return KEY_PREFIX + ":" + key;
    }

    /**
     * Reduces the URI to the decimal form of its string hashCode, which initialize and storeUdid
     * both use as the host key.
     */
    public static String uriHash(URI uri) {
        return Integer.toString(uri.toString().hashCode());
    }

    public static void initializeFromUri(final Context context, URI host) {
        initialize(context, uriHash(host));
    }

    public static void initialize(final Context context, String host) {
        final FzUDIDManager self = new FzUDIDManager(context, host);
        SharedPreferences udidStore = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A value already saved for this host ends initialization at once, without binding to any
        // service.
        cachedUdid = udidStore.getString(prefixedKey(host), null);
        if (cachedUdid == null) {
            self.services = context.getPackageManager().queryIntentServices(new Intent(FzUDID_service.ACTION_GET_FZUDID), 0);
            self.logger.log(Level.FINE, self.services.size() + " services matches FzUDID");
            if (self.services != null) {
                self.isOwnService = false;
                // Starts the asynchronous chain; each onServiceConnected calls bindNextService
                // again until the list is exhausted.
                self.bindNextService();
            } else {
                throwServiceNotRegistered();
            }
        } else {
            self.logger.log(Level.FINE, "FzUDID found in local storage: " + cachedUdid);
            synchronized (LOCK) {
                initialized = true;
                LOCK.notifyAll();
            }
        }
    }

    /**
     * Only allowed after initialization, so a stored value cannot be overwritten later by a lookup
     * that is still running.
     */
    public static void storeUdid(Context context, String udid, URI host) throws FzUdidException {
        if (!isInitialized()) {
            throw new FzUdidException("You can store new fzUDID only after trying to find it in local storage");
        }
        cachedUdid = udid;
        saveToStore(context, uriHash(host));
    }

    /**
     * Writes the static cachedUdid, not a parameter, so cachedUdid must be set first; commit
     * writes synchronously.
     */
    private static void saveToStore(Context context, String host) {
        Logger logger = Logger.getLogger("FzUDID Manager");
        logger.log(Level.INFO, "Loading fzudid saving to store");
        SharedPreferences udidStore = context.getSharedPreferences(FzUDIDManager.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = udidStore.edit();
        editor.putString(prefixedKey(host), cachedUdid);
        editor.commit();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void throwServiceNotRegistered() {
        throw new IllegalStateException("Service " + FzUDID_service.class.getName() + " not registered in manifest");
    }

    /**
     * The re-check under LOCK means a notifyAll sent before wait is reached is not missed.
     * Interruptions are ignored and waiting goes on. Service callbacks arrive on the main thread,
     * so calling this there during a lookup would never return.
     */
    public static void waitUntilInitialized() {
        while (!isInitialized()) {
            synchronized (LOCK) {
                if (!isInitialized()) {
                    try {
                        LOCK.wait();
                    } catch (InterruptedException e) {
                        //do nothing
                    }
                }
            }
        }
    }

    private void bindNextService() {
        ServiceInfo serviceInfo;
        if (!services.isEmpty()) {
            ResolveInfo info = services.get(0);
            // Removing the head means each service is tried once and the recursion always moves
            // toward the empty-list branch.
            services.remove(info);
            logger.log(Level.FINE, "Trying service " + info.loadLabel(context.getPackageManager()));
            if (context.getPackageName().equals(info.serviceInfo.packageName)) {
                isOwnService = true;
            }
            serviceInfo = info.serviceInfo;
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
                // Any exception from bindService skips this candidate, just like a false return.
                bindNextService();
            }
        } else {
            // reached end of service list
            if (!isOwnService) {
                // Every other candidate has been tried before this throws when the app's own
                // service was not among them.
                throwServiceNotRegistered();
            }
            selectMostFrequent();
            if (cachedUdid == null) {
                logger.log(Level.FINE, "FzUDID not found locally");
            } else {
                // Saving under the same host key lets the next initialize finish from local
                // storage.
                saveToStore(context, host);
            }
            synchronized (LOCK) {
                initialized = true;
                LOCK.notifyAll();
            }
        }
    }

    /**
     * With no answers received, cachedUdid stays null.
     */
    private void selectMostFrequent() {
        if (!receivedCounts.isEmpty()) {
            TreeMap<String, Integer> sorted = new TreeMap<String, Integer>(new CountComparator());
            sorted.putAll(receivedCounts);
            cachedUdid = sorted.firstKey();
        }
    }

    /**
     * fzudid interactions with service
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Only a nonce is sent; the reply must echo it before the fzudid string. A reply with a
        // different first int is ignored.
        Parcel out = Parcel.obtain();
        try {
            int nonce = random.nextInt();
            out.writeInt(nonce);
            Parcel in = Parcel.obtain();
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, out, in, 0);
            if (nonce == in.readInt()) {
                String fzudid = in.readString();
                if (fzudid != null) {
                    logger.log(Level.FINE, "Received fzudid: " + fzudid);
                    // Two services returning "x" and one returning "y" give counts x=2, y=1, so
                    // selectMostFrequent picks "x".
                    if (receivedCounts.containsKey(fzudid)) {
                        receivedCounts.put(fzudid, receivedCounts.get(fzudid) + 1);
                    } else {
                        receivedCounts.put(fzudid, 1);
                    }
                }
            }
            out.recycle();
        } catch (RemoteException e) {
            logger.log(Level.FINE, "Error occured on getting fzudid from service", e);
        }
        // Unbinding before trying the next candidate means each connection is released. It runs
        // even after a RemoteException, so the chain always continues.
        context.unbindService(this);
        bindNextService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
