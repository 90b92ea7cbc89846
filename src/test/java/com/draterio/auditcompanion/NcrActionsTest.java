/*
 * Drives the findings tab's NCR button against a package manager whose installed apps each test
 * sets up, and checks the dialogs, toasts, started intents and NCR counts that follow. setUp
 * resets, enters try-me mode and keeps the package manager's shadow. Each test then installs
 * nothing, an old reporter build or a launchable reporter. tapNcr clicks the button and returns
 * the newest AlertDialog. reporterReturns builds on it: it picks a chooser item, captures the
 * intent started for a result and feeds a result code back while the activity is stopped.
 */
package com.draterio.auditcompanion;

import static com.draterio.auditcompanion.AuditScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draterio.apputils.LongTextEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The findings tab's NCR button and the reporter app's results, in try-me mode. */
@RunWith(RobolectricTestRunner.class)
public class NcrActionsTest {

	/**
	 * Package name of the reporter app; the tests also build its MainActivity class name and its
	 * CREATE_NEW and SHOW_LIST actions by appending to it.
	 */
	private static final String REPORTER = "com.draterio.nonconformancereporter";

	private AuditListActivity list;
	/**
	 * Shadow of the list activity's package manager, so install can add apps before an audit is
	 * opened.
	 */
	private ShadowPackageManager packages;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		list = AppTestSupport.enterTryMe();
		packages = shadowOf(list.getPackageManager());
	}

	/**
	 * Registers a package with only a name, a version code and application info, and no
	 * activities. As these tests show, a reporter at versionCode 1 gets the wrong-version message
	 * and one at 2 gets the chooser.
	 */
	private void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		packages.installPackage(info);
	}

	/**
	 * Installs the reporter at version 2 with a MainActivity that has a MAIN/LAUNCHER filter, the
	 * setup under which tapping NCR offers the two-item chooser.
	 */
	private void installReporter() {
		install(REPORTER, 2);
		ComponentName main = new ComponentName(REPORTER, REPORTER + ".MainActivity");
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
	}

	/** Taps the NCR button of the audit's findings tab and returns the dialog it shows. */
	private static AlertDialog tapNcr(AuditTabActivity tabs) {
		// idle lets the work queued by the click run before the newest dialog is read.
		showTab(tabs, "Tab2").getView().findViewById(R.id.audit_notes_tab_btn_create_new_ncr).performClick();
		AppTestSupport.idle();
		// This is whichever dialog was shown last, so a test that needs a fresh dialog must tap
		// again rather than reuse an earlier handle.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void missingReporterOffersTheStoreOrSaysNoStore() throws Exception {
		AuditTabActivity tabs = openAudit(list, "1001").get();
		AlertDialog offer = tapNcr(tabs);
		// The offer is shown through a CustomIntentChooserDialog fragment found under the tag
		// Tab2.
		assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("Tab2") instanceof CustomIntentChooserDialog);
		assertEquals(tabs.getString(R.string.ncr_app_not_installed), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals(tabs.getString(R.string.login_activity_play_not_installed), ShadowToast.getTextOfLatestToast());
		assertFalse(offer.isShowing());

		// Installing the store package, without any activity, is enough for the positive button to
		// start the market intent instead of the toast.
		install("com.android.vending", 80);
		// Clears the intents started so far, so getNextStartedActivity below returns the store
		// intent.
		shadowOf(tabs).clearNextStartedActivities();
		// A new tap is needed because the first offer was closed by its own button.
		tapNcr(tabs).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		Intent store = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + REPORTER, store.getDataString());
	}

	@Test
	public void oldReporterShowsTheWrongVersionDialog() throws Exception {
		install(REPORTER, 1);
		ActivityController<AuditTabActivity> controller = openAudit(list, "1001");
		AuditTabActivity tabs = controller.get();
		assertEquals(tabs.getString(R.string.ncr_app_wrong_version), shadowOf(tapNcr(tabs)).getMessage().toString());
		controller.recreate(); // the device rotates while the dialog shows
		AppTestSupport.idle();
		// After recreate the dialog is a new instance, so it is fetched again. tabs is still the
		// activity from before, used only for getString.
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again.isShowing());
		assertEquals(tabs.getString(R.string.ncr_app_wrong_version), shadowOf(again).getMessage().toString());
	}

	/** Picks a chooser item; the reporter is started and its result comes back before resuming. */
	private static Intent reporterReturns(ActivityController<AuditTabActivity> controller, int item, int result) {
		AuditTabActivity tabs = controller.get();
		shadowOf(tapNcr(tabs)).clickOnItem(item);
		ShadowActivity.IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
		// The result below is matched to the reporter only through this request code.
		assertEquals(AuditTabActivity.REQUEST_CODE_NCR_APP, started.requestCode);
		controller.pause().stop();
		shadowOf(tabs).receiveResult(started.intent, result, null);
		controller.restart().start().resume();
		AppTestSupport.idle();
		return started.intent;
	}

	@Test
	public void chooserStartsTheReporterAndANewNcrIsCounted() throws Exception {
		installReporter();
		ActivityController<AuditTabActivity> controller = openAudit(list, "1001");
		AuditTabActivity tabs = controller.get();
		AlertDialog chooser = tapNcr(tabs);
		assertEquals(2, shadowOf(chooser).getItems().length);
		// The first chooser is only counted and then dismissed; reporterReturns taps again.
		chooser.dismiss();
		AppTestSupport.idle();
		Intent reporter = reporterReturns(controller, 1, 5);
		assertEquals(REPORTER, reporter.getComponent().getPackageName());
		assertEquals(REPORTER + ".CREATE_NEW", reporter.getAction());
		assertEquals("1001", reporter.getStringExtra(Constants.EXTRAS_FROM_AUDITOR_AUDIT_ID));
		assertTrue(reporter.getBooleanExtra(Constants.EXTRAS_FROM_AUDITOR_IS_TRYING, false));
		assertEquals("", reporter.getStringExtra(Constants.EXTRAS_FROM_AUDITOR_ACCOUNT_ID));

		// The tab view is looked up afresh after the stop and restart cycle.
		View tab = tabs.getSupportFragmentManager().findFragmentByTag("Tab2").getView();
		assertEquals("2", ((TextView) tab.findViewById(R.id.audit_findings_tab_total_ncr)).getText().toString());
		assertEquals("2", ((TextView) tab.findViewById(R.id.audit_findings_tab_open_ncr)).getText().toString());
		assertEquals(2, audit(tabs, "1001").getNcrCount());
	}

	@Test
	public void reporterErrorsShowTheirDialogs() throws Exception {
		installReporter();
		ActivityController<AuditTabActivity> controller = openAudit(list, "1001");
		int[] texts = { R.string.error_dialog_ncr_not_try_me, R.string.error_dialog_ncr_no_account,
				R.string.error_dialog_ncr_wrong_account };
		for (int result = 1; result <= 3; result++) {
			assertEquals(REPORTER + ".SHOW_LIST", reporterReturns(controller, 0, result).getAction());
			AuditTabActivity tabs = controller.get();
			assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ErrorDialog);
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(tabs.getString(texts[result - 1]), shadowOf(error).getMessage().toString());
			// Dismissing and idling keeps this error from being read as the latest dialog on the
			// next pass.
			error.dismiss();
			AppTestSupport.idle();
		}
	}

	@Test
	public void closedAuditOffersOnlyToShowNcrs() throws Exception {
		installReporter();
		AuditTabActivity tabs = openAudit(list, "1007").get();
		AlertDialog chooser = tapNcr(tabs);
		assertEquals(tabs.getString(R.string.audit_info_message_change_not_allowed), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new CharSequence[] { tabs.getText(R.string.ncr_chooser_show_connected_ncrs) },
				shadowOf(chooser).getItems());
	}

	@Test
	public void newNcrKeepsNotesSavedMeanwhile() throws Exception {
		installReporter();
		ActivityController<AuditTabActivity> controller = openAudit(list, "1001");
		AuditTabActivity tabs = controller.get();
		showTab(tabs, "Tab2").getView().findViewById(R.id.audit_notes_tab_btn_edit_general_notes).performClick();
		// The callback types the note into the editor it is given and presses OK.
		runForResult(tabs, LongTextEditor.class, e -> {
			((EditText) e.findViewById(R.id.long_text_editor_text)).setText("Walkways repainted");
			e.findViewById(R.id.long_text_editor_ok_button).performClick();
		});
		reporterReturns(controller, 1, 5);
		assertEquals(2, audit(tabs, "1001").getNcrCount());
		assertEquals("Walkways repainted", audit(tabs, "1001").getGeneralNotes());
	}
}
