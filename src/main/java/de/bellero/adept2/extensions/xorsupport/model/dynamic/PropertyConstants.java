/*
 * Configuration keys for a decision activity's failing IDs, its bytecode and its XML.
 */
package de.bellero.adept2.extensions.xorsupport.model.dynamic;

public class PropertyConstants
{
	public static final String FAIL_DECISION_IDS = "FAIL_DECISION_IDS";

	public static final String DECISION_BYTECODE = "DECISION_BYTECODE";

	public static final String DECISION_XML = "DECISION_XML";
}
