package de.bellero.ilm.base.sessionmanagement;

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
 * agent and token are required; callerUris may be null but has no null entries. Keys of
 * addAttributes must be non-blank, values may be null, and a null map may be written as nil.
 */
@XmlType(
		name = "ClientSessionDetails")
public class ClientSessionDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the actor that is represented by this client session.
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public RichAgent agent;

	/**
	 * The token identifying this client session.
	 */
	@NotNull
	@XmlElement(required = true)
	public byte[] token;

	/**
	 * This is the list of service URIs from which the calls for this client session originate.
	 */
	public List<@NotNull URI> callerUris;

	/**
	 * A map of additional attributes of the session.
	 */
	@XmlElementWrapper(
			nillable = true)
	public Map<@NotBlank String, String> addAttributes;

}
