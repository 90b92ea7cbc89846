package com.draterio.apputils;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

/**
 * Simple activity for showing an about dialog with information about the current application.
 */
public class AboutActivity extends IFSActivity {

	/**
	 * Tag used for the log message written when this app's own package lookup fails.
	 */
	private static final String TAG = AboutActivity.class.getSimpleName();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // Use the application label from the manifest unless it's empty
        String appLabel = getString(R.string.app_title);
        try
        {
            // Reads the label of this app's own package. An empty label keeps the fallback read
            // from resources.
            String tmpAppLabel = getPackageManager().getApplicationLabel(
            		getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)).toString();

            if (!TextUtils.isEmpty(tmpAppLabel))
            	appLabel = tmpAppLabel;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.wtf(TAG, "And now it happened again. Couldn't look up my own package info. This just shouldn't be able to happen. Move along, there is nothing to see", e);
        }
        
        // Update app name in more info text
        TextView marketText = (TextView) findViewById(R.id.aboutDialogMarketText);
        // The layout text is used as a format pattern with appLabel as its only argument, so a
        // literal % in that text must be escaped.
        marketText.setText(String.format(marketText.getText().toString(), appLabel));
    }
}
