package de.bellero.ilm.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A transfer of authority.
 */
@XmlType(name = "Delegation")
public class Delegation implements Serializable {

	/**
	 * Bean Validation rules: delegator is required, recipients must hold at least one non-null
	 * agent, and comment may be null.
	 */
	private static final long serialVersionUID = 1L;

	/** The delegating agent */
	@NotNull
	@XmlElement(required = true)
	public @Valid QualifiedAgent delegator;

	/** The agents the authority has been delegated to */
	@NotEmpty
	@XmlElement(required = true)
	public List<@NotNull @Valid QualifiedAgent> recipients;

	/** The comment noted at the delegation */
	public String comment;
}
