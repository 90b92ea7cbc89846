/*
 * Wraps a blank MediaItem in a ResourceProxy bound to the given context.
 */
package com.draterio.auditcompanion.storage;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class MediaItemProxy extends ResourceProxy<MediaItem> {
	public MediaItemProxy(Context context) {
		super(context, new MediaItem());
	}
}
