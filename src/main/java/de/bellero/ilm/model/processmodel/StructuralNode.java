/*
 * Node extended with its structural position: a required node type, topId and branchId, optional
 * splitNodeId and blockNodeId, and a list of disabled connections.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "StructuralNode")
@XmlSeeAlso({})

@JsonSubTypes({})
public class StructuralNode extends Node {
	
	private static final long serialVersionUID = 1L;
	
	@NotNull
	@XmlElement(required = true)
	public ProcessConstants.NodeType type;
	
	@NotNull
	@XmlElement(required = true)
	public Integer topId;
	
	@NotNull
	@XmlElement(required = true)
	public Integer branchId;
	
	// Optional, unlike topId and branchId.
	public Integer splitNodeId;
	
	public Integer blockNodeId;
	
	// Entries may not be null; the list itself may be.
	public List<@NotNull Integer> disabledConns;
}
