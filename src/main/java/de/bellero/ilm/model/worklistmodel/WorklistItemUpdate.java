package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * An update for one work list item. Such an update contains a work list item
 * and specifies an update type (see {@link #updateType}).
 */
@XmlType(name = "WorklistItemUpdate")
@XmlSeeAlso(ClientWorklistItemUpdate.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({ @JsonSubTypes.Type(ClientWorklistItemUpdate.class) })
public abstract class WorklistItemUpdate<T extends WorklistItem> implements Serializable
{
    // Changing this value makes previously Java-serialised instances unreadable.
    private static final long serialVersionUID = 1L;

    /**
     * The class name of this object.
     */
    @Size(min = 1)
    public String subClass = this.getClass().getSimpleName();

    /**
     * The item wrapped by this update.
     */
    @XmlTransient
    @JsonIgnore
    public abstract @Valid T getItemAbstract();

    /**
     * The item wrapped by this update.
     */
    @XmlTransient
    @JsonIgnore
    public abstract void setItemAbstract(@Valid T item);

    /**
     * The type of the update that this object represents.
     */
    @NotNull
    @XmlElement(required = true)
    public WorklistConstants.WorklistItemUpdateType updateType;

}
