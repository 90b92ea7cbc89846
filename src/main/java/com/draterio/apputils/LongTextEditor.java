package com.draterio.apputils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Activity for showing or editing a long text passed in KEY_TEXT. In edit mode an accepted text is
 * returned under KEY_TEXT with RESULT_OK.
 */
public class LongTextEditor extends Activity implements View.OnClickListener {

	public static final String KEY_TEXT = "edit_text";
	public static final String KEY_CAPTION = "caption";
	public static final String KEY_READ_ONLY = "read_only";
	public static final String KEY_MAX_LENGTH = "max_length";
	public static final String KEY_EMPTY_TEXT_ALLOWED = "empty_text_allowed";

	private Button btnOk;
	private EditText txtText;
	private int maxLength;
	private boolean emptyTextAllowed;
	private boolean readOnly;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.long_text_editor_layout);
		btnOk = (Button) findViewById(R.id.long_text_editor_ok_button);
		txtText = (EditText) findViewById(R.id.long_text_editor_text);
		btnOk.setOnClickListener(this);

		Intent intent = getIntent();
		// The default of -1 turns off the length check, which only runs when maxLength is greater
		// than 0.
		maxLength = intent.getIntExtra(KEY_MAX_LENGTH, -1);
		emptyTextAllowed = intent.getBooleanExtra(KEY_EMPTY_TEXT_ALLOWED, true);
		readOnly = intent.getBooleanExtra(KEY_READ_ONLY, false);

		// The text is only set on first creation, so a recreated activity keeps the user's edits.
		if (savedInstanceState == null)
			txtText.setText(intent.getStringExtra(KEY_TEXT));
		
		if (readOnly) {
			// Make text field not editable
			txtText.setEnabled(false);
			txtText.setFocusable(false);

			// Change background to read-only background
			findViewById(R.id.long_text_editor_layout_root).setBackgroundResource(
					R.drawable.readonly_background_themepu);
		}

		// Set the caption as the activity title
		String caption = intent.getStringExtra(KEY_CAPTION);
		if (!TextUtils.isEmpty(caption))
			setTitle(caption);

	}

	@Override
	public void onClick(View v) {
		if (v == btnOk) {
			if (readOnly) {
				// Nothing to parse since text input is read-only
				setResult(RESULT_CANCELED);
			} else {
				String text = txtText.getText().toString();

				// Check for empty text
				if (!emptyTextAllowed && TextUtils.isEmpty(text)) {
					// The editor stays open, so the user can correct the text.
					Toast.makeText(this, R.string.long_text_editor_empty_text_not_allowed, Toast.LENGTH_LONG).show();
					return;
				}

				// Do we need to check for max length and show error message
				else {
					// For example, with maxLength 10 and a 12-character text, the message shows 10
					// and 12.
					if (!TextUtils.isEmpty(text) && maxLength > 0 && text.length() > maxLength) {
						Toast.makeText(
								this,
								String.format(getString(R.string.long_text_editor_text_to_long), maxLength,
										text.length()), Toast.LENGTH_LONG).show();
						// The editor stays open, so the user can shorten the text.
						return;
					}

					// OK! return text to parent
					Intent intent = new Intent();
					intent.putExtra(KEY_TEXT, text);
					setResult(RESULT_OK, intent);

				}
			}

			// Close this activity
			finish();
		}
	}
}
