package de.bellero.ilm.model.processmodel;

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
 * A running instance of a template.
 * 
 */
@XmlType(name = "Instance")
public class Instance
    implements Serializable
{

    /**
     * Kept constant so earlier Java-serialized instances stay readable. The constraint annotations
     * on the public fields below are only enforced when a Bean Validation validator runs;
     * construction, field assignment and deserialization do not check them. Note that templ may be
     * null while templId is required, and the Boolean flags may be null as well as true or false.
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
     * {@code true} if the structure of this instance has been modified
     * structurally, else {@code false}
     */
    public Boolean structurallyModified;

    /**
     * The UUID of the current base template this instance is derived from.
     */
    @NotNull
    @XmlElement(required = true)
    public UUID baseTemplId;

    /**
     * The UUID of the current template version this instance is derived from.
     */
    @NotNull
    @XmlElement(required = true)
    public UUID templId;

    /**
     * The current template this instance is derived from.
     */
    @Valid
    public Template templ;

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
     * The states of this instances nodes. The map maps from node numbers to the
     * node state data.
     */
    public Map<@NotNull Integer, NodeInstanceData> nodeData;

    /** The reference to the parent instance that creates this instance */
    @Valid
    public EbpInstanceReference parentRef;

    /** User-defined attributes, Strings identified by their names */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotNull String> userAttributes;

    /** The current status of the migration and execution of this instance */
    @Valid
    public InstanceStatus status;

}
