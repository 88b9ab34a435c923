/*
 * Holds the first block of a remotely iterated query result made of InstanceReference elements.
 * The overridden generic accessors map the base class's abstract content onto the typed instRefs
 * field, so a caller using either one sees the same list.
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
 * Initial result of remote iterated queries returning instance references.
 *
 */
@XmlType(name = "InstRefInitialRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InstRefInitialRemoteIteratorData
    extends InitialRemoteIteratorData<InstanceReference>
{

    // Changing this value makes previously serialized streams fail to deserialize.
    private static final long serialVersionUID = 1L;

    @Override
    public List<InstanceReference> getContentAbstract()
    {
        // Null until a list is set.
        return instRefs;
    }

    @Override
    public void setContentAbstract(List<InstanceReference> content)
    {
        // Stores the given reference directly, so later edits by the caller show here.
        instRefs = content;
    }

    /** The instance references of the current block of content */
    public List<@NotNull @Valid InstanceReference> instRefs;

}
