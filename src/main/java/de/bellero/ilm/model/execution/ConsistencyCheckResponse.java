/*
 * Serialisable JAXB response of a consistency check. It holds a required flag saying whether
 * inconsistencies were found and the required execution status of the instance afterwards, both
 * checked for null by Bean Validation.
 */
package de.bellero.ilm.model.execution;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The result of checking an instance for inconsistencies (and fixing them).
 */
@XmlType(name = "ConsistencyCheckResponse")
public class ConsistencyCheckResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Whether inconsistencies were found */
    @NotNull
    @XmlElement(required = true)
    public Boolean inconsFound;

    /** The execution status of the instance after the check */
    @NotNull
    @XmlElement(required = true)
    public ProcessConstants.InstanceExecutionStatus status;

}
