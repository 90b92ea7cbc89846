/*
 * Reads the installed version code of the nonconformance reporter package, and reads or writes
 * single typed values in the app's default SharedPreferences. Every preference accessor shares one
 * static SharedPreferences. The first call to any of them creates it from the application context,
 * and later calls reuse it. All accessors are synchronized on the class, so that creation happens
 * once. Setters save each value with commit before returning.
 */
package com.draterio.auditcompanion;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public final class UtilsAuditCompanion {
	private static final String TAG = UtilsAuditCompanion.class.getSimpleName();
	private static SharedPreferences prefs;

	// Packages
	static final String NONCONFORMANCE_REPORTER = "com.draterio.nonconformancereporter";
	
	/**
	 * Returns -1 when the package is not installed, because NameNotFoundException is caught and
	 * the initial value stays; otherwise returns the installed versionCode.
	 */
	public static final int getInstalledNonconformanceReporterVersion(Context context) {
		int versionCode = -1;
        final PackageManager pm = context.getPackageManager();
        try {
        	PackageInfo pinfo = pm.getPackageInfo(NONCONFORMANCE_REPORTER, 0);
             versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
	}

	public static synchronized String getProperty(Context context, String name, String defaultValue) {
		if (prefs == null) {
			// Uses the application context so that the cached static instance does not keep the
			// caller's Activity alive.
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		return prefs.getString(name, defaultValue);
	}

	public synchronized static boolean getProperty(Context context, String name, boolean defaultValue) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		return prefs.getBoolean(name, defaultValue);
	}

	public synchronized static long getProperty(Context context, String name, long defaultValue) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		long value;
		try {
			// getLong throws ClassCastException when the key holds another type. For example,
			// setProperty(context, name, 5) picks the int overload, so reading that key with a
			// default of 0L lands in the catch and returns 0L.
			value = prefs.getLong(name, defaultValue);
		} catch (ClassCastException e) {
			value = defaultValue;
		}
		return value;
	}

	public synchronized static int getProperty(Context context, String name, int defaultValue) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		return prefs.getInt(name, defaultValue);
	}	

	public synchronized static void setProperty(Context context, String name, String value) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putString(name, value);
		// commit writes synchronously, so the caller is blocked until the value is stored.
		e.commit();
	}

	public synchronized static void setProperty(Context context, String name, long value) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putLong(name, value);
		e.commit();
	}

	public synchronized static void setProperty(Context context, String name, boolean value) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(name, value);
		e.commit();
	}

	public synchronized static void setProperty(Context context, String name, int value) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(name, value);
		e.commit();
	}

}
