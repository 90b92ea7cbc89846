/*
 * Holds shared constant values for the app: request codes, intent action strings for alarms,
 * dialog ids, keys for intent extras, a retry interval and an image size limit.
 */
package com.draterio.auditcompanion;

public final class Constants {

	/**
	 * Private so the class is never instantiated and only serves as a holder of static values.
	 */
	private Constants() {
	}

	public static final int TRYME_MODE_REQUEST = 10000;
	public static final int SEARCH_RESULT = 11000;

	public static final String EMPTY_STRING = "";

	public static final String SEPARATOR = " | ";
	public static final String PLACEHOLDER_DYNAMIC = ",?";

	// Intent to alarm specific stuff
	public static final String WAKEUP_ALARM_INTENT = "com.draterio.auditcompanion.wakeup";
	public static final String AUDIT_EDITED_LOCALLY_ALARM_INTENT = "com.draterio.auditcompanion.AUDIT_EDITED_LOCALLY_ALARM_INTENT";
	public static final String AUDIT_UPDATED_ALARM_INTENT = "com.draterio.auditcompanion.AUDIT_UPDATED_ALARM_INTENT";
	/**
	 * Unlike the two actions above it, this action string carries the NCR app's package prefix.
	 */
	public static final String NEW_NCR_CREATED_ALARM_INTENT = "com.draterio.nonconformancereporter.NEW_NCR_CREATED";
	
	// dialog ids
	public static final int AUDIT_ERROR_DIALOG = 0;
	/**
	 * Dialog ids are not unique. The value 2 is shared by NCR_CHOOSER_DIALOG and
	 * NCR_APP_NO_ACCOUNT_ERROR_DIALOG, and 3 by NCR_APP_WRONG_ACCOUNT_ERROR_DIALOG and
	 * NCR_WRONG_VERSION, so a switch over these values can only handle one id of each pair.
	 */
	public static final int NCR_CHOOSER_DIALOG = 2;
	public static final int NCR_OR_AUDIT_APP_NOT_TRY_ME_ERROR_DIALOG = 1;
	public static final int NCR_APP_NO_ACCOUNT_ERROR_DIALOG = 2;
	public static final int NCR_APP_WRONG_ACCOUNT_ERROR_DIALOG = 3;
	public static final int NCR_NOT_INSTALLED = 4;
	public static final int NCR_WRONG_VERSION = 3;

	public static final String EXTRAS_WHERE_CLAUSE = "whereClause";
	public static final String EXTRAS_ROW_ID = "rowId";
	public static final String EXTRAS_FROM_AUDITOR_IS_TRYING = "auditIsTrying";
	public static final String EXTRAS_FROM_AUDITOR = "fromAuditor";
	public static final String EXTRAS_FROM_AUDITOR_AUDIT_ID = "auditId";
	public static final String EXTRAS_FROM_AUDITOR_ACCOUNT_ID = "accountId";
	public static final String EXTRAS_TRYME_USER = "TRYME";

	/**
	 * 1800000 ms / 60000 ms per minute gives 30 minutes.
	 */
	public static final long TRANSFER_RETRY_INTERVAL = 1800000; // ms

	public static int MAX_IMAGE_EDGE_SIZE = 1600;
}
