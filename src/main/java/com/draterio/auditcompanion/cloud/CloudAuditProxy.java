/*
 * Gives typed cloud access to audits by handing ResourceProxy a new CloudAudit.
 */
package com.draterio.auditcompanion.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class CloudAuditProxy extends ResourceProxy<CloudAudit> {

    public CloudAuditProxy(Context context) {
        super(context, new CloudAudit());
    }
}
