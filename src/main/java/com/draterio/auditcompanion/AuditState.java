/*
 * Lists the audit states and converts between three spellings of them: the enum constant name, the
 * display text from toString, and a localized string resource. toString differs from the constant
 * name only for the two CA states, e.g. CAAgreed gives "CA Agreed". Both converters compare
 * case-insensitively and throw IllegalArgumentException when nothing matches.
 */
package com.draterio.auditcompanion;

import android.content.Context;

public enum AuditState {

    Planned {
        public String toString() {
            return "Planned";
        }
    }, Scheduled {
        public String toString() {
            return "Scheduled";
        }
    }, Completed {
        public String toString() {
            return "Completed";
        }
    }, CAAgreed {
        public String toString() {
            return "CA Agreed";
        }
    }, Closed {
        public String toString() {
            return "Closed";
        }
    }, Cancelled {
        public String toString() {
            return "Cancelled";
        }
    }, CACompleted {
        public String toString() {
            return "CA Completed";
        }
    };

    /**
     * Matches against the constant name, not toString, so "caagreed" resolves to the localized CA
     * Agreed text while "CA Agreed" throws.
     */
    public static String toLocalizedString(Context c, String name) {

	String state;
	if (name.equalsIgnoreCase(Planned.name())) {
	    state = c.getString(R.string.audit_state_planned);
	} else if (name.equalsIgnoreCase(Scheduled.name())) {
	    state = c.getString(R.string.audit_state_scheduled);
	} else if (name.equalsIgnoreCase(Completed.name())) {
	    state = c.getString(R.string.audit_state_completed);
	} else if (name.equalsIgnoreCase(CAAgreed.name())) {
	    state = c.getString(R.string.audit_state_ca_agreed);
	} else if (name.equalsIgnoreCase(Closed.name())) {
	    state = c.getString(R.string.audit_state_closed);
	} else if (name.equalsIgnoreCase(Cancelled.name())) {
	    state = c.getString(R.string.audit_state_cancelled);
	} else if (name.equalsIgnoreCase(CACompleted.name())) {
	    state = c.getString(R.string.audit_state_ca_completed);
	} else {
	    throw new IllegalArgumentException("Illegal State name " + name);
	}
	return state;
    }

    /**
     * Returns the toString form such as "CA Agreed", not the constant name; each branch looks up
     * its resource anew, and the first match wins if two resources share the same text.
     */
    public static String fromLocalizedStringToString(Context c, String name) {

	String state;
	if (name.equalsIgnoreCase(c.getString(R.string.audit_state_planned))) {
	    state = AuditState.Planned.toString();
	} else if (name.equalsIgnoreCase(c.getString(R.string.audit_state_scheduled))) {
	    state = AuditState.Scheduled.toString();
	} else if (name.equalsIgnoreCase(c.getString(R.string.audit_state_completed))) {
	    state = AuditState.Completed.toString();
	} else if (name.equalsIgnoreCase(c.getString(R.string.audit_state_ca_agreed))) {
	    state = AuditState.CAAgreed.toString();
	} else if (name.equalsIgnoreCase(c.getString(R.string.audit_state_closed))) {
	    state = AuditState.Closed.toString();
	} else if (name.equalsIgnoreCase(c.getString(R.string.audit_state_cancelled))) {
	    state = AuditState.Cancelled.toString();
	} else if (name.equalsIgnoreCase(c.getString(R.string.audit_state_ca_completed))) {
	    state = AuditState.CACompleted.toString();
	} else {
	    throw new IllegalArgumentException("Illegal State name " + name);
	}
	return state;
    }
}
