package de.bellero.ilm.util;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Super-type for several exceptions regarding an invoked methods parameters.
 *
 */
@XmlType(name = "ParameterException")
@XmlSeeAlso({ ParameterMissingException.class, ParameterTypeException.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass")
@JsonSubTypes(value = { @JsonSubTypes.Type(ParameterMissingException.class),
		@JsonSubTypes.Type(ParameterTypeException.class) })
public class ParameterException extends IlmException {
	// Jackson takes the subtype name from the existing "subClass" property. A new subclass must be
	// listed in both XmlSeeAlso and JsonSubTypes to be serialised as itself.
	public static final String LOCATION_OPERATION = "operation";

	// Every field here is required, and location holds LOCATION_OPERATION or another category.
	private static final long serialVersionUID = 1L;

	/** Name (=key) of the parameter in question */
	@NotNull
	@XmlElement(required = true)
	public String name;

	/** Expected class name */
	@NotNull
	@XmlElement(required = true)
	public String expectedClassName;

	/** The location category of the parameter (<code>"operation"</code>, ...) */
	@NotNull
	@XmlElement(required = true)
	public String location;

}
