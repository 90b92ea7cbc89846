/*
 * Runs the current user's audit retrieval off the UI thread through a ConfigAwareAsyncTask and
 * publishes a progress message before the work starts. The result is null on success or the
 * exception's message on failure, so callers tell the outcomes apart by checking for null.
 */
package com.draterio.auditcompanion.bg;

import android.app.Activity;
import android.content.Context;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.ConfigAwareAsyncTask;
import com.draterio.auditcompanion.R;

public class AuditRetrieverAsync extends ConfigAwareAsyncTask<String, String, String> {
	private Context context;

	public AuditRetrieverAsync(Activity parentActivity, ConfigAwareActivity configActivity) {
		super(configActivity);
		// Keeps only the application context, so the task does not hold the Activity.
		this.context = parentActivity.getApplicationContext();
    }
		
	@Override
	protected String doInBackground(String... args) {
		String errorText = null;
		boolean beginWork = true;
				 
		if (beginWork) {
			try {
				// Only "currentUser", in any letter case, starts retrieval; any other value
				// returns null without work, and args must not be empty.
				if (args[0].equalsIgnoreCase("currentUser")) {
					publishProgress(context.getString(R.string.basic_data_retriever_current_user_audit_progress));
					AuditRetriever.getAuditsForUser(context);
				}
				
			} catch (Exception e) {
				errorText = e.getMessage();
			}
		}
		return errorText;
	}
}
