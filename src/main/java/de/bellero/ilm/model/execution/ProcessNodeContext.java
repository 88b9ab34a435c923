/*
 * Serialisable JAXB description of a node in a process instance. It holds the instance by ID and
 * optionally in full, the required node ID, an optional iteration, optional parameter data and
 * user attributes. Bean Validation checks the required fields for null, cascades into the instance
 * and the parameter data, and requires the node ID to be zero or more.
 */
package de.bellero.ilm.model.execution;

import de.bellero.ilm.model.processmodel.Instance;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.PositiveOrZero;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * The context of a node of a process instance: the instance (or only its ID), the node, its iteration and the
 * parameter data of the node.
 */
@XmlType(name = "ProcessNodeContext")
public class ProcessNodeContext implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The ID of the instance; used when {@link #instance} is <code>null</code>.
     */
    @NotNull
    @XmlElement(required = true)
    public UUID instanceId;

    /**
     * The instance itself; possibly <code>null</code>, in which case the instance is denoted by {@link #instanceId}.
     */
    @Valid
    public Instance instance;

    /**
     * Boxed and required, so an absent value fails validation instead of defaulting to 0.
     */
    @NotNull
    @XmlElement(required = true)
    @PositiveOrZero
    public Integer nodeId;

    /**
     * The iteration of the node; possibly <code>null</code>.
     */
    public Integer nodeIteration;

    /**
     * The parameter data of the node; possibly <code>null</code>.
     */
    @Valid
    public InputDataContext paramDataContext;

    /**
     * User attributes keyed by non-blank names with non-null values, written in a wrapper element
     * that may be nil when the map is null.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotNull String> userAttributes;

}
