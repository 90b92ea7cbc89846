/*
 * Gives typed cloud access to focus areas by handing ResourceProxy a new CloudFocusArea instance.
 */
package com.draterio.auditcompanion.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class CloudFocusAreaProxy extends ResourceProxy<CloudFocusArea> {

    public CloudFocusAreaProxy(Context context) {
        super ( context, new CloudFocusArea() );
    }
}
