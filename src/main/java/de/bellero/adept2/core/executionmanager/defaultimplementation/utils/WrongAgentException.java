/*
 * Checked exception that carries two agents, the expected one and the caller, as public final
 * fields. It sets no message, so handlers read the fields for the details.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.utils;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

public class WrongAgentException extends Exception {
	private static final long serialVersionUID = 1614658418486762334L;
	
	public final QualifiedAgent expectedAgent;
	public final QualifiedAgent callerAgent;
	
	public WrongAgentException(QualifiedAgent expectedAgent, QualifiedAgent callerAgent) {
		super();
		
		this.expectedAgent = expectedAgent;
		this.callerAgent = callerAgent;
	}
}
