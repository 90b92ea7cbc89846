/*
 * Runs as an AwakeIntentService, so the device stays awake while the alarm is being set. The alarm
 * uses elapsed time and wakes the device: with an interval of 60000 it fires one minute from now
 * and then every minute.
 */
package com.draterio.apputils.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import com.draterio.apputils.AwakeIntentService;

/**
 * Schedules a repeating alarm that broadcasts getAlarmIntentText() every getAlarmSleepInterval()
 * milliseconds. Scheduling again replaces the earlier alarm.
 */
public abstract class AlarmStarterServiceAbstract extends AwakeIntentService {

	public AlarmStarterServiceAbstract() {
		super("AlarmStarterService");
	}

	protected abstract String getAlarmIntentText();

	protected abstract long getAlarmSleepInterval();

	@Override
	protected void doWorkWhileAwake(Intent intent) {
		long interval = getAlarmSleepInterval();
		// Request code 0 with the same action yields the same PendingIntent each time, which is
		// why setting it again replaces the earlier alarm.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(getAlarmIntentText()), 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
				interval, alarmIntent);
	}
}
