package de.bellero.ilm.base.sessionmanagement;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * An agent as a human user of the system with the additional information beyond the qualified agent, see
 * {@link de.bellero.adept2.base.sessionmanagement.RichAgent}. agent and langTag are required; name and mail address
 * may be empty.
 */
@XmlType(
		name = "RichAgent")
public class RichAgent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The qualified agent.
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public QualifiedAgent agent;

	/**
	 * The name of the user that is readable by humans.
	 */
	public String userReadableName;

	/**
	 * The mail address of the user.
	 */
	public String mailAddress;

	/**
	 * The preferred locale of the user as IETF BCP 47 language tag, e.g. "en-US".
	 */
	@NotBlank
	@XmlElement(required = true)
	public String langTag;

	/**
	 * Further attributes of the agent, sorted by name.
	 */
	@XmlElementWrapper(
			nillable = true)
	public Map<@NotBlank String, String> additionalAttributes;
}
