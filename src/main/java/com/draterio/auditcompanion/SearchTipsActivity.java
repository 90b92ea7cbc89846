/*
 * Shows the search tips layout, opened from the search tips menu item.
 */
package com.draterio.auditcompanion;

import android.os.Bundle;
import android.widget.Button;

import com.draterio.apputils.IFSActivity;

public class SearchTipsActivity extends IFSActivity {
	Button btnOk;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_tips_layout);
		
	}

}
