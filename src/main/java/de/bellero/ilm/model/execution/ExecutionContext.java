/*
 * Bundles what an execution site needs for one run: the agent, the process instance, its data
 * container, the resume flag and the enquiry state.
 */
package de.bellero.ilm.model.execution;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.datamanagement.ActivityDataContainer;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Class for saving all necessary information for an execution site.
 */
@XmlType(name = "ExecutionContext")
public class ExecutionContext implements Serializable
{
    private static final long serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public QualifiedAgent agent;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public ExecutableBusinessProcessInstance ebpInstance;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public ActivityDataContainer dataContainer;

    /**
     * Optional; no constraint requires an execution mode.
     */
    public ProcessConstants.ExecutionMode execMode;

    @NotNull
    @XmlElement(required = true)
    public Boolean resumed;

    /**
     * Both enquiry fields are optional and validated only when present.
     */
    @Valid
    public Enquiry currentEnq;

    @Valid
    public Enquiry repliedEnq;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotNull String> userAttributes;

}
