/*
 * Carries one batch of work history entries for the generic remote iterator data type. The two
 * abstract content accessors read and write the public workHist list directly, so a list passed to
 * the setter is the same list the getter later returns.
 */
package de.bellero.ilm.core.logmanager.logs;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Container for {@link WorkHistoryEntry} elements.
 * 
 * @see RemoteIteratorData
 */
@XmlType(name = "WorkHistEntryRemoteIteratorData")
@XmlSeeAlso({})
@JsonSubTypes(value = {

})
public class WorkHistEntryRemoteIteratorData
    extends RemoteIteratorData<WorkHistoryEntry>
{

    private static final long             serialVersionUID = 1L;
    // The list may be null, but each element in it must be non-null, and each element is validated
    // in turn when this container is validated.
    public List<@NotNull @Valid WorkHistoryEntry> workHist;

    @Override
    public List<WorkHistoryEntry> getContentAbstract()
    {
        return this.workHist;
    }

    @Override
    public void setContentAbstract( List<WorkHistoryEntry> content )
    {
        this.workHist = content;
    }

}
