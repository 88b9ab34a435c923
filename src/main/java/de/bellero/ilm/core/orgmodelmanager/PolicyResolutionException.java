/*
 * ILM exception that wraps an adept2 policy resolution exception by passing it to the IlmException
 * constructor.
 */
package de.bellero.ilm.core.orgmodelmanager;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Error delegating a {@link de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException}.
 * 
 */
@XmlType(name = "PolicyResolutionException")
@XmlSeeAlso(value = {

})
@JsonSubTypes(value = {

})
public class PolicyResolutionException
    extends
    IlmException
{

    private static final long serialVersionUID = 1L;

    // Creates the exception with no wrapped adept2 exception, so all state comes from the
    // IlmException defaults.
    public PolicyResolutionException()
    {
    }

    // The wrapped exception is marked non-null and is passed unchanged to IlmException.
    public PolicyResolutionException( @NotNull de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException pre )
    {
        super(pre);
    }

}
