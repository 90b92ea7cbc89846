/*
 * Shows the current user's locally stored audits in a list ordered by state and opens the chosen
 * audit in AuditTabActivity. initiateUI runs once from onCreate: it picks the user name, queries
 * an audit cursor for that user, and binds four of its columns into list rows below a header that
 * can't be selected. The cursor stays open for the activity's life and is closed in onDestroy; row
 * clicks, the context menu and removal all read from it. The options menu starts a background
 * retrieval (a progress layout shows until onAsyncTaskFinished hides it) or opens settings, about
 * or search. An intent carrying TRYME_SET sends the user back to login.
 */
package com.draterio.auditcompanion;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.AboutActivity;
import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.IFSAccount;
import com.draterio.apputils.IFSListActivity;
import com.draterio.apputils.Utils;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.bg.AuditRetrieverAsync;
import com.draterio.auditcompanion.storage.Audit;

public class AuditListActivity extends IFSListActivity implements ConfigAwareActivity {
    
    AuditCursorAdapter auditAdapter;
    /**
     * Id of the context-menu item, shared by onCreateContextMenu and onContextItemSelected.
     */
    private static final int MENU_REMOVE = Menu.FIRST;
    private static final String TAG = AuditListActivity.class.getSimpleName();
    /**
     * Filter for the audit cursor; it is the upper-cased account name, or "TRYME" in try-me mode.
     */
    private String currentUser;
    private ListView list;
    /**
     * Opened in initiateUI and owned by this activity until onDestroy closes it.
     */
    private Cursor auditCursor;
    private ViewGroup progressLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initiateUI();
    }
    
    @Override
    protected void onRestart() {
	super.onRestart();
	// Refresh the list when returning to it, i.e. from AuditTabActivity.
	Log.d(TAG, "onRestart()");
	auditAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onDestroy() {
	// Closes the cursor opened in initiateUI before the superclass tears the activity down.
	auditCursor.close();
	super.onDestroy();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        
	// The header is list position 0, so list position 1 maps to cursor row 0.
	int cursorPos = position - l.getHeaderViewsCount();
	// moveToPosition returns false for a row outside the cursor, such as -1 for the header, so
	// nothing opens.
	if(auditCursor.moveToPosition(cursorPos)) {
	    Intent intent = new Intent(this, AuditTabActivity.class);
	    Log.d(TAG, "onListItemClick(), id: " + Long.toString(id) + ", rowId: " + auditCursor.getString(auditCursor.getColumnIndex(BaseColumns._ID)));
	    // AuditTabActivity reads this _ID as "rowId" and loads the audit with Audit.getByRowId.
	    intent.putExtra("rowId", auditCursor.getLong(auditCursor.getColumnIndex(BaseColumns._ID)));
        intent.putExtra("company", auditCursor.getString(auditCursor.getColumnIndex("company")));
	    startActivity(intent);
	}
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	
	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	super.onCreateContextMenu(menu, v, menuInfo);
	menu.add(0, MENU_REMOVE, 0, "Remove from device");
	try{
	    // The item is always added but stays visible only when the long-pressed row's view tag
	    // equals TransferState.BUSINESS_ERROR; an exception here is printed and the item keeps its
	    // default visibility.
	    if (TransferState.BUSINESS_ERROR.equals(info.targetView.getTag())){
		menu.findItem(MENU_REMOVE).setVisible(true);
	    }
	    else {
		menu.findItem(MENU_REMOVE).setVisible(false);
	    }
	}
	catch(Exception e){
	    e.printStackTrace();
	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
	
	boolean handled = false;
	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
	switch (item.getItemId()) {
	    case MENU_REMOVE: {
	        // Deletes the audit whose _ID matches the adapter row id, inside its own transaction.
	        Transaction tx = DbHelper.createTransaction(this);
	        String[] selectionArgs = new String[]{Long.toString(info.id)};
                tx.begin();
                Audit.deleteAllWhere(tx, BaseColumns._ID + " = ?", selectionArgs);
                tx.commit();
                
		Toast.makeText(this, getString(R.string.audit_list_record_removed_sync_needed), Toast.LENGTH_SHORT).show();
		handled = true;
		break;
	    }
	}
	// Items this activity doesn't know fall through to the superclass.
	if (!handled) {
	    handled = super.onContextItemSelected(item);
	}
	return handled;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_options_menu, menu);
        // Online state is read when the menu is created, so sync and search are enabled or
        // disabled by the connection at that moment.
        menu.findItem(R.id.main_options_menu_sync).setEnabled(Utils.isOnline(this));
        menu.findItem(R.id.main_options_menu_search_all_audits).setEnabled(Utils.isOnline(this));
        return true;
    }
    
    private void initiateUI() {
	
	Log.d(TAG, "initiateUI()");
    	boolean isTrying = ((IFSAuditCompanionApplication)getApplication()).isTrying();
    	
    	if (!isTrying) {
            IFSAccount account = AccountHelper.getCurrentAccount(this);
    	    // The account name is upper-cased before it is used as the cursor filter.
    	    currentUser = account.getUserName().toUpperCase();
    	} else {
    	    currentUser = "TRYME";
    	    // In try-me mode, the title gets the try-me suffix.
    	    setTitle(String.format("%s %s", getText(R.string.manifest_login_label), getText(R.string.manifest_app_label_tryme_suffix)));
    	}  
	
	// The cursor must exist before the adapter below is built on it.
	auditCursor = Audit.getAllForUserOrderByState(this, currentUser);
	
	// Set up the view elements
	String[] from = new String[] { "audit_id", "description", "audit_type_desc", "business_area_desc" };
	// Must run before getListView and findViewById, which look inside this layout.
	setContentView(R.layout.audit_list_activity);
	
	list = getListView();
	
	// Header
	View header = View.inflate(this, R.layout.audit_list_header, null);
	TextView headerText = (TextView) header.findViewById(R.id.audit_list_header);
	headerText.setText(getString(R.string.audit_list_header_text));
    // Passing false makes the header unselectable; it is added before setAdapter, which older
    // Android releases require.
    list.addHeaderView(header, null, false);
	
	// Each column name in from is shown in the view at the same index of the id array.
	auditAdapter = new AuditCursorAdapter(
		this,
		R.layout.audit_list_item,
		auditCursor,
		from,
		new int[] {R.id.audit_list_item_audit_id, R.id.audit_list_item_description, R.id.audit_list_item_audit_type_desc, R.id.audit_list_item_business_area_desc},
		false,
                true);
	list.setAdapter(auditAdapter);
	// Long-pressing a row then triggers onCreateContextMenu.
	registerForContextMenu(list);
	
	// Progress
        this.progressLayout = (ViewGroup) findViewById(R.id.audit_list_progress_layout);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	
	boolean handled = false;
	switch (item.getItemId()) {
	    case R.id.main_options_menu_sync:
		// In try-me mode a toast is shown and no retrieval starts, yet the item still counts as
		// handled.
		if (validateNotTryMeMode()) {
		    // The retriever reports back through onAsyncTaskFinished, which hides the progress
		    // layout shown below.
		    AuditRetrieverAsync auditRetriever = new AuditRetrieverAsync(this, this);	
		    Log.d(TAG, "current user: " + this.currentUser);
		    if (currentUser != null) {
			auditRetriever.execute("currentUser");
		    }
		    progressLayout.setVisibility(View.VISIBLE);
		}
		handled = true;
		break;
	    case R.id.main_options_menu_settings:
	    	Intent settingsIntent = new Intent(this, SettingsActivity.class);
	    	// Settings is started for a result under Constants.TRYME_MODE_REQUEST.
	    	startActivityForResult(settingsIntent, Constants.TRYME_MODE_REQUEST);
	    	handled = true;
	    	break;
	    case R.id.main_options_menu_about:
		Intent aboutIntent = new Intent(this, AboutActivity.class);
		startActivity(aboutIntent);
		handled = true;
		break;
	    case R.id.main_options_menu_search_all_audits:
		Intent searchIntent = new Intent(this, SearchActivity.class);
		startActivity(searchIntent);
		handled = true;
		break;
	    default:
		handled = super.onOptionsItemSelected(item);
	}
	return handled;
    }
    
    /**
     * Returns false and shows a long toast when the application is in try-me mode, true otherwise.
     */
    private boolean validateNotTryMeMode() {
	
	boolean valid = true;
	IFSAuditCompanionApplication app = (IFSAuditCompanionApplication) getApplication();
	if (app.isTrying()) {
	    Toast.makeText(this, R.string.tryme_mode_action_not_supported, Toast.LENGTH_LONG).show();
	    valid = false;
	}
	return valid;
    }
    
    @Override
    public void onAsyncTaskFinished(Object sender, Object result) {
	// Only the audit retriever's completion hides the progress layout; its result is not read.
	if(sender instanceof AuditRetrieverAsync){
	    progressLayout.setVisibility(View.GONE);	
	}
    }

    @Override
    public void onAsyncTaskProgress(Object sender, Object[] progress) {
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
	// Checked before the superclass handles the intent.
	checkTryMeSwitch(intent);
	super.onNewIntent(intent);
    }
    
    private void checkTryMeSwitch(Intent intent) {
    	
    	// When TRYME_SET is true, login starts and this list finishes, so it leaves the back
    	// stack.
    	boolean isBecauseTryMeSet = intent.getBooleanExtra("TRYME_SET", false);
    	if (isBecauseTryMeSet) {
    	    startActivity(new Intent(this, LoginActivity.class));
    	    finish();
    	}
    }
}
