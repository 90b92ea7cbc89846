package com.draterio.auditcompanion.bg;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.Utils;
import com.draterio.auditcompanion.storage.Configuration;

/**
 * Retrieves the audits of the current user when the app is online.
 * Invoked by the AlarmReceiver class when a new nonconformance report has been created.
 */
public class AuditRetrieverService extends AwakeIntentService { 
	private static final String TAG = AuditRetrieverService.class.getSimpleName();
	Configuration config;
	private Context context;
	
	public AuditRetrieverService() {
		super("AuditRetrieverService");
	}

	@Override
	protected void doWorkWhileAwake(Intent intent) {		
		context = getApplicationContext();
		
		this.config = Configuration.get(this);
		
		if (Utils.isOnline(context)) {		
			Log.d(TAG, "doWorkWhileAwake(): online..retrieving audits");				
			try {
				AuditRetriever.getAuditsForUser(context);
			} catch (Exception e) {
				Log.d(TAG, "Exception in AuditRetrieverService" + e.toString());
			}
		}
	}

	
}
