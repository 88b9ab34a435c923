package de.bellero.ilm.model.worklistmodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * The update configuration of a work list update client.
 */
@XmlType(name = "WorklistUpdateConfiguration")
public class WorklistUpdateConfiguration implements Serializable
{
    /**
     * Only updateModeThreshold and notifyOnly are required. updateIntervals, worklistFilter and
     * userAttributes may be null. Keys and values inside the maps must not be null, and attribute
     * names must not be blank.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The threshold for switching between update mode and recompute mode.
     */
    @NotNull
    @XmlElement(required = true)
    public Integer              updateModeThreshold;

    /**
     * The update intervals.
     */
    @XmlElementWrapper(nillable = true)
    public HashMap<@NotNull Integer, @NotNull Long> updateIntervals;

    /**
     * If <code>true</code>, only notifications about changes shall be sent.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean              notifyOnly;

    /**
     * The filter for the work list items.
     */
    public ClientWorklistItemFilter worklistFilter;

    /**
     * The current set of user attributes.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotNull String> userAttributes;
}
