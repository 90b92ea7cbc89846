/*
 * Static steps that the audit screen tests share. openAudit finds an audit's row by reading the
 * audit_id column from the list adapter's cursor rows, clicks it, and builds the tab activity from
 * the intent the list started. showTab switches the TabHost and idles before it looks up the tab's
 * fragment. runForResult takes the activity that was last started for a result, lets the test act
 * on it, and then hands its result code and intent back. audit and save read and write stored
 * audits directly.
 */
package com.draterio.auditcompanion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TabHost;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.storage.Audit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Steps shared by the audit screen tests: open an audit from the list, switch tabs, run an editor
 * the app started for a result and hand its result back.
 */
final class AuditScreens {

	private AuditScreens() {
	}

	/** Position of the audit's row in a list of audit rows, -1 when it is not listed. */
	static int rowOf(ListView lv, String auditId) {
		// Starts after the header views, because each item from there on is a cursor moved to its
		// row; the first row whose audit_id matches wins.
		for (int pos = lv.getHeaderViewsCount(); pos < lv.getAdapter().getCount(); pos++) {
			Cursor row = (Cursor) lv.getAdapter().getItem(pos);
			if (auditId.equals(row.getString(row.getColumnIndex("audit_id")))) {
				return pos;
			}
		}
		return -1;
	}

	/** The audit ids of a list of audit rows, sorted. */
	static List<String> auditIds(ListView lv) {
		List<String> ids = new ArrayList<>();
		for (int pos = lv.getHeaderViewsCount(); pos < lv.getAdapter().getCount(); pos++) {
			Cursor row = (Cursor) lv.getAdapter().getItem(pos);
			ids.add(row.getString(row.getColumnIndex("audit_id")));
		}
		// The ids are sorted so a test can compare them without depending on the list's grouping
		// order.
		Collections.sort(ids);
		return ids;
	}

	/** Taps the list row of the audit and shows the audit the way the list starts it. */
	static ActivityController<AuditTabActivity> openAudit(AuditListActivity list, String auditId) {
		ListView lv = list.getListView();
		int pos = rowOf(lv, auditId);
		// An audit that is not listed fails the test at once, instead of clicking a row at -1.
		if (pos < 0) {
			throw new AssertionError("audit not listed: " + auditId);
		}
		// No row view is passed to the click, only the position and the row id.
		lv.performItemClick(null, pos, lv.getAdapter().getItemId(pos));
		Intent intent = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(AuditTabActivity.class, intent).setup();
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T showTab(AuditTabActivity tabs, String tag) {
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		// Idling lets the tab switch finish, so that the fragment can be found by its tag.
		AppTestSupport.idle();
		return (T) tabs.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Runs the activity that `from` started for a result, lets `edit` act on it, and delivers its
	 * result back to `from`.
	 */
	static <T extends Activity> T runForResult(Activity from, Class<T> type, Consumer<T> edit) {
		// This must follow the click that started the editor; otherwise there is no
		// started-for-result intent to build the editor from.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		T editor = Robolectric.buildActivity(type, started.intent).setup().get();
		edit.accept(editor);
		// The editor's result code and intent, as set by the time edit returns, are delivered back
		// as the answer to the intent that started it.
		shadowOf(from).receiveResult(started.intent, shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
		AppTestSupport.idle();
		return editor;
	}

	static Audit audit(Activity context, String auditId) {
		return Audit.getByAuditId(context, auditId);
	}

	static void save(Activity context, Audit audit) {
		// Each save runs and commits in a transaction of its own.
		Transaction tx = DbHelper.createTransaction(context);
		tx.begin();
		audit.save(tx);
		tx.commit();
	}
}
