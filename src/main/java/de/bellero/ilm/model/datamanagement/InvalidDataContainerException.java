/*
 * Carries the details of an ADEPT2 InvalidDataContainerException as an ILM exception with public,
 * serialisable fields. The copy constructor converts a source exception. The no-argument
 * constructor leaves these fields null; toIlm in the datamanagement Transformation uses it and
 * sets the message itself.
 */
package de.bellero.ilm.model.datamanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.util.IlmException;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** ILM form of an ADEPT2 invalid data container exception. */
@XmlType(name = "InvalidDataContainerException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InvalidDataContainerException extends IlmException
	{

	private static final long	serialVersionUID	= 1L;

	public String				invalidParamName;

	public UUID					instId;

	public Integer				nodeId;

	public Integer				nodeIteration;

	public InvalidDataContainerException()
		{
		super();
		}

	public InvalidDataContainerException(@NotNull de.bellero.adept2.model.datamanagement.InvalidDataContainerException idce)
		{
		super(idce);
		this.invalidParamName = idce.getInvalidParameterName();
		this.instId = idce.getInstanceID();
		// Integer.MIN_VALUE from the source marks a missing node ID or iteration and is turned
		// into null here, and the same rule applies to nodeIteration below.
		this.nodeId = Integer.MIN_VALUE != idce.getNodeID() ? idce.getNodeID() : null;
		this.nodeIteration = Integer.MIN_VALUE != idce.getNodeIteration() ? idce.getNodeIteration() : null;
		}
	}
