/*
 * Attribute holding a Value object, which must be present and passes through recursive validation
 * with the attribute.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "ValueAttribute")
@XmlSeeAlso({})
public class ValueAttribute extends Attribute {

	private static final long serialVersionUID = 1L;

	@XmlElement(required = true)
	@NotNull
	@Valid
	public Value					value;
}
