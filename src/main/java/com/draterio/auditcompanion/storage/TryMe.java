/*
 * Stores the try-me mode flag in a table meant to hold one row. DbCreator creates the table and
 * inserts that row with the mode set to 1, so a fresh database starts in try-me mode. get reads
 * the first row and returns null when the table is empty. save updates the flag with no where
 * clause, so every row changes, and nothing is written when the table has no rows.
 */
package com.draterio.auditcompanion.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;

public final class TryMe implements IDbObject {
	public static final String TABLE_NAME = "tryme_tab";
	public static final String COL_TRYME_MODE = "is_tryme_mode";
	private static final String TAG = TryMe.class.getSimpleName();
	public static final String[] ALL_TABLE_COLUMNS = { "_id",
													   COL_TRYME_MODE };
	private boolean tryMe;
	
	TryMe() { }
	
	TryMe(Cursor c) {
		// Only a stored 1 counts as true; any other value reads as false.
		tryMe = c.getInt(c.getColumnIndex(COL_TRYME_MODE)) == 1;
	}

	/**
	 * Getters
	 */
	public boolean isTrying() {
		return tryMe;
	}
	
	/**
	 * Setters
	 */
	public void setTryMeMode(boolean mode) {
		tryMe = mode;
	}
	
	/**
	 * Getters from the database
	 */
	public static TryMe get(Context context) {
		TryMe tmpTryMe = null;
		// Reads without a where clause or order, so with more than one row the result depends on
		// the query's row order.
		Cursor c = DbHelper.query(context, TABLE_NAME, ALL_TABLE_COLUMNS);
		if (c.moveToFirst()) {
			tmpTryMe = new TryMe(c);
		}
        c.close();
        return tmpTryMe;
	}
	
	public static TryMe get(Transaction tx) {
		TryMe tmpTryMe = null;
		Cursor c = tx.query(TABLE_NAME, ALL_TABLE_COLUMNS);
		if (c.moveToFirst()) {
			tmpTryMe = new TryMe(c);
		}
        c.close();
        return tmpTryMe;
	}
	
	/**
	 * Save
	 * @throws SQLException
	 */
	public void save(Transaction tx) throws SQLException {
		ContentValues values = new ContentValues(5);
		values.put(COL_TRYME_MODE, tryMe);
		// The null where clause updates every row in the table, which keeps the single row in
		// step; on an empty table, the update changes nothing.
		tx.update(TABLE_NAME, values, null, null);
	}
	
	@Override
	public void doCreate(SQLiteDatabase db) {
		new DbCreator().doCreate(db);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		new DbCreator().doUpgrade(db, oldVersion, newVersion);
	}

	private static class DbCreator {
		public void doCreate(SQLiteDatabase db) {
			String createTableText = "create table " + TABLE_NAME + " (_id integer primary key autoincrement,\n" + 
					   "   " + TryMe.COL_TRYME_MODE + " boolean not null)";
			// Seeds the one row that save later updates; without it, get returns null and save
			// writes nothing.
			String insertRowText = "insert into " + TABLE_NAME + " (" + TryMe.COL_TRYME_MODE + ") values (1)";
			db.execSQL(createTableText);
			db.execSQL(insertRowText);
		}
		
		/**
		 * Does nothing, so upgrades keep the existing row and its value.
		 */
		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    }
}
