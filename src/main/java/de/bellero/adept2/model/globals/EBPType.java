/*
 * Lists the kinds of executable business process a node can run, each paired with a byte code that
 * valueOf(byte) maps back to the kind.
 */
package de.bellero.adept2.model.globals;

/**
 * The types of executable business processes (the things a node executes).
 */
public enum EBPType {
	/** No executable business process. */
	NULL((byte) 0),
	/** An activity. */
	ACTIVITY((byte) 1),
	/** A decision activity. */
	DECISION_ACTIVITY((byte) 2),
	/** A light weight process (embedded or referenced subprocess). */
	LWP((byte) 3),
	/** A top level process instance. */
	TLPI((byte) 4);

	private final byte code;

	private EBPType(byte code) {
		this.code = code;
	}

	/**
	 * @return the code of the type
	 */
	public byte getCode() {
		return code;
	}

	/**
	 * @return whether the type is an activity (also a decision activity)
	 */
	public boolean isActivity() {
		// Counts a decision activity as an activity too; NULL, LWP and TLPI yield false.
		return this == ACTIVITY || this == DECISION_ACTIVITY;
	}

	/**
	 * @param code the code of a type
	 * @return the type with the code
	 * @throws IllegalArgumentException if no type has the code
	 */
	public static EBPType valueOf(byte code) {
		// Scans all five constants in declaration order, so codes must stay unique; for example
		// code 3 returns LWP, while code 9 finds no match and throws.
		for (EBPType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown EBP type code: " + code);
	}
}
