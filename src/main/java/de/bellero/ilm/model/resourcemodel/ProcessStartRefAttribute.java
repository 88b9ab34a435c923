/*
 * Attribute wrapping a ProcessStartRef that is required and validated in depth. A ProcessTrigger
 * placed here is therefore also checked for its non-blank onRule.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "ProcessStartRefAttribute")
@XmlSeeAlso({})
public class ProcessStartRefAttribute extends Attribute {
	private static final long	serialVersionUID	= 1L;

	@XmlElement(required = true)
	@NotNull
	@Valid
	public ProcessStartRef		procRef;
}
