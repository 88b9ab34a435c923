/*
 * Holds a later batch of ExecutionContextResponse elements of a remote iteration. The abstract
 * content accessors of RemoteIteratorData map onto execConts.
 */
package de.bellero.ilm.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EcRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class EcRemoteIteratorData extends RemoteIteratorData<ExecutionContextResponse>
{
    private static final long serialVersionUID = 1L;

    public List<@NotNull @Valid ExecutionContextResponse> execConts;

    @Override
    public List<ExecutionContextResponse> getContentAbstract()
    {
        // Returns the stored list itself rather than a copy.
        return this.execConts;
    }

    @Override
    public void setContentAbstract(List<ExecutionContextResponse> content)
    {
        // Keeps the given reference, null included, without copying it.
        this.execConts = content;
    }
}
