package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * This class provides the most important attributes of an instance for display
 * purposes. This class should be used instead of the full {@link Instance} if
 * only the attributes contained within this class are required to call a
 * service and the template information is not needed.
 * 
 */
@XmlType(name = "InstanceReference")
public class InstanceReference
    implements Serializable
{

    /**
     * Kept constant so earlier Java-serialized references stay readable. The field constraints
     * apply only when a Bean Validation validator runs. Unlike Instance, this class requires a
     * TemplateReference instead of a full template. It also requires execStatus, and it keeps only
     * the parent's UUID, where null marks a tree root.
     */
    private static final long serialVersionUID = 1L;

    /** The UUID of this instance in the ILM system */
    @NotNull
    @XmlElement(required = true)
    public UUID id;

    /** The UUID of this instance in the ALM system */
    @NotNull
    @XmlElement(required = true)
    public UUID logId;

    /** An (internal) name for this instance */
    @NotNull
    @XmlElement(required = true)
    public String name;

    /**
     * A map that provides a display name for the currently set locale of this
     * instance. The key in this map is the locale string.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotEmpty String> locName;

    /**
     * {@code true} if the structure of this instance has been modified, else
     * {@code false}
     */
    public Boolean modified;

    /**
     * The UUID of the current base template this instance is derived from.
     */
    @NotNull
    @XmlElement(required = true)
    public UUID baseTemplId;

    /**
     * The reference of the current template version this instance is derived from.
     */
    @NotNull
    @XmlElement(required = true)
    @Valid
    public TemplateReference templRef;

    /** The supervisor of this instance */
    @NotNull
    @XmlElement(required = true)
    @Valid
    public QualifiedAgent supervisor;

    /** The initiator of this instance */
    @NotNull
    @XmlElement(required = true)
    @Valid
    public QualifiedAgent initiator;

    /**
     * The date when this instance was created. The format should be consistent with
     * {@link Date#getTime()}, {@link Date#Date(long)}, etc.
     */
    @NotNull
    @XmlElement(required = true)
    public Long creationTime;

    /**
     * The UUID of the direct parent instance, {@code null} if this instance is a
     * tree root.
     */
    public UUID parentId;

    /** The current execution status of this instance */
    @NotNull
    @XmlElement(required = true)
    public ProcessConstants.InstanceExecutionStatus execStatus;

    /** User-defined attributes, Strings identified by their names */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotNull String> userAttributes;

}
