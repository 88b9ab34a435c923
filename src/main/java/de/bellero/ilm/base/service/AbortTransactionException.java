/*
 * Wraps the platform's transaction-abort exception for XML and JSON, converting its session into
 * this layer's Session type. The converting constructor passes ate to the superclass and then maps
 * getSession() through the session-management transformation; the empty constructor leaves session
 * null for deserializers despite @NotNull.
 */
package de.bellero.ilm.base.service;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.base.sessionmanagement.Session;
import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(
		name = "AbortTransactionException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class AbortTransactionException extends IlmException {

	private static final long serialVersionUID = 1L;

	/**
	 * the session which was aborted
	 */
	@NotNull
	@XmlElement(required = true)
	public Session session;


	public AbortTransactionException() {
		// for JSON
	}


	public AbortTransactionException(@NotNull de.bellero.adept2.base.service.AbortTransactionException ate) {
		super(ate);
		session = de.bellero.ilm.base.sessionmanagement.Transformation.toIlmSession(ate.getSession());
	}

}
