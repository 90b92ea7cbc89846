/*
 * Data provider whose start hook supplies the database definition that names and builds the
 * tables.
 */
package com.draterio.auditcompanion.storage;

import com.draterio.apputils.db.IDbObjectManager;
import com.draterio.apputils.providers.dataprovider.DataProvider;

public final class Database extends DataProvider {
	@Override
	public IDbObjectManager onProviderStart() {
		return new DatabaseDefinition();
	}
}
