/*
 * Names the process template directly by a required UUID. It is one of the two ProcessTemplateRef
 * kinds.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "DirectTemplate")
@XmlSeeAlso({})
public class DirectTemplate extends ProcessTemplateRef {

	private static final long serialVersionUID = 1L;

	@XmlElement(required = true)
	@NotNull
	public UUID templId;
}
