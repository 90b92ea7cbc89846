/*
 * Describes the app's SQLite database, a file named "database.db" at version 1, and passes create
 * and upgrade callbacks on to each table class. Each table class is built as a fresh empty
 * instance and used only for its DDL methods. Create and upgrade call the tables in the same fixed
 * order, starting with audits and configuration and ending with documents.
 */
package com.draterio.auditcompanion.storage;

import android.database.sqlite.SQLiteDatabase;

import com.draterio.apputils.db.IDbObjectManager;

public final class DatabaseDefinition implements IDbObjectManager {
	private static final String DATABASENAME = "database.db";
	private static final int DATABASEVERSION = 1;

	@Override
	public String getDbName() {
		return DATABASENAME;
	}

	@Override
	public int getDbVersion() {
		return DATABASEVERSION;
	}

	@Override
	public void doCreate(final SQLiteDatabase db) {
		new Audit().doCreate(db);
		new Configuration().doCreate(db);
		new TryMe().doCreate(db);
		new FocusArea().doCreate(db);
		new MediaItem().doCreate(db);
		new LocalMediaReference().doCreate(db);
		new DocumentDBA().doCreate(db);
	}

	@Override
	public void doUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		new Audit().doUpgrade(db, oldVersion, newVersion);
		new Configuration().doUpgrade(db, oldVersion, newVersion);
		new TryMe().doUpgrade(db, oldVersion, newVersion);
		new FocusArea().doUpgrade(db, oldVersion, newVersion);
		new MediaItem().doUpgrade(db, oldVersion, newVersion);
		new LocalMediaReference().doUpgrade(db, oldVersion, newVersion);
		new DocumentDBA().doUpgrade(db, oldVersion, newVersion);
	}
}
