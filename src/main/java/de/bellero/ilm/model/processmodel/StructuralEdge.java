/*
 * Serializable control edge between two nodes, identified by required source and destination node
 * ids.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "StructuralEdge")
@XmlSeeAlso({})

@JsonSubTypes({})

public class StructuralEdge extends Edge {

	private static final long serialVersionUID = 1L;

	// Both ends must be given.
	@NotNull
	@XmlElement(required = true)
	public Integer srcNodeId;
	
	@NotNull
	@XmlElement(required = true)
	public Integer destNodeId;

}
