/*
 * Transports a password policy violation as an IlmException, carrying the violated rule in
 * problem. Jackson uses the empty constructor and fills problem from the payload, while the
 * converting constructor copies getProblem() after passing ppe to the superclass.
 */
package de.bellero.ilm.base.security;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(
		name = "PasswordPolicyException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class PasswordPolicyException extends IlmException {

	private static final long serialVersionUID = 1L;

	/**
	 * Shows the problem which was violated by the change request.
	 */
	public String problem;


	public PasswordPolicyException() {
		// for JSON
	}


	public PasswordPolicyException(@NotNull de.bellero.adept2.base.security.PasswordPolicyException ppe) {
		super(ppe);
		problem = ppe.getProblem();
	}


}
