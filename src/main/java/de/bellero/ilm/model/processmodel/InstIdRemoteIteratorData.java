package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Further result of remote iterated queries returning instance IDs.
 *
 */
@XmlType(name = "InstIdRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InstIdRemoteIteratorData
    extends RemoteIteratorData<UUID>
{

    // Kept fixed so serialized iterator blocks stay readable.
    private static final long serialVersionUID = 1L;

    @Override
    public List<UUID> getContentAbstract()
    {
        // Returns the shared field, not a copy; null if unset.
        return instIds;
    }

    @Override
    public void setContentAbstract(List<UUID> content)
    {
        // Keeps the reference as given. The UUID elements carry no constraints, so null entries
        // pass validation.
        instIds = content;
    }

    /** The instance IDs of the current block of content */
    public List<UUID> instIds;

}
