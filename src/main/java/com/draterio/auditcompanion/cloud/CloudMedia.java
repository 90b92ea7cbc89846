/*
 * Holds only a media library id from the cloud.
 */
package com.draterio.auditcompanion.cloud;

import com.draterio.apputils.CloudResource;

public class CloudMedia extends CloudResource {

    public String mediaLibraryId;

}
