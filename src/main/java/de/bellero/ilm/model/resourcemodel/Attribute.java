/*
 * Abstract base for the named attributes a resource carries. The seven concrete kinds are
 * registered for JAXB through XmlSeeAlso and for Jackson's DEDUCTION typing. Under DEDUCTION, no
 * type id property is written and the subtype is picked from the properties present. Each instance
 * records its runtime class name in subClass. Validation requires a name that is not blank.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({@JsonSubTypes.Type(AttributeList.class), @JsonSubTypes.Type(PoiAttribute.class),
		@JsonSubTypes.Type(ProcessStartRefAttribute.class), @JsonSubTypes.Type(ResourceRefAttribute.class),
		@JsonSubTypes.Type(SensorAttribute.class), @JsonSubTypes.Type(TimeTriggerAttribute.class),
		@JsonSubTypes.Type(ValueAttribute.class)})
@XmlType(name = "Attribute")
@XmlSeeAlso({AttributeList.class, PoiAttribute.class, ProcessStartRefAttribute.class, ResourceRefAttribute.class,
		SensorAttribute.class, TimeTriggerAttribute.class, ValueAttribute.class})
public abstract class Attribute implements Serializable {

	private static final long	serialVersionUID	= 1L;

	// Set at construction to the runtime simple class name, for example "SensorAttribute" for a
	// SensorAttribute. Deserialization can overwrite it. Size(min = 1) rejects an empty string but
	// lets null pass.
	@Size(min = 1)
	public String				subClass			= getClass().getSimpleName();

	@XmlElement(required = true)
	@NotBlank
	public String				name;

	// Optional free-text description with no constraint, so null is allowed.
	public String				desc;
}
