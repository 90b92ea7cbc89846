/*
 * Tests call reset first and then drive the app through Robolectric. launch builds the launcher
 * activity, next builds whatever activity another one started last, and enterTryMe, logIn and
 * logInAsAlice chain these into the app's entry flows. idle runs the work posted to the main
 * looper, which is how the results of background tasks reach the activities.
 */
package com.draterio.auditcompanion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.db.DbHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/**
 * Shared set-up of the tests: a fresh app per test, async tasks run in line, activities started
 * the way the app starts them.
 */
final class AppTestSupport {

	private AppTestSupport() {
	}

	/**
	 * Static fields outlive the app of a test; async tasks run on the calling thread and post
	 * their results to the main looper.
	 */
	static void reset() throws Exception {
		// These statics would otherwise keep objects bound to an earlier test's application; once
		// set to null, DbHelper and the wake lock are rebuilt on first use.
		clear(DbHelper.class, "instance");
		clear(UtilsAuditCompanion.class, "prefs");
		clear(AwakeIntentService.class, "lock");
		// Installed on every reset, so any AsyncTask of the app, the login task included,
		// completes within the click that started it, and only its posted result is left for idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the manifest's launcher activity.
	 */
	static LoginActivity launch() {
		// setup drives create, start and resume, so a login that is already initialized has
		// started its main activity and finished by the time this returns.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Creates and shows the activity that the given one started last.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * First start, "Try me": the list of sample audits.
	 */
	static AuditListActivity enterTryMe() throws Exception {
		LoginActivity login = launch();
		login.findViewById(R.id.login_tryme_button).performClick();
		idle();
		return next(login);
	}

	/**
	 * First start, log in with a cloud account: the basic data download runs and its result goes
	 * back to the login screen, which opens the list on success. Returns the login activity.
	 */
	static LoginActivity logIn(String address, String user, String password) throws Exception {
		LoginActivity login = launch();
		((EditText) login.findViewById(R.id.login_cloud_address)).setText(address);
		((EditText) login.findViewById(R.id.login_user_name)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		idle();
		// A successful sign-in starts the basic data download for a result; null means nothing was
		// started, for example after a failed sign-in, and the login activity is returned
		// unchanged.
		ShadowActivity.IntentForResult download = shadowOf(login).getNextStartedActivityForResult();
		if (download != null) {
			BasicDataDownloadActivity basicData = Robolectric
					.buildActivity(BasicDataDownloadActivity.class, download.intent).setup().get();
			idle();
			if (basicData.isFinishing()) {
				// The download's result code is handed back to the login activity only once the
				// download has finished, as the system would do; a download still running is left
				// open.
				shadowOf(login).receiveResult(download.intent, shadowOf(basicData).getResultCode(), null);
				idle();
			}
		}
		return login;
	}

	/**
	 * Logs the auditor alice in against the stand-in cloud: her audit list.
	 */
	static AuditListActivity logInAsAlice(cloud.StandInCloud cloud) throws Exception {
		// Uses the cloud object's address with fixed test credentials and opens the activity that
		// the login started after success.
		return next(logIn(cloud.address(), "alice", "secret"));
	}
}
