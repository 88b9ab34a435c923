/*
 * Lists the four activity reference kinds and binds each one to a fixed type string. getType
 * returns that string, and fromString maps a string back to its constant by a linear search over
 * values().
 */
package de.bellero.ilm.model.worklistmodel;

/**
 * Object representation of an {@link de.bellero.adept2.model.worklistmodel.ActivityReferenceType
 * ActivityReferenceType}.
 */
public enum ActivityReferenceType {

	/**
	 * {@link de.bellero.adept2.model.worklistmodel.ActivityReferenceType.ACTIVITY ACTIVITY}
	 * @see de.bellero.adept2.model.worklistmodel.ActivityReferenceType#ACTIVITY
	 */
	// @formatter:off
	ACTIVITY("de.bellero.ADEPT2ActivityReference"),

	/**
	 * {@link de.bellero.adept2.model.worklistmodel.ActivityReferenceType.LWP LWP}
	 * @see de.bellero.adept2.model.worklistmodel.ActivityReferenceType#LWP
	 */
	LWP("de.bellero.LWPActivityReference"),

	/**
	 * {@link de.bellero.adept2.model.worklistmodel.ActivityReferenceType.TLP TLP}
	 * @see de.bellero.adept2.model.worklistmodel.ActivityReferenceType#TLP
	 */
	TLP("de.bellero.TLPInstanceReference"),

	/**
	 * {@link de.bellero.adept2.model.worklistmodel.ActivityReferenceType.GROUP GROUP}
	 * @see de.bellero.adept2.model.worklistmodel.ActivityReferenceType#GROUP
	 */
	GROUP("de.bellero.ActivityGroupReference");
	// @formatter:on

	/**
	 * Constructor
	 * @param type The type string this enum value represents
	 */
	private ActivityReferenceType(String type) {
		// The type string is fixed per constant and cannot change after construction.
		this.type = type;
	}

	/**
	 * @see de.bellero.adept2.model.worklistmodel.ActivityReferenceType#getType()
	 */
	private final String type;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.ActivityReferenceType#getType()
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * Returns the enum value for the given activity reference type string.
	 * @param activityRefType An activity reference type (see {@link #getType()}) to create the corresponding enum
	 *        instance for
	 * @return The corresponding enum value to the given type. If not found <code>null</code>; then also if
	 *         <code>null</code> is the given argument.
	 */
	public static ActivityReferenceType fromString(String activityRefType) {
		// This stays null when no constant's string matches.
		ActivityReferenceType ret = null;

		for (ActivityReferenceType t : ActivityReferenceType.values()) {
			// equals is called on the constant's string, not on the argument. A null argument
			// therefore matches nothing and returns null without a NullPointerException. Matching
			// is exact and case-sensitive, and constant names are never compared. For example,
			// "de.bellero.LWPActivityReference" yields LWP, but "LWP" yields null.
			if (t.type.equals(activityRefType)) {
				ret = t;
				// The search stops at the first match; since the four strings differ, at most one
				// constant can match.
				break;
			}
		}

		return ret;
	}
}
