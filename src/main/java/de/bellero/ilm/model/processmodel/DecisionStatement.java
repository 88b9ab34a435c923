/*
 * Carries the id, label and statement text of one decision statement, with their localised
 * variants and user attributes, bound to JSON and XML.
 */
package de.bellero.ilm.model.processmodel;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DecisionStatement")
public class DecisionStatement implements Serializable
{
	private static final long serialVersionUID = 1L;

	@NotNull @XmlElement(required = true) public Long id;
	@NotNull @XmlElement(required = true) public String label;
	/**
	 * Localised variants need non-blank keys and non-empty texts, and null maps are written as nil
	 * elements in XML. The same holds for locStatement and userAttributes, except that
	 * userAttributes values need only be non-null.
	 */
	@XmlElementWrapper(nillable = true) public Map<@NotBlank String, @NotEmpty String> locLabel;
	@NotNull @XmlElement(required = true) public String statement;
	@XmlElementWrapper(nillable = true) public Map<@NotBlank String, @NotEmpty String> locStatement;
	@XmlElementWrapper(nillable = true) public Map<@NotBlank String, @NotNull String> userAttributes;
}
