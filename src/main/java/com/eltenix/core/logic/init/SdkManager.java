/*
 * Holds the context and keys set through Builder, and owns the persisted UsersStorage and the
 * NetworkStorage settings. The expected order is loadState, setSettings and then startSdk.
 * loadState reads the users storage and migrates legacy single-user files. startSdk needs
 * usersStorage loaded, and isReady and flushUsers also need settings. saveState writes the
 * settings and then the users storage, logging any failure.
 */
package com.eltenix.core.logic.init;

import android.content.Context;

import com.eltenix.core.logic.DataStorage;
import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.UsersStorage;
import com.eltenix.core.utils.AppStateUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;

public class SdkManager {

    private String appKey, secretKey;
    private Context context;
    private UsersStorage usersStorage;
    private NetworkStorage settings;

    /**
     * build returns the same instance on each call, and the context and keys can only be set
     * through this builder.
     */
    public static class Builder {
        private SdkManager sdk;

        public Builder() {
            sdk = new SdkManager();
        }

        public Builder setContext(Context context) {
            sdk.context = context;
            return this;
        }

        public Builder setAppKeyValue(String appKey) {
            sdk.appKey = appKey;
            return this;
        }

        public Builder setSecretKeyValue(String secretKey) {
            sdk.secretKey = secretKey;
            return this;
        }

        public SdkManager build() {
            return this.sdk;
        }
    }

    // Moves data saved by the single-user storage format into the users storage
    private void migrateLegacyStorage() {
        // The legacy user's own id becomes the map key, its level is copied onto the metrics
        // storage, and its keys move to the users storage. The legacy files are then deleted, so
        // this runs only while they exist.
        if (IOUtils.isStorageExist(context, DataStorage.NAME)) {
            DataStorage dataStorage = IOUtils.loadDataStorage(context);
            MetricsStorage metricsStorage = IOUtils.loadStorage(context, MetricsStorage.class, "MetricsStorage", true);

            String userId = dataStorage.getUserId();
            metricsStorage.setUserId(userId);
            metricsStorage.setLevel(dataStorage.getLevel(), null, false);

            usersStorage.putDataStorage(userId, dataStorage);
            usersStorage.putMetricsStorage(userId, metricsStorage);
            usersStorage.setAppKey(dataStorage.getAppKey());
            usersStorage.setSecretKey(dataStorage.getSecretKey());

            IOUtils.deleteStorage(context, DataStorage.NAME);
            IOUtils.deleteStorage(context, "MetricsStorage");
        }
    }

    public void setSettings(NetworkStorage settings) {
        this.settings = settings;
    }

    public boolean isReady() {
        return usersStorage != null && settings != null;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public Context getContext() {
        return context;
    }

    public UsersStorage getUsersStorage() {
        return usersStorage;
    }

    public NetworkStorage getSettings() {
        return settings;
    }

    public void flushUsers() {
        if(isReady())
            usersStorage.flushMetrics(context, settings);
    }

    public int getLevelLimit() {
        // Returns 10 until settings have been supplied.
        return settings != null ? settings.getLevelLimit() : 10;
    }

    public String getActiveUserId() {
        return usersStorage != null ? usersStorage.getActiveUserId() : null;
    }

    public void startSdk() {
        // A storage that has never had an active user gets the default user "", which sends
        // initial metrics. A restored one re-sends them for its user and requests profile data.
        // Tracking is enabled only if the app is active now.
        if (usersStorage.getUsersCount() == 0)
            usersStorage.setActiveUserId("");
        else
            usersStorage.initUser();

        usersStorage.resetSession();
        usersStorage.refreshAdvertiserId();

        if (AppStateUtils.isAppActive(context))
            usersStorage.setEnabled(true);
    }

    public void loadState() {
        usersStorage = IOUtils.loadStorage(context, UsersStorage.class, "UsersStorages", true);
        migrateLegacyStorage();
    }

    public void saveState() {
        // Settings are written first, so a failure while saving the users storage can leave only
        // the settings saved. Exceptions are logged at debug level and not rethrown.
        try {
            IOUtils.saveStorage(context, settings, NetworkStorage.NAME, true);
            IOUtils.saveStorage(context, usersStorage, "UsersStorages", true);
        } catch (Exception e) {
            CoreLog.d("ElteNix", e.getMessage());
        }
    }
}
