/*
 * Serializable record of one work history item. It names the instance log and node, with the
 * node's iteration, that the item belongs to, the agent and agent position that worked on it, its
 * activation and completion times, the template, instance and node names, whether view-only access
 * is supported, and the execution manager URIs. Every field is non-null for validation and marked
 * required for XML binding, so a partly filled entry fails validation.
 */
package de.bellero.ilm.core.logmanager.logs;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "WorkHistoryEntry")
public class WorkHistoryEntry
    implements
    Serializable
{

    private static final long serialVersionUID = 1L;
    @NotNull
    @XmlElement(required = true)
    public Long               id;
    @NotNull
    @XmlElement(required = true)
    public UUID               instLogId;
    @NotNull
    @XmlElement(required = true)
    public Integer            nodeId;
    @NotNull
    @XmlElement(required = true)
    public Integer            nodeIteration;
    @NotNull
    @XmlElement(required = true)
    public Long               activationTime;
    @NotNull
    @XmlElement(required = true)
    public Long               completionTime;
    @NotNull
    @XmlElement(required = true)
    public Long               agentId;
    @NotNull
    @XmlElement(required = true)
    public Long               agentOrgPosId;
    @NotNull
    @XmlElement(required = true)
    public String             templateName;
    @NotNull
    @XmlElement(required = true)
    public String             instanceName;
    @NotNull
    @XmlElement(required = true)
    public String             nodeName;
    @NotNull
    @XmlElement(required = true)
    public Boolean            supportsViewOnly;
    /**
     * Both the list and each URI in it must be non-null, but an empty list still passes
     * validation.
     */
    @NotNull
    @XmlElement(required = true)
    public List<@NotNull URI> execMgrUris;
}
