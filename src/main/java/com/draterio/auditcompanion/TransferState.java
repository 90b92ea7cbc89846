/*
 * getDbValue gives the integer stored for a state and getValue maps it back, so both must change
 * together when a state is added. Any stored number outside 0 to 6 makes getValue throw
 * IllegalArgumentException.
 */
package com.draterio.auditcompanion;

/**
 * Transfer states and the values they are stored with in the database.
 */
public enum TransferState {

	/**
	 * These numbers are persisted, so changing one would make existing rows read back as a
	 * different state.
	 */
	NOT_SENT(0), QUEUED(1), IN_TRANSIT(2), BUSINESS_ERROR(3), COMMS_PROBLEM(4), SENT_OK(5), LOCKED(6);
	
	private int dbValue = 0;
	
	private TransferState(int dbValue) {
		this.dbValue = dbValue;
	}

	public int getDbValue() {
		return dbValue;
	}

	public static TransferState getValue(int dbValue) {
		switch (dbValue) {
		case 0: return NOT_SENT;
		case 1: return QUEUED;
		case 2: return IN_TRANSIT;
		case 3: return BUSINESS_ERROR;
		case 4: return COMMS_PROBLEM;
		case 5: return SENT_OK;
		case 6: return LOCKED;
		default: throw new IllegalArgumentException("Illegal dbValue " + dbValue);
		}
	}
}
