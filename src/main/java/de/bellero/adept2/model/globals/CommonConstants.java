/*
 * Defines the UUID for objects not yet stored and the identifier of priority data elements, and
 * registers the latter with SystemIdentifier when the class is initialised.
 */
package de.bellero.adept2.model.globals;

import java.util.UUID;

/**
 * Common constants
 *
 * Gathers constants used by all parts of the model. Loading this class registers its identifiers
 * with SystemIdentifier.
 */
public class CommonConstants {

	/**
	 * ID used for objects that do not exist (yet), e.g. a template that has not been stored.
	 */
	public static final UUID UUID_NOT_EXISTING = new UUID(Long.MIN_VALUE, 0x8000000000000000L);

	/**
	 * Identifier of data elements that hold the priority of a process or an activity.
	 */
	public static final UUID IDENTIFIER_ID_PRIORITY = new UUID(-1L, 0x0080000000000100L);

	/**
	 * Registers the system identifiers.
	 */
	static {
		// Runs once, at class initialisation; the UUID fields are not compile-time constants, so
		// reading either of them triggers this registration.
		SystemIdentifier.register(IDENTIFIER_ID_PRIORITY, "de.bellero.common.Priority", "");
	}
}
