package de.bellero.ilm.base.sessionmanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * agentName and orgPosName must be non-blank when validated; userSessionId may be null. orgPosId
 * is inherited.
 */
@XmlType(
		name = "QualifiedAgent")
@XmlSeeAlso({})
@JsonSubTypes({})
public class QualifiedAgent extends QualifiedAgentIds {

	private static final long serialVersionUID = 1L;

	/**
	 * The agent's user name.
	 */
	@NotBlank
	@XmlElement(required = true)
	public String agentName;

	/**
	 * The name of the corresponding orgPos.
	 */
	@NotBlank
	@XmlElement(required = true)
	public String orgPosName;

	/**
	 * An optional session ID associated with this particular agent.
	 */
	public String userSessionId;

}
