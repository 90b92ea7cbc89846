/*
 * Exercises login, the basic data download that follows it, and the audit list's sync menu against
 * a StandInCloud server, with Robolectric driving the activities and AppTestSupport.idle() running
 * queued work. Login tests read what the login screen shows or starts. The failure tests build
 * BasicDataDownloadActivity by hand from the intent that login started, then use
 * assertBasicDataErrorFallsBackToTryMe to check that the error dialog, the canceled result and the
 * fall back to try-me all follow. The sync tests log in, change the cloud's records directly, tap
 * sync, and compare the list or the stored rows with what the cloud now holds.
 */
package com.draterio.auditcompanion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.draterio.auditcompanion.storage.Audit;
import com.draterio.auditcompanion.storage.DocumentDBA;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cloud.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class CloudLoginAndSyncTest {

	private StandInCloud cloud;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		cloud = new StandInCloud(0);
		cloud.start();
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	@Test
	public void logInDownloadsTheUsersAuditsIntoTheAccountList() throws Exception {
		LoginActivity login = AppTestSupport.logIn(cloud.address(), "alice", "secret");
		// The screen finishing after login is one sign that the download ran; a progress dialog
		// having been shown is the other.
		assertTrue(login.isFinishing());
		boolean progressShown = false;
		// The loop ORs over every dialog shown during the test, so a progress dialog counts even
		// if it is no longer showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) progressShown |= d instanceof ProgressDialog;
		assertTrue(progressShown);
		IFSAuditCompanionApplication app = (IFSAuditCompanionApplication) login.getApplication();
		// A successful login must leave all three flags set from the cloud's basic data, with
		// try-me off.
		assertTrue(app.isPatchRegistered() && app.isCurrentUserAuditor() && app.isCanHandleMedia());
		assertFalse(app.isTrying());
		AuditListActivity list = AppTestSupport.next(login);
		// The title must not end with the try-me suffix, which marks the list in try-me mode.
		assertFalse(list.getTitle().toString().endsWith(list.getString(R.string.manifest_app_label_tryme_suffix)));
		// The list must hold exactly these seven cloud audits, in this order.
		assertEquals(List.of("AUD-1001", "AUD-1002", "AUD-1003", "AUD-1004", "AUD-1005", "AUD-1006", "AUD-1007"), AuditScreens.auditIds(list.getListView()));
	}

	@Test
	public void wrongPasswordShowsTheLoginFailure() throws Exception {
		LoginActivity login = AppTestSupport.logIn(cloud.address(), "alice", "wrong");
		// A rejected login keeps the screen open, starts nothing for a result, and shows a toast
		// built from the cloud's message.
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivityForResult());
		assertEquals("Login failed: " + StandInCloud.WRONG_LOGIN, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void patchNotInstalledShowsTheErrorDialogAndFallsBackToTryMe() throws Exception {
		// With no patch reported, sign-in succeeds and the failure comes from the basic data step,
		// so it ends in the error dialog instead of a toast.
		cloud.setPatchInstalled(false);
		LoginActivity login = AppTestSupport.logIn(cloud.address(), "alice", "secret");
		assertBasicDataErrorFallsBackToTryMe(login,
				login.getString(R.string.login_activity_save_error, login.getString(R.string.login_activity_patch_not_registered)));
	}

	/** Signs alice in on the login screen: the basic data download it starts, not yet run. */
	private Intent signInAsAlice(LoginActivity login) {
		((EditText) login.findViewById(R.id.login_cloud_address)).setText(cloud.address());
		((EditText) login.findViewById(R.id.login_user_name)).setText("alice");
		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		// idle() lets the login request finish, so the screen has started the download for a
		// result; only its intent is returned, and the caller decides when
		// BasicDataDownloadActivity runs.
		login.findViewById(R.id.login_button).performClick();
		AppTestSupport.idle();
		return shadowOf(login).getNextStartedActivityForResult().intent;
	}

	@Test
	public void serverDownDuringTheDownloadShowsTheErrorDialogAndFallsBackToTryMe() throws Exception {
		LoginActivity login = AppTestSupport.launch();
		Intent download = signInAsAlice(login);
		cloud.stop(); // signed in; the server goes down before the basic data download
		// setup() creates, starts and resumes the activity, and its download then fails against
		// the stopped server.
		ActivityController<BasicDataDownloadActivity> failed = Robolectric.buildActivity(BasicDataDownloadActivity.class, download).setup();
		AppTestSupport.idle();

		// the screen goes off and on: no progress comes back over the error
		long progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
		// Progress dialogs are counted before and after pause().resume(), so resuming must not
		// show a new one over the error dialog.
		failed.pause().resume();
		assertEquals(progress, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
		// The save error is formatted with an empty argument, so only its fixed leading text is
		// checked, whatever failure text follows.
		assertBasicDataErrorFallsBackToTryMe(login, login.getString(R.string.login_activity_save_error, ""));
	}

	@Test
	public void processRecreatedDuringTheDownloadDownloadsAgain() throws Exception {
		LoginActivity login = AppTestSupport.launch();
		Intent download = signInAsAlice(login);
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the process dies before the task runs
		Bundle saved = new Bundle();
		// The state is saved while the download task is still pending, so the restored activity
		// cannot depend on a result from the first one and has to download again.
		Robolectric.buildActivity(BasicDataDownloadActivity.class, download).setup().pause().saveInstanceState(saved);
		// Immediate execution is restored so the restored activity's task runs on the test thread
		// during setup and idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		BasicDataDownloadActivity restored = Robolectric.buildActivity(BasicDataDownloadActivity.class, download).setup(saved).get();
		AppTestSupport.idle();
		// Finishing with RESULT_OK shows that the repeated download completed.
		assertTrue(restored.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(restored).getResultCode());
	}

	/**
	 * Checks the error dialog's message start and that BasicDataDownloadActivity owns it, taps the
	 * positive button, and expects that activity to finish with RESULT_CANCELED before the cancel
	 * is passed to the login screen.
	 */
	private static void assertBasicDataErrorFallsBackToTryMe(LoginActivity login, String messageStart) {
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		String message = shadowOf(error).getMessage().toString();
		assertTrue(message, message.startsWith(messageStart));
		Activity basicData = error.getOwnerActivity();
		assertTrue(basicData instanceof BasicDataDownloadActivity);
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertTrue(basicData.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(basicData).getResultCode());
		// The intent names BasicDataDownloadActivity so the shadow can match it to the login
		// screen's earlier request for a result.
		shadowOf(login).receiveResult(new Intent(login, BasicDataDownloadActivity.class), Activity.RESULT_CANCELED, null);
		AppTestSupport.idle();
		assertFalse(login.isFinishing());
		// After the cancel, the login screen may start only more BasicDataDownloadActivity
		// instances; the loop drains them all, and starting none also passes.
		for (Intent started; (started = shadowOf(login).getNextStartedActivity()) != null; ) {
			assertEquals(BasicDataDownloadActivity.class.getName(), started.getComponent().getClassName());
		}
		// The fall back ends with the application in try-me mode.
		assertTrue(((IFSAuditCompanionApplication) login.getApplication()).isTrying());
	}

	@Test
	public void syncShowsWhatTheCloudHoldsNow() throws Exception {
		AuditListActivity list = AppTestSupport.logInAsAlice(cloud);
		// Three cloud changes are made at once: a copy of AUD-1003 added under new ids, a changed
		// description and a removed audit; one sync must show all three.
		JsonObject added = cloud.audit("AUD-1003").deepCopy();
		added.addProperty("auditId", "AUD-1008");
		added.addProperty("objId", "AUDOBJ0099");
		cloud.addAudit(added);
		cloud.audit("AUD-1001").addProperty("description", "Changed by another user");
		cloud.removeAudit("AUD-1007");

		// The progress layout is visible right after the tap, while the sync is still queued, and
		// gone once idle() has run it.
		shadowOf(list).clickMenuItem(R.id.main_options_menu_sync);
		View progress = list.findViewById(R.id.audit_list_progress_layout);
		assertEquals(View.VISIBLE, progress.getVisibility());
		AppTestSupport.idle();
		assertEquals(View.GONE, progress.getVisibility());
		// AUD-1007 is gone and AUD-1008 is present, which covers both removal and addition.
		assertEquals(List.of("AUD-1001", "AUD-1002", "AUD-1003", "AUD-1004", "AUD-1005", "AUD-1006", "AUD-1008"), AuditScreens.auditIds(list.getListView()));
		assertEquals("Changed by another user", Audit.getByAuditId(list, "AUD-1001").getDescription());
	}

	@Test
	public void syncRemovesTheDocumentsOfAFocusAreaGoneFromTheCloud() throws Exception {
		// Before login, 7.1.5 gets a copy of 8.4's documents, so the same documents are listed
		// under a focus area that survives the removal.
		JsonObject gone = cloud.focusArea("AUD-1001", "ISO9001", "8.4");
		cloud.focusArea("AUD-1001", "ISO9001", "7.1.5").add("documents", gone.get("documents").deepCopy());
		AuditListActivity list = AppTestSupport.logInAsAlice(cloud);
		// The same JsonObject is removed, so the cloud loses focus area 8.4; the sync must then
		// drop only the documents counted under 8.4.
		cloud.audit("AUD-1001").getAsJsonArray("focusAreas").remove(gone);
		shadowOf(list).clickMenuItem(R.id.main_options_menu_sync);
		AppTestSupport.idle();
		assertEquals(0, DocumentDBA.getFocusAreaDocumentCount(list, "AUD-1001", "ISO9001", "8.4"));
		assertEquals(1, DocumentDBA.getFocusAreaDocumentCount(list, "AUD-1001", "ISO9001", "7.1.5"));
	}

	@Test
	public void syncWithARevokedTokenKeepsTheLocalAudits() throws Exception {
		AuditListActivity list = AppTestSupport.logInAsAlice(cloud);
		// The cloud drops AUD-1007 but also revokes the tokens, so the sync fails; all seven local
		// audits must remain and the progress layout must be hidden again.
		cloud.removeAudit("AUD-1007");
		cloud.revokeTokens();
		shadowOf(list).clickMenuItem(R.id.main_options_menu_sync);
		AppTestSupport.idle();
		assertEquals(View.GONE, list.findViewById(R.id.audit_list_progress_layout).getVisibility());
		assertEquals(7, AuditScreens.auditIds(list.getListView()).size());
	}

	@Test
	public void syncFetchesEveryPageOfALongAuditList() throws Exception {
		AuditListActivity list = AppTestSupport.logInAsAlice(cloud);
		for (int i = 0; i < 200; i++) { // 207 audits: a full page of 200 and one of 7
			JsonObject audit = cloud.audit("AUD-1003").deepCopy();
			// %03d pads i to three digits, so ids run from AUD-5000 for i = 0 to AUD-5199 for i =
			// 199, none of them clashing with the AUD-1xxx ids.
			audit.addProperty("auditId", String.format("AUD-5%03d", i));
			cloud.addAudit(audit);
		}
		shadowOf(list).clickMenuItem(R.id.main_options_menu_sync);
		AppTestSupport.idle();
		List<String> ids = AuditScreens.auditIds(list.getListView());
		// 207 rows that contain both the last original id and the last added id mean that the
		// second page was fetched as well as the first.
		assertEquals(207, ids.size());
		assertTrue(ids.contains("AUD-1007") && ids.contains("AUD-5199"));
	}

	@Test
	public void syncIsRefusedInTryMe() throws Exception {
		AuditListActivity list = AppTestSupport.enterTryMe();
		// In try-me the tap must only show the unsupported toast and never reveal the progress
		// layout.
		shadowOf(list).clickMenuItem(R.id.main_options_menu_sync);
		assertEquals(list.getString(R.string.tryme_mode_action_not_supported), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, list.findViewById(R.id.audit_list_progress_layout).getVisibility());
	}
}
