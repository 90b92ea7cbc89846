/*
 * Gives typed cloud access to configuration by handing ResourceProxy a new CloudConfiguration
 * instance.
 */
package com.draterio.auditcompanion.cloud;

import android.content.Context;

import com.draterio.apputils.ResourceProxy;

public final class CloudConfigurationProxy extends ResourceProxy<CloudConfiguration> {

    public CloudConfigurationProxy(Context context) {
        super(context, new CloudConfiguration());
    }
}
