package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Further result of remote iterated queries returning full instance
 * definitions.
 *
 */
@XmlType(name = "InstRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InstRemoteIteratorData
    extends RemoteIteratorData<Instance>
{

    // Kept fixed so serialized iterator blocks stay readable.
    private static final long serialVersionUID = 1L;

    @Override
    public List<Instance> getContentAbstract()
    {
        // Returns the shared field, not a copy; null if unset.
        return insts;
    }

    @Override
    public void setContentAbstract(List<Instance> content)
    {
        // Stores the list by reference. Null or invalid Instance elements are rejected only when
        // Bean Validation runs on insts.
        insts = content;
    }

    /** The instances of the current block of content */
    public List<@NotNull @Valid Instance> insts;

}
