/*
 * Holds the fixed values shared by the activity model: characters barred from parameter and
 * configuration names, the kinds of data access and their groupings, the entities an activity
 * attribute can come from, the attributes that may be overridden locally, and the test modes. The
 * AccessType helpers split the four access kinds along two axes, activity versus system and read
 * versus write, so callers can test or iterate one group without naming the constants.
 */
package de.bellero.adept2.model.globals;

/**
 * Activity constants
 *
 * Gathers the constants concerning activities, their parameters and the activity model.
 */
public class ActivityConstants {

	/**
	 * Characters that must not occur in the names of parameters and configuration entries, since
	 * the names are used as keys in hierarchical configurations and paths.
	 */
	public static final char[] DISALLOWED_NAME_CHARACTERS = { '.', '/', '@', '[', ']' };

	/**
	 * The kinds of access of a node or an activity to a data element or parameter.
	 */
	public enum AccessType {
		/** Reading access of the activity. */
		READ,
		/** Writing access of the activity. */
		WRITE,
		/** Reading access of the system (e.g. for the staff assignment rule). */
		SYSTEM_READ,
		/** Writing access of the system. */
		SYSTEM_WRITE;

		/**
		 * @return the access types that belong to the activity itself
		 */
		public static AccessType[] activityRelatedValues() {
			// Builds a new array on every call, so a caller may sort or overwrite the result
			// without changing what later callers get.
			return new AccessType[] { READ, WRITE };
		}

		/**
		 * @return the access types that belong to the system
		 */
		public static AccessType[] systemRelatedValues() {
			return new AccessType[] { SYSTEM_READ, SYSTEM_WRITE };
		}

		/**
		 * @return the access types that read data in the data flow
		 */
		public static AccessType[] dataFlowReadAccess() {
			// Pairs the activity and system kinds of one direction: a data flow read is either
			// READ or SYSTEM_READ, whoever performs it.
			return new AccessType[] { READ, SYSTEM_READ };
		}

		/**
		 * @return the access types that write data in the data flow
		 */
		public static AccessType[] dataFlowWriteAccess() {
			return new AccessType[] { WRITE, SYSTEM_WRITE };
		}

		/**
		 * @param accessType the access type to test
		 * @return whether the access type belongs to the activity
		 */
		public static boolean isActivityRelatedValue(AccessType accessType) {
			// Compares enum constants by identity; null matches neither and yields false, as does
			// any system kind.
			return accessType == READ || accessType == WRITE;
		}

		/**
		 * @param accessType the access type to test
		 * @return whether the access type belongs to the system
		 */
		public static boolean isSystemRelatedValue(AccessType accessType) {
			return accessType == SYSTEM_READ || accessType == SYSTEM_WRITE;
		}
	}

	/**
	 * The entities of the activity model an attribute of an activity can stem from.
	 */
	public enum ActivityModelEntityType {
		/** The activity template definition. */
		ATD,
		/** The operation. */
		OPERATION,
		/** The executable component description. */
		ECD
	}

	/**
	 * The attributes of an activity that may be overridden locally.
	 */
	public enum LocallyOverrideableActivityAttribute {
		DESCRIPTION,
		ICON_ID,
		IMPLEMENTATION_CLASS,
		SYSTEM_COMPONENT,
		GUI_CONTEXT_ID,
		EXECUTION_CONTROL_PROPERTIES,
		SUPPORTS_VIEW_ONLY,
		SUPPORTS_TEST_EXECUTION,
		CLASS_LOADER_USAGE
	}

	/**
	 * The test modes of an operation.
	 */
	public enum TestMode {
		/** The test is signalled by a flag. */
		TEST_FLAG
	}
}
