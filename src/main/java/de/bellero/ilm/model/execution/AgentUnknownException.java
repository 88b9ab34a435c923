/*
 * Turns an adept2 AgentUnknownException into a serialisable ILM exception. It converts the agent
 * with Transformation.toIlm and copies the runtime manager URIs into a list.
 */
package de.bellero.ilm.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.util.ArrayTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.util.IlmException;

import java.net.URI;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AgentUnknownException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class AgentUnknownException extends IlmException
{
    private static final long serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public QualifiedAgent agent;

    public List<@NotNull URI> runtimeMgr;

    // Leaves agent and runtimeMgr null, so validation fails on agent until it is set.
    public AgentUnknownException()
    {
    }

    public AgentUnknownException(@NotNull
    final de.bellero.adept2.model.execution.AgentUnknownException aue)
    {
        // Passes aue to the superclass first, so the inherited exception state is set before the
        // fields here.
        super(aue);
        this.agent = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(aue.getAgent());
        URI[] rtMgr = aue.getRuntimeManagerURIs();

        // A null array and an empty array both end as a null list, so runtimeMgr is never an empty
        // list.
        if(rtMgr != null && rtMgr.length > 0)
        {
            this.runtimeMgr = ArrayTools.toList(rtMgr);
        }
        else
        {
            this.runtimeMgr = null;
        }
    }

}
