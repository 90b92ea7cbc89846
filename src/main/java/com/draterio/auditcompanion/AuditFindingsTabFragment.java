package com.draterio.auditcompanion;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.LongTextEditor;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.storage.Audit;

/**
 * Tab showing one audit's header, NCR counts, general and internal notes and sync indicators. The
 * row comes from audit_tab by the "rowId" extra of the host activity's intent, and the tab reloads
 * on AUDIT_UPDATED broadcasts.
 */
public class AuditFindingsTabFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = AuditFindingsTabFragment.class
			.getSimpleName();

	private static final int REQUEST_CODE_EDIT_GENERAL_NOTES = 1;
	private static final int REQUEST_CODE_EDIT_INTERNAL_NOTES = 2;
	public static final int REQUEST_CODE_NCR_APP = 3;

	private long rowId;

	private TextView lblDetailHeader; // header with company and audit id
	private TextView lblGeneralNotes; // display for general notes
	private TextView lblInternalNotes;// display for internal notes
	private TextView lblTotalNcrCount;
	private TextView lblOpenNcrCount;
	private ImageButton btnEditGeneralNotes; // button to edit general notes
	private ImageButton btnEditInternalNotes; // button to edit internal notes
	private ImageButton btnNcrActions; // button for creating new ncr actions
	private ImageButton btnWaitingForSync; // indicates to the user that data is
											// waiting
	private ImageButton btnError; // indicates to the user that there was an
									// error during sync
	private ViewGroup viewInternalNotes; // layout for internal notes section.
	private String auditId; // auditId to identify the audit
	private String company; // company - used for header string
	private int totalNcrCount;
	private int openNcrCount;
	private String generalNotes;
	private String internalNotes;
	private boolean isInternalNotesEnabled;
	private TransferState transferState;
	private String transferMessage; // error message if transfer queue is in
									// error state
	private Audit audit;

	private IFSAuditCompanionApplication app;

	/**
	 * Refreshes when the broadcast names the shown rowId or rowId 0. A broadcast without the extra
	 * defaults to 0, so it also refreshes.
	 */
	private BroadcastReceiver bcrUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.draterio.auditcompanion.AUDIT_UPDATED_ALARM_INTENT")) {
				// we are waiting for the rowId, which is currently presented to
				// the user
				// so we can update the screen
				// or we want to update the screen based on rowId = 0 (that
				// signals "do it for all")
				if (intent.getLongExtra("rowId", 0) == rowId) {
					populateByRowId(rowId);
				} else if (intent.getLongExtra("rowId", 0) == 0) {
					populateByRowId(rowId);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.audit_findings_tab_fragment_layout,
				container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		initiateUI(view);
		// Read after initiateUI so the views exist before populateByRowId writes to them. Without
		// the extra, rowId is 0.
		rowId = getActivity().getIntent().getLongExtra("rowId", 0);
		populateByRowId(rowId);

		super.onViewCreated(view, savedInstanceState);
	}

	// register and unregister the broadcast listener to update screen when
	// changes are made
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach() register broadcast reciever");
		// Registered on the application context, so onDetach must unregister from that same
		// context. Updates arrive only between attach and detach.
		getActivity()
				.getApplicationContext()
				.registerReceiver(
						bcrUpdated,
						new IntentFilter(
								"com.draterio.auditcompanion.AUDIT_UPDATED_ALARM_INTENT"));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach() unregister broadcast reciever");
		getActivity().getApplicationContext().unregisterReceiver(bcrUpdated);
	}

	private void initiateUI(View view) {
		// connect GUI controls from xml
		lblDetailHeader = (TextView) view
				.findViewById(R.id.audit_detail_header_text);
		lblGeneralNotes = (TextView) view
				.findViewById(R.id.audit_notes_tab_general_notes);
		lblInternalNotes = (TextView) view
				.findViewById(R.id.audit_notes_tab_internal_notes);
		lblTotalNcrCount = (TextView) view
				.findViewById(R.id.audit_findings_tab_total_ncr);
		lblOpenNcrCount = (TextView) view
				.findViewById(R.id.audit_findings_tab_open_ncr);
		btnEditGeneralNotes = (ImageButton) view
				.findViewById(R.id.audit_notes_tab_btn_edit_general_notes);
		btnEditInternalNotes = (ImageButton) view
				.findViewById(R.id.audit_notes_tab_btn_edit_internal_notes);
		btnNcrActions = (ImageButton) view
				.findViewById(R.id.audit_notes_tab_btn_create_new_ncr);
		btnWaitingForSync = (ImageButton) view
				.findViewById(R.id.audit_detail_btn_waiting_for_sync);
		btnError = (ImageButton) view.findViewById(R.id.audit_detail_btn_error);

		viewInternalNotes = (ViewGroup) view
				.findViewById(R.id.audit_notes_tab_internal_notes_layout);

		// hide and disable controls not needed in this activity
		ImageButton addPhoto = (ImageButton) view
				.findViewById(R.id.audit_detail_btn_add_photo);
		addPhoto.setVisibility(View.GONE);
		ImageButton btnShowDocuments = (ImageButton) view
				.findViewById(R.id.audit_detail_btn_show_documents);
		btnShowDocuments.setVisibility(View.GONE);

		// check if we should show internal notes or not
		app = (IFSAuditCompanionApplication) getActivity().getApplication();
		// Non-auditors never see the internal notes section. The internal_notes_enabled column
		// only switches the edit button.
		if (!app.isCurrentUserAuditor()) {
			viewInternalNotes.setVisibility(View.GONE);
		}
	}

	// loads the audit with the given rowId
	private void populateByRowId(long rowId) {
		Log.d(TAG, "in populate: " + rowId);
		Cursor cursor = DbHelper.query(getActivity(), "audit_tab",
				Audit.ALL_VIEW_COLUMNS, "_id = ?",
				new String[] { Long.toString(rowId) });
		Log.d(TAG, "after query in populate: " + rowId);


		if (cursor.moveToFirst()) {
			Log.d(TAG, "in cursor: " + rowId);
			auditId = cursor.getString(cursor
					.getColumnIndex("audit_id"));
			company = cursor
					.getString(cursor.getColumnIndex("company"));
			totalNcrCount = cursor.getInt(cursor
					.getColumnIndex("ncr_count"));
			openNcrCount = cursor.getInt(cursor
					.getColumnIndex("open_ncr_count"));
			generalNotes = cursor.getString(cursor
					.getColumnIndex("general_notes"));
			internalNotes = cursor.getString(cursor
					.getColumnIndex("internal_notes"));
			isInternalNotesEnabled = (cursor.getInt(cursor
					.getColumnIndex("internal_notes_enabled")) == 1);
			// transfer_state is read as text and parsed. A non-numeric value throws
			// NumberFormatException here.
			transferState = TransferState.getValue(Integer.parseInt(cursor
					.getString(cursor
							.getColumnIndex("transfer_state"))));
			transferMessage = cursor.getString(cursor
					.getColumnIndex("transfer_message"));
		} else {
			Log.d(TAG, "audit cursor empty.. ");
		}

		cursor.close();

		// With a null audit_id the header shows the company alone, e.g. "C1" instead of "C1 - 42".
		if (auditId != null) {
			lblDetailHeader.setText(company + " - " + auditId);
		} else {
			lblDetailHeader.setText(company);
		}

		lblTotalNcrCount.setText(String.valueOf(totalNcrCount));
		lblOpenNcrCount.setText(String.valueOf(openNcrCount));

		// The edit listener is attached only while enabled. When disabled, the label is blanked
		// and the button disabled.
		if (isInternalNotesEnabled) {
			lblInternalNotes.setText(internalNotes);
			btnEditInternalNotes.setEnabled(true);
			btnEditInternalNotes.setOnClickListener(this);
		} else {
			lblInternalNotes.setText("");
			btnEditInternalNotes.setEnabled(false);
		}

		// if transfer is waiting for sync - show indication. Without a row there is no state.
		if (transferState != null && transferState.getDbValue() == TransferState.QUEUED.getDbValue())
			btnWaitingForSync.setVisibility(View.VISIBLE);
		else
			btnWaitingForSync.setVisibility(View.GONE);

		// if transfer queue has error - show error indication
		if (transferState != null && transferState.getDbValue() == TransferState.BUSINESS_ERROR.getDbValue())
			btnError.setVisibility(View.VISIBLE);
		else
			btnError.setVisibility(View.GONE);

		lblGeneralNotes.setText(generalNotes);
		// setOnClickListener replaces any earlier listener, so repeated refreshes do not stack
		// handlers.
		btnEditGeneralNotes.setOnClickListener(this);
		btnNcrActions.setOnClickListener(this);
		btnWaitingForSync.setOnClickListener(this);
		btnError.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Separate ifs: each edit button reloads the audit and checks its state before opening an
		// editor. Only the sync and error branches exclude each other.
		if (v == btnEditGeneralNotes && checkEditAllowed()) {
			startGeneralNotesEditor();
		}
		if (v == btnEditInternalNotes && checkEditAllowed()) {
			startInternalNotesEditor();
		}
		if (v == btnNcrActions) {
			ncrAction();
		}
		if (v == btnWaitingForSync) {
			Toast.makeText(getActivity(),
					getString(R.string.audit_waiting_for_sync),
					Toast.LENGTH_LONG).show();
		} else if (v == btnError) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ErrorDialog newFragment = new ErrorDialog(Constants.AUDIT_ERROR_DIALOG, transferMessage);
			newFragment.show(ft, getTag());
		}
	}

	// checks if the current audit is in correct state to be edited. returns
	// true if it is.
	private boolean checkEditAllowed() {
		boolean allowed = false;

		audit = Audit.getByRowId(getActivity(), rowId);

		if (audit.getState().equalsIgnoreCase(AuditState.Closed.toString())
				|| audit.getState().equalsIgnoreCase(AuditState.Cancelled.toString())) {
			Toast.makeText(getActivity(),
					getString(R.string.audit_info_message_change_not_allowed),
					Toast.LENGTH_SHORT).show();
		} else {
			allowed = true;
		}
		return allowed;
	}

	private void startGeneralNotesEditor() {
		Intent i = new Intent(getActivity(), LongTextEditor.class);
		i.putExtra("caption", getString(R.string.audit_notes_edit_general_notes_caption));
		// The editor is seeded from the label, not the field, so it holds the last text the user
		// saved.
		i.putExtra("edit_text", lblGeneralNotes.getText().toString());
		// Empty text is allowed so notes can be cleared. Both editors share the 4000-character
		// limit.
		i.putExtra("empty_text_allowed", true);
		i.putExtra("max_length", 4000);
		startActivityForResult(i, REQUEST_CODE_EDIT_GENERAL_NOTES);
	}

	private void startInternalNotesEditor() {
		Intent i = new Intent(getActivity(), LongTextEditor.class);
		i.putExtra("caption", getString(R.string.audit_notes_edit_internal_notes_caption));
		i.putExtra("edit_text", lblInternalNotes.getText().toString());
		i.putExtra("empty_text_allowed", true);
		i.putExtra("max_length", 4000);
		startActivityForResult(i, REQUEST_CODE_EDIT_INTERNAL_NOTES);
	}

	private void ncrAction() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		// Evaluated before the chooser opens. For a closed or cancelled audit the toast appears,
		// yet the dialog still opens with editAllowed false.
		boolean editAllowed = checkEditAllowed();
		
		// the dialog mode depends on whether and which version of the
		// nonconformance reporter is installed (-1 = not installed)
		int ncrVersion = UtilsAuditCompanion.getInstalledNonconformanceReporterVersion(getActivity());
		
		// Versions above 1 take one mode. 0, 1 and anything below -1 fall to the last branch.
		if (ncrVersion == -1) {
			CustomIntentChooserDialog newFragment = new CustomIntentChooserDialog(Constants.NCR_NOT_INSTALLED, auditId, editAllowed, app.isTrying());
			newFragment.show(ft, getTag());
		} else if (ncrVersion > 1){
			CustomIntentChooserDialog newFragment = new CustomIntentChooserDialog(Constants.NCR_CHOOSER_DIALOG, auditId, editAllowed, app.isTrying());
			newFragment.show(ft, getTag());
		} else {
			CustomIntentChooserDialog newFragment = new CustomIntentChooserDialog(Constants.NCR_WRONG_VERSION, auditId, editAllowed, app.isTrying());
			newFragment.show(ft, getTag());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Notes are updated only on RESULT_OK, so a cancelled edit leaves the labels untouched.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_EDIT_GENERAL_NOTES) {
				lblGeneralNotes.setText(data.getStringExtra("edit_text"));
				saveNotes();
			}
			if (requestCode == REQUEST_CODE_EDIT_INTERNAL_NOTES) {
				lblInternalNotes.setText(data.getStringExtra("edit_text"));
				saveNotes();
			}
		}
		// Handled whatever the result code. Only codes 1 and 2 open a dialog; RESULT_OK (-1) and
		// others are ignored.
		if (requestCode == REQUEST_CODE_NCR_APP) {
			Log.d(TAG, "onActivityResult(): requestCode = " + requestCode + ", resultCode = " + resultCode);
			if (resultCode == AuditTabActivity.FROM_NCR_APP_NO_ACCOUNT_ERROR) {
				Log.d(TAG, "onActivityResult(): requestCode = " + requestCode + ", resultCode = " + resultCode);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ErrorDialog newFragment = new ErrorDialog(1, "");
				newFragment.show(ft, getTag());
			} else if (resultCode == AuditTabActivity.FROM_NCR_APP_WRONG_ACCOUNT_ERROR) {
				Log.d(TAG, "onActivityResult(): requestCode = " + requestCode + ", resultCode = " + resultCode);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ErrorDialog newFragment = new ErrorDialog(Constants.NCR_APP_WRONG_ACCOUNT_ERROR_DIALOG, "");
				newFragment.show(ft, getTag());
			}
		}
	}

	/**
	 * Both notes are taken from the labels on every save, so saving one note rewrites the other
	 * with its displayed text; disabled internal notes show a blank label and keep their stored
	 * text. The audit is marked incomplete and its transfer state depends on isTrying.
	 */
	private void saveNotes() {
		audit = Audit.getByRowId(getActivity(), rowId);
		audit.setGeneralNotes(lblGeneralNotes.getText().toString());
		if (isInternalNotesEnabled)
			audit.setInternalNotes(lblInternalNotes.getText().toString());
		audit.setComplete(false);
		// if not trying - set the state to QUEUED immediately
		// if trying - set the state to NOT_SENT
		if (!app.isTrying()) {
			audit.setTransferState(TransferState.QUEUED);
		} else {
			audit.setTransferState(TransferState.NOT_SENT);
		}

		// On SQLException the transaction is rolled back, the user is told and the labels show the
		// stored notes again. Other exceptions propagate.
		Transaction tx = DbHelper.createTransaction(getActivity());
		try {
			tx.begin();
			audit.save(tx);
			tx.commit();
		} catch (SQLException e) {
			// Database error occured - roll back the changes made in this
			// transaction
			if (tx.isActive())
				tx.rollback();
			Toast.makeText(getActivity(), R.string.general_save_error, Toast.LENGTH_LONG).show();
			populateByRowId(rowId);
			return;
		}

		// Sent only after a successful save. Carries the audit's rowId so listeners can pick
		// the row.
		Intent i = new Intent();
		i.setAction("com.draterio.auditcompanion.AUDIT_EDITED_LOCALLY_ALARM_INTENT");
		i.putExtra("rowId", audit.getRowId());
		getActivity().sendBroadcast(i);

	}
	
}
