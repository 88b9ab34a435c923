package de.bellero.ilm.util;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Must also be listed in the subtypes of IlmException, or it cannot be deserialised through that
 * type.
 */
@XmlType(name = "DataSourceException")
@XmlSeeAlso({})
@JsonSubTypes(value = {})
public class DataSourceException extends IlmException
{
	private static final long serialVersionUID = 1L;

	public DataSourceException()
	{
		// ease serialisation & deserialisation
	}

	/**
	 * Transforms a given {@link de.bellero.adept2.util.DataSourceException DataSourceException}
	 * into an instance of this class.
	 *
	 * @param dse the original data source exception
	 */
	public DataSourceException(@NotNull de.bellero.adept2.util.DataSourceException dse)
	{
		// Copies the message, the cause and the stack trace of the given exception; the exception
		// object itself is not kept.
		super(dse);
	}
}
