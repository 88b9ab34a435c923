package de.bellero.ilm.model.worklistmodel;

import java.io.Serializable;
import java.time.Instant;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A revision is the initialisation date plus the number of updates since then. The count may be 0
 * right after initialisation, while the date must be positive. initInstant is neither required nor
 * checked.
 */
@XmlType(name = "WorklistRevision")
public class WorklistRevision implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The time when the worklist has been initialised.
     */
    @NotNull
    @XmlElement(required = true)
    @Positive
    public Long              initialisationDate;

    /**
     * The initialisation date as instant.
     */
    public Instant           initInstant;

    /**
     * The counted updates since initialisation.
     */
    @NotNull
    @XmlElement(required = true)
    @PositiveOrZero
    public Long              updateCount;
}
