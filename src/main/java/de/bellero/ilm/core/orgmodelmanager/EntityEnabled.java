/*
 * Serialisable JAXB answer to whether an organisational-model entity exists and is enabled. Both
 * flags are required and boxed, so a missing value fails validation rather than defaulting to
 * false.
 */
package de.bellero.ilm.core.orgmodelmanager;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Tells whether an entity of the organisational model exists and whether it is enabled.
 */
@XmlType(name = "EntityEnabled")
public class EntityEnabled
    implements
    Serializable
{

    private static final long   serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public Boolean              exists;

    /**
     * Whether the entity is enabled; meaningless if the entity does not exist.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean              enabled;
}
