/*
 * Keeps per-user analytics state in two maps keyed by the id the caller supplied: one of
 * DataStorage (level, session times, creation time, pending batches) and one of MetricsStorage
 * (metrics for the current batch). Every tracking call is routed to the pair under activeUserId.
 * The empty-string key holds the default user until setActiveUserId names a real user, and that
 * pair is then moved under the new key. flushMetrics swaps in a fresh MetricsStorage, queues the
 * old one as pending and passes all pending storages to MetricsSender. Many methods read the
 * active user's entries directly, so setActiveUserId or getLevel, which create them, must run
 * first.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEvent;
import com.eltenix.core.data.metrics.simple.ApplicationInfo;
import com.eltenix.core.data.metrics.simple.DeviceInfo;
import com.eltenix.core.data.metrics.simple.SessionStart;
import com.eltenix.core.data.metrics.simple.UserEngagement;
import com.eltenix.core.data.metrics.simple.UserInfo;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.core.utils.profile.ProfileDataListener;
import com.eltenix.core.utils.profile.ProfileDataLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UsersStorage implements Serializable {

    /**
     * Changing this value makes instances saved under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 5L;

    /**
     * Transient, so it is not written on serialization and a loaded instance starts disabled until
     * setEnabled(true) is called.
     */
    private transient boolean isEnabled;
    /**
     * Key into both maps. It is null until the first setActiveUserId or getLevel call, and "" for
     * the default user.
     */
    private String activeUserId;
    private String appKey, secretKey;
    /**
     * Keyed by the id the caller passed, while each storage's own userId may differ: for the
     * default key it holds a resolved advertiser or device id.
     */
    private HashMap<String, DataStorage> dataStorages;
    private HashMap<String, MetricsStorage> metricsStorages;

    public UsersStorage() {
        dataStorages = new HashMap<>();
        metricsStorages = new HashMap<>();
        if (dataStorages == null)
            dataStorages = new HashMap<>();
        if (metricsStorages == null)
            metricsStorages = new HashMap<>();
    }

    // A zero "to" means the event has never happened yet
    private boolean isIntervalPassed(long from, long to, long expectedDiff) {
        // Example: from 5000, to 3000 and expectedDiff 1800 give 2000 ≥ 1800, so true.
        return to == 0 || (from - to) >= expectedDiff;
    }

    /**
     * Progression events are first recorded on the DataStorage, and then the whole accumulated
     * progression data goes to the metrics storage. Other metrics go in with the user's custom
     * tags. Returns the MetricsStorage's result and needs both entries for activeUserId to exist.
     */
    private boolean storeMetric(Metric metric, int level) {
        DataStorage dataStorage = dataStorages.get(activeUserId);
        boolean result;
        if (metric instanceof ProgressionEvent) {
            dataStorage.addProgressionEvent((ProgressionEvent) metric);
            result = metricsStorages.get(activeUserId).addProgression(level, dataStorage.getProgressionData());
        }
        else {
            ArrayList<String> customTags = dataStorage.getCustomTags();
            result = metricsStorages.get(activeUserId).addMetric(level, metric, customTags);
        }
        return result;
    }

    /**
     * Creates only whichever entry is missing, so an existing DataStorage survives when just its
     * MetricsStorage is absent.
     */
    private void ensureUser(String userID) {
        if (dataStorages.get(userID) == null)
            createDataStorage(userID);
        if (metricsStorages.get(userID) == null)
            createMetricsStorage(userID);
    }

    /**
     * Moves the default pair under userID and records the DataStorage's old userId as prevUserId
     * on both storages. Both "" entries must exist.
     */
    private void renameDefaultUser(String userID) {
        DataStorage dataStorage = dataStorages.get("");
        MetricsStorage metricsStorage = metricsStorages.get("");
        dataStorage.setPrevUserId(dataStorage.getUserId());
        metricsStorage.setPrevUserId(dataStorage.getUserId());
        dataStorage.setUserId(userID);
        metricsStorage.setUserId(userID);
        dataStorages.remove("");
        metricsStorages.remove("");
        dataStorages.put(userID, dataStorage);
        metricsStorages.put(userID, metricsStorage);
    }

    private void createDataStorage(String userID) {
        DataStorage dataStorage = new DataStorage();
        // The map key stays the raw userID while the stored id is resolved, so the "" key carries
        // a concrete id.
        dataStorage.setUserId(resolveUserId(userID));
        dataStorages.put(userID, dataStorage);
    }

    private void createMetricsStorage(String userID) {
        MetricsStorage metricsStorage = new MetricsStorage();
        metricsStorage.setUserId(resolveUserId(userID));
        metricsStorages.put(userID, metricsStorage);
    }

    /**
     * Falls back in order from the given id to the advertiser id to the device id. For example, ""
     * with no advertiser id yields the device id.
     */
    private String resolveUserId(String userID) {
        String resolvedId = userID;
        if (userID == null || userID.length() == 0)
            resolvedId = DeviceUtils.getAdvertiserID();
        if (resolvedId == null || resolvedId.length() == 0)
            resolvedId = DeviceUtils.getDeviceId(SDKClient.getInstance().getContext());
        return resolvedId;
    }

    private void syncProfileData() {
        // The listener maps "male" and "female" to Gender and any other string to Unknown. It sets
        // age only when AgeCalculator returns a positive value. A missing key makes optString
        // return null, so that field is left alone.
        ProfileDataLoader.getInstance().loadProfile(new ProfileDataListener() {
            @Override
            public void onProfileLoaded(JSONObject json) {
                String genderValue = json.optString("gender", null);
                String birthdayValue = json.optString("birthday", null);

                if (genderValue != null) {
                    Gender gender = genderValue.equals("male") ? Gender.Male : (genderValue.equals("female") ? Gender.Female : Gender.Unknown);
                    ElteNix.getActivePlayer().setGender(gender);
                }

                if (birthdayValue != null) {
                    int age = new com.eltenix.core.utils.profile.AgeCalculator().calculateAge(birthdayValue);
                    if (age > 0)
                        ElteNix.getActivePlayer().setAge(age);
                }
            }
        });
    }

    /**
     * Stores application, device and user info metrics, then sends the buffer. The default user is
     * reported with the current ad id (or the device id) and creation time 0. A named user is
     * reported with its stored creation time.
     */
    private void sendInitialMetrics() {
        Context context = SDKClient.getInstance().getContext();
        storeMetric(new ApplicationInfo(context), getLevel());
        storeMetric(new DeviceInfo(context), getLevel());
        if ("".equals(activeUserId)) {
            String defaultUserID = DeviceUtils.CurrentAdId == null ? DeviceUtils.getDeviceId(context) : DeviceUtils.CurrentAdId;
            storeMetric(new UserInfo(context, defaultUserID, 0L), getLevel());
        } else {
            long degModelCreationTime = dataStorages.get(activeUserId).getCreationTime();
            storeMetric(new UserInfo(context, activeUserId, degModelCreationTime), getLevel());
        }
        SDKClient.getInstance().sendBufferedEvents();
    }

    /**
     * The new storage is put into the map before it inherits level data from the old one. The old
     * storage then takes the currently resolved id and gets a prevUserId only if the id changed.
     * Example: an old userId "A" that now resolves to "B" leaves it with userId "B" and prevUserId
     * "A".
     */
    private MetricsStorage switchMetricsStorage() {
        MetricsStorage oldStorage = metricsStorages.get(activeUserId);
        MetricsStorage newStorage = new MetricsStorage(getLevel());
        DataStorage dataStorage = getDataStorage();
        metricsStorages.put(activeUserId, newStorage);
        newStorage.inheritLevelData(getLevel(), oldStorage);
        newStorage.setUserId(dataStorage.getUserId());
        newStorage.setPrevUserId(dataStorage.getPrevUserId());
        String oldUserId = oldStorage.getUserId();
        String currentUserID = resolveUserId(activeUserId);
        oldStorage.setUserId(currentUserID);
        if (!oldUserId.equals(currentUserID))
            oldStorage.setPrevUserId(oldUserId);
        return oldStorage;
    }

    /**
     * Unlike ensureUser, this sets no user id on the storage it creates.
     */
    private MetricsStorage getOrCreateMetricsStorage() {
        MetricsStorage metricsStorage = metricsStorages.get(activeUserId);

        if (metricsStorage == null) {
            metricsStorage = new MetricsStorage();
            metricsStorages.put(activeUserId, metricsStorage);
        }

        return metricsStorage;
    }

    /**
     * Acts only for the default user. When the known ad id differs from the stored id (ignoring
     * case), both storages adopt it, the old id becomes prevUserId, and a UserInfo metric is sent
     * at once. Nothing happens while either id is null.
     */
    public void refreshAdvertiserId() {
        if ("".equals(activeUserId)) {
            DataStorage dataStorage = getDataStorage();
            MetricsStorage metricsStorage = getOrCreateMetricsStorage();
            String currentUserID = dataStorage.getUserId();
            String actualAdId = DeviceUtils.CurrentAdId;
            if (actualAdId != null && currentUserID != null) {
                if (!currentUserID.equalsIgnoreCase(actualAdId)) {
                    dataStorage.setUserId(actualAdId);
                    metricsStorage.setUserId(actualAdId);
                    dataStorage.setPrevUserId(currentUserID);
                    metricsStorage.setPrevUserId(currentUserID);
                    storeMetric(new UserInfo(SDKClient.getInstance().getContext(), actualAdId, dataStorage.getCreationTime()), dataStorage.getLevel());
                    SDKClient.getInstance().sendBufferedEvents();
                }
            }
        }
    }

    /**
     * Events are dropped until setLevelWithResources marks the level initialised. changeLevel
     * clears that flag when the level changes. removeEvent and updateEvent use the same guard.
     */
    void addEvent(int eventID, int valuesHash, String userlevel) {
        DataStorage dataStorage = getDataStorage();
        if (dataStorage != null && dataStorage.isLevelInitialized()) {
            metricsStorages.get(activeUserId).addEvent(eventID, valuesHash, userlevel);
        }
    }

    /**
     * Setting the initialised flag is what unblocks addEvent, removeEvent and updateEvent.
     */
    void setLevelWithResources(int level, HashMap<String,Integer> acquiredResources, boolean forcibly) {
        DataStorage dataStorage = dataStorages.get(activeUserId);
        dataStorage.setLevelInitialized(true);
        dataStorage.setLevel(level);
        metricsStorages.get(activeUserId).setLevel(level, acquiredResources, forcibly);
    }

    public void flushMetrics(Context C, NetworkStorage networkStorage) {
        // getEventsCount includes pending batches, so a flush also happens when only earlier
        // unsent storages remain.
        if (getEventsCount() > 0) {
            DataStorage dataStorage = getDataStorage();
            MetricsStorage oldMetricsStorage = switchMetricsStorage();
            // Points are attached to the outgoing storage, not to the fresh one now in the map.
            com.eltenix.core.data.metrics.aggregated.points.PointsStorage pointsStorage = getDataStorage().getPointsTracker().getPointsStorage();
            if (pointsStorage != null)
                oldMetricsStorage.addPoints(getLevel(), pointsStorage, dataStorage.getCustomTags());
            dataStorage.addPendingStorage(oldMetricsStorage);
            MetricsSender.send(C, networkStorage, dataStorage.getPendingStorages());
        }
    }

    /**
     * Because && binds tighter than ||, this reads: no active user yet, or a different non-null
     * id. The comparison ignores case. The same id, or null while a user is active, only refreshes
     * and reinitialises the current user. Null before any user was active sets the default user "".
     */
    public void setActiveUserId(String userId) {
        if (userId == null && activeUserId == null)
            userId = "";
        if (activeUserId == null || !activeUserId.equalsIgnoreCase(userId) && userId != null) {

            activeUserId = userId;
            // The default user's data carries over only to a named user that has no DataStorage
            // yet. A user who already has one keeps it, and the default pair stays where it is.
            if (dataStorages.get("") != null && dataStorages.get(userId) == null)
                renameDefaultUser(userId);

            ensureUser(userId);

            CoreLog.i("ElteNix", "Set active userId to " + userId);

            DataStorage dataStorage = dataStorages.get(activeUserId);

            // Creation time is stamped once and only for named users. The default user keeps 0,
            // matching the UserInfo sent for it.
            if (dataStorage.getCreationTime() == 0 && !activeUserId.equals(""))
                dataStorage.setCreationTime(DeviceUtils.getCurrentUnixTime());

            // This only changes anything when the new active id is "".
            refreshAdvertiserId();

            sendInitialMetrics();

        } else {
            refreshAdvertiserId();
            initUser();
        }
    }

    /**
     * Used when restoring saved storages. A blank userId is filled by resolution. A named user
     * without a previous id gets resolveUserId(null), the advertiser or device id, as prevUserId.
     */
    public void putMetricsStorage(String userID, MetricsStorage storage) {
        if (userID == null)
            userID = "";
        if (storage.getUserId() == null || storage.getUserId().length() == 0)
            storage.setUserId(resolveUserId(userID));
        String prevUserId = storage.getPrevUserId();
        if (userID.length() > 0 && (prevUserId == null || prevUserId.length() == 0))
            storage.setPrevUserId(resolveUserId(null));
        metricsStorages.put(userID, storage);
    }

    public void putDataStorage(String userID, DataStorage dataStorage) {
        if (userID == null)
            userID = "";
        if (dataStorage.getUserId() == null || dataStorage.getUserId().length() == 0)
            dataStorage.setUserId(resolveUserId(userID));
        String prevUserId = dataStorage.getPrevUserId();
        if (userID.length() > 0 && (prevUserId == null || prevUserId.length() == 0))
            dataStorage.setPrevUserId(resolveUserId(null));
        dataStorages.put(userID, dataStorage);
    }

    /**
     * Moves each of the two entries independently when present, and HashMap.put replaces any entry
     * already under "to". If there is no DataStorage under "from", no UserInfo is sent or logged.
     */
    void renameUser(String from, String to) {
        DataStorage sourceDStorage = dataStorages.get(from);
        MetricsStorage sourceMStorage = metricsStorages.get(from);
        if (sourceDStorage != null) {
            dataStorages.remove(from);
            dataStorages.put(to, sourceDStorage);
            sourceDStorage.setPrevUserId(sourceDStorage.getUserId());
            sourceDStorage.setUserId(to);
            if (sourceDStorage.getCreationTime() == 0)
                sourceDStorage.setCreationTime(DeviceUtils.getCurrentUnixTime());
        }
        if (sourceMStorage != null) {
            metricsStorages.remove(from);
            metricsStorages.put(to, sourceMStorage);
            sourceMStorage.setPrevUserId(sourceMStorage.getUserId());
            sourceMStorage.setUserId(to);
        }
        if (from.equals(activeUserId))
            activeUserId = to;

        if (sourceDStorage != null) {
            SDKClient client = SDKClient.getInstance();
            // The level is read from the moved storage under its new key.
            storeMetric(new UserInfo(client.getContext(), to, sourceDStorage.getCreationTime()), dataStorages.get(to).getLevel());
            client.sendBufferedEvents();
            CoreLog.i("ElteNix", "User '" + from + "' renamed to '" + to + "'");
        }
    }

    /**
     * getDataStorage creates the active user's DataStorage if it is missing, so the list is never
     * dropped for lack of one.
     */
    void addPendingMetrics(ArrayList<MetricsStorage> pendingList) {
        DataStorage dataStorage = getDataStorage();
        dataStorage.addPendingStorages(pendingList);
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    boolean hasLevel(int level) {
        return dataStorages.get(activeUserId).hasLevel(level);
    }

    boolean trackMetric(Metric metric) {
        return storeMetric(metric, getLevel());
    }

    /**
     * Re-sends initial metrics for the current user without changing ids, then requests profile
     * data.
     */
    public void initUser() {
        sendInitialMetrics();
        syncProfileData();
    }

    void setLevelCount(int count) {
        DataStorage dataStorage = dataStorages.get(activeUserId);
        dataStorage.setLevelCount(count);
    }

    void removeEvent(int eventID, int valuesHash, String userlevel) {
        DataStorage dataStorage = getDataStorage();
        if (dataStorage != null && dataStorage.isLevelInitialized()) {
            metricsStorages.get(activeUserId).removeEvent(eventID, valuesHash, userlevel);
        }
    }

    /**
     * Scans every user's DataStorage, not just the active one.
     */
    boolean hasDataFor(String userId) {
        for (DataStorage storage : dataStorages.values()) {
            if (storage.hasDataFor(userId))
                return true;
        }
        return false;
    }

    /**
     * A SessionStart is tracked when no start was recorded (0) or the timeout has elapsed since
     * the last start. Example: timeout 1800, last start 1000 and now 2900 give 1900 ≥ 1800, so a
     * new session. Last active time is updated on every call.
     */
    void checkSession() {
        DataStorage dataStorage = getDataStorage();
        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
        long lastStartSession = dataStorage.getSessionStartTime();
        long currentTime = DeviceUtils.getCurrentUnixTime();
        if (isIntervalPassed(currentTime, lastStartSession, networkStorage.getSessionTimeout())) {
            trackMetric(new SessionStart(currentTime));
            ElteNix.sendBufferedEvents();
            dataStorage.setSessionStartTime(currentTime);
        }

        dataStorage.setLastActiveTime(currentTime);
    }

    void changeLevel(int level) {
        ensureUser(activeUserId);

        DataStorage dataStorage = dataStorages.get(activeUserId);
        MetricsStorage metricsStorage = metricsStorages.get(activeUserId);

        int userLevel = getLevel();
        // A changed level resets the level data and clears the initialised flag, so events are
        // ignored until setLevelWithResources runs. The same level is simply set again.
        if (userLevel != level) {
            MetricsStorage oldStorage = getOrCreateMetricsStorage();
            oldStorage.resetLevel();
            dataStorage.setLevelInitialized(false);
        }

        dataStorage.setLevel(level);
        metricsStorage.setLevel(level, null, false);

        CoreLog.i("ElteNix", "Set level " + level + " on user '" + activeUserId + "'");
    }

    void updateEvent(int eventID, int valuesHash, String userlevel) {
        DataStorage dataStorage = getDataStorage();
        if (dataStorage != null && dataStorage.isLevelInitialized()) {
            metricsStorages.get(activeUserId).updateEvent(eventID, valuesHash, userlevel);
        }
    }

    public void setAppKey(String key) {
        this.appKey = key;
    }

    void trackUserEngagement() {
        DataStorage dataStorage = getDataStorage();
        long now = DeviceUtils.getCurrentUnixTime();
        // On the first call the last engagement time is presumably 0, so elapsed equals now. Zero
        // or negative elapsed tracks nothing and keeps the old timestamp.
        long elapsed = now - dataStorage.getLastEngagementTime();

        if (elapsed > 0) {
            trackMetric(new UserEngagement(elapsed));
            ElteNix.sendBufferedEvents();
            dataStorage.setLastEngagementTime(now);
        }
    }

    public void setSecretKey(String key) {
        this.secretKey = key;
    }

    public String getActiveUserId() {
        return activeUserId;
    }

    /**
     * Has side effects: a null active id becomes "" and missing entries are created, so reading
     * the level can create the default user.
     */
    public int getLevel() {
        if (activeUserId == null)
            activeUserId = "";
        if (dataStorages.get(activeUserId) == null)
            ensureUser(activeUserId);
        return dataStorages.get(activeUserId).getLevel();
    }

    int getEventsCount() {
        int count = 0;
        if (activeUserId != null) {
            DataStorage dataStorage = dataStorages.get(activeUserId);
            MetricsStorage metricsStorage = metricsStorages.get(activeUserId);

            int pendingCount = dataStorage.getPendingCount();
            int summaryPendingCount = dataStorage.getSummaryPendingCount();
            int metricsCount = metricsStorage.size();

            // Sum of pending batches, summary pending items and metrics in the current storage. It
            // is 0 while no user is active.
            count = pendingCount + metricsCount + summaryPendingCount;
        }
        return count;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * Creates only a DataStorage, with no user id set, unlike ensureUser.
     */
    public DataStorage getDataStorage() {
        DataStorage dataStorage = dataStorages.get(activeUserId);
        if (dataStorage == null) {
            dataStorage = new DataStorage();
            dataStorages.put(activeUserId, dataStorage);
        }
        return dataStorage;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public int getUsersCount() {
        // Reports 0 while no user has been made active. startSdk relies on this to choose between
        // creating the default user and reinitialising a restored one.
        return activeUserId == null ? 0 : dataStorages.size();
    }

    public void resetSession() {
        DataStorage dataStorage = dataStorages.get(activeUserId);
        dataStorage.resetSession();
    }

    @Override
    public String toString() {
        // Lists the active id and every DataStorage. MetricsStorages are not included.
        StringBuilder sb = new StringBuilder();

        sb.append("ActiveUserId: ").append(activeUserId);

        for (Map.Entry<String, DataStorage> dslist : dataStorages.entrySet()) {
            sb.append("\n\tDataStorage: ");
            sb.append("\n\t\t").append(dslist.getValue().toString());
        }

        return sb.toString();
    }
}
