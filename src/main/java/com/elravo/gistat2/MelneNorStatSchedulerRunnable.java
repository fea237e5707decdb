/*
 * Base for scheduler tasks; the job's constructor sets the back-link through the package-private
 * setter, so getSchedulerJob() stays null until a job wraps the task.
 */
package com.elravo.gistat2;

/**
 * A task of the scheduler; getSchedulerJob() gives the job that runs it, so a task can remove
 * its own job.
 */
public abstract class MelneNorStatSchedulerRunnable implements Runnable {
	private MelneNorStatSchedulerJob mSchedulerJob = null;

	void setSchedulerJob(MelneNorStatSchedulerJob pSchedulerJob) {
		mSchedulerJob = pSchedulerJob;
	}

	public MelneNorStatSchedulerJob getSchedulerJob() {
		return mSchedulerJob;
	}
}
