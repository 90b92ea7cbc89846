/*
 * Application class that keeps app-wide setup flags in the stored Configuration and TryMe records.
 * The flag getters reload the record on every call, and the setters load it, change one flag and
 * save it in a transaction of its own. After onCreate it keeps the application context in a static
 * field so code without a Context can reach it. A failed configuration save is swallowed, while a
 * failed try-me save is rethrown to the caller.
 */
package com.draterio.auditcompanion;

import android.content.Context;
import android.database.SQLException;
import android.util.Log;

import com.draterio.apputils.IFSApplication;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.storage.Configuration;
import com.draterio.auditcompanion.storage.TryMe;

public final class IFSAuditCompanionApplication extends IFSApplication {
	
	private static final String TAG = IFSAuditCompanionApplication.class.getSimpleName();
	/**
	 * Stays null until onCreate runs, so getContext returns null if it is called before the
	 * application is created.
	 */
	private static Context applicationContext;
		
	public IFSAuditCompanionApplication() {
		super("Audit Companion");
		Log.d(TAG, "AuditCompanion application constructor");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		applicationContext = getApplicationContext();
		Log.d(TAG, "onCreate(): Application created");
	}
	
  public static Context getContext() {
    return applicationContext;
  }
  
	@Override
	public boolean isFirstRun() {
		return Configuration.get(getApplicationContext()).isFirstRun();
	}
	
	@Override
	public boolean isTrying() {
		return TryMe.get(getApplicationContext()).isTrying();
	}
	
	public boolean isBasicDataLoaded() {
		return Configuration.get(getApplicationContext()).isBasicDataLoaded();
	}
	
	public boolean isCanHandleMedia() {
		return Configuration.get(getApplicationContext()).isCanHandleMedia();
	}
	
	public boolean isPatchRegistered() {
		return Configuration.get(getApplicationContext()).isPatchRegistered();
	}
	
  public boolean isCurrentUserAuditor() {
    return Configuration.get(getApplicationContext()).isCurrentUserAuditor();
  }
  
	@Override
	public void setFirstRun(boolean first) {
		Configuration config = Configuration.get(getApplicationContext());
		config.setFirstRun(first);
		saveConfiguration(config);
	}

	@Override
	public void setTryMe(boolean mode) throws SQLException {
		TryMe tm = TryMe.get(getApplicationContext());
		tm.setTryMeMode(mode);
		
		Transaction tx = DbHelper.createTransaction(getApplicationContext());
    try {
    	tx.begin();
    	tm.save(tx);
    	tx.commit();
    } catch (SQLException se) {
    	if (tx.isActive()) tx.rollback();
    	throw se;
    }
	}

	public void setBasicDataLoaded(boolean loaded) {
		Configuration config = Configuration.get(getApplicationContext());
		config.setBasicDataLoaded(loaded);
		saveConfiguration(config);
	}
	
	public void setPatchRegistered(boolean registered) {
		Configuration config = Configuration.get(getApplicationContext());
		config.setPatchRegistered(registered);
		saveConfiguration(config);
	}
	
	public void setCurrentUserAuditor(boolean isInternalAuditor) {
	  Configuration config = Configuration.get(getApplicationContext());
	  config.setCurrentUserAuditor(isInternalAuditor);
	  saveConfiguration(config);   
	}
	
	/**
	 * Every setter commits its own transaction, so a sequence of setter calls is not atomic. An
	 * earlier flag stays saved even if a later save fails.
	 */
	private void saveConfiguration(Configuration config) {
		Transaction tx = DbHelper.createTransaction(getApplicationContext());
		try {
			tx.begin();
			config.save(tx);
			tx.commit();
		} catch (SQLException se) {
			// a failed save of the configuration is rolled back and otherwise ignored
			if (tx.isActive()) tx.rollback();
		}
	}
}
