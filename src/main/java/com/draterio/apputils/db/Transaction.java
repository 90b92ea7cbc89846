/*
 * Wraps the writable database from DbHelper.createTransaction. begin starts an SQLite transaction;
 * commit marks it successful and ends it; rollback ends it without marking it, so its changes are
 * discarded. The active flag keeps either one from ending a transaction twice, and every commit,
 * active or not, notifies the change URI that DbHelper's cursors watch.
 */
package com.draterio.apputils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A unit of work on the writable database. Statements run outside begin/commit are applied at
 * once; commit and rollback without an active transaction do nothing but tell open cursors.
 */
public final class Transaction {

	private final Context context;
	private final SQLiteDatabase db;
	private final Uri changeUri;
	private boolean active;

	Transaction(Context context, SQLiteDatabase db, Uri changeUri) {
		this.context = context;
		this.db = db;
		this.changeUri = changeUri;
	}

	public void begin() {
		db.beginTransaction();
		active = true;
	}

	public void commit() {
		if (active) {
			db.setTransactionSuccessful();
			db.endTransaction();
			active = false;
		}
		// The notification is sent even without begin, so changes made directly through insert,
		// update or delete also reach open cursors when commit is called.
		context.getContentResolver().notifyChange(changeUri, null);
	}

	public void rollback() {
		if (active) {
			db.endTransaction();
			// rollback sends no change notification.
			active = false;
		}
	}

	public boolean isActive() {
		return active;
	}

	public Cursor query(String table, String[] columns) {
		return query(table, columns, null, null);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
		return db.query(table, columns, selection, selectionArgs, null, null, null);
	}

	public long insert(String table, ContentValues values) {
		// insertOrThrow raises SQLException when the insert fails, instead of returning -1.
		return db.insertOrThrow(table, null, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}
}
