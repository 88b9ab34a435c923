/*
 * Attribute carrying a TimeTrigger, required and validated in depth. A TimedProcessTrigger placed
 * here must therefore also have its template and a non-blank onRule.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "TimeTriggerAttribute")
@XmlSeeAlso({})
public class TimeTriggerAttribute extends Attribute {
	private static final long	serialVersionUID	= 1L;

	@XmlElement(required = true)
	@NotNull
	@Valid
	public TimeTrigger			timeTrigger;
}
