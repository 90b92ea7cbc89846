/*
 * Holds only a focus area's objId and objVersion from the cloud.
 */
package com.draterio.auditcompanion.cloud;

import com.draterio.apputils.CloudResource;

public class CloudFocusArea extends CloudResource {

    public String objId;

    public String objVersion;
}
