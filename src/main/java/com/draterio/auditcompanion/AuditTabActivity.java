/*
 * Shows one audit in three tabs (details, findings, focus areas) and lets the user mark a
 * Scheduled audit as complete. onCreate loads the audit by the "rowId" extra, shows the complete
 * button only in the Scheduled state, and builds the tab host. Each tab's fragment is created the
 * first time it is selected and is later detached and re-attached as tabs switch; the selected tag
 * is kept across recreation. Completing re-reads the audit, runs the checks, saves it in a
 * transaction, then starts the background sender or, in try-me mode, sends a broadcast. Results
 * from the other app are stored in onActivityResult and acted on in onPostResume.
 */
package com.draterio.auditcompanion;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.AwakeIntentService;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.bg.AuditSender;
import com.draterio.auditcompanion.storage.Audit;
import com.draterio.auditcompanion.storage.FocusArea;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AuditTabActivity extends FragmentActivity implements TabHost.OnTabChangeListener, View.OnClickListener {
    
    /**
     * Loaded in onCreate and replaced by fresh database reads in onClick and onPostResume.
     */
    private Audit audit;
    private Button btnCompleteAudit;
    private TabHost mTabHost;
    private IFSAuditCompanionApplication app;    
    
    /**
     * Maps tab tag to TabInfo; filled in initializeTabHost and looked up in onTabChanged.
     */
    private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
    /**
     * Tab whose fragment is currently attached; null until the first onTabChanged.
     */
    private TabInfo mLastTab = null;
    
    /**
     * fragment is set in addTab from a fragment that already exists under the tag, or created in
     * onTabChanged on first selection.
     */
    private class TabInfo {
	
	private String tag;
	private Class<?> clss;
	private Bundle args;
	private Fragment fragment;
	
	TabInfo(String tag, Class<?> clazz, Bundle args) {
	    this.tag = tag;
	    this.clss = clazz;
	    this.args = args;
	}
    }
    
    /**
     * Gives TabHost an empty zero-size view; the visible content is the fragment placed in
     * R.id.realtabcontent.
     */
    class TabFactory implements TabHost.TabContentFactory {
	private final Context mContext;
	
	public TabFactory(Context context) {
	    mContext = context;
	}
	
	public View createTabContent(String tag) {
	    View v = new View(mContext);
	    v.setMinimumWidth(0);
	    v.setMinimumHeight(0);
	    return v;
	}
    }
    
    public static final int FROM_NCR_APP_NO_ACCOUNT_ERROR = 1;
    public static final int FROM_NCR_APP_WRONG_ACCOUNT_ERROR = 2;
    public static final int FROM_NCR_APP_CREATED_NEW_NCR_IN_TRY_ME_MODE_INFO_MESSAGE = 4;
    public static final int REQUEST_CODE_NCR_APP = 3;
    /**
     * -1 means no pending result; onPostResume acts on any value above 0 and then resets it.
     */
    private int resultCode = -1;
    private static final String TAG = AuditTabActivity.class.getSimpleName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	
	super.onCreate(savedInstanceState);
	setContentView(R.layout.audit_tab_layout);
	
	app = (IFSAuditCompanionApplication)getApplication();
	boolean isTrying = app.isTrying();
	
	if (isTrying) {
	    setTitle(String.format("%s %s", getText(R.string.manifest_login_label),  getText(R.string.manifest_app_label_tryme_suffix)));
	}
	
	// A missing extra falls back to row id 0.
	audit = Audit.getByRowId(this, getIntent().getLongExtra("rowId", 0));
	
	btnCompleteAudit = (Button)findViewById(R.id.audit_detail_btn_complete_audit);
	// Case-insensitive match against "Scheduled"; any other state hides the button and leaves it
	// without a listener.
	if(audit.getState().equalsIgnoreCase(AuditState.Scheduled.toString())){
	    btnCompleteAudit.setVisibility(View.VISIBLE);
	    btnCompleteAudit.setOnClickListener(this);
	}
	else{
	    btnCompleteAudit.setVisibility(View.GONE);
	}
	
	initializeTabHost(savedInstanceState);
	
	// Restoring the tab must follow initializeTabHost, because the tag only resolves once the tabs
	// exist.
	if (savedInstanceState != null) {
	    mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
	outState.putString("tab", mTabHost.getCurrentTabTag());
	super.onSaveInstanceState(outState);
    }
    
    private void initializeTabHost(Bundle args) {
	
	mTabHost = (TabHost) findViewById(android.R.id.tabhost);
	// setup() is required before tabs are added to a TabHost looked up by id.
	mTabHost.setup();

	TabWidget tw = mTabHost.getTabWidget();
	tw.setBackgroundResource(R.drawable.tab_divider);

	TabInfo tabInfo = null;
	// Tags are Tab1 to Tab3; the bundle passed in, which is savedInstanceState and null on first
	// launch, becomes each fragment's arguments.
	AuditTabActivity.addTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab1").setIndicator(createTabView(this, getString(R.string.tab_title_details))), (tabInfo = new TabInfo("Tab1", AuditDetailTabFragment.class, args)));
	this.mapTabInfo.put(tabInfo.tag, tabInfo);
	AuditTabActivity.addTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab2").setIndicator(createTabView(this, getString(R.string.tab_title_findings))), (tabInfo = new TabInfo("Tab2", AuditFindingsTabFragment.class, args)));
	this.mapTabInfo.put(tabInfo.tag, tabInfo);
	AuditTabActivity.addTab(this, this.mTabHost, this.mTabHost.newTabSpec("Tab3").setIndicator(createTabView(this, getString(R.string.tab_title_focus_areas))), (tabInfo = new TabInfo("Tab3", AuditFocusAreaTabFragment.class, args)));
	this.mapTabInfo.put(tabInfo.tag, tabInfo);
	// Attaches the Tab1 fragment directly, before the listener is set, so the first display
	// doesn't depend on a callback.
	onTabChanged("Tab1");
	this.mTabHost.setOnTabChangedListener(this);

	int tabNo = tw.getChildCount();
	for (int i = 0; i < tabNo; i++) {
	    View v = tw.getChildAt(i);
	    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) v.getLayoutParams();
	    // A 1dp gap between tabs: density 2.0 gives 2px, and the int cast truncates 1.5 to 1.
	    param.rightMargin = (int) (1 * this.getResources().getDisplayMetrics().density);
	    v.setLayoutParams(param);
	}
    }
    
    private static View createTabView(final Context context, final String text) {
	
	View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
	TextView tv = (TextView) view.findViewById(R.id.tabsText);
	tv.setText(text);
	return view;
    }
    
    private static void addTab(AuditTabActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {

	// Attach a Tab view factory to the spec
	tabSpec.setContent(activity.new TabFactory(activity));
	String tag = tabSpec.getTag();

	// Check to see if we already have a fragment for this tab, probably
	// from a previously saved state. If so, deactivate it, because our
	// initial state is that a tab isn't shown.
	
	tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);

	if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
	    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
	    ft.detach(tabInfo.fragment);
	    ft.commit();
	    // Applies the detach at once, before the tab is added.
	    activity.getSupportFragmentManager().executePendingTransactions();
	}

	tabHost.addTab(tabSpec);
    }
    
    public void onTabChanged(String tag) {

	TabInfo newTab = this.mapTabInfo.get(tag);

	// Selecting the tab that is already shown does nothing.
	if (mLastTab != newTab) {
	    FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
	    Log.d(TAG, "onTabChanged, tag " + tag);
	    if (mLastTab != null) {
		if (mLastTab.fragment != null) {
		    ft.detach(mLastTab.fragment);
		}
	    }
	    if (newTab != null) {
		if (newTab.fragment == null) {
		    Log.d(TAG, "onTabChanged, newtab.getname " + newTab.clss.getName());
		    newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
		    // Adding under the tab tag lets addTab find this fragment again after recreation.
		    ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
		} else {
		    ft.attach(newTab.fragment);
		}
	    }
	    this.mLastTab = newTab;
	    Log.d(TAG, "onTabChanged, before commit() " + this.mLastTab.clss.getName());
	    ft.commit();
	    // Runs the commit synchronously, so the new fragment is in place when this returns.
	    this.getSupportFragmentManager().executePendingTransactions();
	}
    }

    public void onClick(View v) {
	
	if(v == btnCompleteAudit){
	    Log.d(TAG, "onClick() btnCompleteAudit");
	    // Re-reads the audit by audit id, so the checks see the stored state rather than the copy
	    // from onCreate.
	    audit = Audit.getByAuditId(this, audit.getAuditId());
	    if (validateStateChange()){
		// Disabling the button stops a second tap from repeating the completion; in try-me mode it
		// is also hidden.
		btnCompleteAudit.setEnabled(false);
		if (!app.isTrying()){
		    sendAuditToCloud();
		}
		else {
		    Intent intent = new Intent();
		    // In try-me mode nothing is sent; a broadcast with the audit's row id goes out
		    // instead.
		    intent.setAction("com.draterio.auditcompanion.AUDIT_UPDATED_ALARM_INTENT");
		    intent.putExtra("rowId", audit.getRowId());
		    sendBroadcast(intent);
		    
		    // Hide complete button
		    btnCompleteAudit.setVisibility(View.GONE);
		}
	    }
	}
    }
    
    /**
     * Runs the checks in order, and the first failure shows a toast and skips the rest: state
     * exactly "Scheduled" (case-sensitive here), a scheduled date, an internal auditor for audits
     * that aren't external, and every focus area completed. An empty focus-area list passes. Only
     * after all of this is the audit saved, and false is returned if the save fails.
     */
    private boolean validateStateChange() {

        boolean isCompleteOk = true;

        if (!"Scheduled".equals(audit.getState())) {
            Log.d(TAG, "onClick() check state");
            Toast.makeText(this, getString(R.string.audit_state_change_info_message_incorrect_state),
        	    Toast.LENGTH_SHORT).show();
            isCompleteOk = false;
        }

        if (isCompleteOk) {
            // A date at epoch millisecond 0 counts as not scheduled, the same as null.
            if (audit.getDateAuditScheduled() == null || audit.getDateAuditScheduled().getTime() == 0) {
        	Log.d(TAG, "onClick() check date schedueled");
                Toast.makeText(this, getString(R.string.audit_state_change_info_message_no_date_scheduled),
                        Toast.LENGTH_SHORT).show();
                isCompleteOk = false;
            }
        }

        if (isCompleteOk) {
            if (!audit.isExternalDb()) {
        	Log.d(TAG, "onClick() check internal");
                // Audits where isExternalDb() is true skip the auditor check.
                if (audit.getAuditorId().equalsIgnoreCase("")) {
                    Toast.makeText(this, getString(R.string.audit_state_change_info_message_no_internal_auditor),
                            Toast.LENGTH_SHORT).show();
                    isCompleteOk = false;
                }
            }
        }

        if (isCompleteOk) {
            Log.d(TAG, "onClick() check focus areas");
            List<FocusArea> focusAreas = FocusArea.getAllForAuditIdAsList(this, audit.getAuditId());
            for (FocusArea focusArea : focusAreas) {
                if (!focusArea.isCompleted()) {
                    Toast.makeText(this, getString(R.string.audit_state_change_info_message_focus_areas_not_completed),
                            Toast.LENGTH_SHORT).show();
                    isCompleteOk = false;
                    break;
                }
            }
        }
        
        Log.d(TAG, "onClick() after validations isCompleteOk" + isCompleteOk);

        // apply changes
        if (isCompleteOk) {
            // Outside try-me mode the audit is marked QUEUED for the sender and its state is left
            // as it is; in try-me mode it is marked SENT_OK and Completed at once.
            Transaction tx = DbHelper.createTransaction(this);
            try {
                // if not in trying mode then queue audit to be sent
                if (!((IFSAuditCompanionApplication) getApplication()).isTrying()) {
                    audit.setTransferState(TransferState.QUEUED);
                }
                // in trying mode no data is sent, so the transfer is marked as ok
                else {
                    audit.setTransferState(TransferState.SENT_OK);
                    audit.setState(AuditState.Completed.toString());
                }
                tx.begin();
                
                // Completion flag, completion date and transfer state are written together in one
                // save.
                audit.setComplete(true);
                audit.setDateAuditCompleted(new Date());
                audit.save(tx);
                
                tx.commit();
            } catch (SQLException e) {
                // Any database error leaves the audit not completed.
                isCompleteOk = false;
                // Rolls back only an active transaction; the false return keeps the caller from
                // disabling the button.
                if (tx.isActive()) {
                    tx.rollback();
                }
            }
        }
        return isCompleteOk;
    }
    
    private void sendAuditToCloud() {
	
	Log.d(TAG, "sendAuditToCloud()");
	
	// Starts AuditSender as background work; this method doesn't wait for it.
	AwakeIntentService.startWork(this, AuditSender.class);
	
	StringBuilder toastMessage = new StringBuilder(audit.getDescription());
	// Trims long descriptions for the toast: a 55-character description becomes its first 40
	// characters plus "...".
	if(toastMessage.length() > 40){
	    toastMessage.setLength(40);
	    toastMessage.append("...");
	}
	
	Toast.makeText(this, String.format(getString(R.string.audit_queued_template), toastMessage), Toast.LENGTH_LONG).show();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	// Only results for REQUEST_CODE_NCR_APP with codes 1, 2, 3 or 5 are kept; any other result is
	// ignored.
	if (requestCode == REQUEST_CODE_NCR_APP && (resultCode == FROM_NCR_APP_NO_ACCOUNT_ERROR
		|| resultCode == FROM_NCR_APP_WRONG_ACCOUNT_ERROR
		|| resultCode == 3 
		|| resultCode == 5)) {
	    
	    // save the result code of the NCR app, handled in onPostResume()
	    this.resultCode = resultCode;
	}
	
	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onPostResume() {
	
	super.onPostResume();
	
	// show dialogs here to avoid "failed attempt to save instance state (fragment transition)" exception
	if (resultCode > 0) {
	    
	    // Each dialog.show(ft, tag) call commits this transaction.
	    FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
	    
	    if (resultCode == FROM_NCR_APP_NO_ACCOUNT_ERROR) {
		// ErrorDialog gets the result code and an empty string.
		DialogFragment dialog = new ErrorDialog(FROM_NCR_APP_NO_ACCOUNT_ERROR, "");
		dialog.show(ft, "dialog");
	    }
	    else if (resultCode == FROM_NCR_APP_WRONG_ACCOUNT_ERROR) {
		DialogFragment dialog = new ErrorDialog(FROM_NCR_APP_WRONG_ACCOUNT_ERROR, "");
		dialog.show(ft, "dialog");
	    }
	    else if (resultCode == 3) {
		DialogFragment dialog = new ErrorDialog(3, "");
		dialog.show(ft, "dialog");
	    }
	    else if (resultCode == 5) {
		
		// count the new NCR on the audit
		audit = Audit.getByRowId(this, audit.getRowId());
		// Re-reads the audit, then adds one to both NCR counts, e.g. 2 total and 1 open become 3
		// and 2; a database error rolls back and leaves both counts unchanged.
		Transaction tx = DbHelper.createTransaction(this);
    		try {
		    tx.begin();
		    audit.setNcrCount(audit.getNcrCount() + 1);
		    audit.setOpenNcrCount(audit.getOpenNcrCount() + 1);
		    audit.save(tx);
		    tx.commit();
		} catch (SQLException e) {
		    if (tx.isActive()) {
			tx.rollback();
		    }
		}
    		
    		// refresh ui data on details and findings tabs
    		onTabChanged("Tab1");
    		// Switching to Tab1 and then Tab2 detaches and re-attaches the fragments so they show
    		// the new counts. Tab2's content is left showing, and the tab host selects it.
    		onTabChanged("Tab2");
    		mTabHost.setCurrentTabByTag("Tab2");
	    }
	}
	
	// Resetting to -1 keeps the same result from being handled again on a later resume.
	resultCode = -1;
    }
}
