/*
 * Wraps an ADEPT2 InvalidDataTypeException as an ILM exception, copying the parameter name,
 * instance ID, data element ID and the actual and expected data types into public fields.
 */
package de.bellero.ilm.model.datamanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.util.IlmException;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InvalidDataTypeException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InvalidDataTypeException extends IlmException
	{

	private static final long			serialVersionUID	= 1L;

	public String						paramName;

	public UUID							instId;

	public Integer						deId;

	public ProcessConstants.AdeptDataType	actDataType;

	public ProcessConstants.AdeptDataType	expDataType;

	// Leaves all fields null and, unlike the copy constructor, passes no source exception to
	// IlmException.
	public InvalidDataTypeException()
		{
		}

	public InvalidDataTypeException(@NotNull de.bellero.adept2.model.datamanagement.InvalidDataTypeException idte)
		{
		super(idte);
		this.paramName = idte.getParameterName();
		this.instId = idte.getInstanceID();
		// The data element ID is copied as is, with no sentinel mapping to null.
		this.deId = idte.getDataElementID();
		this.actDataType = idte.getActualDataType();
		this.expDataType = idte.getExpectedDataType();
		}

	}
