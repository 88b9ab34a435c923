/*
 * ILM exception that wraps an adept2 org-model exception by passing it to the IlmException
 * constructor.
 */
package de.bellero.ilm.core.orgmodelmanager;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Error delegating a {@link de.bellero.adept2.core.orgmodelmanager.OrgModelException}.
 * 
 */
@XmlType(name = "OrgModelException")
@XmlSeeAlso(value = {

})
@JsonSubTypes(value = {

})
public class OrgModelException
    extends
    IlmException
{

    private static final long serialVersionUID = 1L;

    // Creates the exception without a wrapped adept2 exception, leaving every state to the
    // IlmException defaults.
    public OrgModelException()
    {
    }

    // The wrapped exception is marked non-null and is handed unchanged to IlmException.
    public OrgModelException( @NotNull de.bellero.adept2.core.orgmodelmanager.OrgModelException ome )
    {
        super(ome);
    }

}
