/*
 * Gives typed cloud access to media by handing ResourceProxy a new CloudMedia.
 */
package com.draterio.auditcompanion.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class CloudMediaProxy extends ResourceProxy<CloudMedia> {

    public CloudMediaProxy(Context context) {
        super(context, new CloudMedia());
    }
}
