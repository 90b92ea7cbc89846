/*
 * A ConfigAwareAsyncTask calls this pair on the UI thread; sender is the task, so one activity can
 * tell several tasks apart.
 */
package com.draterio.apputils;

/**
 * Receives the progress and the result of a ConfigAwareAsyncTask on the UI thread.
 */
public interface ConfigAwareActivity {
	void onAsyncTaskProgress(Object sender, Object[] progress);

	void onAsyncTaskFinished(Object sender, Object result);
}
