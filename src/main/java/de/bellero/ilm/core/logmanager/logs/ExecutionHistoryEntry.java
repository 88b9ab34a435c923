/*
 * Serialisable record of one execution history entry. Only id, timestamp, instLogId and
 * stateChange are mandatory, both for bean validation and in the XML schema.
 */
package de.bellero.ilm.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;

import java.io.Serializable;
import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "ExecutionHistoryEntry" )
public class ExecutionHistoryEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	@XmlElement( required = true )
	public Long id;

	@NotNull
	@XmlElement( required = true )
	public Instant timestamp;

	@NotNull
	@XmlElement( required = true )
	public UUID instLogId;

	/**
	 * Boxed types let a missing node id or iteration stay null instead of defaulting to zero.
	 */
	public Integer nodeId;

	public Integer nodeIteration;

	@NotNull
	@XmlElement( required = true )
	public ExecutionHistory.StateChange stateChange;

	public Long agentId;

	public Long agentOrgPosId;

	public Long clientDelay;

	public String arbitraryString;

	public String templateName;

	public String instanceName;

	public String nodeName;

	public Boolean supportsViewOnly;

	/**
	 * When present, the nested error data is itself validated.
	 */
	@Valid
	public ErrorData errorData;

	/**
	 * Null elements fail validation; the list itself is optional.
	 */
	public List<@NotNull URI> execMgrUris;
}
