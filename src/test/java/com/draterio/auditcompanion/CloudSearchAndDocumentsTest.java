/*
 * Covers searching every audit in the cloud and downloading audit documents, with a StandInCloud
 * server started for each test and Robolectric running the screens. The search helper opens
 * SearchActivity from the list's menu, types the keywords, taps search and idles so the hits are
 * listed before it returns; tests then reuse that same screen for further searches. The document
 * test goes from an audit's detail to its document list and checks the DownloadManager request
 * that the tap makes. It then writes the file where downloads are stored and shows the list again,
 * so the tap opens the file instead of downloading.
 */
package com.draterio.auditcompanion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.apputils.DownloadableCloudResource;
import com.draterio.auditcompanion.storage.Audit;
import com.draterio.auditcompanion.storage.DocumentDBA;
import com.draterio.auditcompanion.storage.DocumentDS;
import com.draterio.auditcompanion.storage.FocusArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import cloud.StandInCloud;

@RunWith(RobolectricTestRunner.class)
public class CloudSearchAndDocumentsTest {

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

	/**
	 * Search is reached through the list's menu as a user would reach it, and idle() lets the
	 * cloud request finish before any hits are read.
	 */
	private static SearchActivity search(AuditListActivity list, String keywords) throws Exception {
		shadowOf(list).clickMenuItem(R.id.main_options_menu_search_all_audits);
		SearchActivity search = AppTestSupport.next(list);
		((EditText) search.findViewById(R.id.search_keywords_edit)).setText(keywords);
		search.findViewById(R.id.search_btn_keywords).performClick();
		AppTestSupport.idle();
		return search;
	}

	@Test
	public void searchListsHitsOfAnyAuditorTapOpensOneAndNoHitsSaysSo() throws Exception {
		SearchActivity search = search(AppTestSupport.logInAsAlice(cloud), "pump");
		ListView hits = (ListView) search.findViewById(android.R.id.list);
		// The hits include audits of other auditors, so opening one must work for an audit the
		// user does not own; rowOf finds its position for the click.
		assertEquals(List.of("AUD-1005", "AUD-2002"), AuditScreens.auditIds(hits)); // AUD-2002 is bob's
		int row = AuditScreens.rowOf(hits, "AUD-2002");
		hits.performItemClick(null, row, hits.getAdapter().getItemId(row));
		Intent opened = shadowOf(search).getNextStartedActivity();
		assertEquals(AuditTabActivity.class.getName(), opened.getComponent().getClassName());
		AuditTabActivity tab = Robolectric.buildActivity(AuditTabActivity.class, opened).setup().get();
		TextView header = (TextView) tab.findViewById(R.id.audit_detail_header_text);
		// The detail header must end with the tapped audit's id, which shows the right row was
		// opened.
		assertTrue(header.getText().toString(), header.getText().toString().endsWith("AUD-2002"));

		((EditText) search.findViewById(R.id.search_keywords_edit)).setText("nosuchword");
		// On the same screen with new keywords, a search with no hits must report it with a toast.
		search.findViewById(R.id.search_btn_keywords).performClick();
		AppTestSupport.idle();
		assertEquals(search.getString(R.string.search_activity_no_hits), ShadowToast.getTextOfLatestToast());

		// With the server stopped, the search fails; the error format gets an empty argument and
		// is trimmed, so only its fixed leading text is compared.
		cloud.stop();
		search.findViewById(R.id.search_btn_keywords).performClick();
		AppTestSupport.idle();
		String error = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(error, error.startsWith(search.getString(R.string.search_activity_fetch_error, "").trim()));
	}

	@Test
	public void storedHitsOfAnotherAuditorStayThroughASyncAndARefusedSearch() throws Exception {
		AuditListActivity list = AppTestSupport.logInAsAlice(cloud);
		// The stored search hits include another auditor's audit with one focus area, and the sync
		// must not remove either.
		SearchActivity search = search(list, "casting"); // hits include bob's AUD-2001 with its focus area
		shadowOf(list).clickMenuItem(R.id.main_options_menu_sync);
		AppTestSupport.idle();
		assertNotNull(Audit.getByAuditId(app, "AUD-2001"));
		assertEquals(1, FocusArea.getAllForAuditIdAsList(app, "AUD-2001").size());

		// A search the cloud refuses shows the cloud's text inside the fetch error and must not
		// delete the hits stored earlier.
		cloud.failSearch("Search is not available.");
		search.findViewById(R.id.search_btn_keywords).performClick();
		AppTestSupport.idle();
		assertEquals(search.getString(R.string.search_activity_fetch_error, "Search is not available."),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNotNull(Audit.getByAuditId(app, "AUD-2001"));
	}

	@Test
	public void documentDownloadsFromTheCloudAndOpensOnceDownloaded() throws Exception {
		AuditTabActivity tab = AuditScreens.openAudit(AppTestSupport.logInAsAlice(cloud), "AUD-1001").get();
		tab.findViewById(R.id.audit_detail_btn_show_documents).performClick();
		Intent listIntent = shadowOf(tab).getNextStartedActivity();
		DocumentListActivity documents = Robolectric.buildActivity(DocumentListActivity.class, listIntent).setup().get();

		// The platform's download ids start at 1 (the app reads 0 as "never downloaded"),
		// Robolectric's at 0: use up id 0.
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		dm.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/")));

		ListView docs = documents.getListView();
		// AUD-1001 has exactly one document, so row 0 is that document; getView builds the row
		// directly so its document view can be clicked without laying out the list.
		assertEquals(1, docs.getAdapter().getCount());
		View item = docs.getAdapter().getView(0, null, docs);
		item.findViewById(R.id.document).performClick();
		AppTestSupport.idle();

		// Two requests are expected: the one that used up id 0 and the document's own.
		assertEquals(2, shadowOf(dm).getRequestCount());
		Cursor stored = DocumentDBA.getAuditDocumentsAsCursor(app, "AUD-1001");
		assertTrue(stored.moveToFirst());
		// The download id stored on the document row must name the request just made; that id
		// links the document to its download.
		long downloadId = DocumentDS.getObject(stored).getDownloadId();
		stored.close();
		DownloadManager.Request request = shadowOf(dm).getRequest(downloadId);
		assertNotNull("download id kept on the document", request);
		Uri uri = shadowOf(request).getUri();
		// The request targets the binary resource endpoint, with the document class and file
		// number given as query parameters.
		assertEquals("/Downlink.svc/binaryresource/AuditCompanion.Document", uri.getPath());
		assertEquals("QA", uri.getQueryParameter("docClass"));
		assertEquals("1", uri.getQueryParameter("fileNo"));
		// The download manager stores the file in the storage folder; shown again, the document opens.
		Files.write(new File(DownloadableCloudResource.getStorageFolder(app), "QA-1001-1-A-1.pdf").toPath(), new byte[] { '%' });
		// A fresh DocumentListActivity from the same intent reads the document again after
		// QA-1001-1-A-1.pdf has been written to the storage folder.
		DocumentListActivity again = Robolectric.buildActivity(DocumentListActivity.class, listIntent).setup().get();
		View downloaded = again.getListView().getAdapter().getView(0, null, again.getListView());
		downloaded.findViewById(R.id.document).performClick();
		// The tap opens the file through the application as a VIEW intent of type application/pdf
		// whose path ends with the stored file name.
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue(view.getData().getPath().endsWith("QA-1001-1-A-1.pdf"));
	}
}
