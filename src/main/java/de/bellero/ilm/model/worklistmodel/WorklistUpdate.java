package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@link WorklistUpdateNotification} that also contains the updated items
 * and the current user attributes.
 */
@XmlType(name = "WorklistUpdate")
@XmlSeeAlso({ })
@JsonSubTypes({ })
public class WorklistUpdate extends WorklistUpdateNotification
{
    // itemUpdates must be present but may be empty, and no entry may be null. userAttributes may
    // be null, and the XML then carries a nil wrapper element.
    private static final long serialVersionUID = 1L;

    /**
     * The updated items.
     */
    @NotNull
    @XmlElement(required = true)
    public List<@NotNull @Valid ClientWorklistItemUpdate> itemUpdates;

    /**
     * The current set of user attributes.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotNull String> userAttributes;
}
