package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Initial result of remote iterated queries returning instance IDs.
 *
 */
@XmlType(name = "InstIdInitialRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InstIdInitialRemoteIteratorData
    extends InitialRemoteIteratorData<UUID>
{

    // Kept fixed for Java serialization compatibility of the transferred blocks.
    private static final long serialVersionUID = 1L;

    /**
     * Gets the {@code RemoteIterator}'s content as the actual content instead of
     * the generic one. This is only used to streamline (de-)serialization and
     * should not be called publicly.
     * 
     * @return The content of this {@code RemoteIterator} as list of {@code T}
     *         elements
     */
    @Override
    public List<UUID> getContentAbstract()
    {
        // Returns the field itself, not a copy, so callers share the list. It is null until
        // content is set.
        return instIds;
    }

    @Override
    public void setContentAbstract(List<UUID> content)
    {
        // Keeps the given reference as is, so null or later changes by the caller show up in
        // instIds.
        instIds = content;
    }

    /** The instance IDs of the current block of content */
    public List<UUID> instIds;

}
