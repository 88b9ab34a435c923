/*
 * Attribute that refers to another resource by the string resRef. resRef must be non-null and hold
 * at least one non-whitespace character.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "ResourceRefAttribute")
@XmlSeeAlso({})
public class ResourceRefAttribute extends Attribute {
	private static final long	serialVersionUID	= 1L;

	@XmlElement(required = true)
	@NotBlank
	@Valid
	public String				resRef;
}
