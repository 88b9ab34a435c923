package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A notification about an update of a work list.
 */
@XmlType(name = "WorklistUpdateNotification")
@XmlSeeAlso(WorklistUpdate.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({ @JsonSubTypes.Type(WorklistUpdate.class)})
public class WorklistUpdateNotification implements Serializable
{
    // subClass records the runtime class, for example "WorklistUpdate" for the subclass.
    // sourceRevision is a full validated WorklistRevision, while targetRevision is only a positive
    // number. maxPriority is required even though it is a derived value.
    private static final long serialVersionUID = 1L;
    
    /**
     * The class name of this object.
     */
    @Size(min = 1)
    public String subClass = this.getClass().getSimpleName();

    /**
     * The target of the update.
     */
    @NotNull
    @XmlElement(required = true)
    public UUID               worklistId;

    /**
     * The initial revision of the client.
     */
    @NotNull
    @XmlElement(required = true)
    public @Valid WorklistRevision sourceRevision;

    /**
     * The revision after the update.
     */
    @NotNull
    @XmlElement(required = true)
    @Positive
    public Long                     targetRevision;

    /**
     * The highest priority value of {@link WorklistItem#priority} within work
     * list items included in the update.
     */
    @NotNull
    @XmlElement(required = true)
    public Integer              maxPriority;
}
