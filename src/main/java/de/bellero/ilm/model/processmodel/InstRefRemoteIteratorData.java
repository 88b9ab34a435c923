/*
 * Holds a further block of a remotely iterated query result made of InstanceReference elements.
 * Its generic accessors and the typed instRefs field are one storage slot, so setting content
 * through either route replaces what the other returns.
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
 * Further result of remote iterated queries returning instance references.
 *
 */
@XmlType(name = "InstRefRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InstRefRemoteIteratorData
    extends RemoteIteratorData<InstanceReference>
{

    private static final long serialVersionUID = 1L;

    @Override
    public List<InstanceReference> getContentAbstract()
    {
        // Returns the stored list itself, or null if none was set.
        return instRefs;
    }

    @Override
    public void setContentAbstract(List<InstanceReference> content)
    {
        // No copy is made; the caller's list becomes the content.
        instRefs = content;
    }

    /** The instance references of the current block of content */
    public List<@NotNull @Valid InstanceReference> instRefs;

}
