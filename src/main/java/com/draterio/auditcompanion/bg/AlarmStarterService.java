package com.draterio.auditcompanion.bg;

import com.draterio.apputils.background.AlarmStarterServiceAbstract;
import com.draterio.auditcompanion.Constants;

/**
 * This service is started on boot, and configures the alarm that wakes up the app
 * at a fixed interval.
 */
public class AlarmStarterService extends AlarmStarterServiceAbstract  {
	@Override
	protected String getAlarmIntentText() {
		// This must match the wakeup action that AlarmReceiver checks.
		return "com.draterio.auditcompanion.wakeup";
	}
	
	@Override
	protected long getAlarmSleepInterval() {		
		return Constants.TRANSFER_RETRY_INTERVAL;
	}
}
