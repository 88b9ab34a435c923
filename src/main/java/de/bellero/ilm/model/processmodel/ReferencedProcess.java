/*
 * Process referenced by template id, with a required fork flag; Jackson recognises it as a
 * LightWeightProcess subtype through these two properties.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ReferencedProcess")
@XmlSeeAlso({})

@JsonSubTypes({})
public class ReferencedProcess extends LightWeightProcess {

	private static final long serialVersionUID = 1L;

	// Id of the referenced template; must be present.
	@NotNull
	@XmlElement(required = true)
	public UUID templId;

	@NotNull
	@XmlElement(required = true)
	public Boolean fork;

}
