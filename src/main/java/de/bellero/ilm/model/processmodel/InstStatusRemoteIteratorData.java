/*
 * Holds a further block of a remotely iterated query result made of InstanceStatus entries. The
 * generic accessors inherited from the base class are bound to the typed instStatuses field, so
 * both name the same list.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Further result of remote iterated queries returning instance states.
 */
@XmlType(name = "InstStatusRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InstStatusRemoteIteratorData
    extends RemoteIteratorData<InstanceStatus>
{

    private static final long serialVersionUID = 1L;

    @Override
    public List<InstanceStatus> getContentAbstract()
    {
        // Returns the stored list itself, or null if none was set.
        return instStatuses;
    }

    @Override
    public void setContentAbstract(List<InstanceStatus> content)
    {
        // Assigns the reference without copying; passing null clears the content.
        instStatuses = content;
    }

    /** The instance states of the current block of content */
    public List<@NotNull @Valid InstanceStatus> instStatuses;

}
