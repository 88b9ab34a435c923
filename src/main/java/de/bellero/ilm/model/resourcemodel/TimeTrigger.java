/*
 * Describes a trigger time: a required zoned date-time, an optional period string and a required
 * relToPrevStart flag. It is concrete and also the base of TimedProcessTrigger. That subtype adds
 * process-start fields and is registered for Jackson's deduction and for JAXB.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.time.ZonedDateTime;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes(@JsonSubTypes.Type(TimedProcessTrigger.class))
@XmlType(name = "TimeTrigger")
@XmlSeeAlso(TimedProcessTrigger.class)
public class TimeTrigger implements Serializable {

	private static final long	serialVersionUID	= 1L;

	@Size(min = 1)
	public String				subClass			= getClass().getSimpleName();

	@XmlElement(required = true)
	@NotNull
	public ZonedDateTime		date;

	/**
	 * Optional and unconstrained; its format is not checked here.
	 */
	public String				period;

	/**
	 * Boxed Boolean, so a missing value stays null and NotNull can reject it.
	 */
	@XmlElement(required = true)
	@NotNull
	public Boolean				relToPrevStart;
}
