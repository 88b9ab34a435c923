package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.time.Instant;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class provides the status of an instance in terms of migration and
 * execution status, respectively.
 * 
 */
@XmlType(name = "InstanceStatus")
public class InstanceStatus
    implements Serializable
{

    /**
     * Kept constant for Java serialization compatibility. Only executionStatusDate is required;
     * migrationStatusDate and both comments may be null. These rules are checked only when a
     * validator runs.
     */
    private static final long serialVersionUID = 1L;

    /** ID of instance */
    @NotNull
    @XmlElement(required = true)
    public UUID instId;

    /** The current migration status */
    @NotNull
    @XmlElement(required = true)
    public ProcessConstants.InstanceMigrationStatus migrationStatus;

    /**
     * The date of the last update of {@link #migrationStatus}. This is not set by
     * the ILM itself but by other components.
     */
    public Instant migrationStatusDate;

    /**
     * A comment for {@link #migrationStatus}. This is not set by the ILM itself but
     * by other components.
     */
    public String migrationStatusComment;

    /** The current execution status */
    @NotNull
    @XmlElement(required = true)
    public ProcessConstants.InstanceExecutionStatus executionStatus;

    /**
     * The date of the last update of {@link #executionStatus}. This is not
     * set by the ILM itself but by other components.
     */
    @NotNull
    @XmlElement(required = true)
    public Instant executionStatusDate;

    /**
     * A comment for {@link #executionStatus}. This is not set by the ILM itself but
     * by other components.
     */
    public String executionStatusComment;

}
