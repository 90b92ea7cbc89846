/*
 * Keeps app-wide state flags (first run, basic data loaded, patch registered, media handling,
 * current user is auditor) in a table holding one row. DbCreator creates that table and inserts
 * its single row with first run true and the other flags false. get reads the first row, either
 * through a Context or a Transaction, and returns null when the table is empty. The setters change
 * only the in-memory object, and nothing reaches the table until save runs.
 */
package com.draterio.auditcompanion.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;

public final class Configuration implements IDbObject {
	public static final String TABLE_NAME = "appconfig_tab";
	public static final String VIEW_NAME = "appconfig";
	private static final String TAG = Configuration.class.getSimpleName();
	
	public static final String COL_FIRST_RUN = "first_run";
	public static final String COL_BASIC_DATA_LOADED = "basic_data_loaded";
	public static final String COL_PATCH_REGISTERED = "patch_registered";
	public static final String COL_CAN_HANDLE_MEDIA = "can_handle_media";
	public static final String COL_IS_CURRENT_USER_AUDITOR = "is_current_user_auditor";
	
	/**
	 * The constructor finds each column by name rather than by position, so order here does not
	 * matter, but every name the constructor reads must be listed.
	 */
	public static final String[] ALL_TABLE_COLUMNS = new String[] {
		"_id",
		COL_FIRST_RUN,
		COL_BASIC_DATA_LOADED,
		COL_PATCH_REGISTERED,
		COL_CAN_HANDLE_MEDIA,
		COL_IS_CURRENT_USER_AUDITOR
	};
	
	/**
	 * Zero means the object has no stored row yet, and save uses this to choose between insert and
	 * update.
	 */
	private long rowId;
	private boolean isFirstRun;
	private boolean isBasicDataLoaded;
	private boolean isPatchRegistered;
	private boolean canHandleMedia;
	private boolean isCurrentUserAuditor;
	
	// ---------------------------------------------------------------------
	//	Construction
	// ---------------------------------------------------------------------
	
	Configuration() {}
	
	/**
	 * Reads the row the cursor is already positioned on. Flags are stored as integers, and only
	 * exactly 1 counts as true, so a stored 0 or 2 both give false.
	 */
	Configuration(final Cursor c) {
		this.rowId = c.getLong(c.getColumnIndex("_id"));
		this.isFirstRun = c.getInt(c.getColumnIndex(COL_FIRST_RUN)) == 1;
		this.isBasicDataLoaded = c.getInt(c.getColumnIndex(COL_BASIC_DATA_LOADED)) == 1;
		this.isPatchRegistered = c.getInt(c.getColumnIndex(COL_PATCH_REGISTERED)) == 1;
		this.canHandleMedia = c.getInt(c.getColumnIndex(COL_CAN_HANDLE_MEDIA)) == 1;
		this.isCurrentUserAuditor = c.getInt(c.getColumnIndex(COL_IS_CURRENT_USER_AUDITOR)) == 1;
	}
	
	// ---------------------------------------------------------------------
	//	Properties
	// ---------------------------------------------------------------------

	public long getRowId() {
		return rowId;
	}
	
	public boolean isFirstRun() {
		return isFirstRun;
	}

	public boolean isBasicDataLoaded() {
		return isBasicDataLoaded;
	}
	
	public boolean isPatchRegistered() {
		return isPatchRegistered;
	}
	
	public boolean isCanHandleMedia() {
		return canHandleMedia;
	}
	
	public boolean isCurrentUserAuditor() {
		return isCurrentUserAuditor;
	}

	public void setFirstRun(final boolean isFirstRun) {
		this.isFirstRun = isFirstRun;
	}

	public void setBasicDataLoaded(final boolean isBasicDataLoaded) {
		this.isBasicDataLoaded = isBasicDataLoaded;
	}
	
	public void setPatchRegistered(final boolean isPatchRegistered) {
		this.isPatchRegistered = isPatchRegistered;
	}
	
	public void setCanHandleMedia(final boolean canHandleMedia) {
		this.canHandleMedia = canHandleMedia;
	}
	
	public void setCurrentUserAuditor(boolean isCurrentUserAuditor) {
		this.isCurrentUserAuditor = isCurrentUserAuditor;
	}
	// ---------------------------------------------------------------------
	//	Public methods
	// ---------------------------------------------------------------------

	public void save(final Transaction tx) throws SQLException {
		ContentValues values = new ContentValues(4);
		// Android's ContentValues stores a boolean as the integer 1 or 0, which matches the == 1
		// test in the Cursor constructor.
		values.put(COL_FIRST_RUN, this.isFirstRun);
		values.put(COL_BASIC_DATA_LOADED, this.isBasicDataLoaded);
		values.put(COL_PATCH_REGISTERED, this.isPatchRegistered);
		values.put(COL_CAN_HANDLE_MEDIA, this.canHandleMedia);
		values.put(COL_IS_CURRENT_USER_AUDITOR, this.isCurrentUserAuditor);
		// An unsaved object is inserted and keeps the returned id, so a second save of the same
		// object updates that row instead of adding another.
		if (this.rowId == 0) {
			this.rowId = tx.insert(TABLE_NAME, values);
		} else {
			tx.update(TABLE_NAME, values, "_id = ?", new String[] { Long.toString(this.rowId) });
		}
	}
	
	public static Configuration get(final Context context) {
		Configuration tmp = null;
		final Cursor c = DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS);
		// Only the first row is read, and the table is seeded with exactly one row at creation. An
		// empty result gives null, so callers must check for it.
		if (c.moveToFirst()) {
			tmp = new Configuration(c);
		}
		// The cursor is closed whether or not a row was found.
		c.close();
		return tmp;
	}

	/**
	 * Same read as get(Context), but the query runs through the caller's transaction.
	 */
	public static Configuration get(final Transaction tx) {
		Configuration tmp = null;
		final Cursor c = tx.query(TABLE_NAME, ALL_TABLE_COLUMNS);
		if (c.moveToFirst()) {
			tmp = new Configuration(c);
		}
		c.close();
		return tmp;
	}
	
	// ---------------------------------------------------------------------
	//	IDbObject implementation
	// ---------------------------------------------------------------------

	public void doCreate(SQLiteDatabase db) {
		new DbCreator().doCreate(db);
	}

	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		new DbCreator().doUpgrade(db, oldVersion, newVersion);
	}
	
	// ---------------------------------------------------------------------
	//	Helper class for doing DDL
	// ---------------------------------------------------------------------

	static class DbCreator {
		/**
		 * After the table is created, the one row is inserted with values (1, 0, 0, 0, 0): first
		 * run true and the other four flags false. This is why get returns a row from the first
		 * open onward.
		 */
		public void doCreate(final SQLiteDatabase db) {
			final String CREATE_TABLE = "create table " 
					+ TABLE_NAME + " (_id integer primary key autoincrement,\n" 
					+ "   " + COL_FIRST_RUN + " boolean not null,\n"
					+ "   " + COL_BASIC_DATA_LOADED + " boolean not null,\n" 
					+ "   " + COL_PATCH_REGISTERED + " boolean not null,\n"
					+ "   " + COL_CAN_HANDLE_MEDIA + " boolean not null,\n"
					+ "   " + COL_IS_CURRENT_USER_AUDITOR + " boolean not null)";
			
			final String INSERT_ROW = "insert into " + TABLE_NAME + " (" 
					+ COL_FIRST_RUN + ", " 
					+ COL_BASIC_DATA_LOADED + ", " 
					+ COL_PATCH_REGISTERED + ", " 
					+ COL_CAN_HANDLE_MEDIA + ", " 
					+ COL_IS_CURRENT_USER_AUDITOR + ") values (1, 0, 0, 0, 0)";
			
			Log.d(TAG, "Excecuting " + CREATE_TABLE);
			db.execSQL(CREATE_TABLE);
			Log.d(TAG, "Excecuting " + INSERT_ROW);
			db.execSQL(INSERT_ROW);
		}

		/**
		 * Does nothing for any version pair, so an upgrade leaves this table exactly as it was
		 * created.
		 */
		public void doUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		}
	}
}
