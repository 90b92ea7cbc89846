/*
 * Covers the try-me audit list and the audit's details tab: how rows are grouped and decorated,
 * how the list shows an audit's new state on return, removing an audit from the device, the
 * details fields and transfer indicators, and adding photos with the camera. The list is opened
 * through the login screen's try-me button, and changes are written straight to storage before the
 * screens that show them are read. Rows are read as fresh adapter views at list positions, where
 * position 0 is the header. For the photo tests a fake camera and a media provider are installed,
 * and the camera's part is played by writing a JPEG to the output file the app asked for and
 * handing back a result.
 */
package com.draterio.auditcompanion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.storage.Audit;
import com.draterio.auditcompanion.storage.FocusArea;
import com.draterio.auditcompanion.storage.LocalMediaReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * Try-me audit list, remove from device, details tab and its photos. Sample order in the list:
 * 1001, 1002 Scheduled, 1003 Planned, 1004 Completed, 1005 CA Agreed, 1006 CA Completed, 1007
 * Closed, 1008 Cancelled, at positions 1 to 8 below the "My audits" header.
 */
@RunWith(RobolectricTestRunner.class)
public class AuditListAndDetailsTest {

	/**
	 * The device's media provider, which the framework asks to scan a file uri handed to a camera
	 * (old target SDK) and which answers with the uri to write to: here the file's own uri.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		/**
		 * No other provider operation is needed by these tests, so each answers null or 0.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * The machine's default zone, saved in setUp and put back in tearDown, so that the other tests
	 * keep it.
	 */
	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		// The sample dates carry no zone: pinned so that the shown day does not depend on the machine
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void tearDown() {
		// Restores the zone that setUp replaced with UTC.
		TimeZone.setDefault(zone);
	}

	/**
	 * Logs in through the try-me button and builds the list from the intent the login screen
	 * started; the controller is returned so that a test can pause and restart the list.
	 */
	private static ActivityController<AuditListActivity> openList() {
		LoginActivity login = AppTestSupport.launch();
		login.findViewById(R.id.login_tryme_button).performClick();
		AppTestSupport.idle();
		return Robolectric.buildActivity(AuditListActivity.class, shadowOf(login).getNextStartedActivity()).setup();
	}

	/**
	 * Changes one audit in storage inside its own transaction and commits it, then idles so that
	 * the open screens can catch up before the test reads them.
	 */
	private static void update(String auditId, Consumer<Audit> change) {
		Transaction tx = DbHelper.createTransaction(RuntimeEnvironment.getApplication());
		tx.begin();
		// The audit id only gives the row id; the record that is changed and saved is then read
		// again through tx.
		Audit audit = Audit.getByRowId(tx, Audit.getByAuditId(RuntimeEnvironment.getApplication(), auditId).getRowId());
		change.accept(audit);
		audit.save(tx);
		tx.commit();
		AppTestSupport.idle();
	}

	/**
	 * Sets the transfer state and its message together; a null message is used for states that
	 * show none.
	 */
	private static void transfer(String auditId, TransferState state, String message) {
		update(auditId, a -> {
			a.setTransferState(state);
			a.setTransferMessage(message);
		});
	}

	/**
	 * Builds a new row view for the position from the adapter, independent of what is on screen;
	 * position 0 is the "My audits" header.
	 */
	private static View row(AuditListActivity list, int position) {
		ListView lv = list.getListView();
		return lv.getAdapter().getView(position, null, lv);
	}

	/**
	 * The state icon is a LayerDrawable whose layer 1 is the transfer overlay; this returns the
	 * resource id that layer was created from.
	 */
	private static int overlay(View row) {
		LayerDrawable icon = (LayerDrawable) ((ImageView) row.findViewById(R.id.audit_list_item_state)).getDrawable();
		return shadowOf(icon.getDrawable(1)).getCreatedFromResId();
	}

	/**
	 * Clicks the row at the position and builds the tab activity from the intent the list started.
	 */
	private static ActivityController<AuditTabActivity> openAudit(AuditListActivity list, int position) {
		ListView lv = list.getListView();
		lv.performItemClick(row(list, position), position, lv.getAdapter().getItemId(position));
		return Robolectric.buildActivity(AuditTabActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Detail fields sit inside their own rows, so the row that is hidden is the field's parent,
	 * not the field itself.
	 */
	private static int rowVisibility(Activity a, int id) {
		return ((View) a.findViewById(id).getParent()).getVisibility();
	}

	@Test
	public void listGroupsByStateWithOverlaysAndIconsAndOpensTheTappedAudit() {
		AuditListActivity list = openList().get();
		transfer("1001", TransferState.QUEUED, null);
		transfer("1003", TransferState.BUSINESS_ERROR, "Refused");
		update("1004", a -> a.setMediaConnected(true));

		// Indexes 0 to 7 are audits 1001 to 1008. 1002 has no header because it comes under 1001's
		// "Scheduled" header; every other state starts a group of its own.
		int[] headers = {View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE};
		// documents of the audit itself; 1004 has focus area documents only
		int[] documents = {View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE};
		for (int i = 0; i < 8; i++) {
			View row = row(list, i + 1);
			assertEquals("header " + i, headers[i], row.findViewById(R.id.audit_list_item_category_header).getVisibility());
			assertEquals("documents " + i, documents[i], row.findViewById(R.id.audit_list_item_document).getVisibility());
			// Only index 3, which is 1004, was given setMediaConnected(true), so only its row
			// shows the photo icon.
			assertEquals("photos " + i, i == 3 ? View.VISIBLE : View.GONE, row.findViewById(R.id.audit_list_item_attachment).getVisibility());
		}
		assertEquals("Planned", text(row(list, 3), R.id.audit_list_item_category_header));
		// A queued transfer gives the waiting overlay, no transfer gives the empty layer, and
		// BUSINESS_ERROR gives the error overlay.
		assertEquals(R.drawable.state_waiting_overlay, overlay(row(list, 1)));
		assertEquals(R.drawable.empty_layer_image, overlay(row(list, 2)));
		assertEquals(R.drawable.state_error_overlay, overlay(row(list, 3)));

		AuditTabActivity tab = openAudit(list, 3).get();
		// The list passes the audit's storage row id as the "rowId" extra; -1 is only the default
		// that getLongExtra returns when the extra is absent.
		assertEquals(Audit.getByAuditId(list, "1003").getRowId(), tab.getIntent().getLongExtra("rowId", -1));
		assertEquals("LINDMARK - 1003", text(tab, R.id.audit_detail_header_text));
	}

	@Test
	public void returningFromAnEditedAuditShowsItsNewState() {
		ActivityController<AuditListActivity> controller = openList();
		AuditListActivity list = controller.get();
		AuditTabActivity tab = openAudit(list, 1).get();
		// The list is paused and stopped while the tab activity is in front, and restarted
		// afterwards, like a user pressing back.
		controller.pause().stop();
		tab.findViewById(R.id.audit_detail_btn_complete_audit).performClick();
		AppTestSupport.idle();
		tab.finish();
		controller.restart().resume();
		AppTestSupport.idle();

		// The count is still the header plus 8 audits; only the order has changed.
		assertEquals(9, list.getListView().getAdapter().getCount());
		View scheduled = row(list, 1);
		assertEquals("1002", text(scheduled, R.id.audit_list_item_audit_id));
		// 1002 now heads the Scheduled group, so it shows the header that 1001 showed before.
		assertEquals(View.VISIBLE, scheduled.findViewById(R.id.audit_list_item_category_header).getVisibility());
		// Completed now: after 1004, completed earlier, in its group
		View completed = row(list, 4);
		assertEquals("1001", text(completed, R.id.audit_list_item_audit_id));
		// Rows are tagged with their AuditState; 1001 sits after 1004 under the Completed header
		// and so shows no header itself.
		assertEquals(AuditState.Completed, completed.getTag());
		assertEquals(View.GONE, completed.findViewById(R.id.audit_list_item_category_header).getVisibility());
	}

	@Test
	public void removeFromDeviceOnlyOnAFailedRow() {
		AuditListActivity list = openList().get();
		transfer("1003", TransferState.BUSINESS_ERROR, "Refused");
		ListView lv = list.getListView();

		// getChildAt uses on-screen child indexes: child 2 is 1002, which has no failed transfer,
		// so no menu opens; child 3 is 1003, marked as failed above.
		list.openContextMenu(lv.getChildAt(2));
		assertNull("no visible item, no menu", ShadowAlertDialog.getLatestAlertDialog());
		list.openContextMenu(lv.getChildAt(3));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The menu for a failed row offers exactly one entry, the removal.
		assertEquals(1, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(0);
		AppTestSupport.idle();

		assertEquals(list.getString(R.string.audit_list_record_removed_sync_needed), ShadowToast.getTextOfLatestToast());
		assertNull(Audit.getByAuditId(list, "1003"));
		// After the removal there are 7 audits plus the header, and 1004 moves up to position 3.
		assertEquals(8, lv.getAdapter().getCount());
		assertEquals("1004", text(row(list, 3), R.id.audit_list_item_audit_id));
	}

	@Test
	public void detailsTabShowsFilledFieldsShortDatesAndTransferIndicators() throws Exception {
		AuditListActivity list = openList().get();
		transfer("1001", TransferState.QUEUED, null);
		transfer("1002", TransferState.BUSINESS_ERROR, "Audit is locked by another user");

		ActivityController<AuditTabActivity> controller = openAudit(list, 2);
		AuditTabActivity tab = controller.get();
		assertEquals("LINDMARK - 1002", text(tab, R.id.audit_detail_header_text));
		assertEquals("Scheduled", text(tab, R.id.audit_detail_state));
		assertEquals("Brennock Precision Castings Ltd", text(tab, R.id.audit_detail_supplier_name));
		assertEquals("Dana Whitfield", text(tab, R.id.audit_detail_external_auditor_name));
		// Dates are shown in short M/d/yy form, taken in UTC because setUp pins the zone.
		assertEquals("5/20/25", text(tab, R.id.audit_detail_date_created));
		assertEquals("6/24/25", text(tab, R.id.audit_detail_date_audit_expected));
		assertEquals("6/25/25", text(tab, R.id.audit_detail_date_audit_scheduled));
		assertEquals(View.VISIBLE, rowVisibility(tab, R.id.audit_detail_supplier_name));
		// Rows whose fields are empty for 1002 are hidden: the completed date, the customer name
		// and the activity sequence.
		assertEquals(View.GONE, rowVisibility(tab, R.id.audit_detail_date_audit_completed));
		assertEquals(View.GONE, rowVisibility(tab, R.id.audit_detail_customer_name));
		assertEquals(View.GONE, rowVisibility(tab, R.id.audit_detail_activity_seq));
		// A BUSINESS_ERROR transfer shows the error text, not the waiting button.
		assertEquals(View.GONE, tab.findViewById(R.id.audit_detail_btn_waiting_for_sync).getVisibility());
		assertEquals("Audit is locked by another user", text(tab, R.id.audit_detail_error));

		tab.findViewById(R.id.audit_detail_btn_error).performClick();
		AppTestSupport.idle();
		// The error button repeats the transfer message in an alert dialog.
		assertEquals("Audit is locked by another user", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		tab.findViewById(R.id.audit_detail_btn_show_documents).performClick();
		DocumentListActivity documents = AppTestSupport.next(tab);
		ListView docs = documents.getListView();
		assertEquals(1, docs.getAdapter().getCount());
		assertEquals("Supplier quality agreement", text(docs.getAdapter().getView(0, null, docs), R.id.document_doc_title));
		// The tab activity is stopped while the documents screen is in front, then restarted when
		// that screen finishes.
		controller.pause().stop();
		documents.finish();
		// Back: the framework requeries managed cursors on restart and throws on a closed one
		// (Robolectric's activity only lists them, so that is checked here)
		for (Cursor c : shadowOf(tab).getManagedCursors()) {
			assertFalse("closed managed cursor", c.isClosed());
		}
		controller.restart().resume();

		AuditTabActivity queued = openAudit(list, 1).get();
		// A QUEUED audit shows no error button; its waiting button shows the waiting-for-sync
		// toast.
		assertEquals(View.GONE, queued.findViewById(R.id.audit_detail_btn_error).getVisibility());
		queued.findViewById(R.id.audit_detail_btn_waiting_for_sync).performClick();
		assertEquals(queued.getString(R.string.audit_waiting_for_sync), ShadowToast.getTextOfLatestToast());
	}

	/** A camera app to offer in the chooser, and the media provider the framework asks about its file. */
	private static void installCamera(Activity activity) {
		// Registers MediaScanner under the MediaStore authority, so the framework's scan call
		// reaches it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "org.example.camera";
		camera.activityInfo.name = "org.example.camera.Capture";
		// Makes the package manager resolve ACTION_IMAGE_CAPTURE to this fake camera, so the app
		// has a capture intent to put in the chooser.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	@Test
	public void cameraPhotoIsStoredShownInTheGalleryAndPopsUp() throws Exception {
		AuditListActivity list = openList().get();
		installCamera(list);
		ActivityController<AuditTabActivity> controller = openAudit(list, 3);
		AuditTabActivity tab = controller.get();

		// With external storage removed the app shows the write error and starts nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tab.findViewById(R.id.audit_detail_btn_add_photo).performClick();
		assertEquals(tab.getString(R.string.audit_file_write_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tab).getNextStartedActivity());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tab.findViewById(R.id.audit_detail_btn_add_photo).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The capture intent is the chooser's first initial intent, and its EXTRA_OUTPUT uri names
		// the file the camera is to write.
		Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals("org.example.camera", capture.getComponent().getPackageName());
		File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The photo goes into a subdirectory of the public Pictures directory, which is why its
		// parent's parent is compared.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile().getParentFile());

		// While the camera runs the audit screen is recreated; then the camera writes the photo and
		// answers with an empty intent. A picker's answer without a uri is ignored.
		controller.recreate();
		// The recreated activity is the one that receives the results, so the variable is taken
		// again from the controller.
		tab = controller.get();
		tab.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent(Intent.ACTION_GET_CONTENT));
		// The JPEG is written only after the ignored answer and before the real one, just as a
		// camera would write it before it answers.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		tab.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent());
		AppTestSupport.idle();

		Audit audit = Audit.getByAuditId(tab, "1003");
		List<LocalMediaReference> refs = LocalMediaReference.getAllAsListForUuid(tab, audit.getUuid());
		assertEquals(1, refs.size());
		assertEquals("1003", refs.get(0).getAuditId());
		assertEquals(photo.getPath(), refs.get(0).getLocalMediaPath());
		// A stored photo links a media reference to the audit by its uuid and sets the audit's
		// media flag.
		assertTrue(audit.isMediaConnected());
		// try-me sends nothing: marked as sent instead of queued
		assertEquals(TransferState.SENT_OK, audit.getTransferState());

		Gallery gallery = (Gallery) tab.findViewById(R.id.audit_gallery);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.audit_detail_gallery_view).getVisibility());
		assertEquals(1, gallery.getAdapter().getCount());
		// Tapping the single gallery item opens a dialog that shows the full-size image.
		gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertNotNull(((ImageView) popup.findViewById(R.id.full_size_image_view)).getDrawable());
	}

	@Test
	public void focusAreaCameraPhotosOfTwoVisitsAreStoredOnTheFocusAreaAndShown() throws Exception {
		AuditListActivity list = openList().get();
		installCamera(list);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Position 2 is 1002, whose first focus area receives the photos.
		AuditTabActivity tab = openAudit(list, 2).get();
		ListView areas = ((AuditFocusAreaTabFragment) AuditScreens.showTab(tab, "Tab3")).getListView();
		for (int visit = 1; visit <= 2; visit++) {
			areas.performItemClick(null, 0, areas.getAdapter().getItemId(0));
			FocusAreaDetailActivity detail = AppTestSupport.next(tab);
			detail.findViewById(R.id.focus_area_btn_add_photo).performClick();
			ShadowActivity.IntentForResult chooser = shadowOf(detail).getNextStartedActivityForResult();
			Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
			File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
			// a camera may answer with no intent or with an empty one
			shadowOf(detail).receiveResult(chooser.intent, Activity.RESULT_OK, visit == 1 ? null : new Intent());
			AppTestSupport.idle();
			// The detail screen is opened again on each visit, and its gallery shows the photos of
			// all visits so far: one, then two.
			assertEquals(visit, ((Gallery) detail.findViewById(R.id.audit_gallery)).getAdapter().getCount());
			detail.finish();
		}

		// The focus area is read back by its row id, and its uuid, not the audit's, owns the media
		// references.
		FocusArea area = FocusArea.getByRowId(tab, areas.getAdapter().getItemId(0));
		assertTrue(area.isMediaConnected());
		List<LocalMediaReference> refs = LocalMediaReference.getAllAsListForUuid(tab, area.getUuid());
		assertEquals(2, refs.size());
		// The second reference still carries the owning audit's id, 1002.
		assertEquals("1002", refs.get(1).getAuditId());
	}
}
