package de.bellero.ilm.util;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Exception indicating that the class of a provided parameter for an invoked method does not match the expected class.
 *
 */
@XmlType(name = "ParameterTypeException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class ParameterTypeException extends ParameterException {
	// Unlike the inherited fields, providedClassName is not marked required and may be null.
	private static final long serialVersionUID = 1L;

	/** Provided class name */
	public String providedClassName;

}
