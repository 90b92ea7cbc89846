/*
 * Supplies the name, package, OS release and version that ResourceProxy sends in its app header.
 * Subclasses keep the first-run and try-me flags that the login flow and settings read and set.
 */
package com.draterio.apputils;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Application base that names the app to the cloud and holds its first-run and try-me flags.
 */
public abstract class IFSApplication extends Application {

	private final String appName;

	public IFSApplication(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppID() {
		return getPackageName();
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A package that cannot be found gives an empty version instead of an error, so the
			// header is still built.
			return "";
		}
	}

	public abstract boolean isFirstRun();

	public abstract boolean isTrying();

	public abstract void setFirstRun(boolean first);

	public abstract void setTryMe(boolean mode);
}
