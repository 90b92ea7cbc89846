/*
 * Keeps the finished flag and the result so that a late attach still delivers them; progress that
 * arrives while detached is dropped.
 */
package com.draterio.apputils;

import android.os.AsyncTask;

/**
 * An AsyncTask that reports its progress and result to the attached ConfigAwareActivity. Across a
 * configuration change the old activity detaches and the new one attaches; a result that arrived
 * in between is handed over on attach.
 */
public abstract class ConfigAwareAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private ConfigAwareActivity activity;
	private boolean finished;
	private Result result;

	public ConfigAwareAsyncTask(ConfigAwareActivity activity) {
		this.activity = activity;
	}

	public void attach(ConfigAwareActivity activity) {
		this.activity = activity;
		// An activity that attaches after the task has finished gets the stored result at once,
		// because onPostExecute does not run again.
		if (finished) {
			activity.onAsyncTaskFinished(this, result);
		}
	}

	/**
	 * Until the next attach, progress is dropped and the result is only stored.
	 */
	public void detach() {
		activity = null;
	}

	@Override
	protected void onProgressUpdate(Progress... progress) {
		if (activity != null) {
			activity.onAsyncTaskProgress(this, progress);
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		// Stored before any notification, so a detached task still holds the result for the next
		// attach.
		this.finished = true;
		this.result = result;
		if (activity != null) {
			activity.onAsyncTaskFinished(this, result);
		}
	}
}
