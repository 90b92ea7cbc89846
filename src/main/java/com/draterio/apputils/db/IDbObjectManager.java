/*
 * DbHelper opens the database under getDbName, and a getDbVersion higher than the stored version
 * makes it call doUpgrade.
 */
package com.draterio.apputils.db;

/**
 * Defines the application's database: its name, its version and the creation and upgrade of all
 * its tables.
 */
public interface IDbObjectManager extends IDbObject {
	String getDbName();

	int getDbVersion();
}
