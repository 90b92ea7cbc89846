/*
 * Maps one focus area of an audit between a Java object and a SQLite table, and creates that table
 * plus a view that exposes every table column. Reads go through the view with DbHelper and build
 * objects from cursor rows. Writes go through a Transaction: save either inserts or updates, and
 * static helpers bulk-delete rows or clear the current flag. A row is identified both by its
 * autoincrement _id and by the triple of audit id, reference standard and reference id, which save
 * uses so it does not insert a second row for the same triple. Booleans are stored as integers and
 * read back as true only when the stored value is 1.
 */
package com.draterio.auditcompanion.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.draterio.apputils.CloudResource;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.TransferState;
import com.draterio.auditcompanion.cloud.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends CloudResource and implements IDbObject, so one class serves both as the data object and
 * as the schema hook that creates its table; the nested DbCreator runs the SQL.
 */
public final class FocusArea extends CloudResource implements IDbObject{
	private static final String TAG = FocusArea.class.getSimpleName();
	
	public static final String TABLE_NAME = "focus_area_tab";
	public static final String VIEW_NAME = "focus_area";
	
	public static final String COL_OBJID = "objid";
	public static final String COL_OBJVERSION = "objversion";
	public static final String COL_AUDIT_ID = "audit_id";
	public static final String COL_REFERENCE_STANDARD = "reference_standard";
	public static final String COL_REFERENCE_ID = "reference_id";
	public static final String COL_REFERENCE_STANDARD_DESC = "reference_standard_desc";
	public static final String COL_BUSINESS_AREA_ID = "business_area_id";
	public static final String COL_BUSINESS_AREA_DESC = "business_area_desc";
	public static final String COL_FOCUS_NOTES = "focus_notes";
	public static final String COL_COMPLETED_DB = "completed_db";
	public static final String COL_REFERENCE_LEVEL = "reference_level";
	public static final String COL_REFERENCE_STANDARD_NOTES = "reference_standard_notes";
	public static final String COL_TRANSFER_STATE = "transfer_state";
	public static final String COL_TRANSFER_MSG = "transfer_message";
	public static final String COL_MEDIA_LIBRARY_ID = "media_library_id";
	public static final String COL_MEDIA_CONNECTED = "media_connected";
	public static final String COL_UUID = "uuid";
	public static final String COL_CURRENT = "is_current";
	public static final String COL_TRY_ME = "try_me";
	
	/**
	 * This is also the projection for every query, and the cursor constructor looks up each column
	 * by name, so a new column has to be added here, in the create statement and in save.
	 */
	public static final String[] ALL_TABLE_COLUMNS = new String[] {
		BaseColumns._ID,
		COL_OBJID,
		COL_OBJVERSION,
		COL_AUDIT_ID,
		COL_REFERENCE_STANDARD,
		COL_REFERENCE_ID,
		COL_REFERENCE_STANDARD_DESC, 
		COL_BUSINESS_AREA_ID,
		COL_BUSINESS_AREA_DESC,
		COL_FOCUS_NOTES,
		COL_COMPLETED_DB,
		COL_REFERENCE_LEVEL,
		COL_REFERENCE_STANDARD_NOTES,
		COL_TRANSFER_STATE,
		COL_TRANSFER_MSG,
		COL_MEDIA_LIBRARY_ID,
		COL_MEDIA_CONNECTED,
		COL_UUID,
		COL_CURRENT,
		COL_TRY_ME
		};
	
	public static final String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS;
	
	/**
	 * Matches a row by the three columns that save treats as the natural key; parameters must be
	 * passed in the order audit id, reference standard, reference id.
	 */
	private static final String WHERE_PK = COL_AUDIT_ID + " = ? AND " +
		COL_REFERENCE_STANDARD + " = ? AND " +
		COL_REFERENCE_ID + " = ?";

	private static final String AUDIT_WHERE = COL_AUDIT_ID + " = ? ";
	
	/** Where clause used to match rows by transfer state */
	private static final String WHERE_TRANSFER_STATE = COL_TRANSFER_STATE + " = ?";

	/** Where clause matching rows whose try-me flag equals the current try-me mode. */
	private static final String DELETE_ALL_WHERE = TABLE_NAME + "." + COL_TRY_ME +
			" in (select tryme_tab.is_tryme_mode " + "from tryme_tab)";

	/**
	 * Zero means the object is not yet linked to a table row; SQLite autoincrement ids start at 1,
	 * so zero never matches a real row.
	 */
	private long rowId;
	
	private String objId;
	
	private String objVersion;
	
	private String auditId;
	
	private String referenceStandard;
	
	private String referenceId;
	
	private String referenceStandardDesc;
	
	private String businessAreaId;
	
	private String businessAreaDesc;
	
	private String focusNotes;
	
	private boolean completedDb;
	
	private String referenceLevel;
	
	private String referenceStandardNotes;
	
	/**
	 * Both constructors start this at NOT_SENT; save calls getDbValue on it, so setting it to null
	 * makes save throw before anything is written.
	 */
	private TransferState transferState;
	
	private String transferMessage;
	
	private String mediaLibraryId;
	
	private boolean mediaConnected;
	
	private String uuid;
	
	private boolean isCurrent;
	
	/**
	 * Only the cursor constructor sets this; save writes it back unchanged, and deleteAll filters
	 * on the stored value.
	 */
	private boolean tryMe;
	
	/**
	 * No method here reads this from the table or writes it to the table; callers fill it and use
	 * it directly.
	 */
	public List<Document> documents;

	/**
	 * Builds an empty, unsaved object with rowId zero; FocusAreaProxy passes one of these to
	 * ResourceProxy.
	 */
	FocusArea() {
		transferState = TransferState.NOT_SENT;
	}
	
	/**
	 * Reads one row from a cursor that is already positioned on it. Each column in
	 * ALL_TABLE_COLUMNS is looked up by name, so the cursor must project all of them. Integer
	 * flags become true only for exactly 1.
	 */
	FocusArea(Cursor c) {
		transferState = TransferState.NOT_SENT;
		
		this.rowId = c.getLong(c.getColumnIndex(BaseColumns._ID));
        
		this.setObjId(c.getString(c.getColumnIndex(COL_OBJID)));
        
        this.setObjVersion(c.getString(c.getColumnIndex(COL_OBJVERSION)));
		
		this.auditId = c.getString(c.getColumnIndex(COL_AUDIT_ID));
		
		this.referenceStandard = c.getString(c.getColumnIndex(COL_REFERENCE_STANDARD));
		
		this.referenceId = c.getString(c.getColumnIndex(COL_REFERENCE_ID));
		
		this.referenceStandardDesc = c.getString(c.getColumnIndex(COL_REFERENCE_STANDARD_DESC));
		
		this.businessAreaId = c.getString(c.getColumnIndex(COL_BUSINESS_AREA_ID));
		
		this.businessAreaDesc = c.getString(c.getColumnIndex(COL_BUSINESS_AREA_DESC));
		
		this.focusNotes = c.getString(c.getColumnIndex(COL_FOCUS_NOTES));
		
		this.referenceLevel = c.getString(c.getColumnIndex(COL_REFERENCE_LEVEL));
		
		this.referenceStandardNotes = c.getString(c.getColumnIndex(COL_REFERENCE_STANDARD_NOTES));
		
		// Replaces the NOT_SENT default set above with the state that TransferState.getValue maps
		// from the stored integer.
		this.transferState = TransferState.getValue(c.getInt(c.getColumnIndex(COL_TRANSFER_STATE)));
		
		this.transferMessage = c.getString(c.getColumnIndex(COL_TRANSFER_MSG));
		
		this.mediaLibraryId = c.getString(c.getColumnIndex(COL_MEDIA_LIBRARY_ID));
		
		this.mediaConnected = c.getInt(c.getColumnIndex(COL_MEDIA_CONNECTED)) == 1;
		
		this.uuid = c.getString(c.getColumnIndex(COL_UUID));
		
		this.completedDb = c.getInt(c.getColumnIndex (COL_COMPLETED_DB)) == 1;
		
		this.isCurrent = c.getInt(c.getColumnIndex(COL_CURRENT)) == 1;
		
		this.tryMe = c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1;
		
	}
	
	public long getRowId() {
		return rowId;
	}
	
	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public String getObjVersion() {
		return objVersion;
	}

	public void setObjVersion(String objVersion) {
		this.objVersion = objVersion;
	}

	public boolean isCurrent() {
		return isCurrent;
	}
	
	public void setCurrent(boolean current) {
		this.isCurrent = current;
	}
	
	/**
	 * @return the auditId
	 */
	public String getAuditId() {
		return auditId;
	}

	/**
	 * @param auditId the auditId to set
	 */
	public void setAuditId(String auditId) {
		this.auditId = auditId;
	}

	/**
	 * @return the referenceStandard
	 */
	public String getReferenceStandard() {
		return referenceStandard;
	}

	/**
	 * @param referenceStandard the referenceStandard to set
	 */
	public void setReferenceStandard(String referenceStandard) {
		this.referenceStandard = referenceStandard;
	}

	/**
	 * @return the referenceId
	 */
	public String getReferenceId() {
		return referenceId;
	}

	/**
	 * @param referenceId the referenceId to set
	 */
	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	/**
	 * @return the referenceStandardDesc
	 */
	public String getReferenceStandardDesc() {
		return referenceStandardDesc;
	}

	/**
	 * @param referenceStandardDesc the referenceStandardDesc to set
	 */
	public void setReferenceStandardDesc(String referenceStandardDesc) {
		this.referenceStandardDesc = referenceStandardDesc;
	}

	/**
	 * @return the businessAreaId
	 */
	public String getBusinessAreaId() {
		return businessAreaId;
	}

	/**
	 * @param businessAreaId the businessAreaId to set
	 */
	public void setBusinessAreaId(String businessAreaId) {
		this.businessAreaId = businessAreaId;
	}

	/**
	 * @return the businessAreaDesc
	 */
	public String getBusinessAreaDesc() {
		return businessAreaDesc;
	}

	/**
	 * @param businessAreaDesc the businessAreaDesc to set
	 */
	public void setBusinessAreaDesc(String businessAreaDesc) {
		this.businessAreaDesc = businessAreaDesc;
	}

	/**
	 * @return the focusNotes
	 */
	public String getFocusNotes() {
		return focusNotes;
	}

	/**
	 * @param focusNotes the focusNotes to set
	 */
	public void setFocusNotes(String focusNotes) {
		this.focusNotes = focusNotes;
	}

	/**
	 * @return the referenceLevel
	 */
	public String getReferenceLevel() {
		return referenceLevel;
	}

	/**
	 * @param referenceLevel the referenceLevel to set
	 */
	public void setReferenceLevel(String referenceLevel) {
		this.referenceLevel = referenceLevel;
	}

	/**
	 * @return the referenceStandardNotes
	 */
	public String getReferenceStandardNotes() {
		return referenceStandardNotes;
	}

	/**
	 * @param referenceStandardNotes the referenceStandardNotes to set
	 */
	public void setReferenceStandardNotes(String referenceStandardNotes) {
		this.referenceStandardNotes = referenceStandardNotes;
	}

	/**
	 * @return the transferState
	 */
	public TransferState getTransferState() {
		return transferState;
	}

	/**
	 * @param transferState the transferState to set
	 */
	public void setTransferState(TransferState transferState) {
		this.transferState = transferState;
	}

	/**
	 * @return the transferMessage
	 */
	public String getTransferMessage() {
		return transferMessage;
	}

	/**
	 * @param transferMessage the transferMessage to set
	 */
	public void setTransferMessage(String transferMessage) {
		this.transferMessage = transferMessage;
	}

	/**
	 * @return the mediaLibraryId
	 */
	public String getMediaLibraryId() {
		return mediaLibraryId;
	}

	/**
	 * @param mediaLibraryId the mediaLibraryId to set
	 */
	public void setMediaLibraryId(String mediaLibraryId) {
		this.mediaLibraryId = mediaLibraryId;
	}

	/**
	 * @return the mediaConnected
	 */
	public boolean isMediaConnected() {
		return mediaConnected;
	}

	/**
	 * @param mediaConnected the mediaConnected to set
	 */
	public void setMediaConnected(boolean mediaConnected) {
		this.mediaConnected = mediaConnected;
	}

	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * @return the completed boolean
	 */
	public boolean isCompleted() {
		return completedDb;
	}

	/**
	 * @param completedDb the completed to set
	 */
	public void setCompleted(boolean completedDb) {
		this.completedDb = completedDb;
	}
	
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
	
	/**
	 * Upserts this object. When rowId is set, the row with that _id is updated. Otherwise the key
	 * triple is looked up first: a match is updated in place, and no match leads to an insert
	 * whose new _id is kept in rowId. For example, a new object whose triple already sits in row 7
	 * updates row 7, but rowId stays 0, so the next save repeats the lookup.
	 */
	public void save(Transaction tx) throws SQLException {
		// Stays 0 when no row has this triple, which is how the insert branch below is chosen.
		long dataExistId = 0;
		
		// 19 is the initial capacity, one per column put below; _ID is left out so that an insert
		// lets SQLite assign it.
		ContentValues values = new ContentValues(19);
		
        String[] whereParams = new String[]{auditId, referenceStandard, referenceId};
        Cursor c = tx.query(TABLE_NAME, ALL_TABLE_COLUMNS, FocusArea.WHERE_PK, whereParams);
        // The cursor is closed in finally before any write, even if reading the id throws.
        try {
        	if (c.moveToFirst()) {
            	dataExistId = c.getLong(c.getColumnIndex(BaseColumns._ID));
        	}
        } finally {
        	c.close();
        }
		
		values.put(COL_OBJID, objId);
		
		values.put(COL_OBJVERSION, objVersion);
		
		values.put(COL_AUDIT_ID, auditId);
		
		values.put(COL_REFERENCE_STANDARD, referenceStandard);
		
		values.put(COL_REFERENCE_ID, referenceId);
		
		values.put(COL_REFERENCE_STANDARD_DESC, referenceStandardDesc);
		
		values.put(COL_BUSINESS_AREA_ID, businessAreaId);
		
		values.put(COL_BUSINESS_AREA_DESC, businessAreaDesc);
		
		values.put(COL_FOCUS_NOTES, focusNotes);
		
		// ContentValues stores a boolean as 1 or 0 in SQLite, which matches the == 1 checks in the
		// cursor constructor.
		values.put(COL_COMPLETED_DB, completedDb);
		
		values.put(COL_REFERENCE_LEVEL, referenceLevel);
		
		values.put(COL_REFERENCE_STANDARD_NOTES, referenceStandardNotes);
		
		values.put(COL_TRANSFER_STATE, transferState.getDbValue());
		
		values.put(COL_TRANSFER_MSG, transferMessage);
		
		values.put(COL_MEDIA_LIBRARY_ID, mediaLibraryId);
		
		values.put(COL_MEDIA_CONNECTED, mediaConnected);
		
		values.put(COL_UUID, uuid);
		
		values.put(COL_CURRENT, isCurrent);
		
		values.put(COL_TRY_ME, tryMe);
		
		// A known rowId wins over the lookup result. An object loaded from the table keeps
		// updating its own row even if its key fields were changed to match another row.
		if (rowId == 0) {
        	if (dataExistId == 0) {
        		rowId = tx.insert(TABLE_NAME, values);
        	}
        	else {
        		tx.update(TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] {Long.toString(dataExistId)});
        	}
        }
        else {
    		tx.update(TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] {Long.toString(rowId)});
        }
	}
	
	/**
	 * Loads every row of the view into objects, in the order the cursor returns them; an empty
	 * view gives an empty list, never null.
	 */
	public static List<FocusArea> getAllAsList(Context context) throws SQLException {
		ArrayList<FocusArea> list = new ArrayList<FocusArea>();
    	Cursor c = getAllAsCursor(context);
        if (c.moveToFirst()) {
            do {
            	FocusArea fa = new FocusArea(c);
                list.add(fa);
            } while (c.moveToNext());
        }
        if (c != null) {
        	c.close();
        }
		return list;
	}
	
	/**
	 * Same walk as getAllAsList, limited to rows whose audit_id equals auditId; no match gives an
	 * empty list.
	 */
	public static List<FocusArea> getAllForAuditIdAsList(Context context, String auditId) throws SQLException {
		ArrayList<FocusArea> list = new ArrayList<FocusArea>();
    	Cursor c = getAllForAuditIdAsCursor(context, auditId);
        if (c.moveToFirst()) {
            do {
            	FocusArea fa = new FocusArea(c);
                list.add(fa);
            } while (c.moveToNext());
        }
        if (c != null) {
        	c.close();
        }
		return list;
	}
	
	/**
	 * Returns the row with this _id as an object, or null when none matches; the cursor is closed
	 * in finally even if reading fails.
	 */
	public static FocusArea getByRowId (Context context, long rowId) {
		FocusArea fa = null;
		Cursor c = null;
		
		try {
			c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, BaseColumns._ID + " = ?", new String[] {Long.toString(rowId)});
			if (c.moveToFirst()) {
				fa = new FocusArea(c);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return fa;
	}
	
	/**
	 * The caller owns the returned cursor and has to close it; the list methods here do that for
	 * their own calls.
	 */
	public static Cursor getAllAsCursor(Context context) throws SQLException {
		return DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS);
	}
	
	public static Cursor getAllForAuditIdAsCursor(Context context, String auditId) throws SQLException {
		return DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, AUDIT_WHERE, new String[] {auditId});
	}
		
	/**
	 * whereClause is raw SQL against focus_area_tab.
	 */
	public static int deleteAllWhere(Transaction tx, String whereClause, String[] whereArgs) {
		// Returns the count from tx.delete. Unlike deleteAll, no try-me filter is added, so the
		// caller's clause alone decides which rows go.
		return tx.delete(TABLE_NAME, whereClause, whereArgs);
	}
	
	/**
	 * Clears is_current only on rows whose transfer_state equals NOT_SENT's stored value; rows in
	 * any other state keep their flag. Returns the int from tx.update.
	 */
	public static int setAllCurrentToOld(Transaction tx) {
		String[] whereParams = new String[] { Integer.toString(TransferState.NOT_SENT.getDbValue()) };
		ContentValues values = new ContentValues(1);
		values.put(FocusArea.COL_CURRENT, false);
		return tx.update(TABLE_NAME, values, WHERE_TRANSFER_STATE, whereParams);
	}
	
	/**
	 * Rows whose try_me value is not listed in tryme_tab are kept, unlike
	 * LocalMediaReference.deleteAll, which passes no where clause.
	 */
	public static int deleteAll(Transaction tx) {
		return tx.delete(TABLE_NAME, DELETE_ALL_WHERE, null);
	}

	/**
	 *  Creates the table and view for focus areas
	 */	
	@Override
	public void doCreate(SQLiteDatabase db) {
		// DbCreator holds no state, so a fresh instance per call is enough.
		new DbCreator().doCreate(db);
	}
	
	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Delegates to an empty upgrade, so moving between any two versions leaves this table and
		// view as they are.
		new DbCreator().doUpgrade(db, oldVersion, newVersion);
	}
	
	static class DbCreator {
		public void doCreate(SQLiteDatabase db) {
			// The key columns and the transfer-state, media-connected and flag columns are not
			// null, so SQLite rejects a save with a null audit id, reference standard or reference
			// id.
			String createTableText = "create table " + TABLE_NAME + " (" + BaseColumns._ID + " integer primary key autoincrement,\n" +
					"   " + COL_OBJID + " text,\n" +
					"   " + COL_OBJVERSION + " text,\n" +
					"   " + COL_AUDIT_ID + " text not null,\n" +
					"   " + COL_REFERENCE_STANDARD + " text not null,\n" +
					"   " + COL_REFERENCE_ID + " text not null,\n" +
					"   " + COL_REFERENCE_STANDARD_DESC + " text,\n" +
					"   " + COL_BUSINESS_AREA_ID + " text,\n" +
					"   " + COL_BUSINESS_AREA_DESC + " text,\n" +
					"   " + COL_FOCUS_NOTES + " text,\n" +
					"   " + COL_COMPLETED_DB + " boolean,\n" +
					"  " + COL_REFERENCE_LEVEL + " text,\n" +
					"   " + COL_REFERENCE_STANDARD_NOTES + " text,\n" +
					"   " + COL_TRANSFER_STATE + " integer not null,\n" +
					"   " + COL_TRANSFER_MSG + " text,\n" +
					"   " + COL_MEDIA_LIBRARY_ID + " text,\n" +
					"   " + COL_MEDIA_CONNECTED + " boolean not null,\n" + 
					"   " + COL_UUID + " text,\n" +
					"   " + COL_CURRENT + " boolean not null,\n" +
					"   " + COL_TRY_ME + " boolean not null)";		
			
			// The view selects every table column, which is why ALL_VIEW_COLUMNS can reuse the
			// table list; it has to be created after the table it reads from.
			String createViewText = "create view " + VIEW_NAME + " as select\n" + 
					"   " + TABLE_NAME + ".*\n" + 	
					"from " + TABLE_NAME;
			
			Log.d(TAG, "Excecuting " + createTableText);
			db.execSQL(createTableText);
			
			Log.d(TAG, "Executing " + createViewText);
			db.execSQL(createViewText);
		}
		
		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}	
	}
}
