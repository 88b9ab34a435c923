/*
 * ProcessStartRef that adds rules. onRule is required and must contain a non-whitespace character,
 * while offRule is optional and unconstrained.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "ProcessTrigger")
@XmlSeeAlso({})
public class ProcessTrigger extends ProcessStartRef {

	private static final long	serialVersionUID	= 1L;

	@XmlElement(required = true)
	@NotBlank
	public String				onRule;

	public String				offRule;
}
