/*
 * Holds one scheduled task with its timing, and the constructor links the task back to this job,
 * so a task always points to the last job built for it.
 */
package com.elravo.gistat2;

/**
 * A task with its start delay and, when repeated, the pause between runs (milliseconds).
 */
public final class MelneNorStatSchedulerJob {
	final MelneNorStatSchedulerRunnable mRunnable;
	final long mDelay;
	final long mPeriod;
	final boolean mRepeat;

	public MelneNorStatSchedulerJob(MelneNorStatSchedulerRunnable pRunnable, long pDelay, long pPeriod, boolean pRepeat) {
		mRunnable = pRunnable;
		mDelay = pDelay;
		mPeriod = pPeriod;
		mRepeat = pRepeat;
		pRunnable.setSchedulerJob(this);
	}
}
