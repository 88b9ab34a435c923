package de.bellero.ilm.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The session context of a session that has a session identifier.
 */
@XmlType(name = "SimpleSessionContext")
@XmlSeeAlso({})
@JsonSubTypes({})
public class SimpleSessionContext extends IncompleteSessionContext
{
	// Only built when the source context has a session ID. The flags are boxed, so validation can
	// reject a missing value instead of silently reading false.
	private static final long serialVersionUID = 1L;

	/**
	 * The identifier of the session.
	 */
	@NotBlank
	@XmlElement(required = true)
	public String sessionId;

	/**
	 * Whether this session has been resumed.
	 */
	@NotNull
	@XmlElement(required = true)
	public Boolean resumed;

	/**
	 * The identifier of the savepoint of the session. May be null.
	 */
	public String savepoint;

	/**
	 * Whether this session is a test run.
	 */
	@NotNull
	@XmlElement(required = true)
	public Boolean testMode;

	/**
	 * Whether this session is a view-only run.
	 */
	@NotNull
	@XmlElement(required = true)
	public Boolean viewOnly;
}
