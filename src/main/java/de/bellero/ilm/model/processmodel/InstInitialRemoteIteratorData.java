/*
 * Holds the first block of a remotely iterated query result whose elements are full Instance
 * objects. The generic content accessors of the base class read and write the typed insts field,
 * so both routes reach one list.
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
 * Initial result of remote iterated queries returning full instance
 * definitions.
 *
 */
@XmlType(name = "InstInitialRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InstInitialRemoteIteratorData
    extends InitialRemoteIteratorData<Instance>
{

    private static final long serialVersionUID = 1L;

    @Override
    public List<Instance> getContentAbstract()
    {
        // Returns the field itself, which is null until set.
        return insts;
    }

    @Override
    public void setContentAbstract(List<Instance> content)
    {
        // Keeps the caller's list object, not a copy.
        insts = content;
    }

    /** The instances of the current block of content */
    public List<@NotNull @Valid Instance> insts;

}
