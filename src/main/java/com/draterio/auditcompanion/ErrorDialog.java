/*
 * For the three nonconformance errors in Constants the id selects a fixed text; any other id shows
 * the message passed in. Both values are saved with the instance state and read back in
 * onCreateDialog, because the system recreates the fragment through the empty constructor.
 */
package com.draterio.auditcompanion;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows an error by the dialog ids of Constants: the transfer error message of an audit, or one of
 * the nonconformance reporter's errors.
 */
public class ErrorDialog extends DialogFragment {
	int id;
	String message;

	public ErrorDialog() {}

	@SuppressLint("ValidFragment")
	public ErrorDialog(int id, String message) {
		this.id = id;
		this.message = message;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("id", id);
		outState.putString("message", message);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			id = savedInstanceState.getInt("id");
			message = savedInstanceState.getString("message");
		}
		CharSequence text;
		switch (id) {
		case Constants.NCR_OR_AUDIT_APP_NOT_TRY_ME_ERROR_DIALOG:
			text = getText(R.string.error_dialog_ncr_not_try_me);
			break;
		case Constants.NCR_APP_NO_ACCOUNT_ERROR_DIALOG:
			text = getText(R.string.error_dialog_ncr_no_account);
			break;
		case Constants.NCR_APP_WRONG_ACCOUNT_ERROR_DIALOG:
			text = getText(R.string.error_dialog_ncr_wrong_account);
			break;
		default:
			// Any other id, such as an audit's transfer error, shows message as it is; a null
			// message leaves the dialog without text.
			text = message;
		}
		// The OK button only closes the dialog, since its listener is null.
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.error_dialog_title)
				.setMessage(text)
				.setPositiveButton(R.string.general_ok, null)
				.create();
	}
}
