/*
 * Binds each row of an audits cursor to a list item view, building on the plain column-to-view
 * mapping of SimpleCursorAdapter. For every row, bindView sets the date text, shows or hides the
 * attachment, document and divider views, draws a state icon with a transfer-state overlay, and
 * stores a state object as the view's tag. When sub-headers are on, it shows a category header
 * above the first row of each run of rows that share the same state. Whether a row gets a header
 * is cached in rowStates by cursor position, and notifyDataSetChanged clears that cache.
 */
package com.draterio.auditcompanion;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.draterio.auditcompanion.storage.DocumentDBA;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class AuditCursorAdapter extends SimpleCursorAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = AuditCursorAdapter.class.getSimpleName();
	/**
	 * Created lazily by formatDate on first use, then shared by every row this adapter binds.
	 */
	DateFormat dateFormat;
	
	// Needed to show audit headers rows (categories)
	private static final int STATE_UNKNOWN = 0;
	/**
	 * These values are stored in rowStates, and STATE_UNKNOWN (0) means the row has not been
	 * checked yet, because a new int array starts zero-filled.
	 */
	private static final int STATE_HEADER_ROW = 1;
	private static final int STATE_REGULAR_ROW = 2;
	String previousState;
	/**
	 * Cursor position of the row being bound; bindView overwrites it on each call.
	 */
	int position;
	/**
	 * One slot per cursor row that caches whether the row starts a new state group, so the
	 * neighbouring row is only read once per position.
	 */
	int[] rowStates;
	
	/**
	 * Set from addDivider; when false the auditor divider stays hidden whatever the row holds.
	 */
	boolean showAuditorSeparator;
	/**
	 * Set from useHeaderRows; when false addHeader stays false and every category header is
	 * hidden.
	 */
	boolean useSubHeaders;
	
	@SuppressWarnings("deprecation")
	public AuditCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, boolean addDivider, boolean useHeaderRows) {
		super(context, layout, c, from, to);
		showAuditorSeparator = addDivider;
		useSubHeaders = useHeaderRows;
		this.previousState = "";
		this.position = 0;
				
		// Sized to the row count of the cursor given here; with a null cursor it stays null until
		// bindView builds it from the cursor it receives.
		rowStates = (c == null ? null : new int[c.getCount()]);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The superclass binds the from/to column mapping first, and the view changes below are
		// applied on top of it.
		super.bindView(view, context, cursor);
		
		// A fresh holder is made on every bind rather than kept on the view, because the view's
		// tag is used later for the row's state object.
		TagItem holder = new TagItem();
		holder.imgState = (ImageView) view.findViewById(R.id.audit_list_item_state);
		holder.dateCreatedView = (TextView)view.findViewById(R.id.audit_list_item_created_date);
		holder.imgAttachment = (ImageView) view.findViewById(R.id.audit_list_item_attachment);
		holder.documentAttachment = (ImageView) view.findViewById(R.id.audit_list_item_document);
		holder.dividerAuditor = (TextView)view.findViewById(R.id.audit_list_item_separator_audit_id_and_auditor);
		holder.dividerBusinessArea = (TextView)view.findViewById(R.id.audit_list_item_separator_audit_type_and_business_area);
		holder.categoryHeader = (TextView) view.findViewById(R.id.audit_list_item_category_header);
		
		// The creation date is only a default, because each state branch below except Cancelled
		// overwrites it with the date for that state.
		holder.dateCreatedView.setText(formatDate(new Date(cursor.getLong(cursor.getColumnIndex("date_created")))));
		
		// The attachment icon shows only when media_connected is exactly 1; any other value hides
		// it.
		boolean hasAttachment = cursor.getInt(cursor.getColumnIndex("media_connected")) == 1;
		if ( hasAttachment ) {
			holder.imgAttachment.setVisibility(View.VISIBLE);
		} else {
			holder.imgAttachment.setVisibility(View.GONE);
		}
		
		// Runs a document count lookup for this audit on every bind, and the document icon shows
		// for any count above zero.
		int numOfDocuments = DocumentDBA.getAuditDocumentCount(context, cursor.getString(cursor.getColumnIndex("audit_id")));
		if (numOfDocuments > 0) {
			holder.documentAttachment.setVisibility(View.VISIBLE);
		} else {
			holder.documentAttachment.setVisibility(View.GONE);
		}
		
		if (showAuditorSeparator == true) {
			String auditor = cursor.getString(cursor.getColumnIndex("auditor_id"));
			if (auditor != null && !auditor.isEmpty()) {
				holder.dividerAuditor.setVisibility(View.VISIBLE);	
			} else {
				holder.dividerAuditor.setVisibility(View.GONE);	
			}
		} else {
			holder.dividerAuditor.setVisibility(View.GONE);
		}
		
		// Unlike the auditor divider, this divider does not depend on any flag, only on the
		// business area text being non-empty.
		String businessArea = cursor.getString(cursor.getColumnIndex("business_area_desc"));
		if (businessArea != null && !businessArea.isEmpty()) {
			holder.dividerBusinessArea.setVisibility(View.VISIBLE);
		} else {
			holder.dividerBusinessArea.setVisibility(View.GONE);
		}
		
		String auditState = cursor.getString(cursor.getColumnIndex("state"));
		String transferStateString = cursor.getString(cursor.getColumnIndex("transfer_state"));
		
		// Integer.parseInt throws NumberFormatException if the transfer_state text is not an
		// integer.
		TransferState transferState = TransferState.getValue(Integer.parseInt(transferStateString));
		//TODO Icons should not be hard coded like this
		// The state icon gets an overlay for the transfer state (3 = error, 1 = waiting);
		// on error the tag holds the business error, otherwise the audit state.
		boolean addHeader = false;
		position = cursor.getPosition();
		
		// After notifyDataSetChanged has cleared the cache, it is rebuilt here with every entry
		// unknown and sized to the current cursor's row count.
		if (rowStates == null) {
			rowStates = (cursor == null ? null : new int[cursor.getCount()]);
		}
		if (useSubHeaders) {
			// A cached decision is reused as is, so a row is compared with its neighbour only the
			// first time it is bound.
			switch (rowStates[position]) {
			case STATE_HEADER_ROW:
				addHeader = true;
				break;
			case STATE_REGULAR_ROW:
				addHeader = false;
				break;
			// Row 0 always starts a group, and any other row starts one when its state differs
			// from the row above it, ignoring case. For example, states Planned, Planned,
			// Scheduled give header, regular, header.
			default:
				boolean hasHeaderRow = false;
				if (position == 0) {
					hasHeaderRow = true;
				} else {
					// The cursor is moved back to the current row afterwards, because the date
					// columns read later in this method must come from this row and not the row
					// above.
					cursor.moveToPosition(position-1);
					if (!auditState.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("state")))) {
						hasHeaderRow = true;
					}
					cursor.moveToPosition(position);
				}
				rowStates[position] = hasHeaderRow ? STATE_HEADER_ROW : STATE_REGULAR_ROW;
				addHeader = hasHeaderRow;
				break;
			}
		}
		
		// Each state branch picks a base icon for layer 0 and, for the states that use layers, an
		// error, waiting or empty overlay for layer 1. A state string that matches no branch
		// leaves the state icon, tag and header as the view already had them.
		if ("Planned".equals(auditState)){
			if (transferState.getDbValue() == TransferState.BUSINESS_ERROR.getDbValue()) {
				holder.layers[0] = context.getResources().getDrawable(R.drawable.state_planned);
				holder.layers[1] = context.getResources().getDrawable(R.drawable.state_error_overlay);
				LayerDrawable drawIt = new LayerDrawable(holder.layers);
				holder.imgState.setImageDrawable(drawIt);
				// On a business error the tag is the TransferState rather than the AuditState, so
				// code that reads the tag must handle both types.
				view.setTag(TransferState.BUSINESS_ERROR);
			} else if (transferState.getDbValue() == TransferState.QUEUED.getDbValue()) {
				holder.layers[0] = context.getResources().getDrawable(R.drawable.state_planned);
				holder.layers[1] = context.getResources().getDrawable(R.drawable.state_waiting_overlay);
				LayerDrawable drawIt = new LayerDrawable(holder.layers);
				holder.imgState.setImageDrawable(drawIt);
				view.setTag(AuditState.Planned);
			} else {
				holder.layers[0] = context.getResources().getDrawable(R.drawable.state_planned);
				holder.layers[1] = context.getResources().getDrawable(R.drawable.empty_layer_image);
				LayerDrawable drawIt = new LayerDrawable(holder.layers);
				holder.imgState.setImageDrawable(drawIt);
				view.setTag(AuditState.Planned);
			}
			
			// Planned rows show the expected audit date instead of the creation date.
			holder.dateCreatedView.setText(formatDate(new Date(cursor.getLong(cursor.getColumnIndex("date_audit_expected")))));
			if (addHeader) {
				holder.categoryHeader.setText("Planned");
				holder.categoryHeader.setVisibility(View.VISIBLE);
			} else {
				holder.categoryHeader.setVisibility(View.GONE);
			}
		} else if ("Scheduled".equals(auditState)) {
			if (transferState.getDbValue() == TransferState.BUSINESS_ERROR.getDbValue()) {
				holder.layers[0] = context.getResources().getDrawable(R.drawable.state_released);
				holder.layers[1] = context.getResources().getDrawable(R.drawable.state_error_overlay);
				LayerDrawable drawIt = new LayerDrawable(holder.layers);
				holder.imgState.setImageDrawable(drawIt);
				view.setTag(TransferState.BUSINESS_ERROR);
			} else if (transferState.getDbValue() == TransferState.QUEUED.getDbValue()) {
				holder.layers[0] = context.getResources().getDrawable(R.drawable.state_released);
				holder.layers[1] = context.getResources().getDrawable(R.drawable.state_waiting_overlay);
				LayerDrawable drawIt = new LayerDrawable(holder.layers);
				holder.imgState.setImageDrawable(drawIt);
				view.setTag(AuditState.Scheduled);
			} else {
				holder.layers[0] = context.getResources().getDrawable(R.drawable.state_released);
				holder.layers[1] = context.getResources().getDrawable(R.drawable.empty_layer_image);
				LayerDrawable drawIt = new LayerDrawable(holder.layers);
				holder.imgState.setImageDrawable(drawIt);
				view.setTag(AuditState.Scheduled);
			}
			
			holder.dateCreatedView.setText(formatDate(new Date(cursor.getLong(cursor.getColumnIndex("date_audit_scheduled")))));
			if (addHeader) {
				holder.categoryHeader.setText(context.getText(R.string.audit_state_scheduled));
				holder.categoryHeader.setVisibility(View.VISIBLE);
			} else {
				holder.categoryHeader.setVisibility(View.GONE);
			}
		} else if ("Completed".equals(auditState)){
			if (transferState.getDbValue() == TransferState.BUSINESS_ERROR.getDbValue()) {
				holder.layers[0] = context.getResources().getDrawable(R.drawable.state_completed);
				holder.layers[1] = context.getResources().getDrawable(R.drawable.state_error_overlay);
				LayerDrawable drawIt = new LayerDrawable(holder.layers);
				holder.imgState.setImageDrawable(drawIt);
				view.setTag(TransferState.BUSINESS_ERROR);
			} else if (transferState.getDbValue() == TransferState.QUEUED.getDbValue()) {
				holder.layers[0] = context.getResources().getDrawable(R.drawable.state_completed);
				holder.layers[1] = context.getResources().getDrawable(R.drawable.state_waiting_overlay);
				LayerDrawable drawIt = new LayerDrawable(holder.layers);
				holder.imgState.setImageDrawable(drawIt);
				view.setTag(AuditState.Completed);
			} else {
				holder.layers[0] = context.getResources().getDrawable(R.drawable.state_completed);
				holder.layers[1] = context.getResources().getDrawable(R.drawable.empty_layer_image);
				LayerDrawable drawIt = new LayerDrawable(holder.layers);
				holder.imgState.setImageDrawable(drawIt);
				view.setTag(AuditState.Completed);
			}
			
			holder.dateCreatedView.setText(formatDate(new Date(cursor.getLong(cursor.getColumnIndex("date_audit_completed")))));
			if (addHeader) {
				holder.categoryHeader.setText(context.getText(R.string.audit_state_completed));
				holder.categoryHeader.setVisibility(View.VISIBLE);
			} else {
				holder.categoryHeader.setVisibility(View.GONE);
			}
		} else if ("Closed".equals(auditState)){
			// Closed and Cancelled use a single plain image with no overlay, so their transfer
			// state does not change the icon or the tag.
			holder.imgState.setImageResource(R.drawable.state_closed);
			view.setTag(AuditState.Closed);
			
			holder.dateCreatedView.setText(formatDate(new Date(cursor.getLong(cursor.getColumnIndex("date_audit_closed")))));
			if (addHeader) {
				holder.categoryHeader.setText(context.getText(R.string.audit_state_closed));
				holder.categoryHeader.setVisibility(View.VISIBLE);
			} else {
				holder.categoryHeader.setVisibility(View.GONE);
			}
		} else if ("Cancelled".equals(auditState)){
			holder.imgState.setImageResource(R.drawable.state_cancelled);
			
			// Cancelled rows keep the creation date, but it is set again here from the same
			// column.
			holder.dateCreatedView.setText(formatDate(new Date(cursor.getLong(cursor.getColumnIndex("date_created")))));
			if (addHeader) {
				holder.categoryHeader.setText(context.getText(R.string.audit_state_cancelled));
				holder.categoryHeader.setVisibility(View.VISIBLE);
			} else {
				holder.categoryHeader.setVisibility(View.GONE);
			}
			
			view.setTag(AuditState.Cancelled);
		} else if ("CA Agreed".equals(auditState)){
			
			if (transferState.getDbValue() == TransferState.BUSINESS_ERROR.getDbValue()) {
				holder.layers[0] = context.getResources().getDrawable(R.drawable.state_ca_agreed);
				holder.layers[1] = context.getResources().getDrawable(R.drawable.state_error_overlay);
				LayerDrawable drawIt = new LayerDrawable(holder.layers);
				holder.imgState.setImageDrawable(drawIt);
				view.setTag(TransferState.BUSINESS_ERROR);
			} else if (transferState.getDbValue() == TransferState.QUEUED.getDbValue()) {
				holder.layers[0] = context.getResources().getDrawable(R.drawable.state_ca_agreed);
				holder.layers[1] = context.getResources().getDrawable(R.drawable.state_waiting_overlay);
				LayerDrawable drawIt = new LayerDrawable(holder.layers);
				holder.imgState.setImageDrawable(drawIt);
				view.setTag(AuditState.CAAgreed);
			} else {
				holder.layers[0] = context.getResources().getDrawable(R.drawable.state_ca_agreed);
				holder.layers[1] = context.getResources().getDrawable(R.drawable.empty_layer_image);
				LayerDrawable drawIt = new LayerDrawable(holder.layers);
				holder.imgState.setImageDrawable(drawIt);
				view.setTag(AuditState.CAAgreed);
			}
			
			holder.dateCreatedView.setText(formatDate(new Date(cursor.getLong(cursor.getColumnIndex("date_ca_agreed")))));
			if (addHeader) {
				holder.categoryHeader.setText(context.getText(R.string.audit_state_ca_agreed));
				holder.categoryHeader.setVisibility(View.VISIBLE);
			} else {
				holder.categoryHeader.setVisibility(View.GONE);
			}
		} else if ("CA Completed".equals(auditState)){
			if (transferState.getDbValue() == TransferState.BUSINESS_ERROR.getDbValue()) {
				holder.layers[0] = context.getResources().getDrawable(R.drawable.state_ca_completed);
				holder.layers[1] = context.getResources().getDrawable(R.drawable.state_error_overlay);
				LayerDrawable drawIt = new LayerDrawable(holder.layers);
				holder.imgState.setImageDrawable(drawIt);
				view.setTag(TransferState.BUSINESS_ERROR);
			} else if (transferState.getDbValue() == TransferState.QUEUED.getDbValue()) {
				holder.layers[0] = context.getResources().getDrawable(R.drawable.state_ca_completed);
				holder.layers[1] = context.getResources().getDrawable(R.drawable.state_waiting_overlay);
				LayerDrawable drawIt = new LayerDrawable(holder.layers);
				holder.imgState.setImageDrawable(drawIt);
				view.setTag(AuditState.CACompleted);
			} else {
				holder.layers[0] = context.getResources().getDrawable(R.drawable.state_ca_completed);
				holder.layers[1] = context.getResources().getDrawable(R.drawable.empty_layer_image);
				LayerDrawable drawIt = new LayerDrawable(holder.layers);
				holder.imgState.setImageDrawable(drawIt);
				view.setTag(AuditState.CACompleted);
			}
			
			holder.dateCreatedView.setText(formatDate(new Date(cursor.getLong(cursor.getColumnIndex("date_ca_completed")))));
			if (addHeader) {
				holder.categoryHeader.setText(context.getText(R.string.audit_state_ca_completed));
				holder.categoryHeader.setVisibility(View.VISIBLE);
			} else {
				holder.categoryHeader.setVisibility(View.GONE);
			}
		}	
	}
	
	/**
	 * Returns null for a null date, and otherwise formats it with the shared formatter, which is
	 * built on the first call.
	 */
	private String formatDate(Date date) {
		String formatted = null;
		
		if (date != null) {
			if (dateFormat == null) {
				// The short date style follows the device locale, so the order and separators of
				// the text vary by locale.
				dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
				// Formatting in GMT shows the calendar day of the stored millisecond value in UTC
				// rather than the device time zone. For example, 0 is always shown as 1 January
				// 1970.
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			}
			
			formatted = dateFormat.format(date);
		}
		
		return formatted;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Clearing the cache makes the next bindView rebuild it for the new data, so header
		// decisions from the old row order are not reused.
		rowStates = null;
		super.notifyDataSetChanged();
	}
	
	/**
	 * Holds the views of one row found by id during a single bindView call, together with a
	 * scratch array for the layered state icon.
	 */
	private class TagItem {
		TextView categoryHeader;
		ImageView imgState;
		TextView dateCreatedView;
		ImageView imgAttachment;
		ImageView documentAttachment;
		TextView dividerAuditor;
		TextView dividerBusinessArea;
		/**
		 * Slot 0 holds the base state icon and slot 1 the overlay, and each branch fills both
		 * before wrapping them in a new LayerDrawable.
		 */
		Drawable[] layers = new Drawable[2];
	}

}
