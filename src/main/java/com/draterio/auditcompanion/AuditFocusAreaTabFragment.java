/*
 * Lists the focus areas of one audit and opens a detail screen for the tapped row. The audit and
 * its focus-area cursor are loaded once in onCreate, using the row id from the hosting activity's
 * intent. The header, the sync-waiting indicator and the error indicator are then set in
 * onActivityCreated from views in the activity's layout, not the fragment's own. A receiver
 * registered on attach and unregistered on detach redraws the visible rows when an update
 * broadcast names this audit's row id, without running the query again. The fragment owns the
 * cursor and closes it in onDestroy.
 */
package com.draterio.auditcompanion;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.auditcompanion.storage.Audit;
import com.draterio.auditcompanion.storage.DocumentDBA;
import com.draterio.auditcompanion.storage.FocusArea;

public class AuditFocusAreaTabFragment extends ListFragment implements
		ConfigAwareActivity, View.OnClickListener {

	private static final String TAG = AuditFocusAreaTabFragment.class.getSimpleName();

	private Audit audit;
	/**
	 * Opened once in onCreate and handed to the adapter. It therefore outlives view recreation and
	 * is only closed in onDestroy.
	 */
	private Cursor focusAreas;
	private FocusAreaAdapter focusAreaAdapter;
	private ImageButton btnWaitingForSync; // indicates to the user that data is
											// waiting
	private ImageButton btnError; // indicates to the user that there was an
									// error during sync
	private long rowId;

	// listen to forced update
	private BroadcastReceiver bcrUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.draterio.auditcompanion.AUDIT_UPDATED_ALARM_INTENT")) {
				// A broadcast without the extra reads as 0, so it matches only when this
				// fragment's own rowId is also 0. notifyDataSetChanged reruns getView, which
				// queries the document counts again, but the cursor columns keep the values they
				// had when loaded.
				if (intent.getLongExtra("rowId", 0) == rowId) {
					// no requerying in focus areas.. just updating whats visible
					focusAreaAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.focus_area_tab_list_fragment, container, false);
		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The id defaults to 0 when the intent has no extra. It is kept in a field so the
		// broadcast receiver can compare incoming ids against it.
		rowId = getActivity().getIntent().getLongExtra("rowId", 0);
		audit = Audit.getByRowId(getActivity(), rowId);

		focusAreas = FocusArea.getAllForAuditIdAsCursor(getActivity(), audit.getAuditId());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The adapter is created once and reused. onDestroyView only detaches it from the list, so
		// a recreated view gets the same adapter and cursor back.
		if (focusAreaAdapter == null) {
			focusAreaAdapter = new FocusAreaAdapter(getActivity(), focusAreas);
		}
		
		setListAdapter(focusAreaAdapter);		
		
		// These views are looked up through the activity, so they must already be in its hierarchy
		// when onActivityCreated runs.
		TextView headerLabel = (TextView) getActivity().findViewById(R.id.audit_detail_header_text);
		headerLabel.setText(audit.getCompany() + " - " + audit.getAuditId());

		// hide and disable controls not needed in this activity
		ImageButton addPhoto = (ImageButton) getActivity().findViewById(R.id.audit_detail_btn_add_photo);
		addPhoto.setVisibility(View.GONE);
		ImageButton showDocuments = (ImageButton) getActivity().findViewById(R.id.audit_detail_btn_show_documents);
		showDocuments.setVisibility(View.GONE);

		// if transfer is waiting for sync - show indication
		btnWaitingForSync = (ImageButton) getActivity().findViewById(R.id.audit_detail_btn_waiting_for_sync);
		// Transfer states are compared by their database value. Both indicators reflect the audit
		// as loaded in onCreate and are not refreshed by the broadcast receiver.
		if (audit.getTransferState().getDbValue() == TransferState.QUEUED.getDbValue())
			btnWaitingForSync.setVisibility(View.VISIBLE);
		else
			btnWaitingForSync.setVisibility(View.GONE);

		// if transfer queue has error - show error indication
		btnError = (ImageButton) getActivity().findViewById(R.id.audit_detail_btn_error);
		if (audit.getTransferState().getDbValue() == TransferState.BUSINESS_ERROR.getDbValue())
			btnError.setVisibility(View.VISIBLE);
		else
			btnError.setVisibility(View.GONE);

		// set listeners
		btnWaitingForSync.setOnClickListener(this);
		btnError.setOnClickListener(this);

		registerForContextMenu(getListView());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		focusAreas.close();
	}

	@Override
	public void onDestroyView() {//this is called when the fragment's view is destroyed
		super.onDestroyView();
		// Detaching the adapter stops the list view being destroyed from holding on to it. The
		// field still keeps it for the next onActivityCreated.
		setListAdapter(null);
	}
	
	@Override
	public void onAsyncTaskFinished(Object sender, Object result) {
		// do nothing
	}

	@Override
	public void onAsyncTaskProgress(Object sender, Object[] progress) {
		// do nothing
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach() register broadcast reciever");
		getActivity().getApplicationContext().registerReceiver(bcrUpdated, new IntentFilter("com.draterio.auditcompanion.AUDIT_UPDATED_ALARM_INTENT"));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetach() unregister broadcast reciever");
		getActivity().getApplicationContext().unregisterReceiver(bcrUpdated);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), FocusAreaDetailActivity.class);
		// The logged value comes from the cursor's current position, which is wherever the last
		// getView call left it.
		Log.d(TAG, "onListItemClick(), id: " + Long.toString(id)
				+ ", rowId: "
				+ this.focusAreas.getString(this.focusAreas.getColumnIndex("_id")));
		intent.putExtra("auditRowId", this.audit.getRowId());
		// For a cursor adapter the list item id is the row's _id value, so this is the focus
		// area's row id, not the list position.
		intent.putExtra("focusAreaRowId", id);
		intent.putExtra("company", this.audit.getCompany());
		intent.putExtra("position", position);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v == btnWaitingForSync) {
			Toast.makeText(getActivity(),
					getString(R.string.audit_waiting_for_sync),
					Toast.LENGTH_LONG).show();
		} else if (v == btnError) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ErrorDialog newFragment = new ErrorDialog(
					Constants.AUDIT_ERROR_DIALOG, audit.getTransferMessage());
			newFragment.show(ft, getTag());
		}
	}

	/**
	 * Each row is filled by hand in getView instead of through SimpleCursorAdapter's
	 * column-to-view mapping. Both mapping arrays are empty, and the binder claims every column.
	 */
	class FocusAreaAdapter extends SimpleCursorAdapter {

		private LayoutInflater inflater;
		private class TagItem {
			ImageView imgState;
			ImageView imgDocument;
			ImageView imgAttachment;
			TextView referenceStandard;
			TextView referenceId;
			TextView referenceDesc;
			TextView businessArea;
			TextView businessAreaDesc;
		}

		@SuppressWarnings("deprecation")
		FocusAreaAdapter(Context ctx, Cursor cursor) {
			// The empty from/to arrays give SimpleCursorAdapter nothing to bind automatically. The
			// inflater is needed because getView inflates new rows itself.
			super(ctx, R.layout.focus_area_list_item, cursor, new String[] {}, new int[] {});
			this.inflater = LayoutInflater.from(ctx);
			setViewBinder(new FocusAreaListViewBinder());
		}

		public FocusAreaAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

  	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
  		Log.d(TAG, "FocusAreaAdapter.getView");
			View v;
  		TagItem t;

			// New rows cache their child views in a TagItem stored as the view's tag. Recycled
			// rows reuse those references instead of calling findViewById again.
			if (convertView == null) {
				v = inflater.inflate(R.layout.focus_area_list_item, parent, false);
				t = new TagItem();
				t.imgState = (ImageView) v.findViewById(R.id.focus_area_list_item_state);
				t.imgDocument = (ImageView) v.findViewById(R.id.focus_area_list_item_document);
				t.imgAttachment = (ImageView) v.findViewById(R.id.focus_area_list_item_attachment);
				t.referenceStandard = (TextView) v.findViewById(R.id.focus_area_list_item_reference_standard);
				t.referenceId = (TextView) v.findViewById(R.id.focus_area_list_item_reference_id);
				t.referenceDesc = (TextView) v.findViewById(R.id.focus_area_list_item_reference_id_desc);
				t.businessArea = (TextView) v.findViewById(R.id.focus_area_list_item_business_area);
				t.businessAreaDesc = (TextView) v.findViewById(R.id.focus_area_list_item_business_area_desc);
				v.setTag(t);
		  } else {
		  	v = convertView;
		  	t = (TagItem) convertView.getTag();
		  }
			
			// The shared cursor is moved to this row before any column is read. Every read below
			// depends on that position.
			Cursor c = getCursor();
			c.moveToPosition(position);

			boolean isImageAttached = false;
			boolean isCompleted = false;

			isImageAttached = c.getInt(c.getColumnIndex("media_connected")) == 1;
			if (isImageAttached) {
				t.imgAttachment.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the icon's space, so the text in each row stays
				// in the same place.
				t.imgAttachment.setVisibility(View.INVISIBLE);
			}
			
			// Each getView call runs one count query, keyed by audit id, reference standard and
			// reference id. Scrolling and every update broadcast repeat it.
			int documents = DocumentDBA.getFocusAreaDocumentCount(getActivity(), c.getString(c.getColumnIndex("audit_id")),
					c.getString(c.getColumnIndex("reference_standard")),
					c.getString(c.getColumnIndex("reference_id")));
			if (documents > 0) {
				t.imgDocument.setVisibility(View.VISIBLE);
			} else {
				t.imgDocument.setVisibility(View.INVISIBLE);
			}
			
			// The completion icon is shown only when completed_db is exactly 1. Any other value
			// hides it.
			isCompleted = (c.getInt(c.getColumnIndex("completed_db")) == 1);
			if (isCompleted) {
				t.imgState.setVisibility(View.VISIBLE);
			} else {
				t.imgState.setVisibility(View.INVISIBLE);
			}
			
			t.referenceStandard.setText(c.getString(c.getColumnIndex("reference_standard")));
			t.referenceId.setText(c.getString(c.getColumnIndex("reference_id")));
			t.referenceDesc.setText(c.getString(c.getColumnIndex("reference_standard_desc")));
			t.businessArea.setText(c.getString(c.getColumnIndex("business_area_id")));
			t.businessAreaDesc.setText(c.getString(c.getColumnIndex("business_area_desc")));
			
			return v;
		}
  	
		private class FocusAreaListViewBinder implements ViewBinder {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Returning true tells SimpleCursorAdapter that the view is already handled, so it
				// binds nothing itself.
				return true;
			}
		}
		
	}

}
