/*
 * Attribute that groups further attributes. It records a non-blank inner type class name and an
 * inheritance mode of the nested ListInheritance type from another package.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "AttributeList")
@XmlSeeAlso({})
public class AttributeList extends Attribute {

	private static final long		serialVersionUID	= 1L;

	@XmlElement(required = true)
	@NotBlank
	public String					innerTypeClass;

	@XmlElement(required = true)
	@NotNull
	public de.bellero.adept2.model.resourcemodel.AttributeList.ListInheritance	inheritance;

	// Every element must be non-null and is validated recursively. The list itself may be null or
	// empty.
	public List<@NotNull @Valid Attribute>	attributes;
}
