/*
 * init creates one instance per process, and DataProvider calls it from its onCreate with the
 * application's IDbObjectManager; when init has not run yet, get forces the provider to be
 * created. The manager handles schema creation and upgrade. Transactions notify a URI built from
 * the package name, and every cursor from query watches that URI. Separate preferences record the
 * unique id of the account the database belongs to.
 */
package com.draterio.apputils.db;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.draterio.apputils.IFSAccount;

/**
 * Opens the database that the application's IDbObjectManager defines and runs queries on it.
 * Cursors from query are told about every committed Transaction, so auto-requery adapters show
 * committed changes.
 */
public final class DbHelper extends SQLiteOpenHelper {

	private static final String PREFS_NAME = "db_helper";
	private static final String PREF_ACCOUNT = "account_id";

	private static DbHelper instance;

	private final IDbObjectManager manager;
	private final Uri changeUri;

	private DbHelper(Context context, IDbObjectManager manager) {
		super(context, manager.getDbName(), null, manager.getDbVersion());
		this.manager = manager;
		// Serves only as a change key: commit notifies it and every cursor from query watches it.
		this.changeUri = Uri.parse("content://" + context.getPackageName() + ".db");
	}

	/**
	 * Called by DataProvider when the application's provider is created.
	 */
	public static synchronized void init(Context context, IDbObjectManager manager) {
		// A later call, for example from a second provider, keeps the first instance and its
		// manager.
		if (instance == null) {
			instance = new DbHelper(context.getApplicationContext(), manager);
		}
	}

	private static synchronized DbHelper get(Context context) {
		if (instance == null) {
			// The provider has not been created yet: resolving it runs DataProvider.onCreate
			try {
				// Acquiring a client for each declared provider makes the system create that
				// provider, which runs DataProvider.onCreate and with it init; the client is
				// released at once because only that side effect is needed.
				ProviderInfo[] providers = context.getPackageManager().getPackageInfo(context.getPackageName(),
						PackageManager.GET_PROVIDERS).providers;
				for (int i = 0; providers != null && i < providers.length; i++) {
					ContentProviderClient client = context.getContentResolver()
							.acquireContentProviderClient(providers[i].authority);
					if (client != null) {
						client.release();
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// Turns the checked lookup failure into an unchecked one, since the callers
				// declare no exceptions.
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		manager.doCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		manager.doUpgrade(db, oldVersion, newVersion);
	}

	public static Transaction createTransaction(Context context) {
		DbHelper helper = get(context);
		// Each call returns a new Transaction over the same writable database, holding the
		// application context rather than the caller's.
		return new Transaction(context.getApplicationContext(), helper.getWritableDatabase(), helper.changeUri);
	}

	public static Cursor query(Context context, String table, String[] columns) {
		return query(context, table, columns, null, null, null);
	}

	public static Cursor query(Context context, String table, String[] columns, String orderBy) {
		return query(context, table, columns, null, null, orderBy);
	}

	public static Cursor query(Context context, String table, String[] columns, String selection, String[] selectionArgs) {
		return query(context, table, columns, selection, selectionArgs, null);
	}

	public static Cursor query(Context context, String table, String[] columns, String selection,
			String[] selectionArgs, String orderBy) {
		DbHelper helper = get(context);
		Cursor c = helper.getReadableDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy);
		// For example, a list adapter built on this cursor reloads after any commit, whichever
		// table changed.
		c.setNotificationUri(context.getContentResolver(), helper.changeUri);
		return c;
	}

	/**
	 * True only for the account that the local database was set up for at sign-in.
	 */
	public static boolean isDbValidForAccount(Context context, IFSAccount account) {
		// A null account or no stored id gives false; because the id upper-cases the user name, a
		// name that differs only in case still matches.
		return account != null && account.getUniqueId().equals(prefs(context).getString(PREF_ACCOUNT, null));
	}

	/**
	 * Sets the local database up for the given, just signed in, account.
	 */
	public static void setDbAccount(Context context, IFSAccount account) {
		// commit writes synchronously, so the binding is stored before the login task reports
		// success.
		prefs(context).edit().putString(PREF_ACCOUNT, account.getUniqueId()).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
