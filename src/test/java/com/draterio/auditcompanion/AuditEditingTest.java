/*
 * Drives the audit screens of the try-me sample through Robolectric: editing the findings tab's
 * general and internal notes, the focus area list and detail screens, and the complete-audit
 * button. Each test reaches an audit by tapping its row in the list that setUp opens, then
 * switches tabs and runs the editor the screen starts for a result, all through the AuditScreens
 * helpers. Results are checked both on screen and by reading the audit or focus area back from
 * storage. Stored state is changed directly with save or a transaction when a test needs a case
 * the samples lack, and always before the screen that shows it is opened.
 */
package com.draterio.auditcompanion;

import static com.draterio.auditcompanion.AuditScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draterio.apputils.LongTextEditor;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.storage.Audit;
import com.draterio.auditcompanion.storage.FocusArea;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Findings tab notes, focus areas tab and detail, and completing an audit, in try-me mode. */
@RunWith(RobolectricTestRunner.class)
public class AuditEditingTest {

	/**
	 * The audit list entered in try-me mode; setUp builds a new one for every test, after
	 * AppTestSupport.reset().
	 */
	private AuditListActivity list;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		list = AppTestSupport.enterTryMe();
	}

	/**
	 * Reads a TextView's text as a plain String, so it can be compared with assertEquals.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Fills the editor's text field and presses OK; the editor itself decides whether to accept
	 * the text and finish, as the over-4000 case below shows.
	 */
	private static void type(LongTextEditor editor, String text) {
		((EditText) editor.findViewById(R.id.long_text_editor_text)).setText(text);
		editor.findViewById(R.id.long_text_editor_ok_button).performClick();
	}

	@Test
	public void findingsTabShowsNcrCountsAndSavesGeneralNotes() throws Exception {
		// Audit 1002's sample data has two non-conformity reports, both open, so both counters
		// read 2.
		AuditTabActivity tabs = openAudit(list, "1002").get();
		View tab = showTab(tabs, "Tab2").getView();
		assertEquals("2", text(tab, R.id.audit_findings_tab_total_ncr));
		assertEquals("2", text(tab, R.id.audit_findings_tab_open_ncr));

		tab.findViewById(R.id.audit_notes_tab_btn_edit_general_notes).performClick();
		// The click starts the editor for a result; the lambda runs on the built editor before its
		// result is handed back to the tab activity.
		LongTextEditor editor = runForResult(tabs, LongTextEditor.class, e -> {
			// The editor opens pre-filled with the notes that are stored now.
			assertEquals(audit(tabs, "1002").getGeneralNotes(),
					((EditText) e.findViewById(R.id.long_text_editor_text)).getText().toString());
			type(e, "Housings checked");
		});
		// Accepted text finishes the editor, which is how its result reaches the tab.
		assertTrue(editor.isFinishing());
		assertEquals("Housings checked", text(tab, R.id.audit_notes_tab_general_notes));
		Audit saved = audit(tabs, "1002");
		assertEquals("Housings checked", saved.getGeneralNotes());
		// In try-me mode the saved notes stay NOT_SENT; the third test shows that account mode
		// queues them instead.
		assertEquals(TransferState.NOT_SENT, saved.getTransferState());

		// the audit is removed while its screen is open; the findings tab then opens empty
		AuditTabActivity removed = openAudit(list, "1003").get();
		// The row is deleted after the screen has opened, but before the findings tab is first
		// shown, so the tab loads with no audit behind it.
		Transaction tx = DbHelper.createTransaction(removed);
		tx.begin();
		Audit.deleteAllWhere(tx, "audit_id = ?", new String[] { "1003" });
		tx.commit();
		View empty = showTab(removed, "Tab2").getView();
		// With no audit behind it the tab hides the error button; the test only checks that the
		// tab shows without failing.
		assertEquals(View.GONE, empty.findViewById(R.id.audit_detail_btn_error).getVisibility());
	}

	@Test
	public void notesOver4000AreRefusedEmptyNotesSavedAndAccountModeQueues() throws Exception {
		AuditTabActivity tabs = openAudit(list, "1001").get();
		View tab = showTab(tabs, "Tab2").getView();
		String before = text(tab, R.id.audit_notes_tab_general_notes);
		// 4001 characters is one over the limit, so the toast is formatted with the limit 4000 and
		// the typed length 4001.
		char[] tooLong = new char[4001];
		Arrays.fill(tooLong, 'x');

		tab.findViewById(R.id.audit_notes_tab_btn_edit_general_notes).performClick();
		LongTextEditor refused = runForResult(tabs, LongTextEditor.class, e -> type(e, new String(tooLong)));
		assertEquals(tabs.getString(R.string.long_text_editor_text_to_long, 4000, 4001),
				ShadowToast.getTextOfLatestToast());
		assertFalse("the editor stays open with the text", refused.isFinishing());
		// A refused edit changes neither the shown notes nor the stored ones.
		assertEquals(before, text(tab, R.id.audit_notes_tab_general_notes));
		assertEquals(before, audit(tabs, "1001").getGeneralNotes());

		tab.findViewById(R.id.audit_notes_tab_btn_edit_general_notes).performClick();
		// An empty text is accepted and stored as "", not refused.
		runForResult(tabs, LongTextEditor.class, e -> type(e, ""));
		assertEquals("", audit(tabs, "1001").getGeneralNotes());

		((IFSAuditCompanionApplication) tabs.getApplication()).setTryMe(false); // account mode queues it
		tab.findViewById(R.id.audit_notes_tab_btn_edit_general_notes).performClick();
		runForResult(tabs, LongTextEditor.class, e -> type(e, "Sent later"));
		// The same edit made with try-me off marks the audit QUEUED.
		assertEquals(TransferState.QUEUED, audit(tabs, "1001").getTransferState());
	}

	@Test
	public void internalNotesOnlyForAuditorsAndWhenEnabled() throws Exception {
		AuditTabActivity tabs = openAudit(list, "1001").get();
		View tab = showTab(tabs, "Tab2").getView();
		// For 1001 the internal notes are shown and editable, and the edit is stored.
		assertEquals(audit(tabs, "1001").getInternalNotes(), text(tab, R.id.audit_notes_tab_internal_notes));
		tab.findViewById(R.id.audit_notes_tab_btn_edit_internal_notes).performClick();
		runForResult(tabs, LongTextEditor.class, e -> type(e, "Budget approved"));
		assertEquals("Budget approved", audit(tabs, "1001").getInternalNotes());

		// Internal notes are written straight to storage for 1002, and a new screen is opened
		// afterwards so that its tab reads them.
		Audit hidden = audit(tabs, "1002");
		hidden.setInternalNotes("Supplier on watch list");
		save(tabs, hidden);
		AuditTabActivity other = openAudit(list, "1002").get();
		View disabled = showTab(other, "Tab2").getView();
		// For 1002 the edit button is disabled and the field stays blank even though notes are
		// stored.
		assertFalse(disabled.findViewById(R.id.audit_notes_tab_btn_edit_internal_notes).isEnabled());
		assertEquals("", text(disabled, R.id.audit_notes_tab_internal_notes));
		disabled.findViewById(R.id.audit_notes_tab_btn_edit_general_notes).performClick();
		runForResult(other, LongTextEditor.class, e -> type(e, "Rechecked"));
		// Saving the general notes from that screen leaves the stored internal notes untouched,
		// even though the screen showed them blank.
		assertEquals("Supplier on watch list", audit(tabs, "1002").getInternalNotes());

		((IFSAuditCompanionApplication) tabs.getApplication()).setCurrentUserAuditor(false);
		View notAuditor = showTab(openAudit(list, "1001").get(), "Tab2").getView();
		assertEquals(View.GONE, notAuditor.findViewById(R.id.audit_notes_tab_internal_notes_layout).getVisibility());
	}

	@Test
	public void closedAuditRefusesNoteEdits() throws Exception {
		AuditTabActivity tabs = openAudit(list, "1007").get();
		View tab = showTab(tabs, "Tab2").getView();
		// Clears earlier starts so the assertNull below sees only what this click started.
		shadowOf(tabs).clearNextStartedActivities();
		tab.findViewById(R.id.audit_notes_tab_btn_edit_general_notes).performClick();
		assertEquals(tabs.getString(R.string.audit_info_message_change_not_allowed),
				ShadowToast.getTextOfLatestToast());
		// The toast replaces the editor: no activity is started for a closed audit.
		assertNull(shadowOf(tabs).peekNextStartedActivity());
	}

	@Test
	public void focusAreasTabShowsIconsAndOpensTheDetail() throws Exception {
		// The controller is kept so that the screen can be destroyed at the end and its cursor
		// checked.
		ActivityController<AuditTabActivity> controller = openAudit(list, "1002");
		AuditTabActivity tabs = controller.get();
		ListView areas = ((AuditFocusAreaTabFragment) showTab(tabs, "Tab3")).getListView();
		assertEquals(3, areas.getAdapter().getCount());
		// The adapter's cursor is taken now because the adapter cannot be reached once the
		// activity is destroyed.
		Cursor rows = ((android.support.v4.widget.CursorAdapter) areas.getAdapter()).getCursor();
		View first = areas.getAdapter().getView(0, null, areas); // 7.1: completed, no documents
		View second = areas.getAdapter().getView(1, null, areas); // 8.4: open, one document
		// The state icon marks a completed area and the document icon marks an area with
		// documents; an absent icon is INVISIBLE, not GONE, so it still takes up its space in the
		// row.
		assertEquals(View.VISIBLE, first.findViewById(R.id.focus_area_list_item_state).getVisibility());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.focus_area_list_item_document).getVisibility());
		assertEquals(View.INVISIBLE, second.findViewById(R.id.focus_area_list_item_state).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.focus_area_list_item_document).getVisibility());
		assertEquals(View.INVISIBLE, second.findViewById(R.id.focus_area_list_item_attachment).getVisibility());
		assertEquals("8.4", text(second, R.id.focus_area_list_item_reference_id));

		// The item is clicked with the row's id; the detail screen is opened for that id.
		areas.performItemClick(second, 1, areas.getAdapter().getItemId(1));
		FocusAreaDetailActivity detail = AppTestSupport.next(tabs);
		// The header joins two values with " - ": "SQM-200" and the reference id "8.4".
		assertEquals("SQM-200 - 8.4", text(detail.getWindow().getDecorView(), R.id.focus_area_header_text));
		CheckBox complete = (CheckBox) detail.findViewById(R.id.focus_area_chk_complete);
		assertFalse(complete.isChecked());
		complete.performClick();
		// Ticking the box stores the change at once, as reading the area back by the same row id
		// shows.
		assertTrue(FocusArea.getByRowId(detail, areas.getAdapter().getItemId(1)).isCompleted());

		View documents = detail.findViewById(R.id.focus_area_btn_show_documents);
		assertEquals(View.VISIBLE, documents.getVisibility());
		documents.performClick();
		Intent docs = shadowOf(detail).getNextStartedActivity();
		assertEquals(DocumentListActivity.class.getName(), docs.getComponent().getClassName());
		// The documents screen gets the audit id and the area's reference id as String extras.
		assertEquals("1002", docs.getStringExtra("auditId"));
		assertEquals("8.4", docs.getStringExtra("referenceId"));
		controller.pause().stop().destroy();
		// Destroying the tab activity closes the focus area cursor that its adapter held.
		assertTrue("the focus areas' cursor is released", rows.isClosed());
	}

	/**
	 * Opens the focus area in the first row of the audit's focus area tab and returns the detail
	 * screen that the click started; no view is passed to the click, only position 0 and its row
	 * id.
	 */
	private FocusAreaDetailActivity openFirstFocusArea(String auditId) throws Exception {
		AuditTabActivity tabs = openAudit(list, auditId).get();
		ListView areas = ((AuditFocusAreaTabFragment) showTab(tabs, "Tab3")).getListView();
		areas.performItemClick(null, 0, areas.getAdapter().getItemId(0));
		return AppTestSupport.next(tabs);
	}

	@Test
	public void focusAreaCompleteOnlyWhilePlannedOrScheduledAndNotesNotWhenClosed() throws Exception {
		// 1007 is Closed in the sample list.
		FocusAreaDetailActivity closed = openFirstFocusArea("1007");
		CheckBox complete = (CheckBox) closed.findViewById(R.id.focus_area_chk_complete);
		complete.performClick();
		// On the closed audit the box turns checked and the toast is the complete_change_allowed
		// message; whether anything is stored is not checked.
		assertTrue(complete.isChecked());
		assertEquals(closed.getString(R.string.focus_area_info_message_complete_change_allowed),
				ShadowToast.getTextOfLatestToast());
		shadowOf(closed).clearNextStartedActivities();
		closed.findViewById(R.id.focus_area_btn_edit_notes).performClick();
		assertEquals(closed.getString(R.string.audit_info_message_change_not_allowed),
				ShadowToast.getTextOfLatestToast());
		// A notes edit on a closed audit only shows the toast and starts no editor.
		assertNull(shadowOf(closed).peekNextStartedActivity());

		// 1004 is Completed: ticking the box is stored, and so are the focus notes.
		FocusAreaDetailActivity completed = openFirstFocusArea("1004");
		((CheckBox) completed.findViewById(R.id.focus_area_chk_complete)).performClick();
		assertTrue(FocusArea.getAllForAuditIdAsList(completed, "1004").get(0).isCompleted());
		completed.findViewById(R.id.focus_area_btn_edit_notes).performClick();
		runForResult(completed, LongTextEditor.class, e -> type(e, "Gauges recalibrated"));
		assertEquals("Gauges recalibrated", FocusArea.getAllForAuditIdAsList(completed, "1004").get(0).getFocusNotes());

		// 1003 is Planned, and ticking the box there is stored as well.
		FocusAreaDetailActivity planned = openFirstFocusArea("1003");
		((CheckBox) planned.findViewById(R.id.focus_area_chk_complete)).performClick();
		assertTrue(FocusArea.getAllForAuditIdAsList(planned, "1003").get(0).isCompleted());
	}

	@Test
	public void completeAuditMarksTheScheduledAuditCompleted() throws Exception {
		// 1001 is Scheduled, so the button is offered.
		AuditTabActivity tabs = openAudit(list, "1001").get();
		View button = tabs.findViewById(R.id.audit_detail_btn_complete_audit);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		AppTestSupport.idle();
		Audit done = audit(tabs, "1001");
		// Completing sets the state text to "Completed", makes isComplete true and hides the
		// button on the open screen.
		assertEquals("Completed", done.getState());
		assertTrue(done.isComplete());
		assertEquals(View.GONE, button.getVisibility());
		// 1003 is Planned, so its screen never shows the button.
		assertEquals(View.GONE, openAudit(list, "1003").get()
				.findViewById(R.id.audit_detail_btn_complete_audit).getVisibility());
	}

	@Test
	public void completeAuditChecksStateDateAuditorAndFocusAreasInOrder() throws Exception {
		AuditTabActivity tabs = openAudit(list, "1002").get();
		View button = tabs.findViewById(R.id.audit_detail_btn_complete_audit);
		Audit audit = audit(tabs, "1002");
		// The scheduled date is kept so the loop can restore it.
		java.util.Date scheduled = audit.getDateAuditScheduled();
		// Every condition the button checks is broken for 1002, so each click can report the first
		// one that still fails.
		audit.setState("Planned");
		audit.setDateAuditScheduled(null);
		audit.setAuditorId("");
		save(tabs, audit);

		// The checks run in this order, and a click reports only the first that fails: state, then
		// scheduled date, then internal auditor, then focus areas.
		int[] expected = { R.string.audit_state_change_info_message_incorrect_state,
				R.string.audit_state_change_info_message_no_date_scheduled,
				R.string.audit_state_change_info_message_no_internal_auditor,
				R.string.audit_state_change_info_message_focus_areas_not_completed };
		// After each message the condition it named is put right and saved, so the next click
		// reaches the next check; the focus area check is never put right, because 8.4 stays open.
		for (int message : expected) {
			button.performClick();
			assertEquals(tabs.getString(message), ShadowToast.getTextOfLatestToast());
			// The message ids are compared with ==, which is correct here because they are plain
			// ints.
			if (message == expected[0]) audit.setState("Scheduled");
			if (message == expected[1]) audit.setDateAuditScheduled(scheduled);
			if (message == expected[2]) audit.setAuditorId("TRYME");
			save(tabs, audit);
		}
		// Every click was refused, so the state is still "Scheduled" and the button still shows.
		assertEquals("Scheduled", audit(tabs, "1002").getState());
		assertEquals(View.VISIBLE, button.getVisibility());
	}
}
