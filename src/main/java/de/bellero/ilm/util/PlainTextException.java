/*
 * Holds two texts: message goes to the IlmException constructor, while excpMessage is kept in its
 * own public final field, fixed once constructed.
 */
package de.bellero.ilm.util;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PlainTextException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class PlainTextException extends IlmException {

	private static final long serialVersionUID = 1L;

	public final String excpMessage;

	public PlainTextException(String message, String excpMessage) {
		super(message);
		this.excpMessage = excpMessage;
	}

}
