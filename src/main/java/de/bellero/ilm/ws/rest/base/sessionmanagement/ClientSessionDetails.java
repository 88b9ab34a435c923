/*
 * Carries one client session as exchanged over REST: the agent, the token, the caller URIs and
 * additional attributes, all held in public fields. Validation constraints cover the agent
 * (cascaded), the token, each list element and each map key.
 */
package de.bellero.ilm.ws.rest.base.sessionmanagement;

import de.bellero.ilm.base.sessionmanagement.RichAgent;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * REST variant of {@link de.bellero.ilm.base.sessionmanagement.ClientSessionDetails}: the token is
 * the Base64-URL-encoded (RFC 4648, table 2) string as sent in the header or cookie
 * "x-AF-Security-Token".
 */
@XmlType(
		name = "RestClientSessionDetails")
public class ClientSessionDetails implements Serializable {

	/**
	 * A fixed serialization version: if the fields change incompatibly, only changing this number
	 * makes Java reject older serialized forms with an InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * This is the actor that is represented by this client session.
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public RichAgent agent;

	/**
	 * The Base64-URL-encoded token identifying this client session.
	 */
	@NotBlank
	@XmlElement(required = true)
	public String token;

	/**
	 * This is the list of service URIs from which the calls for this client session originate.
	 */
	public List<@NotNull URI> callerUris;

	/**
	 * The caller URI the client authenticated with, as also set in the cookie "x-AF-Caller-URI".
	 */
	public URI callerUri;

	/**
	 * A map of additional attributes of the session.
	 */
	@XmlElementWrapper(
			nillable = true)
	public Map<@NotBlank String, String> addAttributes;

}
