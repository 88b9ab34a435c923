package de.bellero.ilm.util;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Exception indicating that a required parameter for an invoked method is missing.
 *
 */
@XmlType(name = "ParameterMissingException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class ParameterMissingException extends ParameterException {
	// This adds no fields. The type alone says that the parameter given in name was absent.
	private static final long serialVersionUID = 1L;
}
