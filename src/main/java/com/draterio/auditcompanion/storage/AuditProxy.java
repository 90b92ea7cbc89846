package com.draterio.auditcompanion.storage;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

/**
 * Resource proxy around the Audit data object class.
 */
public final class AuditProxy extends ResourceProxy<Audit> {
	/**
	 * Starts from a blank Audit, so the proxy holds no stored values until it is loaded.
	 */
	public AuditProxy(final Context c) {
		// create an empty proxy
		super(c, new Audit());
	}
}
