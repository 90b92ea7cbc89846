/*
 * Tests what the app sends to the cloud, namely edited notes, completed focus areas and audits,
 * and photos, together with the refusals that stop a send; Robolectric runs the screens and the
 * AuditSender service. Each test makes a change through the screens or the database so that a row
 * becomes QUEUED, and changes the StandInCloud server when it needs a refusal. It then calls
 * runRequestedSender, which takes the AuditSender start from the shadow application and handles it
 * on the test thread. Results are checked on both sides: the cloud's JSON records, and the local
 * rows' transfer state, message and objVersion, plus any notification that was shown.
 */
package com.draterio.auditcompanion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;


import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;


import com.draterio.apputils.GsonParser;
import com.draterio.apputils.LongTextEditor;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.bg.AuditSender;
import com.draterio.auditcompanion.bg.MediaItemFullRetrieverAsync;
import com.draterio.auditcompanion.storage.Audit;
import com.draterio.auditcompanion.storage.FocusArea;
import com.draterio.auditcompanion.storage.LocalMediaReference;
import com.draterio.auditcompanion.storage.MediaItem;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import cloud.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class CloudSendTest {

	private StandInCloud cloud;
	private Application app;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		cloud = new StandInCloud(0);
		cloud.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	/** Runs the sender the app asked for (through AlarmReceiver or the complete button). */
	private void runRequestedSender() {
		Intent service;
		do {
			// Other started services are skipped until an AuditSender start appears; if the starts
			// run out first the test fails, which catches a change that never asked for a send.
			service = shadowOf(app).getNextStartedService();
			assertNotNull("AuditSender not started", service);
		} while (!AuditSender.class.getName().equals(service.getComponent().getClassName()));
		// The sender runs synchronously, and idle() then runs whatever was queued while it handled
		// the intent.
		Robolectric.buildIntentService(AuditSender.class, service).create().handleIntent();
		AppTestSupport.idle();
	}

	/** Findings tab, edit general notes in LongTextEditor, accept. */
	private static void editGeneralNotes(AuditTabActivity tab, String text) {
		AuditScreens.showTab(tab, "Tab2");
		tab.findViewById(R.id.audit_notes_tab_btn_edit_general_notes).performClick();
		// Inside the editor that runForResult starts from the tab, the lambda types the text and
		// taps OK.
		LongTextEditor editor = AuditScreens.runForResult(tab, LongTextEditor.class, e -> {
			((EditText) e.findViewById(R.id.long_text_editor_text)).setText(text);
			e.findViewById(R.id.long_text_editor_ok_button).performClick();
		});
		assertTrue(editor.isFinishing());
	}

	@Test
	public void editedNotesAreQueuedAndSentAsModify() throws Exception {
		AuditTabActivity tab = AuditScreens.openAudit(AppTestSupport.logInAsAlice(cloud), "AUD-1002").get();
		editGeneralNotes(tab, "Closing meeting held.");
		// Saving the notes alone must mark the audit QUEUED, before any sender has run.
		assertEquals(TransferState.QUEUED, Audit.getByAuditId(app, "AUD-1002").getTransferState());

		runRequestedSender();

		JsonObject inCloud = cloud.audit("AUD-1002");
		assertEquals("Closing meeting held.", inCloud.get("generalNotes").getAsString());
		Audit sent = Audit.getByAuditId(app, "AUD-1002");
		assertEquals(TransferState.SENT_OK, sent.getTransferState());
		// The local objVersion must take the cloud's new value, and the state stays Scheduled
		// because changing notes does not complete an audit.
		assertEquals(inCloud.get("objVersion").getAsString(), sent.getObjVersion());
		assertEquals("Scheduled", inCloud.get("state").getAsString());
	}

	/** Focus areas tab, tap the focus area, tick "completed" in its detail. */
	private static void completeFocusArea(AuditTabActivity tab, String referenceId) throws Exception {
		((TabHost) tab.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Tab3");
		// Rows are cursors, matched on their reference_id column, and the first match is opened in
		// its detail screen.
		ListView focusAreas = (ListView) tab.findViewById(android.R.id.list);
		for (int i = 0; i < focusAreas.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) focusAreas.getAdapter().getItem(i);
			if (referenceId.equals(c.getString(c.getColumnIndex("reference_id")))) {
				focusAreas.performItemClick(null, i, focusAreas.getAdapter().getItemId(i));
				FocusAreaDetailActivity detail = AppTestSupport.next(tab);
				// Ticking the checkbox completes the focus area, and idle() lets that save finish
				// before the next focus area is handled.
				detail.findViewById(R.id.focus_area_chk_complete).performClick();
				AppTestSupport.idle();
				return;
			}
		}
		// Reaching the end of the list means this audit does not list the reference.
		throw new AssertionError(referenceId + " not listed");
	}

	@Test
	public void completedAuditIsSentAfterItsQueuedFocusAreas() throws Exception {
		AuditTabActivity tab = AuditScreens.openAudit(AppTestSupport.logInAsAlice(cloud), "AUD-1002").get(); // Scheduled; 8.6 and 10.2 not done yet
		completeFocusArea(tab, "8.6");
		completeFocusArea(tab, "10.2");
		// Once both focus areas are done, the complete button queues the audit as complete without
		// sending it yet.
		tab.findViewById(R.id.audit_detail_btn_complete_audit).performClick();
		AppTestSupport.idle();
		Audit queued = Audit.getByAuditId(app, "AUD-1002");
		assertEquals(TransferState.QUEUED, queued.getTransferState());
		assertTrue(queued.isComplete());

		runRequestedSender(); // the cloud completes an audit only when all its focus areas are

		JsonObject inCloud = cloud.audit("AUD-1002");
		assertEquals("Completed", inCloud.get("state").getAsString());
		Audit sent = Audit.getByAuditId(app, "AUD-1002");
		assertEquals(TransferState.SENT_OK, sent.getTransferState());
		assertEquals("Completed", sent.getState());
		assertEquals(inCloud.get("objVersion").getAsString(), sent.getObjVersion());
		// Every local focus area of the audit must end up completed in the cloud, holding the
		// cloud's objVersion.
		for (FocusArea fa : FocusArea.getAllForAuditIdAsList(app, "AUD-1002")) {
			JsonObject faInCloud = cloud.focusArea("AUD-1002", fa.getReferenceStandard(), fa.getReferenceId());
			assertTrue(faInCloud.get("completedDb").getAsBoolean());
			assertEquals(faInCloud.get("objVersion").getAsString(), fa.getObjVersion());
		}
	}

	@Test
	public void refusedFocusAreaIsABusinessErrorAndKeepsTheAuditUnsent() throws Exception {
		AuditTabActivity tab = AuditScreens.openAudit(AppTestSupport.logInAsAlice(cloud), "AUD-1002").get();
		completeFocusArea(tab, "8.6");
		// The audit's cloud version is read before anything changes; then the focus area's version
		// is changed so the app's copy no longer matches it.
		String auditVersion = cloud.audit("AUD-1002").get("objVersion").getAsString();
		cloud.focusArea("AUD-1002", "ISO9001", "8.6").addProperty("objVersion", "saved-by-another-user");

		runRequestedSender();

		FocusArea refused = FocusArea.getAllForAuditIdAsList(app, "AUD-1002").stream()
				.filter(fa -> fa.getReferenceId().equals("8.6")).findFirst().get();
		// The refusal is kept on the focus area together with the cloud's message, the focus area
		// stays uncompleted, and the audit's version is unchanged, so the audit was not sent after
		// its focus area failed.
		assertEquals(TransferState.BUSINESS_ERROR, refused.getTransferState());
		assertEquals(StandInCloud.STALE_RECORD, refused.getTransferMessage());
		assertFalse(cloud.focusArea("AUD-1002", "ISO9001", "8.6").get("completedDb").getAsBoolean());
		assertEquals(auditVersion, cloud.audit("AUD-1002").get("objVersion").getAsString());
		assertNotificationOpens(app.getString(R.string.focus_area_send_error_notification),
				Audit.getByAuditId(app, "AUD-1002").getRowId());
	}

	/**
	 * Exactly one notification may be shown. When its content intent holds several intents, the
	 * last one is the screen that opens on top, and it must be AuditTabActivity carrying the
	 * audit's rowId.
	 */
	private void assertNotificationOpens(String title, long rowId) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals(title, shadowOf(shown.get(0)).getContentTitle().toString());
		Intent[] opened = shadowOf(shown.get(0).contentIntent).getSavedIntents();
		Intent audit = opened[opened.length - 1];
		assertEquals(AuditTabActivity.class.getName(), audit.getComponent().getClassName());
		// A missing rowId extra reads as the default 0, which fails the comparison.
		assertEquals(rowId, audit.getLongExtra("rowId", 0));
	}

	@Test
	public void staleVersionIsABusinessErrorWithANotificationOpeningTheAudit() throws Exception {
		AuditTabActivity tab = AuditScreens.openAudit(AppTestSupport.logInAsAlice(cloud), "AUD-1002").get();
		editGeneralNotes(tab, "Closing meeting held.");
		// The cloud record changes after the local edit, so the queued audit is sent against an
		// older objVersion and is refused as stale.
		cloud.touchAudit("AUD-1002");

		runRequestedSender();

		Audit refused = Audit.getByAuditId(app, "AUD-1002");
		assertEquals(TransferState.BUSINESS_ERROR, refused.getTransferState());
		assertEquals(StandInCloud.STALE_RECORD, refused.getTransferMessage());
		assertNotificationOpens(app.getString(R.string.audit_send_error_notification), refused.getRowId());
	}

	@Test
	public void photoWhoseFileIsGoneIsABusinessErrorAndTheNextQueuedAuditIsStillSent() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a device
		AuditListActivity list = AppTestSupport.logInAsAlice(cloud);
		Audit withPhoto = AuditScreens.audit(list, "AUD-1001"); // queued with a photo deleted since
		// The media reference points at a file in the cache folder that is never written, and it
		// is linked to the audit through a shared uuid.
		LocalMediaReference photo = new LocalMediaReference();
		photo.setAuditId("AUD-1001");
		photo.setUuid(LocalMediaReference.generateUUID());
		photo.setLocalMediaPath(new File(app.getCacheDir(), "IMG_deleted.jpg").getPath());
		withPhoto.setUuid(photo.getUuid());
		withPhoto.setTransferState(TransferState.QUEUED);
		// The reference is saved in its own committed transaction before the audit is saved
		// through AuditScreens.save.
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		photo.save(tx);
		tx.commit();
		AuditScreens.save(list, withPhoto);
		// A second audit is queued in the normal way, so a single sender run has to handle both.
		editGeneralNotes(AuditScreens.openAudit(list, "AUD-1002").get(), "Closing meeting held.");

		runRequestedSender();

		// The missing photo fails only its own audit; the sender still sends AUD-1002.
		assertEquals(TransferState.BUSINESS_ERROR, Audit.getByAuditId(app, "AUD-1001").getTransferState());
		assertEquals(TransferState.SENT_OK, Audit.getByAuditId(app, "AUD-1002").getTransferState());
	}

	@Test
	public void photoIsQueuedUploadedAndShownAsCloudThumbnailWithFullImagePopup() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The platform has a camera's file:// output scanned by the media provider, which is not
		// there under Robolectric: a stand-in answers with the file's own uri.
		Robolectric.setupContentProvider(AuditListAndDetailsTest.MediaScanner.class, MediaStore.AUTHORITY);
		// A single camera activity is registered for ACTION_IMAGE_CAPTURE, so the chooser must
		// offer exactly one camera intent.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

		AuditListActivity list = AppTestSupport.logInAsAlice(cloud);
		AuditTabActivity tab = AuditScreens.openAudit(list, "AUD-1001").get();
		tab.findViewById(R.id.audit_detail_btn_add_photo).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(tab).getNextStartedActivityForResult();
		// The chooser's initial intents hold the camera intent, and its EXTRA_OUTPUT uri is where
		// the app expects the photo file.
		Parcelable[] cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, cameras.length);
		Uri output = ((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 48x32 JPEG with a filled square is written to that path in the camera's place;
		// ImageIO.write returns false when it has no jpg writer, which the assertion catches.
		BufferedImage picture = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
		picture.getGraphics().fillRect(8, 8, 16, 16);
		assertTrue(ImageIO.write(picture, "jpg", new File(output.getPath())));
		// RESULT_OK is returned for the chooser request, which is the result a camera sends after
		// taking a picture.
		shadowOf(tab).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		AppTestSupport.idle();

		// The photo is kept as one local reference under the audit's uuid, at the camera's output
		// path, and the audit is queued.
		Audit queued = Audit.getByAuditId(app, "AUD-1001");
		assertEquals(TransferState.QUEUED, queued.getTransferState());
		List<LocalMediaReference> local = LocalMediaReference.getAllAsListForUuid(app, queued.getUuid());
		assertEquals(1, local.size());
		assertEquals(output.getPath(), local.get(0).getLocalMediaPath());

		runRequestedSender();

		// After the send, the cloud library named by the audit's mediaLibraryId holds one item
		// named after the file, and no local reference remains for the audit's uuid.
		String library = cloud.audit("AUD-1001").get("mediaLibraryId").getAsString();
		List<JsonObject> uploaded = cloud.mediaItems(library);
		assertEquals(1, uploaded.size());
		assertEquals(new File(output.getPath()).getName(), uploaded.get(0).get("name").getAsString());
		Audit sent = Audit.getByAuditId(app, "AUD-1001");
		assertEquals(TransferState.SENT_OK, sent.getTransferState());
		assertEquals(library, sent.getMediaLibraryId());
		assertTrue(LocalMediaReference.getAllAsListForUuid(app, sent.getUuid()).isEmpty());

		// When the audit is reopened, the gallery shows the photo as a cloud image, and only the
		// thumbnail is stored: the full image is null until it is requested.
		ActivityController<AuditTabActivity> left = AuditScreens.openAudit(list, "AUD-1001");
		AppTestSupport.idle();
		Gallery gallery = (Gallery) left.get().findViewById(R.id.audit_gallery);
		assertEquals(1, gallery.getAdapter().getCount());
		assertEquals(ImageAdapter.Type.TYPE_IMAGE_FROM_CLOUD, ((ImageAdapter) gallery.getAdapter()).getGalleryObject(0).getType());
		long itemId = uploaded.get(0).get("itemId").getAsLong();
		assertNull(MediaItem.getByItemId(app, itemId).getImage());
		// Tapping starts the full image fetch; the screen is destroyed before idle() runs it, so
		// the fetched image must still be stored with no screen left to show it.
		gallery.performItemClick(null, 0, 0);
		left.pause().stop().destroy(); // the screen is left before the full image arrives
		AppTestSupport.idle();
		byte[] full = MediaItem.getByItemId(app, itemId).getImage();
		// The stored bytes must equal the cloud's base64 image after decoding.
		assertArrayEquals(Base64.getDecoder().decode(uploaded.get(0).get("image").getAsString()), full);

		// Now that the full image is stored, a tap on a freshly opened screen must show the popup
		// holding a bitmap.
		AuditTabActivity later = AuditScreens.openAudit(list, "AUD-1001").get();
		AppTestSupport.idle();
		((Gallery) later.findViewById(R.id.audit_gallery)).performItemClick(null, 0, 0);
		AppTestSupport.idle();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		ImageView image = (ImageView) popup.findViewById(R.id.full_size_image_view);
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void cloudPhotoSavedTwiceKeepsItsThumbnailAndImage() {
		// The JSON holds the thumbnail and image as base64 strings, as the cloud sends them;
		// saving twice in one transaction must leave both byte arrays equal to the asserted
		// values.
		MediaItem item = GsonParser.createGsonParser().fromJson( // as the cloud sends it
				"{\"libraryId\":\"1001\",\"itemId\":7,\"thumbnailString\":\"AQI=\",\"imageString\":\"AwQF\"}", MediaItem.class);
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		item.save(tx);
		item.save(tx);
		tx.commit();
		MediaItem stored = MediaItem.getByItemId(app, 7);
		assertArrayEquals(new byte[] { 1, 2 }, stored.getThumbnail());
		assertArrayEquals(new byte[] { 3, 4, 5 }, stored.getImage());
	}

	@Test
	public void fullImageFetchThatFailsReportsTheError() throws Exception {
		AuditListActivity list = AppTestSupport.logInAsAlice(cloud);
		cloud.stop();
		// The list serves as both constructor arguments; with the server stopped, get() waits for
		// the fetch and must return a non-null result for the failed request.
		MediaItemFullRetrieverAsync fetch = new MediaItemFullRetrieverAsync(list, list);
		fetch.execute(1L);
		assertNotNull(fetch.get());
	}
}
