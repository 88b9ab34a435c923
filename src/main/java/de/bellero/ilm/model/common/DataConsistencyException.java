package de.bellero.ilm.model.common;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents an {@link de.bellero.adept2.model.common.DataConsistencyException} for the serialisation via DRI.
 */
@XmlType(name="DataConsistencyException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class DataConsistencyException extends IlmException
{
	// XML clients see the type name DataSourceException, not this class name. The no-argument
	// constructor is for deserialisation; the other wraps the adept2 exception.
	private static final long serialVersionUID = 1L;
	
	/**
	 * De Serializing Constructor.
	 */
	public DataConsistencyException() {}
	
	/**
	 * Constructor for usage in DRI and conversion. 
	 * 
	 * @param dce the underlying exception.
	 */
	public DataConsistencyException(@NotNull de.bellero.adept2.model.common.DataConsistencyException dce) { super(dce); }
}
