package com.draterio.apputils;

import android.app.ListActivity;

/**
 * Base of the app's list activities.
 */
public class IFSListActivity extends ListActivity {
}
