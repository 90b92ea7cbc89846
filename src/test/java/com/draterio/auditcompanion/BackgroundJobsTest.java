/*
 * Drives the app's background jobs under Robolectric against a StandInCloud server that every test
 * starts fresh and stops afterwards. Tests log in or enter try-me through AppTestSupport and fire
 * broadcasts through the application. They then take the started service intents one at a time
 * from the shadow application and run each one with Robolectric's intent-service controller, so a
 * job runs only when a test passes its intent to run. Most tests first run the AlarmStarterService
 * that login requests and then clear the started-service queue, so later assertions see only the
 * services started by the trigger under test.
 */
package com.draterio.auditcompanion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.bg.AlarmStarterService;
import com.draterio.auditcompanion.bg.AuditRetrieverService;
import com.draterio.auditcompanion.bg.AuditSender;
import com.draterio.auditcompanion.storage.Audit;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import cloud.StandInCloud;

/**
 * Background jobs: the manifest receiver's triggers, the wakeup alarm, the sender and retriever
 * services and the wake lock they hold. Broadcasts are delivered as the host delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	/**
	 * These actions are broadcast at the manifest receiver; WAKEUP is also the action that the
	 * scheduled alarm's pending intent must carry.
	 */
	private static final String WAKEUP = "com.draterio.auditcompanion.wakeup";
	private static final String EDITED = "com.draterio.auditcompanion.AUDIT_EDITED_LOCALLY_ALARM_INTENT";
	private static final String NEW_NCR = "com.draterio.nonconformancereporter.NEW_NCR_CREATED";

	private StandInCloud cloud;
	private Application app;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		cloud = new StandInCloud(0);
		cloud.start();
	}

	@After
	public void tearDown() {
		// @After runs even when a test fails, so the server never stays up into the next test.
		cloud.stop();
	}

	// ---- triggers that schedule the wakeup alarm

	@Test
	public void loginSchedulesTheWakeupAlarm() throws Exception {
		AppTestSupport.logIn(cloud.address(), "alice", "secret");
		// Logging in must have queued an AlarmStarterService start; the helper runs it, checks the
		// resulting alarm and fires it.
		assertWakeupAlarmScheduledBy(nextService(AlarmStarterService.class));
	}

	@Test
	public void initializedStartSchedulesTheWakeupAlarm() throws Exception {
		// Login's own starter is run and cleared here, so the starter asserted below can only come
		// from launching the app while already logged in.
		logInAndDrainServices();
		AppTestSupport.launch();
		assertWakeupAlarmScheduledBy(nextService(AlarmStarterService.class));
	}

	@Test
	public void bootSchedulesTheWakeupAlarmAgainReplacingTheEarlierOne() throws Exception {
		AppTestSupport.logIn(cloud.address(), "alice", "secret");
		// Running the first starter schedules an alarm before the boot broadcast, which gives the
		// count check at the end something to replace.
		run(AlarmStarterService.class, nextService(AlarmStarterService.class));
		shadowOf(app).clearStartedServices();
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		assertWakeupAlarmScheduledBy(nextService(AlarmStarterService.class));
		// There is still one alarm after two schedulings, so the boot run replaced the login run's
		// alarm instead of adding a second one.
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	// ---- triggers that send queued work

	@Test
	public void localEditSendsQueuedNotes() throws Exception {
		logInAndDrainServices();
		// The edit is saved straight to the database, so the only thing that can start the sender
		// is the EDITED broadcast.
		Audit audit = queueNotes("AUD-1001", "Closing meeting held.");
		broadcast(EDITED);
		run(AuditSender.class, nextService(AuditSender.class));
		// Both sides are checked: the cloud holds the new notes, and the local row, reloaded by
		// row id, has moved from QUEUED to SENT_OK.
		assertEquals("Closing meeting held.", cloud.audit("AUD-1001").get("generalNotes").getAsString());
		assertEquals(TransferState.SENT_OK, Audit.getByRowId(app, audit.getRowId()).getTransferState());
	}

	@Test
	public void offlineNoTriggerStartsTheSender() throws Exception {
		logInAndDrainServices();
		goOffline();
		// Each action is broadcast and checked on its own, so a service started by any one of the
		// three fails the test with that action's name.
		assertNothingStartedBy(WAKEUP, ConnectivityManager.CONNECTIVITY_ACTION, EDITED);
	}

	@Test
	public void tryMeStartsNoBackgroundJob() throws Exception {
		AppTestSupport.enterTryMe();
		// Services started while entering try-me are cleared, so only starts caused by the four
		// broadcasts are checked.
		shadowOf(app).clearStartedServices();
		assertNothingStartedBy(WAKEUP, ConnectivityManager.CONNECTIVITY_ACTION, EDITED, NEW_NCR);
	}

	// ---- new NCR created in the reporter app

	@Test
	public void newNcrFetchesTheUsersAuditsFromTheCloud() throws Exception {
		logInAndDrainServices();
		// The audit exists only in the cloud, so finding it locally afterwards proves that the
		// retriever fetched it.
		cloud.addAudit(newCloudAudit("AUD-7001"));
		broadcast(NEW_NCR);
		Intent retriever = nextService(AuditRetrieverService.class);
		// The latest wake lock is read before the service runs; it must be held from the broadcast
		// onwards and released once the intent is handled.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		run(AuditRetrieverService.class, retriever);
		assertFalse(lock.isHeld());
		assertNotNull(Audit.getByAuditId(app, "AUD-7001"));
	}

	@Test
	public void newNcrWhileOfflineStartsTheRetrieverWhichFetchesNothing() throws Exception {
		logInAndDrainServices();
		cloud.addAudit(newCloudAudit("AUD-7001"));
		// Unlike the sender triggers, NEW_NCR still starts the retriever while offline, but the
		// audit must stay absent locally.
		goOffline();
		broadcast(NEW_NCR);
		// Running the service offline must complete without storing anything, which assertNull
		// confirms.
		run(AuditRetrieverService.class, nextService(AuditRetrieverService.class));
		assertNull(Audit.getByAuditId(app, "AUD-7001"));
	}

	// ---- helpers

	private void assertWakeupAlarmScheduledBy(Intent starter) throws Exception {
		// The interval is 30 * 60 * 1000 = 1,800,000 ms, a repeating elapsed-realtime wakeup every
		// thirty minutes, and the pending intent must carry WAKEUP.
		run(AlarmStarterService.class, starter);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(WAKEUP, shadowOf(alarm.operation).getSavedIntent().getAction());
		// The alarm firing reaches the manifest receiver, which starts a send.
		shadowOf(app).clearStartedServices();
		// send() only queues the broadcast; idle() delivers it so the receiver has started
		// AuditSender before nextService looks.
		alarm.operation.send();
		AppTestSupport.idle();
		nextService(AuditSender.class);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Queues a notes change as a local edit does. */
	private Audit queueNotes(String auditId, String notes) {
		// The audit must already be stored locally, as it is after login; it is saved as QUEUED in
		// a committed transaction, so the row is on disk before any trigger fires.
		Audit audit = Audit.getByAuditId(app, auditId);
		audit.setGeneralNotes(notes);
		audit.setTransferState(TransferState.QUEUED);
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		audit.save(tx);
		tx.commit();
		return audit;
	}

	private JsonObject newCloudAudit(String auditId) {
		// deepCopy keeps AUD-1001's cloud record untouched while the copy gets a new auditId and
		// objId, and it loses its focus areas and documents, so only the audit itself is added.
		JsonObject audit = cloud.audit("AUD-1001").deepCopy();
		audit.addProperty("auditId", auditId);
		audit.addProperty("objId", "OBJ-" + auditId);
		audit.remove("focusAreas");
		audit.remove("documents");
		return audit;
	}

	private void logInAndDrainServices() throws Exception {
		AppTestSupport.logIn(cloud.address(), "alice", "secret");
		run(AlarmStarterService.class, nextService(AlarmStarterService.class));
		shadowOf(app).clearStartedServices();
	}

	private void goOffline() {
		// A null active network is how the connectivity shadow is made to report no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// idle() runs the queued broadcast delivery, so any service the receiver starts is already
		// in the shadow's list when this returns.
		AppTestSupport.idle();
	}

	private void assertNothingStartedBy(String... actions) {
		for (String action : actions) {
			broadcast(action);
			// The action is used as the failure message, which names the broadcast that started
			// something.
			assertNull(action, shadowOf(app).getNextStartedService());
		}
	}

	private Intent nextService(Class<?> expected) {
		// This takes the oldest start not yet read, so callers must consume starts in the order
		// the app made them; it fails if there is none or if the class differs.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("no service started, expected " + expected.getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static <T extends AwakeIntentService> void run(Class<T> type, Intent intent) {
		// create() followed by handleIntent() runs the service's work synchronously on the test
		// thread, and the type bound limits this helper to AwakeIntentService subclasses.
		Robolectric.buildIntentService(type, intent).create().handleIntent();
	}
}
