/*
 * Records which local media file path belongs to which media uuid and audit, with a try-me flag,
 * in a SQLite table that is read through a view of all its columns. Objects are built from cursor
 * rows and written through a Transaction. save inserts when rowId is zero and otherwise updates
 * that _id, with no lookup by uuid or path, so saving two new objects with the same values adds
 * two rows. Static helpers delete by uuid, by _id or all rows, and read all rows, all rows for one
 * uuid, or the first row for a path.
 */
package com.draterio.auditcompanion.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class LocalMediaReference implements IDbObject {
	private static final String TAG = LocalMediaReference.class.getSimpleName();
	
	public static final String TABLE_NAME = "local_media_reference_tab";
	public static final String VIEW_NAME = "local_media_reference";
	
	public static final String COL_AUDIT_ID = "audit_id";
	public static final String COL_UUID = "uuid";
	public static final String COL_LOCAL_MEDIA_PATH = "local_media_path";
	public static final String COL_TRY_ME = "try_me";
	
	public static final String[] ALL_TABLE_COLUMNS = new String[] {
		BaseColumns._ID,
		COL_AUDIT_ID,
		COL_UUID,
		COL_LOCAL_MEDIA_PATH,
		COL_TRY_ME
	};
	
	public static final String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS;
	
	private static final String WHERE_UUID = COL_UUID + " = ?";
	
	private static final String WHERE_LOCAL_MEDIA_PATH = COL_LOCAL_MEDIA_PATH + " = ?";
	
	/**
	 * Zero marks an unsaved object; save stores here the id that the insert returns.
	 */
	private long rowId;
	
	private String auditId;
	
	private String uuid;
	
	private String localMediaPath;
	
	private boolean tryMe;
	
	public LocalMediaReference() {
		
	}
	
	
	/**
	 * Expects a cursor positioned on a row that projects every column in ALL_TABLE_COLUMNS; try_me
	 * is true only when stored as 1.
	 */
	LocalMediaReference(Cursor c) {
		setRowId(c.getLong(c.getColumnIndex(BaseColumns._ID)));
		setAuditId(c.getString(c.getColumnIndex(COL_AUDIT_ID)));
		setUuid(c.getString(c.getColumnIndex(COL_UUID)));
		setLocalMediaPath(c.getString(c.getColumnIndex(COL_LOCAL_MEDIA_PATH)));
		setTryMe(c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1);
	}
	
	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public String getAuditId() {
		return auditId;
	}
	
	public String getLocalMediaPath() {
		return localMediaPath;
	}
	
	public boolean isTryMe() {
		return tryMe;
	}
	
	public void setAuditId(String auditId) {
		this.auditId = auditId;
	}
	
	public void setLocalMediaPath(String localMediaPath) {
		this.localMediaPath = localMediaPath;
	}
	
	public void setTryMe(boolean tryMe) {
		this.tryMe = tryMe;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public void save(Transaction tx) throws SQLException {
		
		// _ID is omitted so that SQLite assigns it on insert; uuid and local_media_path must be
		// non-null to pass the table's not null constraints.
		ContentValues values = new ContentValues(4);
		
		values.put(COL_AUDIT_ID, auditId);
		
		values.put(COL_UUID, uuid);
		
		values.put(COL_LOCAL_MEDIA_PATH, localMediaPath);
		
		values.put(COL_TRY_ME, tryMe);
		
		if (rowId == 0) {
            // Keeping the new id means a second save of the same object updates this row instead
            // of inserting again.
            rowId = tx.insert(TABLE_NAME, values);
		}
		else {
    		tx.update(TABLE_NAME, values, BaseColumns._ID + " = ?", new String[] {Long.toString(rowId)});
		}
	}
	
	
	/**
	 * Passes no where clause and no filter on try_me.
	 */
	public static int deleteAll(Transaction tx) {
		return tx.delete(TABLE_NAME, null, null);
	}

	/**
	 * uuid is not unique in the table, so this can remove several rows.
	 */
	public static int deleteByUuid(Transaction tx, String uuid) {
		Log.d(TAG, "deleteByUuid(): uuid:" + uuid);
		return tx.delete(TABLE_NAME, WHERE_UUID, new String[]{uuid});
	}
	
	public static int deleteByRowId(Transaction tx, long rowId) {
		return tx.delete(TABLE_NAME, BaseColumns._ID + " = ?", new String[]{Long.toString(rowId)});
	}
	
	public static Cursor getAll(Context context) {
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, COL_AUDIT_ID);
    	return c;
	}
	
	/**
	 * Collects every row for one uuid; returns an empty list when none match.
	 */
	public static List<LocalMediaReference> getAllAsListForUuid(Context context, String uuid) {
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS,WHERE_UUID, new String[]{uuid});
		ArrayList<LocalMediaReference> list = new ArrayList<LocalMediaReference>();
        if (c.moveToFirst()) {
            do {
                LocalMediaReference mediaRef = new LocalMediaReference(c);
                list.add(mediaRef);
            } while (c.moveToNext());
        }
        if (c != null) {
        	c.close();
        }
		return list;
	}
	
	
	public static List<LocalMediaReference> getAllAsList(Context context) throws SQLException {
		ArrayList<LocalMediaReference> list = new ArrayList<LocalMediaReference>();
    	Cursor c = getAll(context);
        if (c.moveToFirst()) {
            do {
                LocalMediaReference mediaRef = new LocalMediaReference(c);
                list.add(mediaRef);
            } while (c.moveToNext());
        }
        if (c != null) {
        	c.close();
        }
		return list;
	}
	

	
	/**
	 * Returns the first row the query yields for an exact path match, or null when there is none;
	 * the cursor is closed in finally.
	 */
	public static LocalMediaReference getByPath(Context context, String path) {
		Log.d(TAG, "getByPath(): " + path);
		LocalMediaReference lmr = null;
		Cursor c = null;
		
		try {
			c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, WHERE_LOCAL_MEDIA_PATH, new String[] {path});
			if (c.moveToFirst()) {
				lmr = new LocalMediaReference(c);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return lmr;
	}
	
	/**
	 * Gives a random version 4 UUID in its 36-character text form, for use as the uuid column
	 * value.
	 */
	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}


	/**
	 *  Creates the table and view for local media references
	 */	
	@Override
	public void doCreate(SQLiteDatabase db) {
		new DbCreator().doCreate(db);
	}
	
	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		new DbCreator().doUpgrade(db, oldVersion, newVersion);
	}
	
	static class DbCreator {
		public void doCreate(SQLiteDatabase db) {
			Log.d(TAG, "LocalMediaReference create table");
			String createTableText = "create table " + TABLE_NAME + " (" + BaseColumns._ID + " integer primary key autoincrement,\n" +
					"   " + COL_AUDIT_ID + " text,\n" +
					"   " + COL_UUID + " text not null,\n" +
					"   " + COL_LOCAL_MEDIA_PATH + " text not null,\n" +
					"   " + COL_TRY_ME + " boolean not null)";
			
			// The view repeats every table column, so ALL_VIEW_COLUMNS reuses the table list; it
			// is created second because it selects from the table.
			String createViewText = "create view " + VIEW_NAME + " as select\n" + 
					"   " + TABLE_NAME + ".*\n" + 	
					" from " + TABLE_NAME;
			
			Log.d(TAG, "Excecuting " + createTableText);
			db.execSQL(createTableText);
			
			Log.d(TAG, "Executing " + createViewText);
			db.execSQL(createViewText);
		}
		
		/**
		 * Empty, so an upgrade between any versions leaves this table and view unchanged.
		 */
		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		}	
	}
}
