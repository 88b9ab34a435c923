package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.util.IlmException;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Exception describing a problem of an {@link Instance} being in an
 * invalid state, that is an operation is performed on this instance which is
 * not allowed in its current state.
 * 
 */
@XmlType(name = "InvalidInstanceStateException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InvalidInstanceStateException
    extends IlmException
{

    // Kept constant so serialized exceptions stay readable.
    private static final long serialVersionUID = 1L;

    /** The UUID of the {@link Instance} in the invalid state */
    @NotNull
    @XmlElement(required = true)
    public UUID instanceId;

    /**
     * The {@link ProcessConstants.InstanceExecutionStatus}
     * that the {@link Instance} is currently in
     */
    public ProcessConstants.InstanceExecutionStatus executionState;

    /**
     * The {@link ProcessConstants.InstanceMigrationStatus}
     * that the {@link Instance} is currently in
     */
    public ProcessConstants.InstanceMigrationStatus migrationState;

    /**
     * The descriptor of the state that prevented the execution.
     */
    @NotNull
    @XmlElement(required = true)
    public String preventingStatus;

    /**
     * Required no-argument default constructor
     */
    public InvalidInstanceStateException()
    {
        // Needed so JAXB and Jackson can create the exception before filling its public fields.
        // Until then all fields are null, including the required ones.
        super();
    }

    /**
     * Constructor
     * 
     * @param iise {@code adept2} exception to build upon
     */
    public InvalidInstanceStateException(@NotNull de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise)
    {
        // Hands the adept2 exception to IlmException before its state is copied into the fields
        // below.
        super(iise);
        // The state is copied into plain public fields so it travels as ordinary properties of
        // this exception.
        this.instanceId = iise.getInstanceID();
        this.executionState = iise.getInstanceExecutionStatus();
        this.migrationState = iise.getInstanceMigrationStatus();
        // preventingStatus is NotNull, so if the adept2 exception carries no preventing state,
        // this object fails validation.
        this.preventingStatus = iise.getPreventingState();
    }

}
