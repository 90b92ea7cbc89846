/*
 * Keyword search screen for audits. In try-me mode it lists local audits that match a fixed
 * filter. Otherwise it runs SearchDomainResultRetrieverAsync with the keywords behind a progress
 * dialog that cannot be cancelled, until onAsyncTaskFinished reports back with that task as the
 * sender. Hits are shown through AuditCursorAdapter over resultCursorSearch, which is closed
 * before each replacement and in onDestroy. Tapping a row opens AuditTabActivity, passing the
 * row's id and company.
 */
package com.draterio.auditcompanion;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.AboutActivity;
import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.IFSActivity;
import com.draterio.apputils.Utils;
import com.draterio.auditcompanion.bg.SearchDomainResultRetrieverAsync;
import com.draterio.auditcompanion.storage.Audit;

public final class SearchActivity extends IFSActivity implements View.OnClickListener, AdapterView.OnItemClickListener,	TextView.OnEditorActionListener, ConfigAwareActivity {

	private static final String TAG = SearchActivity.class.getSimpleName();	
	/**
	 * Fixed filter used in try-me mode whatever the keywords are, so only the keywords' emptiness
	 * is checked there.
	 */
	private static final String TRY_ME_WHERE = "description LIKE '%IFS%'";

	/**
	 * Dialog ids that showDialog and onCreateDialog use to choose which dialog to build.
	 */
	private static final int RESULT_FETCH_ERROR = 1;
	private static final int PROGRESS = 2;
	private static final int PA_SAVE_ERROR = 3;
	
	private IFSAuditCompanionApplication app;
	
	private ImageButton btnSearch;
	private EditText editkeywords;
	private ListView listSearchResult;
	private Cursor resultCursorSearch;
	private AuditCursorAdapter adapter;
	
	private SearchDomainResultRetrieverAsync searchDomainRetriever;		
	private boolean waitingForResultFetch;	
	/**
	 * Holds the error text shown in the error dialogs. It is cleared whenever a new fetch starts.
	 */
	private String asyncResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		app = (IFSAuditCompanionApplication) getApplication();
		if (app.isTrying()) setTitle(String.format("%s %s", getText(R.string.manifest_login_label),getText(R.string.manifest_app_label_tryme_suffix)));
		btnSearch = (ImageButton) findViewById(R.id.search_btn_keywords);
		editkeywords = (EditText) findViewById(R.id.search_keywords_edit);
		listSearchResult = (ListView) findViewById(android.R.id.list);
		btnSearch.setOnClickListener(this);
		editkeywords.setOnEditorActionListener(this);
		registerForContextMenu(listSearchResult);
		listSearchResult.setOnItemClickListener(this);
	}

	private void doSearchDomainQuery(String query) {
		if (searchDomainRetriever != null) {
			// The old task is not interrupted. Because the field is then replaced, its later
			// callback fails the sender check in onAsyncTaskFinished and is ignored.
			searchDomainRetriever.cancel(false);
			if (waitingForResultFetch) dismissDialog(PROGRESS);
		}
		
		waitingForResultFetch = true;
		asyncResult = null;
		showDialog(PROGRESS);
		searchDomainRetriever = new SearchDomainResultRetrieverAsync(this, this);
		// The task receives the operation name first and the trimmed keywords second.
		searchDomainRetriever.execute(new String[] {"SearchDomain", query});
	}

	private void search() {
		// Input made only of whitespace is treated as empty and produces a toast instead of a
		// search.
		if (!editkeywords.getText().toString().trim().isEmpty()) {
			if (app.isTrying()) {
				doTryMeQuery();
			} else {
				doSearchDomainQuery(editkeywords.getText().toString().trim());
			}
		} else {
			Toast.makeText(this, R.string.search_enter_keywords, Toast.LENGTH_LONG).show();
		}
	}
	
	private void doTryMeQuery() {
		Toast.makeText(this, R.string.search_activity_try_me_mode_info, Toast.LENGTH_LONG).show();
		
		String[] from = new String[] { 
				"audit_id", 
				"description",
				"auditor_name", 
				"audit_type_desc",
				"business_area_desc", 
				"date_created", 
				"state"
		};
		
		// The previous result cursor is closed before it is replaced, so the cursor it leaves
		// behind is released.
		if (resultCursorSearch != null) resultCursorSearch.close();
		resultCursorSearch = Audit.getAllForQuery(this, TRY_ME_WHERE);
		adapter = new AuditCursorAdapter(this, R.layout.audit_list_item, resultCursorSearch, from, 
				new int[] {
				R.id.audit_list_item_audit_id, 
				R.id.audit_list_item_description,
				R.id.audit_list_item_created_by,
				R.id.audit_list_item_audit_type_desc,
				R.id.audit_list_item_business_area_desc
				}, true, false);
		listSearchResult.setAdapter(adapter);	
		registerForContextMenu(listSearchResult);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder aBuilder;
		Dialog dialog = null;
		switch (id) {
		case RESULT_FETCH_ERROR:
			aBuilder = new AlertDialog.Builder(this);
			aBuilder.setMessage(String.format(getString(R.string.search_activity_fetch_error), asyncResult))
					.setCancelable(false).setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Removing the dialog, rather than only dismissing it, makes the next
							// showDialog rebuild it with the current asyncResult text.
							removeDialog(RESULT_FETCH_ERROR);
						}
					});
			dialog = aBuilder.create();
			break;
		case PROGRESS:
			ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.search_activity_download_progress));
			// Not cancellable, so the screen stays blocked until onAsyncTaskFinished dismisses it.
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(true);
			dialog = pDialog;
			break;
		case PA_SAVE_ERROR:
			aBuilder = new AlertDialog.Builder(this);
			aBuilder.setMessage(String.format(getString(R.string.search_activity_pa_save_error), asyncResult))
					.setCancelable(false).setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(PA_SAVE_ERROR);
						}
					});
			dialog = aBuilder.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	public void onClick(View v) {
		if (v == btnSearch) {
			search();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == listSearchResult) {
			// Moving the cursor to the tapped row is what matters here. The following reads of _ID
			// and company take their values from that row.
			if (resultCursorSearch.moveToPosition(position)) {
				resultCursorSearch.getString(resultCursorSearch.getColumnIndex("audit_id"));
			}
		}
		Intent intent = new Intent(this, AuditTabActivity.class);
		Log.d(TAG, "onListItemClick(), id: " + Long.toString(id) + ", rowId: " + resultCursorSearch.getString(resultCursorSearch.getColumnIndex(BaseColumns._ID)));
		// The row's _ID is passed as "rowId" and its company as "company" for AuditTabActivity to
		// read.
		intent.putExtra("rowId", resultCursorSearch.getLong(resultCursorSearch.getColumnIndex(BaseColumns._ID)));
		intent.putExtra("company", resultCursorSearch.getString(resultCursorSearch.getColumnIndex("company")));
		startActivity(intent);
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean consumed = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			if (v == editkeywords) {
				search();
			}
			// Any IME search action is consumed, but a search runs only when it comes from the
			// keywords field.
			consumed = true;
		}
		return consumed;
	}

	@Override
  public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_options_menu, menu);
		
		menu.findItem(R.id.main_options_menu_search_tips).setVisible(true);
		menu.findItem(R.id.main_options_menu_settings).setVisible(true);
		menu.findItem(R.id.main_options_menu_about).setVisible(true);
		// Sync and search-all are hidden on this screen. Their enabled state still follows
		// connectivity.
		menu.findItem(R.id.main_options_menu_sync).setVisible(false);
		menu.findItem(R.id.main_options_menu_search_all_audits).setVisible(false);
		
		menu.findItem(R.id.main_options_menu_sync).setEnabled(Utils.isOnline(this));
		menu.findItem(R.id.main_options_menu_search_all_audits).setEnabled(Utils.isOnline(this));
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.main_options_menu_settings: 
			Intent intent = new Intent(this, SettingsActivity.class);
			// Settings is opened for a result using the shared try-me request code from Constants.
			startActivityForResult(intent, Constants.TRYME_MODE_REQUEST);
			break;
		case R.id.main_options_menu_about:
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.main_options_menu_search_tips:
			intent = new Intent(this, SearchTipsActivity.class);
			startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void onAsyncTaskFinished(Object sender, Object result) {
		// A non-null result is the error message of a failed fetch. Hits are read back from audit
		// rows flagged search_domain_result = '1'.
		if (sender == searchDomainRetriever) {
			// The field is cleared first, so a later search does not treat this finished task as
			// still running.
			searchDomainRetriever = null;
			dismissDialog(PROGRESS);
			if (result != null) {
				asyncResult = (String) result;
				showDialog(RESULT_FETCH_ERROR);
			} else if (Audit.getCountForQuery(this, "audit", "search_domain_result = '1' ") > 0) {
				 String[] from = new String[] { 
						 "audit_id", 
						 "description",
						 "auditor_name", 
						 "audit_type_desc",
						 "business_area_desc", 
						 "date_created", 
						 "state"
				};
				if (resultCursorSearch != null) resultCursorSearch.close();
				resultCursorSearch = Audit.getAllSearchDomainResult(this, "audit", Audit.ALL_VIEW_COLUMNS);
				adapter = new AuditCursorAdapter(this, R.layout.audit_list_item, resultCursorSearch, from, 
						new int[] {
						R.id.audit_list_item_audit_id, 
						R.id.audit_list_item_description,
						R.id.audit_list_item_created_by,
						R.id.audit_list_item_audit_type_desc,
						R.id.audit_list_item_business_area_desc
						}, true, false);
				listSearchResult.setAdapter(adapter);	
				registerForContextMenu(listSearchResult);	
			} else {
				Toast.makeText(this, R.string.search_activity_no_hits, Toast.LENGTH_LONG).show();
			}	
		}
	}

	@Override
	protected void onDestroy() {
		// The result cursor is closed before the activity is torn down.
		if (resultCursorSearch != null) resultCursorSearch.close();
		super.onDestroy();
	}

	/**
	 * Progress reports from the task are ignored.
	 */
	public void onAsyncTaskProgress(Object sender, Object[] progress) {
		
	}
}
