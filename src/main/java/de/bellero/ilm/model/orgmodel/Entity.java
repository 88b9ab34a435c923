package de.bellero.ilm.model.orgmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@link TransientEntity} which additionally has an ID.
 */
@XmlType(name = "Entity")
@JsonSubTypes(value = {})
@XmlSeeAlso(value = {})
public class Entity extends TransientEntity
{
	// Keep this value unchanged while the fields stay compatible with TransientEntity's, or Java
	// deserialisation of earlier instances fails.
	private static final long serialVersionUID = 1L;
	
	/** The entity ID. */
	@NotNull
	@XmlElement(required = true)
	public Long id;
}
