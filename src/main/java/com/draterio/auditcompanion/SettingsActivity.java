/*
 * The checkbox starts from the application's try-me flag. Each change stores the new flag and
 * returns to the audit list with TRYME_SET, clearing the activities above the list; the existing
 * list instance receives the intent instead of being recreated.
 */
package com.draterio.auditcompanion;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.draterio.apputils.IFSActivity;

/**
 * Switches try-me mode on or off. The audit list is then sent back through the login screen with
 * TRYME_SET, so it is rebuilt in the new mode.
 */
public class SettingsActivity extends IFSActivity implements CompoundButton.OnCheckedChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		CheckBox tryMe = (CheckBox) findViewById(R.id.settings_tryme_checkbox);
		tryMe.setChecked(((IFSAuditCompanionApplication) getApplication()).isTrying());
		// The listener is attached after setChecked, so setting the initial state does not trigger
		// a mode switch.
		tryMe.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		IFSAuditCompanionApplication app = (IFSAuditCompanionApplication) getApplication();
		app.setTryMe(isChecked);
		if (isChecked) {
			// marked as a first run, so the login screen's try me loads the sample data again
			app.setFirstRun(true);
		}
		// Turning the mode off stores only the flag and leaves first run as it was.
		Intent intent = new Intent(this, AuditListActivity.class);
		intent.putExtra("TRYME_SET", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
