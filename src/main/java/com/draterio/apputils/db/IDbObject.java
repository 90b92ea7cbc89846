/*
 * DbHelper passes its onCreate and onUpgrade straight to the manager's doCreate and doUpgrade with
 * the same database and versions.
 */
package com.draterio.apputils.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * A table (and its views) that creates and upgrades its own schema.
 */
public interface IDbObject {
	void doCreate(SQLiteDatabase db);

	void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
