package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Initial result of remote iterated queries returning instance ID pairs.
 *
 */
@XmlType(name = "InstIdPairInitialRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InstIdPairInitialRemoteIteratorData
    extends InitialRemoteIteratorData<InstIdPair>
{

    // Kept fixed so serialized iterator blocks stay readable.
    private static final long serialVersionUID = 1L;

    @Override
    public List<InstIdPair> getContentAbstract()
    {
        // Hands out the field itself, which is null if no block was set.
        return instIdPairs;
    }

    @Override
    public void setContentAbstract(List<InstIdPair> content)
    {
        // Stores the caller's list without copying. The NotNull and Valid element constraints on
        // instIdPairs are only checked when a validator runs.
        instIdPairs = content;
    }

    /** The instance ID pairs of the current block of content */
    public List<@NotNull @Valid InstIdPair> instIdPairs;

}
