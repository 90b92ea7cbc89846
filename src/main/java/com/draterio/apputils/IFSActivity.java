package com.draterio.apputils;

import android.app.Activity;

/**
 * Base of the app's plain activities.
 */
public class IFSActivity extends Activity {
}
