/*
 * Points at the process template to start and lists the UUIDs of instances already started from
 * it. It is concrete and also the JSON and XML base of ProcessTrigger, which is registered for
 * Jackson's deduction and for JAXB. subClass records the runtime class name, so a ProcessTrigger
 * reports "ProcessTrigger".
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes(@JsonSubTypes.Type(ProcessTrigger.class))
@XmlType(name = "ProcessStartRef")
@XmlSeeAlso(ProcessTrigger.class)
public class ProcessStartRef implements Serializable {

	private static final long	serialVersionUID	= 1L;

	@Size(min = 1)
	public String				subClass			= getClass().getSimpleName();

	/**
	 * Validated recursively, so the chosen DirectTemplate or TemplFromProcessType must meet its
	 * own constraints.
	 */
	@XmlElement(required = true)
	@NotNull
	@Valid
	public ProcessTemplateRef	template;

	/**
	 * May be null or empty; only its elements must be non-null.
	 */
	public List<@NotNull UUID>	startedInsts;

}
