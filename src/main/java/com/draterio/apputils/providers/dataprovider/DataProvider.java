/*
 * The system calls onCreate when it creates the provider, including when DbHelper.get resolves it,
 * and onCreate passes the subclass's manager to DbHelper.init. Every data method returns null or
 * 0, so a content resolver query against this provider gets no cursor and changes no rows.
 */
package com.draterio.apputils.providers.dataprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObjectManager;

/**
 * Content provider that starts the database layer: on create it hands the IDbObjectManager of
 * onProviderStart() to DbHelper. The app reads and writes through DbHelper and Transaction, so the
 * provider itself serves no rows.
 */
public abstract class DataProvider extends ContentProvider {

	public abstract IDbObjectManager onProviderStart();

	@Override
	public boolean onCreate() {
		// true tells the system the provider loaded; the database itself opens only on the first
		// query or transaction.
		DbHelper.init(getContext(), onProviderStart());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
