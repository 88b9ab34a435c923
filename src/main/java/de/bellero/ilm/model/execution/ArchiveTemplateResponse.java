/*
 * Serialisable JAXB response carrying two optional remote-iterator descriptors, one for archived
 * template IDs and one for archived instance ID pairs. @Valid cascades Bean Validation into
 * whichever of them is present; a null one is not checked.
 */
package de.bellero.ilm.model.execution;

import de.bellero.ilm.model.processmodel.InstIdPairInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;

import java.io.Serializable;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/**
 * The result of archiving a template: remote iterators over the IDs of the archived templates and over the ID pairs of
 * the archived instances. Either may be <code>null</code>.
 */
@XmlType(name = "ArchiveTemplateResponse")
public class ArchiveTemplateResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The IDs of the archived templates */
    @Valid
    public TemplIdInitialRemoteIteratorData templIds;

    /** The instance and log IDs of the archived instances */
    @Valid
    public InstIdPairInitialRemoteIteratorData instIdPairs;

}
