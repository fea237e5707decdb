/*
 * Tracks which activities exist and are visible, keyed by Activity.hashCode, and reports session
 * boundaries to MelneNorStat. onResume is called when an activity starts after a session ended,
 * and onSuspend when no tracked activity remains visible. beginSession passes GS_START_NEW when
 * the map is empty and GS_START_RESUMED otherwise. Because the map is empty in the constructor,
 * construction opens a session with GS_START_NEW.
 */
package com.eltenix.core.logic.init;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.elravo.gistat2.MelneNorStat;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private HashMap<Integer,Boolean> activities;
    private boolean sessionEnded;

    public ActivityLifecycleTracker() {
        this.sessionEnded = true;
        this.activities = new HashMap<Integer,Boolean>();
        beginSession();
    }

    private void beginSession() {
        MelneNorStat.onResume(activities.isEmpty() ? MelneNorStat.GS_START_NEW : MelneNorStat.GS_START_RESUMED);
        sessionEnded = false;
    }

    private void finishSession() {
        MelneNorStat.onSuspend(MelneNorStat.GS_END_SUSPENDED);
        sessionEnded = true;
    }

    /**
     * An empty map also counts as nothing visible. Destroyed activities are removed and so never
     * keep a session open.
     */
    private boolean noActivitiesVisible() {
        for (boolean visible : activities.values())
            if (visible)
                return false;
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activities.put(activity.hashCode(),true);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity.hashCode());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        sessionEnded = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activities.put(activity.hashCode(),true);
        if (sessionEnded)
            beginSession();
        activities.put(activity.hashCode(),true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Marking the activity hidden instead of removing it keeps the map non-empty, so its next
        // start reports GS_START_RESUMED.
        activities.put(activity.hashCode(),false);
        if (noActivitiesVisible())
            finishSession();
    }
}
