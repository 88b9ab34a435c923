package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Further result of remote iterated queries returning instance ID pairs.
 *
 */
@XmlType(name = "InstIdPairRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InstIdPairRemoteIteratorData
    extends RemoteIteratorData<InstIdPair>
{

    // Kept fixed so serialized iterator blocks stay readable.
    private static final long serialVersionUID = 1L;

    @Override
    public List<InstIdPair> getContentAbstract()
    {
        // Returns the field directly, with no copy; null if unset.
        return instIdPairs;
    }

    @Override
    public void setContentAbstract(List<InstIdPair> content)
    {
        // Keeps the caller's list by reference. Null elements are caught only by Bean Validation
        // of instIdPairs, not here.
        instIdPairs = content;
    }

    /** The instance ID pairs of the current block of content */
    public List<@NotNull @Valid InstIdPair> instIdPairs;

}
