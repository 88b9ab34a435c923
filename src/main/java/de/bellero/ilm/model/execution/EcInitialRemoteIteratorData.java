/*
 * Holds the first batch of ExecutionContextResponse elements of a remote iteration. The generic
 * content accessors of InitialRemoteIteratorData read and write the execConts field.
 */
package de.bellero.ilm.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EcInitialRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class EcInitialRemoteIteratorData extends InitialRemoteIteratorData<ExecutionContextResponse>
{
    private static final long serialVersionUID = 1L;

    public List<@NotNull @Valid ExecutionContextResponse> execConts;

    @Override
    public List<ExecutionContextResponse> getContentAbstract()
    {
        // Returns the field itself, so changes to the returned list change this object.
        return this.execConts;
    }

    @Override
    public void setContentAbstract(List<ExecutionContextResponse> content)
    {
        // Stores the given reference unchanged; null is accepted and clears the content.
        this.execConts = content;
    }
}
