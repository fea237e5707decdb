/*
 * Wraps one daemon single-thread ScheduledExecutorService, so jobs never run in parallel and the
 * thread does not keep the process alive. addJob wraps each job so its exceptions are logged,
 * schedules it once or at a fixed delay, and records its future in mJobs. removeJob looks that
 * future up and cancels it. One-shot jobs drop out of mJobs by themselves after running.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.log.CustomLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the library's jobs off the main thread, one at a time. A job may remove itself while it runs.
 */
public final class MelneNorStatScheduler {
	private static final String TAG = MelneNorStatScheduler.class.getSimpleName();

	private final ScheduledExecutorService mExecutor;
	/**
	 * Keyed by the job object, and concurrent so that a running task can drop its own entry
	 * without taking the scheduler's lock.
	 */
	private final Map<MelneNorStatSchedulerJob, ScheduledFuture<?>> mJobs = new ConcurrentHashMap<MelneNorStatSchedulerJob, ScheduledFuture<?>>();

	private MelneNorStatScheduler() {
		mExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread vThread = new Thread(r, TAG);
				vThread.setDaemon(true);
				return vThread;
			}
		});
	}

	public static MelneNorStatScheduler create() {
		return new MelneNorStatScheduler();
	}

	public synchronized void addJob(final MelneNorStatSchedulerJob pJob) {
		Runnable vTask = new Runnable() {
			@Override
			public void run() {
				try {
					pJob.mRunnable.run();
				} catch (Exception e) {
					CustomLog.e(TAG, e.getMessage(), e);
				}
				if (!pJob.mRepeat) {
					mJobs.remove(pJob);
				}
			}
		};
		if (pJob.mRepeat) {
			// The period is raised to at least 1 ms because scheduleWithFixedDelay rejects a delay
			// of zero or less. The period counts from the end of one run to the start of the next.
			mJobs.put(pJob, mExecutor.scheduleWithFixedDelay(vTask, pJob.mDelay, Math.max(1, pJob.mPeriod), TimeUnit.MILLISECONDS));
		} else {
			mJobs.put(pJob, mExecutor.schedule(vTask, pJob.mDelay, TimeUnit.MILLISECONDS));
		}
	}

	public synchronized void removeJob(MelneNorStatSchedulerJob pJob) {
		ScheduledFuture<?> vFuture = pJob == null ? null : mJobs.remove(pJob);
		if (vFuture != null) {
			// cancel(false) lets a run already in progress finish and only stops future runs.
			vFuture.cancel(false);
		}
	}
}
