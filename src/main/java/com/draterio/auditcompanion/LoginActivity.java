/*
 * Login screen that fills in the base class's setup hooks. In try-me mode it creates demo data and
 * marks the user as an auditor. Otherwise it starts BasicDataDownloadActivity and waits for its
 * result. An OK result starts background work, stores the setup flags and opens the audit list;
 * any other result switches the app into try-me mode.
 */
package com.draterio.auditcompanion;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.IFSLoginActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.auditcompanion.bg.AlarmStarterService;
import com.draterio.auditcompanion.storage.TryMeDataCreator;

public final class LoginActivity extends IFSLoginActivity {
	
	private static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Request code that onActivityResult checks to recognise the result of the basic-data
	 * download.
	 */
	private static final int DOWNLOAD_BASIC_DATA = 1;
	
	private IFSAuditCompanionApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		
		app = (IFSAuditCompanionApplication) getApplication();
		Log.d(TAG, "isTrying = " + Boolean.toString(app.isTrying()));
		Log.d(TAG, "isFirstRun = " + Boolean.toString(app.isFirstRun()));
		Log.d(TAG, "isBasicDataLoaded = " + Boolean.toString(app.isBasicDataLoaded()));
		Log.d(TAG, "isPatchRegistered = " + Boolean.toString(app.isPatchRegistered()));
	}
	
	@Override
	protected boolean initialize(boolean tryMeMode) {
		// True tells the base class that setup continues in the download activity, whose result
		// arrives in onActivityResult.
		boolean secondLoginStageRequired = false;
		
		if (tryMeMode) {
			// The flags are only stored when demo data creation returns true. Otherwise first run
			// stays set, and isInitialized keeps reporting false in try-me mode.
			if (TryMeDataCreator.createTryMeData(this)) {
				IFSAuditCompanionApplication app = (IFSAuditCompanionApplication) getApplication();
				app.setFirstRun(false);
				app.setCurrentUserAuditor(true); // always auditor in try me mode
			}
		} else {
			// if we are not in try me mode, launch activity for downloading basic data
			Intent setupIntent = new Intent(this, BasicDataDownloadActivity.class);
			startActivityForResult(setupIntent, DOWNLOAD_BASIC_DATA);	
			secondLoginStageRequired = true;
		}
		
		return secondLoginStageRequired;
	}

	@Override
	protected boolean isInitialized(boolean tryMeMode) {
		boolean initialized = true;
		IFSAuditCompanionApplication app = (IFSAuditCompanionApplication) getApplication();
		if (tryMeMode) {
			if (app.isFirstRun()) initialized = false;
		} else {
			// Full mode counts as set up only when all three hold: the database is valid for the
			// current account, basic data is loaded, and the patch is registered.
			if (!DbHelper.isDbValidForAccount(this, AccountHelper.getCurrentAccount(this)) || !app.isBasicDataLoaded() || !app.isPatchRegistered()) initialized = false;
		}
		
		return initialized;
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == DOWNLOAD_BASIC_DATA) {
			// if we get anything other than RESULT_OK, loading the basic data
			// did not succeed, so enter try-me mode
			if (resultCode == RESULT_OK) {

				// The scheduled tasks start before the flags are written, and the main screen
				// opens only after all four flags have been saved.
				startScheduledTasks();

				IFSAuditCompanionApplication app = ((IFSAuditCompanionApplication) getApplication());
				app.setFirstRun(false);
				app.setPatchRegistered(true);
				app.setBasicDataLoaded(true);
				app.setTryMe(false);

				startActivity(getMainActivityIntent());

				// Finishing removes the login screen, so pressing back from the audit list does
				// not return to it.
				finish();
			} else {
				((IFSAuditCompanionApplication) getApplication()).setTryMe(true);
			}
		}
	}

	@Override
	protected void startScheduledTasks() {
		AwakeIntentService.startWork(getApplicationContext(), new Intent(this, AlarmStarterService.class));
	}

	@Override
	protected Intent getMainActivityIntent() {
		Intent intent = new Intent(this, AuditListActivity.class);
		return intent;
	}
}
