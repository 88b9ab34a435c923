/*
 * TimeTrigger that also carries template, started instances and on and off rule fields matching
 * those of ProcessStartRef and ProcessTrigger. They are declared here because this class extends
 * TimeTrigger rather than ProcessStartRef.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "TimedProcessTrigger")
@XmlSeeAlso({})
public class TimedProcessTrigger extends TimeTrigger {

	private static final long	serialVersionUID	= 1L;

	@XmlElement(required = true)
	@NotNull
	@Valid
	public ProcessTemplateRef	template;

	// Optional list; each entry must be a non-null UUID.
	public List<@NotNull UUID>	startedInsts;

	@XmlElement(required = true)
	@NotBlank
	public String				onRule;

	public String				offRule;
}
