/*
 * Carries an authentication failure through XML and JSON as an IlmException, with two required
 * flags copied from the platform exception it wraps. The no-argument constructor leaves both flags
 * null, so deserializers must fill them.
 */
package de.bellero.ilm.base.security;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(
		name = "AuthenticationException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class AuthenticationException extends IlmException {

	private static final long serialVersionUID = 1L;

	/**
	 * Shows if a possible attack is suspected.
	 */
	@NotNull
	@XmlElement(required = true)
	public Boolean possibleAttack;

	/**
	 * Shows if counter measures are required or not.
	 */
	@NotNull
	@XmlElement(required = true)
	public Boolean countMeasReq;


	public AuthenticationException() {
		// for JSON
	}


	// ae is dereferenced right away, so a null argument fails here.
	public AuthenticationException(@NotNull de.bellero.adept2.base.security.AuthenticationException ae) {
		super(ae);
		possibleAttack = ae.isPossibleAttack();
		countMeasReq = ae.counterMeasuresRequired();
	}


}
