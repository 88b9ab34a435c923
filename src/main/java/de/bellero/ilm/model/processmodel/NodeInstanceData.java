/*
 * Serializable runtime data for one node instance: its state and iteration, both required, plus
 * the optional execution mode, performing agent and lists of sub-instance ids.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "NodeInstanceData")

public class NodeInstanceData implements Serializable {
	
	private static final long serialVersionUID = 1L;

	@NotNull
	@XmlElement(required = true)
	public ProcessConstants.NodeState state;
	
	@NotNull
	@XmlElement(required = true)
	public Integer iteration;
	
	public ProcessConstants.ExecutionMode executionMode;
	@Valid
	public QualifiedAgent performingAgent;
	
	/**
	 * Each inner list must be non-null, but the UUIDs inside it carry no constraint.
	 */
	public List<@NotNull ArrayList<UUID>> subInstIds; 
	
}
