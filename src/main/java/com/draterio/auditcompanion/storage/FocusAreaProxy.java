/*
 * Binds FocusArea to the shared ResourceProxy by handing it a context and an empty FocusArea.
 */
package com.draterio.auditcompanion.storage;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class FocusAreaProxy extends ResourceProxy<FocusArea> {
	
	public FocusAreaProxy(Context context) {
		super(context, new FocusArea());
	}
	
}
