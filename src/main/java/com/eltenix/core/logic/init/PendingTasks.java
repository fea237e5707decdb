/*
 * Defers Runnables until MelneNorStat reports it is initialised. After that they run immediately.
 * runPending executes queued tasks in insertion order and removes each one after it runs.
 */
package com.eltenix.core.logic.init;

import com.elravo.gistat2.MelneNorStat;

import java.util.ArrayList;
import java.util.Iterator;

public class PendingTasks {

    private ArrayList<Runnable> pending;

    public PendingTasks() {
        pending = new ArrayList<Runnable>();
    }

    public void runPending() {
        // Removal follows run, so if a task throws, it and every later task stay queued.
        for (Iterator<Runnable> it = pending.iterator(); it.hasNext();) {
            Runnable runnable = it.next();
            runnable.run();
            it.remove();
        }
    }

    public void runWhenInitialized(Runnable runnable) {
        if (runnable != null) {
            if (MelneNorStat.isInitialized())
                runnable.run();
            else
                pending.add(runnable);
        }
    }
}
