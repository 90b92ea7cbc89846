/*
 * Carries three cloud flags: patch installed, current user is auditor, and media handling.
 */
package com.draterio.auditcompanion.cloud;

import com.draterio.apputils.CloudResource;

public class CloudConfiguration extends CloudResource { 
    public boolean isPatchInstalled;
    public boolean isCurrentUserAuditor;
    public boolean canHandleMedia;
}
