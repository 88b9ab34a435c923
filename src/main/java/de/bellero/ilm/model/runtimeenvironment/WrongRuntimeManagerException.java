/*
 * Mirrors an ADEPT WrongRuntimeManagerException as an ILM exception that XML and JSON can bind.
 * The converting constructor hands the ADEPT exception to the IlmException constructor first. It
 * then converts the EBP instance reference with the process model Transformation. Finally it turns
 * the expected runtime manager URIs into a list.
 */
package de.bellero.ilm.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.IlmException;

import java.net.URI;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="WrongRuntimeManagerException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class WrongRuntimeManagerException extends IlmException
{
    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The EBP instance reference. */
    @NotNull
    @XmlElement(required=true)
    @Valid
    public EbpInstanceReference ebpInstRef;

    /** The expected runtime manager URIs. */
    public List<@NotNull URI> expRuntimeMgr;

    /** Default constructor. */
    public WrongRuntimeManagerException() {}

    /**
     * Creates an ILM WrongRuntimeManagerException from an ADEPT WrongRuntimeManagerException.
     *
     * @param wrme
     *            an ADEPT WrongRuntimeManagerException.
     */
    public WrongRuntimeManagerException(@NotNull de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException wrme)
    {
        // Java requires the superclass constructor to run before this class's fields are assigned.
        super(wrme);
        this.ebpInstRef = de.bellero.ilm.model.processmodel.Transformation.toIlm(wrme.getEBPInstanceReference());
        // Unlike ebpInstRef, expRuntimeMgr carries no @NotNull, so validation accepts the list
        // when it is absent. Only its elements must be non-null URIs.
        this.expRuntimeMgr = ObjectTools.transformNullSafe(wrme.getExpectedRuntimeManager(), ArrayTools::toList);
    }
}
