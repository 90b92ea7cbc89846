/*
 * All subclasses share one reference-counted partial wake lock. startWork acquires it before
 * starting the service, and onHandleIntent releases it in finally after each intent's work, so a
 * failing doWorkWhileAwake still gives its acquire back. Each startWork is meant to be matched by
 * one handled intent.
 */
package com.draterio.apputils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that keeps the device awake from startWork until its doWorkWhileAwake has run.
 */
public abstract class AwakeIntentService extends IntentService {

	private static PowerManager.WakeLock lock;

	public AwakeIntentService(String name) {
		super(name);
	}

	protected abstract void doWorkWhileAwake(Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AwakeIntentService");
			// With reference counting, each acquire needs its own release, so two overlapping
			// startWork calls keep the device awake until the second intent is handled.
			lock.setReferenceCounted(true);
		}
		return lock;
	}

	public static void startWork(Context context, Class<?> service) {
		startWork(context, new Intent(context, service));
	}

	public static void startWork(Context context, Intent intent) {
		getLock(context).acquire();
		context.startService(intent);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWorkWhileAwake(intent);
		} finally {
			PowerManager.WakeLock wakeLock = getLock(this);
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}
}
