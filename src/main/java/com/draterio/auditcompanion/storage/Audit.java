/*
 * Maps one audit record between a SQLite table and a Java object, and provides the queries the app
 * runs over those records. The Cursor constructor reads every column by name. save() writes all
 * fields back inside a caller's Transaction, inserting or updating depending on whether a row
 * already exists. Reads go through a view that selects every table column, while inserts, updates
 * and deletes target the table itself. Several queries limit rows to the current try-me mode
 * through a subquery on tryme_tab. The nested DbCreator builds the table and view when the
 * database is created.
 */
package com.draterio.auditcompanion.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.draterio.apputils.CloudResource;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.IDbObject;
import com.draterio.apputils.db.Transaction;
import com.draterio.auditcompanion.R;
import com.draterio.auditcompanion.TransferState;
import com.draterio.auditcompanion.cloud.Document;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each persisted field matches one column in ALL_TABLE_COLUMNS. Dates are stored as epoch
 * milliseconds and booleans as 1/0 integers. The public focusAreas and documents fields are
 * neither read by the constructor nor written by save.
 */
public final class Audit extends CloudResource implements IDbObject {
	
	/**
	 * Used only to tag the debug log lines that print the DDL in DbCreator.
	 */
	private static final String TAG = Audit.class.getSimpleName();
	
	/**
	 * Writes and deletes use this table name; CURRENT_USER_WHERE and most readers use VIEW_NAME
	 * instead, so both names must keep matching what DbCreator creates.
	 */
	public static final String TABLE_NAME = "audit_tab";
	public static final String VIEW_NAME = "audit";

	public static final String COL_OBJID = "objid";
	public static final String COL_OBJVERSION = "objversion";
	public static final String COL_AUDIT_ID = "audit_id";
	public static final String COL_DESC = "description";	
	public static final String COL_COMPANY = "company";
	public static final String COL_CONTRACT = "contract";	
	public static final String COL_AUTHORITY_ID = "authority_id";
	public static final String COL_AUTHORITY_ID_DESC = "authority_id_desc";
	public static final String COL_EXTERNAL_DB = "external_db";
	public static final String COL_AUTHORITY_TYPE_ID = "authority_type_id";
	public static final String COL_AUTHORITY_TYPE_DESC = "authority_type_desc";
	public static final String COL_AUDIT_TYPE_ID = "audit_type_id";
	public static final String COL_AUDIT_TYPE_DESC = "audit_type_desc";	
	public static final String COL_FOCUS_TYPE = "focus_type";
	public static final String COL_FOCUS_TYPE_DB = "focus_type_db";
	
	public static final String COL_AUDIT_GROUP_ID = "audit_group_id";
	public static final String COL_AUDIT_GROUP_DESC = "audit_group_desc";
	public static final String COL_BUSINESS_AREA_ID = "business_area_id";
	public static final String COL_BUSINESS_AREA_DESC = "business_area_desc";
	public static final String COL_AUDIT_LOCATION = "audit_location";
	
	public static final String COL_AUDITOR_ID = "auditor_id";
	public static final String COL_AUDITOR_NAME = "auditor_name";
	public static final String COL_EXTERNAL_AUDITOR_NAME = "external_auditor_name";
	public static final String COL_DEFAULT_INTERNAL_OWNER_ID = "default_internal_owner_id";
	public static final String COL_DEFAULT_INTERNAL_OWNER_NAME = "default_internal_owner_name";
	public static final String COL_DEFAULT_INTERNAL_ORG = "default_internal_org";

	public static final String COL_DATE_AUDIT_EXPECTED = "date_audit_expected";
	public static final String COL_DATE_AUDIT_SCHEDULED = "date_audit_scheduled";
	public static final String COL_DATE_AUDIT_COMPLETED = "date_audit_completed";	
	public static final String COL_DATE_AUDIT_CLOSED = "date_audit_closed";	
	public static final String COL_DATE_RECOMMENDED_REVIEW = "date_recommended_review";
	public static final String COL_DATE_CA_AGREED = "date_ca_agreed";
	public static final String COL_DATE_CA_COMPLETED = "date_ca_completed";
	public static final String COL_DATE_CREATED = "date_created";
	public static final String COL_CREATED_BY = "created_by";
	public static final String COL_CREATED_BY_NAME = "created_by_name";	
	
	public static final String COL_SUPPLIER_ID = "supplier_id";
	public static final String COL_SUPPLIER_NAME = "supplier_name";
	public static final String COL_SUPPLIER_PHONE = "supplier_phone";
	public static final String COL_SUPPLIER_EMAIL = "supplier_email";
	
	public static final String COL_CUSTOMER_ID = "customer_id";
	public static final String COL_CUSTOMER_NAME = "customer_name";
	public static final String COL_CUSTOMER_PHONE = "customer_phone";
	public static final String COL_CUSTOMER_EMAIL = "customer_email";
	
	public static final String COL_PROJECT_ID = "project_id";
	public static final String COL_PROJECT_DESC = "project_desc";
	public static final String COL_ACTIVITY_SEQ = "activity_seq";
	public static final String COL_ACTIVITY_DESC = "activity_desc";

	public static final String COL_GENERAL_NOTES = "general_notes";
	public static final String COL_INTERNAL_NOTES = "internal_notes";
	public static final String COL_INTERNAL_NOTES_ENABLED = "internal_notes_enabled";
	public static final String COL_NCR_COUNT = "ncr_count";
	public static final String COL_OPEN_NCR_COUNT = "open_ncr_count";
	public static final String COL_CA_COUNT = "ca_count";
	public static final String COL_OPEN_CA_COUNT = "open_ca_count";
		
	public static final String COL_STATE = "state";
	public static final String COL_TRANSFER_STATE = "transfer_state";
	public static final String COL_TRANSFER_MSG = "transfer_message";
	public static final String COL_MEDIA_LIBRARY_ID = "media_library_id";
	public static final String COL_MEDIA_CONNECTED = "media_connected";
	public static final String COL_UUID = "uuid";
	public static final String COL_CURRENT = "current";
	public static final String COL_COMPLETE = "complete";
	
	/**
	 * Search results are marked with the flag and a rank on the audit row itself.
	 * setAllSearchDomainResultToFalse clears them, and getAllSearchDomainResult reads them back
	 * ordered by rank.
	 */
	public static final String COL_SEARCH_DOMAIN_RESULT = "search_domain_result";
	public static final String COL_SEARCH_DOMAIN_RANK = "search_domain_rank";
	public static final String COL_TRY_ME = "try_me";
	
	/**
	 * These values are matched case-sensitively by equals in stateToLocalizedString, but with LIKE
	 * in getAllForUserOrderByState. LIKE ignores ASCII case in SQLite, so "planned" ranks as
	 * Planned in the sort yet shows as "Unknown State".
	 */
	public static final String STATE_PLANNED = "Planned";
	public static final String STATE_SCHEDULED = "Scheduled";
	public static final String STATE_COMPLETED = "Completed";		
	public static final String STATE_CLOSED = "Closed";
	public static final String STATE_CANCELLED = "Cancelled";
	public static final String STATE_CA_AGREED = "CA Agreed";
	public static final String STATE_CA_COMPLETED = "CA Completed";
	
	/**
	 * Serves as the projection for the existence check in save and for every view read. The Cursor
	 * constructor looks up each of these names, so a column added here also needs a field read
	 * there, a put in save and a definition in DbCreator.
	 */
	public static final String[] ALL_TABLE_COLUMNS = new String[] {
		"_id",
		COL_OBJID,
		COL_OBJVERSION,
		COL_AUDIT_ID,
		COL_DESC,
		COL_COMPANY,
		COL_CONTRACT,
		COL_AUTHORITY_ID,
		COL_AUTHORITY_ID_DESC,
		COL_EXTERNAL_DB,
		COL_AUTHORITY_TYPE_ID,
		COL_AUTHORITY_TYPE_DESC,
		COL_AUDIT_TYPE_ID,
		COL_AUDIT_TYPE_DESC,
		COL_FOCUS_TYPE,
		COL_FOCUS_TYPE_DB,
		COL_AUDIT_GROUP_ID,
		COL_AUDIT_GROUP_DESC,
		COL_BUSINESS_AREA_ID,
		COL_BUSINESS_AREA_DESC,
		COL_AUDIT_LOCATION,
		COL_AUDITOR_ID,
		COL_AUDITOR_NAME,
		COL_EXTERNAL_AUDITOR_NAME,
		COL_DEFAULT_INTERNAL_OWNER_ID,
		COL_DEFAULT_INTERNAL_OWNER_NAME,
		COL_DEFAULT_INTERNAL_ORG,
		COL_DATE_AUDIT_EXPECTED,
		COL_DATE_AUDIT_SCHEDULED,
		COL_DATE_AUDIT_COMPLETED,
		COL_DATE_AUDIT_CLOSED,
		COL_DATE_RECOMMENDED_REVIEW,
		COL_DATE_CA_AGREED,
		COL_DATE_CA_COMPLETED,
		COL_DATE_CREATED,
		COL_CREATED_BY,
		COL_CREATED_BY_NAME,
		COL_SUPPLIER_ID,
		COL_SUPPLIER_NAME,
		COL_SUPPLIER_PHONE,
		COL_SUPPLIER_EMAIL,
		COL_CUSTOMER_ID,
		COL_CUSTOMER_NAME,
		COL_CUSTOMER_PHONE,
		COL_CUSTOMER_EMAIL,
		COL_PROJECT_ID,
		COL_PROJECT_DESC,
		COL_ACTIVITY_SEQ,
		COL_ACTIVITY_DESC,
		COL_GENERAL_NOTES,
		COL_INTERNAL_NOTES,
		COL_INTERNAL_NOTES_ENABLED,
		COL_NCR_COUNT,
		COL_OPEN_NCR_COUNT,
		COL_CA_COUNT,
		COL_OPEN_CA_COUNT,
		COL_STATE,
		COL_TRANSFER_STATE,
		COL_TRANSFER_MSG,
		COL_MEDIA_LIBRARY_ID,
		COL_MEDIA_CONNECTED,
		COL_UUID,
		COL_CURRENT,
		COL_COMPLETE,
		COL_SEARCH_DOMAIN_RESULT,
		COL_SEARCH_DOMAIN_RANK,
		COL_TRY_ME						
	};
	/**
	 * The same array instance, which works because the view is defined as the table's full column
	 * list.
	 */
	public static final String[] ALL_VIEW_COLUMNS = ALL_TABLE_COLUMNS;
	
	/**
	 * Matches on audit_id rather than _id. DbCreator puts no unique constraint on audit_id, so
	 * only save's lookup keeps one row per audit id.
	 */
	private static final String WHERE_PK = COL_AUDIT_ID + " = ?";
	private static final String QUEUED_WHERE = COL_TRANSFER_STATE + " = ?";
    /**
     * The column is qualified as "audit.try_me", which resolves only when the query's FROM is the
     * view named audit. A row matches when its try_me value equals any is_tryme_mode value in
     * tryme_tab.
     */
    private static final String CURRENT_USER_WHERE = COL_AUDITOR_ID + " = ? AND audit.try_me in (select tryme_tab.is_tryme_mode from tryme_tab)";
    /**
     * Qualified with the table name because deleteAll runs against the table rather than the view.
     */
    private static final String DELETE_ALL_WHERE = TABLE_NAME + "." + "try_me in (select tryme_tab.is_tryme_mode from tryme_tab)";
	/**
	 * Same text as QUEUED_WHERE; each is bound to a TransferState database value by its caller.
	 */
	private static final String WHERE_TRANSFER_STATE = COL_TRANSFER_STATE + " = ?";
	private static final String SEARCH_DOMAIN_RESULT_WHERE = COL_SEARCH_DOMAIN_RESULT + " = ?";
	
	/**
	 * Zero means this object has not been inserted or loaded. save uses that to decide between
	 * insert and update by primary key.
	 */
	private long rowId;
	private String objId;
	private String objVersion;
	private String auditId;
	private String description;
	private String company;
	private String contract;
	private String authorityId;
	private String authorityIdDesc;
	private boolean externalDb;
	private String authorityTypeId;
	private String authorityTypeDesc;
	private String auditTypeId;
	private String auditTypeDesc;
	private String focusType;
	private String focusTypeDb;
	
	private String auditGroupId;
	private String auditGroupDesc;
	private String businessAreaId;
	private String businessAreaDesc;
	private String auditLocation;
	
	private String auditorId;
	private String auditorName;
	private String externalAuditorName;
	private String defaultInternalOwnerId;
	private String defaultInternalOwnerName;
	private String defaultInternalOrg;
	
	private Date dateAuditExpected;
	private Date dateAuditScheduled;
	private Date dateAuditCompleted;
	private Date dateAuditClosed;
	private Date dateRecommendedReview;
	private Date dateCaAgreed;
	private Date dateCaCompleted;
	private Date dateCreated;
	private String createdBy;
	private String createdByName;
	
	private String supplierId;
	private String supplierName;
	private String supplierPhone;
	private String supplierEmail;
	
	private String customerId;
	private String customerName;
	private String customerPhone;
	private String customerEmail;

	private String projectId;
	private String projectDesc;
	private int activitySeq;
	private String activityDesc;
	
	private String generalNotes;
	private String internalNotes;
	private boolean internalNotesEnabled;
	private int ncrCount;
	private int openNcrCount;
	private int caCount;
	private int openCaCount;

	private String state;
	/**
	 * Starts as NOT_SENT so a newly built object can be saved, since save calls getDbValue on it.
	 * Setting it to null would make save throw.
	 */
	private TransferState transferState = TransferState.NOT_SENT;
	private String transferMessage;
	private String mediaLibraryId;
	private boolean mediaConnected;
	private String uuid;
	private boolean current;
	private boolean complete;
	private boolean searchDomainResult;
	private long searchDomainRank;
	private boolean tryMe;
	
	public FocusArea[] focusAreas;
	public List<Document> documents;	
	
	/**
	 * Package-private, so other code in the package creates new audits. All dates stay null and
	 * rowId stays 0 until set or saved.
	 */
	Audit() {
	}
	
	/**
	 * Fills every field from the cursor's current row, so the cursor must contain every name in
	 * ALL_TABLE_COLUMNS. Boolean columns read true only for the integer 1; any other value reads
	 * false.
	 */
	Audit(Cursor c) {
		rowId = c.getLong(c.getColumnIndex("_id"));
		objId = c.getString(c.getColumnIndex(COL_OBJID));
		objVersion = c.getString(c.getColumnIndex(COL_OBJVERSION));
		auditId = c.getString(c.getColumnIndex(COL_AUDIT_ID));
		description = c.getString(c.getColumnIndex(COL_DESC));
		company = c.getString(c.getColumnIndex(COL_COMPANY));
		contract = c.getString(c.getColumnIndex(COL_CONTRACT));
		authorityId = c.getString(c.getColumnIndex(COL_AUTHORITY_ID));
		authorityIdDesc = c.getString(c.getColumnIndex(COL_AUTHORITY_ID_DESC));
		externalDb = c.getInt(c.getColumnIndex(COL_EXTERNAL_DB)) == 1;
		authorityTypeId = c.getString(c.getColumnIndex(COL_AUTHORITY_TYPE_ID));
		authorityTypeDesc = c.getString(c.getColumnIndex(COL_AUTHORITY_TYPE_DESC));
		auditTypeId = c.getString(c.getColumnIndex(COL_AUDIT_TYPE_ID));
		auditTypeDesc = c.getString(c.getColumnIndex(COL_AUDIT_TYPE_DESC));
		focusType = c.getString(c.getColumnIndex(COL_FOCUS_TYPE));
		focusTypeDb = c.getString(c.getColumnIndex(COL_FOCUS_TYPE_DB));
		
		auditGroupId = c.getString(c.getColumnIndex(COL_AUDIT_GROUP_ID));
		auditGroupDesc = c.getString(c.getColumnIndex(COL_AUDIT_GROUP_DESC));
		businessAreaId = c.getString(c.getColumnIndex(COL_BUSINESS_AREA_ID));
		businessAreaDesc = c.getString(c.getColumnIndex(COL_BUSINESS_AREA_DESC));
		auditLocation = c.getString(c.getColumnIndex(COL_AUDIT_LOCATION));
		
		auditorId = c.getString(c.getColumnIndex(COL_AUDITOR_ID));
		auditorName = c.getString(c.getColumnIndex(COL_AUDITOR_NAME));
		externalAuditorName = c.getString(c.getColumnIndex(COL_EXTERNAL_AUDITOR_NAME));
		defaultInternalOwnerId = c.getString(c.getColumnIndex(COL_DEFAULT_INTERNAL_OWNER_ID));
		defaultInternalOwnerName = c.getString(c.getColumnIndex(COL_DEFAULT_INTERNAL_OWNER_NAME));
		defaultInternalOrg = c.getString(c.getColumnIndex(COL_DEFAULT_INTERNAL_ORG));

		// Dates are rebuilt from epoch milliseconds and are never null afterwards. save writes 0
		// for a null date, so that value comes back as a Date at the epoch rather than as null.
		dateAuditExpected = new Date(c.getLong(c.getColumnIndex(COL_DATE_AUDIT_EXPECTED)));
		dateAuditScheduled = new Date(c.getLong(c.getColumnIndex(COL_DATE_AUDIT_SCHEDULED)));
		dateAuditCompleted = new Date(c.getLong(c.getColumnIndex(COL_DATE_AUDIT_COMPLETED)));
		dateAuditClosed = new Date(c.getLong(c.getColumnIndex(COL_DATE_AUDIT_CLOSED)));
		dateRecommendedReview = new Date(c.getLong(c.getColumnIndex(COL_DATE_RECOMMENDED_REVIEW)));
		dateCaAgreed = new Date(c.getLong(c.getColumnIndex(COL_DATE_CA_AGREED)));
		dateCaCompleted = new Date(c.getLong(c.getColumnIndex(COL_DATE_CA_COMPLETED)));
		dateCreated = new Date(c.getLong(c.getColumnIndex(COL_DATE_CREATED)));
		createdBy = c.getString(c.getColumnIndex(COL_CREATED_BY));
		createdByName = c.getString(c.getColumnIndex(COL_CREATED_BY_NAME));
		
		supplierId = c.getString(c.getColumnIndex(COL_SUPPLIER_ID));
		supplierName = c.getString(c.getColumnIndex(COL_SUPPLIER_NAME));
		supplierPhone = c.getString(c.getColumnIndex(COL_SUPPLIER_PHONE));
		supplierEmail = c.getString(c.getColumnIndex(COL_SUPPLIER_EMAIL));
		
		customerId = c.getString(c.getColumnIndex(COL_CUSTOMER_ID));
		customerName = c.getString(c.getColumnIndex(COL_CUSTOMER_NAME));
		customerPhone = c.getString(c.getColumnIndex(COL_CUSTOMER_PHONE));
		customerEmail = c.getString(c.getColumnIndex(COL_CUSTOMER_EMAIL));
		
		projectId = c.getString(c.getColumnIndex(COL_PROJECT_ID));
		projectDesc = c.getString(c.getColumnIndex(COL_PROJECT_DESC));
		activitySeq = c.getInt(c.getColumnIndex(COL_ACTIVITY_SEQ));
		activityDesc = c.getString(c.getColumnIndex(COL_ACTIVITY_DESC));
		
		generalNotes = c.getString(c.getColumnIndex(COL_GENERAL_NOTES));
		internalNotes = c.getString(c.getColumnIndex(COL_INTERNAL_NOTES));
		internalNotesEnabled = c.getInt(c.getColumnIndex(COL_INTERNAL_NOTES_ENABLED)) == 1;
		ncrCount = c.getInt(c.getColumnIndex(COL_NCR_COUNT));
		openNcrCount = c.getInt(c.getColumnIndex(COL_OPEN_NCR_COUNT));
		caCount = c.getInt(c.getColumnIndex(COL_CA_COUNT));
		openCaCount = c.getInt(c.getColumnIndex(COL_OPEN_CA_COUNT));
		
		state = c.getString(c.getColumnIndex(COL_STATE));
		// The persisted int is the TransferState's db value, not its ordinal
		transferState = TransferState.getValue(c.getInt(c.getColumnIndex(COL_TRANSFER_STATE)));
		transferMessage = c.getString(c.getColumnIndex(COL_TRANSFER_MSG));
		mediaLibraryId = c.getString(c.getColumnIndex(COL_MEDIA_LIBRARY_ID));
		mediaConnected = c.getInt(c.getColumnIndex(COL_MEDIA_CONNECTED)) == 1;
		uuid = c.getString(c.getColumnIndex(COL_UUID));
		current = c.getInt(c.getColumnIndex(COL_CURRENT)) == 1;
		complete = c.getInt(c.getColumnIndex(COL_COMPLETE)) == 1;
		// Goes through the setters here, whereas every other field is assigned directly; neither
		// setter does more than assign.
		setSearchDomainResult(c.getInt(c.getColumnIndex(COL_SEARCH_DOMAIN_RESULT)) == 1);
		setSearchDomainRank(c.getLong(c.getColumnIndex(COL_SEARCH_DOMAIN_RANK)));
		setTryMe(c.getInt(c.getColumnIndex(COL_TRY_ME)) == 1);
	}

	public String getAuditId() {
		return auditId;
	}

	public void setAuditId(String auditId) {
		this.auditId = auditId;
	}

	public String getGeneralNotes() {
		return generalNotes;
	}

	public void setGeneralNotes(String generalNotes) {
		this.generalNotes = generalNotes;
	}

	public String getInternalNotes() {
		return internalNotes;
	}

	public void setInternalNotes(String internalNotes) {
		this.internalNotes = internalNotes;
	}
	
	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthorityId() {
		return authorityId;
	}

	public void setAuthorityId(String authorityId) {
		this.authorityId = authorityId;
	}
	
	public boolean isExternalDb() {
		return externalDb;
	}

	public void setExternalDb(boolean externalDb) {
		this.externalDb = externalDb;
	}

	public String getAuthorityTypeId() {
		return authorityTypeId;
	}

	public void setAuthorityTypeId(String authorityTypeId) {
		this.authorityTypeId = authorityTypeId;
	}

	public String getAuditorId() {
		return auditorId;
	}

	public void setAuditorId(String auditorId) {
		this.auditorId = auditorId;
	}	

	/**
	 * Returns a new Date holding the same milliseconds, so callers cannot change the stored value
	 * through it; returns null when unset. getDateAuditCompleted below returns the stored instance
	 * itself.
	 */
	public Date getDateAuditScheduled() {
		Date date = null;
		if(dateAuditScheduled != null)
		{
		  date = new Date(dateAuditScheduled.getTime());
		}
		return date;
	}

	public void setDateAuditScheduled(Date dateAuditScheduled) {
		this.dateAuditScheduled = dateAuditScheduled;
	}

	public Date getDateAuditCompleted() {
		return dateAuditCompleted;
	}

	public void setDateAuditCompleted(Date dateAuditCompleted) {
		this.dateAuditCompleted = dateAuditCompleted;
	}

	public TransferState getTransferState() {
		return transferState;
	}

	public void setTransferState(TransferState transferState) {
		this.transferState = transferState;
	}

	public String getTransferMessage() {
		return transferMessage;
	}

	public void setTransferMessage(String transferMessage) {
		this.transferMessage = transferMessage;
	}
	
	public String getMediaLibraryId() {
		return mediaLibraryId;
	}

	public void setMediaLibraryId(String mediaLibraryId) {
		this.mediaLibraryId = mediaLibraryId;
	}

	public boolean isMediaConnected() {
		return mediaConnected;
	}

	public void setMediaConnected(boolean mediaConnected) {
		this.mediaConnected = mediaConnected;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isSearchDomainResult() {
		return searchDomainResult;
	}

	public void setSearchDomainResult(boolean searchDomainResult) {
		this.searchDomainResult = searchDomainResult;
	}
	
	public long getSearchDomainRank() {
		return searchDomainRank;
	}
	
	public void setSearchDomainRank(long searchDomainRank) {
		this.searchDomainRank = searchDomainRank;
	}
	
	public boolean isTryMe() {
		return tryMe;
	}

	public void setTryMe(boolean tryMe) {
		this.tryMe = tryMe;
	}
	
	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public String getObjVersion() {
		return objVersion;
	}

	public void setObjVersion(String objVersion) {
		this.objVersion = objVersion;
	}	
	
	public String getState() {
		return state;
	}
	
	public void setState(String state) {
		this.state = state;
	}

	public long getRowId() {
		return rowId;
	}

	/**
	 * Upserts this object's fields inside the given transaction. It first looks up a row with the
	 * same audit_id, then chooses between insert and update as described at the branch below.
	 */
	public void save(Transaction tx) throws SQLException {

		long dataExistId = 0;		
		// 59 is only an initial capacity hint; the map grows to hold every put below.
		ContentValues values = new ContentValues(59);		
		String[] params = new String[] {auditId};
		
		// All columns are fetched although only _id is read. The cursor is closed in finally even
		// if reading it throws.
		Cursor c = tx.query(TABLE_NAME, ALL_TABLE_COLUMNS, WHERE_PK, params);			
		try {
			// With duplicate audit ids, only the first row returned is considered.
			if (c.moveToFirst())
				dataExistId = c.getLong(c.getColumnIndex("_id"));			
		} finally {
			c.close();
		}
		
		
		values.put(COL_OBJID, objId);
		values.put(COL_OBJVERSION, objVersion);
		values.put(COL_AUDIT_ID, auditId);
		values.put(COL_DESC, description);
		values.put(COL_COMPANY, company);
		values.put(COL_CONTRACT, contract);
		values.put(COL_AUTHORITY_ID, authorityId);
		values.put(COL_AUTHORITY_ID_DESC, authorityIdDesc);
		// Boolean values are stored by SQLite as 1 or 0, which is what the Cursor constructor
		// compares against.
		values.put(COL_EXTERNAL_DB, externalDb);
		values.put(COL_AUTHORITY_TYPE_ID, authorityTypeId);
		values.put(COL_AUTHORITY_TYPE_DESC, authorityTypeDesc);
		values.put(COL_AUDIT_TYPE_ID, auditTypeId);
		values.put(COL_AUDIT_TYPE_DESC, auditTypeDesc);
		values.put(COL_FOCUS_TYPE, focusType);
		values.put(COL_FOCUS_TYPE_DB, focusTypeDb);
		
		values.put(COL_AUDIT_GROUP_ID, auditGroupId);
		values.put(COL_AUDIT_GROUP_DESC, auditGroupDesc);
		values.put(COL_BUSINESS_AREA_ID, businessAreaId);
		values.put(COL_BUSINESS_AREA_DESC, businessAreaDesc);
		values.put(COL_AUDIT_LOCATION, auditLocation);
		
		values.put(COL_AUDITOR_ID, auditorId);
		values.put(COL_AUDITOR_NAME, auditorName);
		values.put(COL_EXTERNAL_AUDITOR_NAME, externalAuditorName);
		values.put(COL_DEFAULT_INTERNAL_OWNER_ID, defaultInternalOwnerId);
		values.put(COL_DEFAULT_INTERNAL_OWNER_NAME, defaultInternalOwnerName);
		values.put(COL_DEFAULT_INTERNAL_ORG, defaultInternalOrg);

		// Each null date is written as 0 millis rather than SQL NULL. This keeps the not-null
		// date_audit_expected and date_created columns satisfied, and gives every date column the
		// same convention on read.
		if(this.dateAuditExpected != null)
		{
			values.put(COL_DATE_AUDIT_EXPECTED, dateAuditExpected.getTime());
		}
		else
		{
			values.put(COL_DATE_AUDIT_EXPECTED, new Date(0l).getTime());
		}
		
		if(this.dateAuditScheduled != null)
		{
			values.put(COL_DATE_AUDIT_SCHEDULED, dateAuditScheduled.getTime());
		}
		else
		{
			values.put(COL_DATE_AUDIT_SCHEDULED, new Date(0l).getTime());
		}
		
		if(this.dateAuditCompleted != null)
		{
			values.put(COL_DATE_AUDIT_COMPLETED, dateAuditCompleted.getTime());
		}
		else
		{
			values.put(COL_DATE_AUDIT_COMPLETED, new Date(0l).getTime());
		}
		
		if(this.dateAuditClosed != null)
		{
			values.put(COL_DATE_AUDIT_CLOSED, dateAuditClosed.getTime());
		}
		else
		{
			values.put(COL_DATE_AUDIT_CLOSED, new Date(0l).getTime());
		}
		
		if(this.dateRecommendedReview != null)
		{
			values.put(COL_DATE_RECOMMENDED_REVIEW, dateRecommendedReview.getTime());
		}
		else
		{
			values.put(COL_DATE_RECOMMENDED_REVIEW, new Date(0l).getTime());
		}
		
		if(this.dateCaAgreed != null)
		{
			values.put(COL_DATE_CA_AGREED, dateCaAgreed.getTime());
		}
		else
		{
			values.put(COL_DATE_CA_AGREED, new Date(0l).getTime());
		}
		
		if(this.dateCaCompleted != null)
		{
			values.put(COL_DATE_CA_COMPLETED, dateCaCompleted.getTime());
		}
		else
		{
			values.put(COL_DATE_CA_COMPLETED, new Date(0l).getTime());
		}
		
		if(this.dateCreated != null)
		{
			values.put(COL_DATE_CREATED, dateCreated.getTime());
		}
		else
		{
			values.put(COL_DATE_CREATED, new Date(0l).getTime());
		}			
		
		values.put(COL_CREATED_BY, createdBy);
		values.put(COL_CREATED_BY_NAME, createdByName);
		
		values.put(COL_SUPPLIER_ID, supplierId);
		values.put(COL_SUPPLIER_NAME, supplierName);
		values.put(COL_SUPPLIER_PHONE, supplierPhone);
		values.put(COL_SUPPLIER_EMAIL, supplierEmail);
		
		values.put(COL_CUSTOMER_ID, customerId);
		values.put(COL_CUSTOMER_NAME, customerName);
		values.put(COL_CUSTOMER_PHONE, customerPhone);
		values.put(COL_CUSTOMER_EMAIL, customerEmail);
		
		values.put(COL_PROJECT_ID, projectId);
		values.put(COL_PROJECT_DESC, projectDesc);
		values.put(COL_ACTIVITY_SEQ, activitySeq);
		values.put(COL_ACTIVITY_DESC, activityDesc);
		
		values.put(COL_GENERAL_NOTES, generalNotes);
		values.put(COL_INTERNAL_NOTES, internalNotes);
		values.put(COL_INTERNAL_NOTES_ENABLED, internalNotesEnabled);
		values.put(COL_NCR_COUNT, ncrCount);
		values.put(COL_OPEN_NCR_COUNT, openNcrCount);
		values.put(COL_CA_COUNT, caCount);
		values.put(COL_OPEN_CA_COUNT, openCaCount);
		
		values.put(COL_STATE, state);		
		// Stores the enum's database value, which getWaitingForTransfer and setAllCurrentToOld
		// also compare against.
		values.put(COL_TRANSFER_STATE, transferState.getDbValue());
		values.put(COL_TRANSFER_MSG, transferMessage);
		values.put(COL_MEDIA_LIBRARY_ID, mediaLibraryId);
		values.put(COL_MEDIA_CONNECTED, mediaConnected);
		
		values.put(COL_UUID, uuid);
		values.put(COL_CURRENT, current);		
		values.put(COL_COMPLETE, complete);		
		values.put(COL_SEARCH_DOMAIN_RESULT, searchDomainResult);		
		values.put(COL_SEARCH_DOMAIN_RANK, searchDomainRank);		
		values.put(COL_TRY_ME, tryMe);
		
		// Three cases follow. For example, a new object with rowId 0 and no stored audit_id is
		// inserted, and rowId takes the new _id. With rowId 0 but an existing row for the same
		// audit_id, that row is overwritten and rowId stays 0, so the next save repeats the
		// lookup. A loaded object updates its own _id.
		if (rowId == 0)
		{
			if (dataExistId == 0)
			{
				rowId = tx.insert(TABLE_NAME, values);
			}
			else
			{
				tx.update(TABLE_NAME, values, "_id = ?", new String[] {Long.toString(dataExistId)});
			}			
		}
		else
		{
			tx.update(TABLE_NAME, values, "_id = ?", new String[] {Long.toString(rowId)});
		}
	}

	/**
	 * Returns the first view row with this audit_id, or null when none exists.
	 */
	public static Audit getByAuditId(Context context, String auditId) {
		return getByParam(context, COL_AUDIT_ID, auditId);
	}
	
	/**
	 * The selector is concatenated into the SQL as a column name, and only the value is bound as a
	 * parameter. The cursor is closed in finally on both the found and not-found paths.
	 */
	private static Audit getByParam(Context context, String selector, String selectorValue) {
		Cursor c = null;
		Audit aud = null;
		try {			
								
			String[] params = new String[] {selectorValue};
			c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, selector + " = ?", params);
			if (c.moveToFirst())
				aud = new Audit(c);
			
		} finally {
			if (c != null)
				c.close();
		}
		return aud;
	}

	/**
	 * Returns every row whose transfer state is QUEUED, in ascending _id order, and an empty list
	 * when none are queued. Neither the auditor nor the try-me mode filters the result.
	 */
	public static List<Audit> getWaitingForTransfer(Context context) {
		List<Audit> list = new ArrayList<Audit>();
		String[] params = new String[] {Integer.toString(TransferState.QUEUED.getDbValue())};
		Cursor c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, QUEUED_WHERE, params, "_id");
		if (c.moveToFirst()) {
			do {
				Audit audit = new Audit(c);
				list.add(audit);
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		
		return list;
	}
	
	/**
	 * Runs count(*) against any table or view with a raw where clause that must contain no
	 * placeholders, since no arguments are bound. Returns 0 if the cursor has no row.
	 */
	public static int getCountForQuery(Context context, String table, String whereClause) throws SQLException {
		int count = 0;
		String[] columns = new String[]{"count(*)"};
		String[] params = new String[]{};
		Cursor c = null;
		try {
			c = DbHelper.query(context, table, columns, whereClause, params, null);
			if (c.moveToFirst())
				count = c.getInt(0);
		}
		finally {
			if (c != null)
				c.close();
		}
		return count;
	}
	
	/**
	 * Reads through the caller's transaction rather than DbHelper; it returns null when no row has
	 * this _id.
	 */
	public static Audit getByRowId(Transaction tx, long rowId) {

		Audit audit = null;
		Cursor c = null;
		String[] params = new String[]{Long.toString(rowId)};
		
		try{
			c = tx.query(VIEW_NAME, ALL_VIEW_COLUMNS, "_id = ?", params);
			if (c.moveToFirst())
				audit = new Audit(c);
		}
		finally{
			if (c != null)
				c.close();
		}
		
		return audit;
	}
	
	/**
	 * Same lookup as the Transaction overload, but opened through DbHelper with a Context.
	 */
	public static Audit getByRowId(Context context, long rowId) {

		Audit audit = null;
		Cursor c = null;
		String[] params = new String[]{Long.toString(rowId)};
		
		try{
			c = DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, "_id = ?", params);
			if (c.moveToFirst())
				audit = new Audit(c);
		}
		finally{
			if (c != null)
				c.close();
		}
		
		return audit;
	}
	
	/**
	 * Selects all audits in a list, this should only be used when the calling context needs all the 
	 * rows of data and not just one at the time as will be shown in a Cursor adapter.
	 * 
	 * @param context The current context for the query
	 * @return List<Audit> A list of audits if any exists in the database
	 * @throws SQLException The query failed
	 */
	public static List<Audit> getAllAsList(Context context) throws SQLException {
		// Builds objects for every row of the view, unfiltered and in whatever order SQLite
		// returns, and returns an empty list for an empty table.
		ArrayList<Audit> list = new ArrayList<Audit>();
		Cursor c = getAllAsCursor(context);
		if (c.moveToFirst()) {
			do {
				Audit aud = new Audit(c);
				list.add(aud);
			} while (c.moveToNext());
		}
		
		if (c != null)
			c.close();
		return list;
	}
	
	/**
	 * Selects all audits in a Cursor, this cursor can be given to a cursor adapter for presentation
	 * 
	 * @param context The current context for the query
	 * @return Cursor A cursor with matches if any
	 * @throws SQLException The query failed
	 */
	public static Cursor getAllAsCursor(Context context) throws SQLException {
		// No selection and no ordering, so the caller owns and must close the returned cursor.
		return DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS);
	}	
	
	/**
	 * Selects all audits with the given auditorId in the current try-me mode in a Cursor, 
	 * newest first. This cursor can be given to a cursor adapter for presentation
	 * 
	 * @param context The current context for the query
	 * @param auditorId This users auditorId 
	 * @return Cursor A cursor with matches if any
	 */
	public static Cursor getAllForUser(Context context, String auditorId) {    	
		String[] params = new String[] {auditorId};
		// Dates are stored as milliseconds, so sorting date_created descending puts the newest
		// first; rows saved with a null creation date hold 0 and come last.
		return DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, CURRENT_USER_WHERE, params, COL_DATE_CREATED + " DESC");
	}
	
	/**
	 * Selects all audits with the given auditorId in the current try-me mode in a Cursor, 
	 * this cursor can be given to a cursor adapter for presentation.
	 * 
	 * Records are ordered by state (Scheduled, Planned, Completed, CA Agreed, CA Completed,
	 * Closed, Cancelled, then any other state) and within a state by the date that belongs
	 * to that state.
	 * 
	 * @param context The current context for the query
	 * @param userId This users auditorId 
	 * @return Cursor A cursor with matches if any
	 */
	public static Cursor getAllForUserOrderByState(Context context, String userId) {
		
		// Sorts by three keys: a state rank, the raw state text, then the date belonging to that
		// state, in ascending order. For example, a Scheduled audit (rank 1) precedes every
		// Planned one (rank 2) whatever their dates, and two Completed audits sort by
		// date_audit_completed, earliest first. Unlisted states all rank 8 and are grouped
		// alphabetically by the second key. Dates saved as null are stored as 0 and sort first
		// within their state.
		String orderByState = "CASE "+
		"   WHEN "+COL_STATE+" LIKE '" + STATE_PLANNED + "' THEN 2 "+
		"   WHEN "+COL_STATE+" LIKE '" + STATE_SCHEDULED + "' THEN 1 "+
		"   WHEN "+COL_STATE+" LIKE '" + STATE_COMPLETED + "' THEN 3 "+
		"   WHEN "+COL_STATE+" LIKE '" + STATE_CA_AGREED + "' THEN 4 "+
		"   WHEN "+COL_STATE+" LIKE '" + STATE_CA_COMPLETED + "' THEN 5 "+
		"   WHEN "+COL_STATE+" LIKE '" + STATE_CLOSED + "' THEN 6 "+
		"   WHEN "+COL_STATE+" LIKE '" + STATE_CANCELLED + "' THEN 7 "+
		"   ELSE 8 "+
		" END, "+
		COL_STATE+", "+
		"CASE "+
		"   WHEN "+COL_STATE+" LIKE '" + STATE_PLANNED + "' THEN "+COL_DATE_AUDIT_EXPECTED + 
		"   WHEN "+COL_STATE+" LIKE '" + STATE_SCHEDULED + "' THEN "+COL_DATE_AUDIT_SCHEDULED+
		"   WHEN "+COL_STATE+" LIKE '" + STATE_COMPLETED + "' THEN "+COL_DATE_AUDIT_COMPLETED+
		"   WHEN "+COL_STATE+" LIKE '" + STATE_CA_AGREED + "' THEN "+COL_DATE_CA_AGREED+
		"   WHEN "+COL_STATE+" LIKE '" + STATE_CA_COMPLETED + "' THEN "+COL_DATE_CA_COMPLETED+		
		"   WHEN "+COL_STATE+" LIKE '" + STATE_CLOSED + "' THEN "+COL_DATE_AUDIT_CLOSED+
		"   WHEN "+COL_STATE+" LIKE '" + STATE_CANCELLED + "' THEN "+COL_DATE_CREATED+
		"    ELSE "+COL_DATE_CREATED+
		" END";
		
		// Only the user id is bound; the CASE text is built from constants, so no user input
		// reaches it.
		String[] params = new String[] {userId};
		return DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, CURRENT_USER_WHERE, params, orderByState);
	}
	
	/**
	 * Selects all audits matching the given where clause in a Cursor, newest first. 
	 * This cursor can be given to a cursor adapter for presentation
	 * 
	 * @param context The current context for the query
	 * @param query The where clause of the query
	 * @return Cursor A cursor with matches if any
	 */
	public static Cursor getAllForQuery(Context context, String query) {
		
		String[] params = new String[] {};
		// The caller's text becomes the where clause verbatim with no bound arguments, so it must
		// be complete SQL that is valid against the view.
		return DbHelper.query(context, VIEW_NAME, ALL_VIEW_COLUMNS, query, params, COL_DATE_CREATED + " DESC");
	}

	/**
	 * Returns the number of rows deleted.
	 */
	public static int deleteAll(Transaction tx) {
		// Removes only rows whose try_me matches a mode in tryme_tab. Rows from the other mode
		// survive, and null arguments suffice because the clause has no placeholders.
		return tx.delete(TABLE_NAME, DELETE_ALL_WHERE, null);
	}
	
	/**
	 * Passes the clause and arguments straight to the transaction's delete on the table.
	 */
	public static int deleteAllWhere(Transaction tx, String whereClause, String[] whereArgs) {
		return tx.delete(TABLE_NAME, whereClause, whereArgs);
	}

	/**
	 * Clears the current flag only on rows whose transfer state is NOT_SENT; rows in any other
	 * transfer state keep theirs. Returns the number of rows updated.
	 */
	public static int setAllCurrentToOld(Transaction tx) {
		String[] whereArgs = new String[] { Integer.toString(TransferState.NOT_SENT.getDbValue()) };
		ContentValues values = new ContentValues(1);
		values.put(Audit.COL_CURRENT, false);		
		return tx.update(TABLE_NAME, values, WHERE_TRANSFER_STATE, whereArgs);
	}

	/**
	 * A null where clause updates every row in the table, whatever its try-me mode.
	 */
	public static int setAllSearchDomainResultToFalse(Transaction tx) {
		ContentValues values = new ContentValues(1);
		values.put(Audit.COL_SEARCH_DOMAIN_RESULT, false);		
		return tx.update(TABLE_NAME, values, null, null);
	}

	/**
	 * The caller chooses the view and projection. The flag is matched against the bound string
	 * "1", and rows come back with the highest rank first.
	 */
	public static Cursor getAllSearchDomainResult(Context context, String view, String[] projection) {
		String[] params = new String[] {String.valueOf(1)};
		return DbHelper.query(context, view, projection, Audit.SEARCH_DOMAIN_RESULT_WHERE, params, COL_SEARCH_DOMAIN_RANK + " DESC");
	}
	
	public int getNcrCount() {
		return ncrCount;
	}

	public void setNcrCount(int ncrCount) {
		this.ncrCount = ncrCount;
	}

	public int getOpenNcrCount() {
		return openNcrCount;
	}

	public void setOpenNcrCount(int openNcrCount) {
		this.openNcrCount = openNcrCount;
	}

	/**
	 * Schema creation and upgrade are delegated to a fresh DbCreator on each call; the helper
	 * holds no state.
	 */
	@Override
	public void doCreate(SQLiteDatabase db) {
		
		new DbCreator().doCreate(db);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		new DbCreator().doUpgrade(db, oldVersion, newVersion);		
	}

	/**
	 * Matches the stored state by exact, case-sensitive equality. A null or unlisted state returns
	 * the literal "Unknown State", which is not taken from resources.
	 */
	public static String stateToLocalizedString(Context c, String state) {
		String localizedState;
		if(STATE_PLANNED.equals(state))
		{
			localizedState = c.getString(R.string.audit_state_planned);
		}
		else if(STATE_SCHEDULED.equals(state))
		{
			localizedState = c.getString(R.string.audit_state_scheduled);
		}
		else if(STATE_COMPLETED.equals(state))
		{
			localizedState = c.getString(R.string.audit_state_completed);
		}		
		else if(STATE_CLOSED.equals(state))
		{
			localizedState = c.getString(R.string.audit_state_closed);
		}
		else if(STATE_CANCELLED.equals(state))
		{
			localizedState = c.getString(R.string.audit_state_cancelled);
		}
		else if(STATE_CA_AGREED.equals(state))
		{
			localizedState = c.getString(R.string.audit_state_ca_agreed);
		}
		else if(STATE_CA_COMPLETED.equals(state))
		{
			localizedState = c.getString(R.string.audit_state_ca_completed);
		}
		else
		{
			localizedState = "Unknown State";
		}

		return localizedState;
	}	
	
	/**
	 * Holds the DDL for the table and view. It is package-private, so callers reach it only
	 * through doCreate and doUpgrade.
	 */
	static class DbCreator {

		public void doCreate(SQLiteDatabase db) {
			
			// Fourteen columns are not null, among them audit_id, company, authority_id,
			// audit_type_id, created_by and the boolean flags, so saving an audit with any of
			// these null is rejected by SQLite. Declared types such as boolean, datetime and long
			// are not SQLite storage classes; they get NUMERIC affinity, so the integers written
			// by save stay integers.
			String createTableText = 
				"create table " + 
					TABLE_NAME + " (" +
					"_id integer primary key autoincrement,\n" +
					"   " + COL_OBJID + " text,\n" +
					"   " + COL_OBJVERSION + " text,\n" +
					"   " + COL_AUDIT_ID + " text not null,\n" +
					"   " + COL_DESC + " text,\n" +					
					"   " + COL_COMPANY + " text not null,\n" +	
					"   " + COL_CONTRACT + " text,\n" +
					"\t" + COL_AUTHORITY_ID + " text not null,\n" +
					"   " + COL_AUTHORITY_ID_DESC + " text,\n" +
					"   " + COL_EXTERNAL_DB + " boolean not null,\n" +	
					"   " + COL_AUTHORITY_TYPE_ID + " text,\n" +	
					"   " + COL_AUTHORITY_TYPE_DESC + " text,\n" +	
					"   " + COL_AUDIT_TYPE_ID + " text not null,\n" +	
					"   " + COL_AUDIT_TYPE_DESC + " text,\n" +
					"   " + COL_FOCUS_TYPE + " text,\n" +
					"   " + COL_FOCUS_TYPE_DB + " text,\n" +
					
					"   " + COL_AUDIT_GROUP_ID + " text,\n" +	
					"   " + COL_AUDIT_GROUP_DESC + " text,\n" +	
					"   " + COL_BUSINESS_AREA_ID + " text,\n" +	
					"   " + COL_BUSINESS_AREA_DESC + " text,\n" +	
					"   " + COL_AUDIT_LOCATION + " text,\n" +	
					
					"   " + COL_AUDITOR_ID + " text,\n" +	
					"   " + COL_AUDITOR_NAME + " text,\n" +				
					"   " + COL_EXTERNAL_AUDITOR_NAME + " text,\n" +							
					"   " + COL_DEFAULT_INTERNAL_OWNER_ID + " text,\n" +		
					"   " + COL_DEFAULT_INTERNAL_OWNER_NAME + " text,\n" +					
					"   " + COL_DEFAULT_INTERNAL_ORG + " text,\n" +
					
					"   " + COL_DATE_AUDIT_EXPECTED + " datetime not null,\n" +
					"   " + COL_DATE_AUDIT_SCHEDULED + " datetime,\n" +
					"   " + COL_DATE_AUDIT_COMPLETED + " datetime,\n" +
					"   " + COL_DATE_AUDIT_CLOSED + " datetime,\n" +
					"   " + COL_DATE_RECOMMENDED_REVIEW + " datetime,\n" +	
					"   " + COL_DATE_CA_AGREED + " datetime,\n" +	
					"   " + COL_DATE_CA_COMPLETED + " datetime,\n" +
					"   " + COL_DATE_CREATED + " datetime not null,\n" +
					"   " + COL_CREATED_BY + " text not null,\n" +
					"   " + COL_CREATED_BY_NAME + " text,\n" +
					"   " + COL_SUPPLIER_ID + " text,\n" +
					
					"   " + COL_SUPPLIER_NAME + " text,\n" +
					"   " + COL_SUPPLIER_PHONE + " text,\n" +
					"   " + COL_SUPPLIER_EMAIL + " text,\n" +
					
					"   " + COL_CUSTOMER_ID + " text,\n" +
					"   " + COL_CUSTOMER_NAME + " text,\n" +
					"   " + COL_CUSTOMER_PHONE + " text,\n" +
					"   " + COL_CUSTOMER_EMAIL + " text,\n" +
					
					"   " + COL_PROJECT_ID + " text,\n" +
					"   " + COL_PROJECT_DESC + " text,\n" +				
					"   " + COL_ACTIVITY_SEQ + " integer,\n" +
					"   " + COL_ACTIVITY_DESC + " text,\n" +				
					"   " + COL_GENERAL_NOTES + " text,\n" +					
					"   " + COL_INTERNAL_NOTES + " text,\n" +
					"   " + COL_INTERNAL_NOTES_ENABLED + " boolean,\n" +
					"   " + COL_NCR_COUNT + " integer,\n" +
					"   " + COL_OPEN_NCR_COUNT + " integer,\n" +
					"   " + COL_CA_COUNT + " integer,\n" +
					"   " + COL_OPEN_CA_COUNT + " integer,\n" +										
					"   " + COL_STATE + " text,\n" +
					"   " + COL_TRANSFER_STATE + " integer not null,\n" +
					"   " + COL_TRANSFER_MSG + " text,\n" +
					"   " + COL_MEDIA_LIBRARY_ID + " text,\n" +
					"   " + COL_MEDIA_CONNECTED + " boolean not null,\n" +
					"   " + COL_UUID + " text,\n" +
					"   " + COL_CURRENT + " boolean not null,\n" +
					"   " + COL_COMPLETE + " boolean not null,\n" +					
					"   " + COL_SEARCH_DOMAIN_RESULT + " boolean not null,\n" +
					"   " + COL_SEARCH_DOMAIN_RANK + " long,\n" +
					"   " + COL_TRY_ME + " boolean not null)";			
			
			// The view selects table.* unchanged, which is why ALL_VIEW_COLUMNS can reuse the
			// table's column list.
			String createViewText =
				"create view " + 
					VIEW_NAME + 
					" as select\n" +
					"   " + TABLE_NAME + ".*\n" +
					"from " + TABLE_NAME;
			
			Log.d(TAG, "Excecuting " + createTableText);
			// The table must exist before the view that selects from it, so this order is
			// required.
			db.execSQL(createTableText);
			Log.d(TAG, "Executing " + createViewText);
			db.execSQL(createViewText);
		}
		
		/**
		 * No statements run here, so an upgrade leaves the existing table and view as they are.
		 */
		public void doUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
