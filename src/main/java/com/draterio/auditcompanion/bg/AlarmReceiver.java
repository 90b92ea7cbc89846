package com.draterio.auditcompanion.bg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.Utils;
import com.draterio.auditcompanion.IFSAuditCompanionApplication;

/**
 * Broadcast receiver that handles app background stuff via intents and alarms. There are two ways intents
 * are triggered, from AlarmStarterService that starts alarms and the other intents are triggered by alarms.
 */
public class AlarmReceiver extends BroadcastReceiver { 
	private static final String TAG = BroadcastReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		IFSAuditCompanionApplication application = (IFSAuditCompanionApplication) context.getApplicationContext();
		
		// A wakeup alarm, a connectivity change and a local edit each start a send. The send runs
		// only when online and when application.isTrying() is false.
		if (intentAction.equals("com.draterio.auditcompanion.wakeup") || 
			intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
			intentAction.equals("com.draterio.auditcompanion.AUDIT_EDITED_LOCALLY_ALARM_INTENT")) {
			if (Utils.isOnline(context) && !application.isTrying()) {
				AwakeIntentService.startWork(context, AuditSender.class);				
			}
		} else if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Alarms do not survive a reboot, so they are scheduled again after boot.
			AwakeIntentService.startWork(context, AlarmStarterService.class);			
		} 
		 else if (intentAction.equals("com.draterio.nonconformancereporter.NEW_NCR_CREATED")) {
			// There is no online check here. AuditRetrieverService makes its own check before
			// fetching.
			if (!application.isTrying()) {
	            AwakeIntentService.startWork(context, AuditRetrieverService.class);				
			}
		}
	}
}
