/*
 * Serializable data edge that ties one node connection to one data element. All three ids are
 * required.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "StructuralDataEdge")
@XmlSeeAlso({})

@JsonSubTypes({})
public class StructuralDataEdge extends DataEdge {

	private static final long serialVersionUID = 1L;

	// The node, its connection and the data element must each be given; none of these ids may be
	// null.
	@NotNull
	@XmlElement(required = true)
	public Integer nodeId;

	@NotNull
	@XmlElement(required = true)
	public Integer connId;

	@NotNull
	@XmlElement(required = true)
	public Integer dataElementId;

}
