package de.bellero.ilm.model.common;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Extends the {@link StringRemoteIteratorData} to provide the name (qualifier for a User Defined Type (UDT)) the String belongs to.
 */
@XmlType(name="InitialStringRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InitialStringRemoteIteratorData extends StringRemoteIteratorData
{
	// ServerStreamStringHandler.init returns this type for the first chunk, and getNext returns
	// the plain parent type. udtName may be null.
	private static final long serialVersionUID = 1L;
	/**
	 * The name of the User Defined Type (UDT).
	 */
	public String udtName;
}
