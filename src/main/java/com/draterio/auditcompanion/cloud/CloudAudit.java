/*
 * Holds one audit as a cloud resource, with public fields for its ids and version, state,
 * description, people and organisations, the scheduled and completed dates, counts such as
 * ncrCount and openCaCount, and notes. Its related focus areas and documents are typed with the
 * storage classes FocusArea and DocumentDBA, and dates use java.util.Date.
 */
package com.draterio.auditcompanion.cloud;

import com.draterio.apputils.CloudResource;
import com.draterio.auditcompanion.AuditState;
import com.draterio.auditcompanion.storage.DocumentDBA;
import com.draterio.auditcompanion.storage.FocusArea;

import java.util.Date;

public class CloudAudit extends CloudResource {
    
    public String objId;

    public String objVersion;

    public String company;
    
    public String auditId;
    
    public String auditGroupId;
    
    public String auditTypeId;
    
    public String authorityId;
    
    public AuditState state;

    public String description;

    public String auditorId;
    
    public String projectId;
    
    public String businessAreaId;
    
    public String customerId;

    public Date dateAuditCompleted;

    public Date dateAuditScheduled;

    public Date dateAuditClosed;

    public int ncrCount;

    public int openNcrCount;

    public int caCount;

    public int openCaCount;

    public Date dateCaCompleted;

    public Date dateCaAgreed;

    public Date dateAuditExpected;

    /**
     * Held as a String, not a boolean.
     */
    public String internalNotesEnabled;

    public String contract;

    public String createdBy;

    public String currentUser;

    public String supplierId;

    public String internalNotes;

    public int activitySeq;

    /**
     * A single storage FocusArea rather than a collection.
     */
    public FocusArea focusAreas;
    
    public DocumentDBA documents;

    public String generalNotes;

    public String externalAuditorName;

    public String auditLocation;

    public Date dateCreated;

    public String defaultInternalOwnerId;

    public String defaultInternalOrg;

    public Date dateRecommendedReview;

}
