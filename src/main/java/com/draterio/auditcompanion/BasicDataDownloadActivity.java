package com.draterio.auditcompanion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.auditcompanion.bg.BasicDataRetrieverAsync;

/**
 * Runs BasicDataRetrieverAsync until it has finished once and finishes with RESULT_OK on success
 * or RESULT_CANCELED after the error dialog. The running task is handed over across configuration
 * changes.
 */
public final class BasicDataDownloadActivity extends Activity implements ConfigAwareActivity  {

	private static final String TAG = BasicDataDownloadActivity.class.getSimpleName();

	private static final int BASIC_DATA_FETCH_ERROR = 1;
	private static final int PROGRESS = 2;
	private boolean basicDataFetched;
	private boolean waitingForBasicDataFetch;
	private String basicDataFetchResult;
	
	private BasicDataRetrieverAsync retrieverTask;
	
	private String progressText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_data_download);
		// are we in a restored state?
		if (savedInstanceState != null) {
			// This is only non-null after a configuration change. When the process itself was
			// recreated no task is running, so an unfinished fetch is started again below.
			retrieverTask = (BasicDataRetrieverAsync) getLastNonConfigurationInstance();
			if (retrieverTask != null) {
				retrieverTask.attach(this);
			}
		}
		if (retrieverTask == null && (savedInstanceState == null || !savedInstanceState.getBoolean("basicDataFetched"))) {
			waitingForBasicDataFetch = true;
			showDialog(PROGRESS);
			// Projects are downloaded unless the caller passes false explicitly.
			boolean downloadProjects = getIntent().getBooleanExtra("download_projects", true);
			retrieverTask = new BasicDataRetrieverAsync(this, this);
			retrieverTask.execute(downloadProjects);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (retrieverTask != null && !basicDataFetched) {
			// onPause clears progressDialog, so the dialog is rebuilt on every resume while a task
			// is running.
			if (progressDialog == null) {
				showDialog(PROGRESS);
			}
		}
	}

	@Override
	protected void onPause() {
		if (progressDialog != null) {
			// removeDialog rather than dismiss, so the next showDialog runs onCreateDialog again
			// and picks up the current progressText.
			removeDialog(PROGRESS);
			progressDialog = null;
		}
		super.onPause();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("basicDataFetched", basicDataFetched);
		outState.putString("basicDataFetchResult", basicDataFetchResult);
		outState.putBoolean("waitingForBasicDataFetch", waitingForBasicDataFetch);
		outState.putString("progressText", progressText);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		basicDataFetched = savedInstanceState.getBoolean("basicDataFetched");
		basicDataFetchResult = savedInstanceState.getString("basicDataFetchResult");
		waitingForBasicDataFetch = savedInstanceState.getBoolean("waitingForBasicDataFetch");
		progressText = savedInstanceState.getString("progressText");
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// detach the task from the activity and return the task as holder, in order to keep it from being GC:ed
		if (retrieverTask != null) {
			// The task is detached before being handed over, so it does not call back into the
			// instance being torn down.
			retrieverTask.detach();
		}
		return retrieverTask;
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case BASIC_DATA_FETCH_ERROR:
			AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
			aBuilder.setMessage(String.format(getString(R.string.login_activity_save_error), basicDataFetchResult))
			.setCancelable(false)
			.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});			
			dialog = aBuilder.create();
			break;
		case PROGRESS:
			ProgressDialog pDialog = new ProgressDialog(this);
			// Empty until the first progress callback or a restored state sets it. Until then the
			// resource text is shown with an empty argument.
			if(!TextUtils.isEmpty(progressText)) {
				pDialog.setMessage(progressText);
			} else {
				pDialog.setMessage(getString(R.string.basic_data_download_activity_progress, ""));
			}
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(true);
			dialog = pDialog;
			progressDialog = pDialog;
			break;
		}
		return dialog;
	}


	private ProgressDialog progressDialog;

	@Override
	public void onAsyncTaskFinished(Object sender, Object result) {
		// A null result means success. Any other result is the error message that fills the error
		// dialog.
		basicDataFetched = true;
		if (result == null) {
			basicDataFetchResult = null;
			IFSAuditCompanionApplication app = (IFSAuditCompanionApplication)getApplication();
			app.setBasicDataLoaded(true);
			setResult(RESULT_OK);
			finish();
		} else {
			basicDataFetchResult = (String)result;
			showDialog(BASIC_DATA_FETCH_ERROR);
		}
	}

	@Override
	public void onAsyncTaskProgress(Object sender, Object[] progress) {
		if (progress != null && progress.length > 0) {
			// The same resource is used here as a format with progress[0] as its argument, while
			// the dialog default formats it with an empty one.
			progressText = String.format(getString(R.string.basic_data_download_activity_progress), progress[0]);
			if (progressDialog != null) {
				progressDialog.setMessage(progressText);
			}
		}
	}
}
