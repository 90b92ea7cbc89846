/*
 * When created, the activity checks whether the app is already initialized for the application's
 * current mode; if so it starts the scheduled tasks and the main activity and closes, and
 * otherwise it shows the login layout. A sign-in runs AccountHelper.signIn and
 * DbHelper.setDbAccount on a background task; try-me first sets the application's flag. Either
 * path then calls enter, which opens the main activity only when initialize returns false.
 */
package com.draterio.apputils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.draterio.apputils.db.DbHelper;

/**
 * Launcher flow: an app that is initialized for the current mode goes straight to its main
 * activity; otherwise the login screen signs an account in against its cloud, or enters try-me
 * mode. initialize returns true when it started a second login stage that finishes the flow.
 */
public abstract class IFSLoginActivity extends Activity implements View.OnClickListener {

	private EditText txtCloudAddress;
	private EditText txtUserName;
	private EditText txtPassword;
	private Button btnLogin;
	private Button btnTryMe;

	protected abstract boolean initialize(boolean tryMeMode);

	protected abstract boolean isInitialized(boolean tryMeMode);

	protected abstract void startScheduledTasks();

	protected abstract Intent getMainActivityIntent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isInitialized(((IFSApplication) getApplication()).isTrying())) {
			startScheduledTasks();
			startActivity(getMainActivityIntent());
			finish();
			return;
		}
		setContentView(R.layout.login_layout);
		txtCloudAddress = (EditText) findViewById(R.id.login_cloud_address);
		txtUserName = (EditText) findViewById(R.id.login_user_name);
		txtPassword = (EditText) findViewById(R.id.login_password);
		btnLogin = (Button) findViewById(R.id.login_button);
		btnTryMe = (Button) findViewById(R.id.login_tryme_button);
		btnLogin.setOnClickListener(this);
		btnTryMe.setOnClickListener(this);

		IFSAccount account = AccountHelper.getCurrentAccount(this);
		// The stored account's address and user name are prefilled only on a fresh create; after
		// recreation, the text the widgets restored is left alone.
		if (account != null && savedInstanceState == null) {
			txtCloudAddress.setText(account.getCloudAddress());
			txtUserName.setText(account.getUserName());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnTryMe) {
			((IFSApplication) getApplication()).setTryMe(true);
			enter(true);
		} else if (v == btnLogin) {
			final String address = txtCloudAddress.getText().toString().trim();
			final String user = txtUserName.getText().toString().trim();
			final String password = txtPassword.getText().toString();
			// The password is not trimmed, so spaces in it count; all three fields must be
			// non-empty before any network call.
			if (TextUtils.isEmpty(address) || TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
				Toast.makeText(this, R.string.login_fields_required, Toast.LENGTH_LONG).show();
				return;
			}
			// Disabled while the request runs, so a second tap cannot start a parallel sign-in;
			// onPostExecute enables it again on success and on failure.
			btnLogin.setEnabled(false);
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						IFSAccount account = AccountHelper.signIn(IFSLoginActivity.this, address, user, password);
						// The database is bound to the account only after the sign-in succeeded; a
						// CloudException skips the binding and its message becomes the returned
						// error.
						DbHelper.setDbAccount(IFSLoginActivity.this, account);
						return null;
					} catch (CloudException e) {
						return e.getMessage();
					}
				}

				@Override
				protected void onPostExecute(String error) {
					btnLogin.setEnabled(true);
					if (error != null) {
						Toast.makeText(IFSLoginActivity.this, getString(R.string.login_failed, error), Toast.LENGTH_LONG)
								.show();
					} else {
						enter(false);
					}
				}
			}.execute();
		}
	}

	private void enter(boolean tryMeMode) {
		if (!initialize(tryMeMode)) {
			startActivity(getMainActivityIntent());
			finish();
		}
	}
}
