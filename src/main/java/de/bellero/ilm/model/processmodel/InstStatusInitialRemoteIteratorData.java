/*
 * Holds the first block of a remotely iterated query result made of InstanceStatus entries. The
 * base class's generic content accessors are overridden to read and write instStatuses, so generic
 * and typed access share one list.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Initial result of remote iterated queries returning instance states.
 */
@XmlType(name = "InstStatusInitialRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InstStatusInitialRemoteIteratorData
    extends InitialRemoteIteratorData<InstanceStatus>
{

    // Changing this value makes previously serialized streams fail to deserialize.
    private static final long serialVersionUID = 1L;

    @Override
    public List<InstanceStatus> getContentAbstract()
    {
        // Null until content is set.
        return instStatuses;
    }

    @Override
    public void setContentAbstract(List<InstanceStatus> content)
    {
        // Keeps the caller's list object, so its later changes stay visible.
        instStatuses = content;
    }

    /** The instance states of the current block of content */
    public List<@NotNull @Valid InstanceStatus> instStatuses;

}
