package com.draterio.auditcompanion.bg;

import com.draterio.apputils.background.AlarmStarterServiceAbstract;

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
		// 1,800,000 ms is 30 minutes.
		return 1800000L;
	}
}
