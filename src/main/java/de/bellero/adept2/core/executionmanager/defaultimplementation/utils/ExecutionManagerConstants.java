/*
 * Shared integer constants: ID 1 for EM_AGENT_ID and EM_ORG_POSITION_ID, and Integer.MIN_VALUE as
 * the marker for an agent or org position ID that is not set.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.utils;

public class ExecutionManagerConstants {
	public static final int EM_AGENT_ID = 1;
	public static final int EM_ORG_POSITION_ID = 1;
	
	public static final int AGENT_ID_NOT_SET = Integer.MIN_VALUE;
	public static final int ORG_POSITION_ID_NOT_SET = Integer.MIN_VALUE;
}
