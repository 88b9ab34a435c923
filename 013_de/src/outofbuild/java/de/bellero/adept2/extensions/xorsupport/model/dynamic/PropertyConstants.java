package de.bellero.adept2.extensions.xorsupport.model.dynamic;

/**
 * Static class that holds constants for the property map of decisionActivities.
 *
 */
public class PropertyConstants {
	/**
	 * Property key for the decision stored as bytecode
	 */
	public static final String DECISION_BYTECODE = "DECISION_BYTECODE";

	/**
	 * Property key for the XML source of the decision bytecode
	 */
	public static final String DECISION_XML = "DECISION_XML";
}
