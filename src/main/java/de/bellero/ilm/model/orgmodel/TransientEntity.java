/*
 * Holds an org model entity as a type plus attribute maps keyed by attribute name. allAttrs
 * carries every attribute as text, and the typed maps add native values for integer, float and
 * timestamp attributes. Jackson picks this class or Entity by deduction.
 */
package de.bellero.ilm.model.orgmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostSpecificTypeResolverBuilder;

import java.io.Serializable;
import java.time.Instant;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Corresponds to an {@link de.bellero.adept2.model.orgmodel.Entity}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostSpecificTypeResolverBuilder.class)
@JsonSubTypes(value = { @JsonSubTypes.Type(Entity.class) })
@XmlType(name = "TransientEntity")
@XmlSeeAlso(value = { Entity.class })
public class TransientEntity implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	// Defaults to the simple name of the runtime class, for example "Entity" for an Entity
	// instance.
	@Size(min = 1)
	public String subClass = this.getClass().getSimpleName();
	
	/** The entity type. */
	@NotNull
	@XmlElement(required = true)
	public EntityType type;
	
	// Holds every attribute, including typed ones, in string form. A null value marks an attribute
	// as explicitly null.
	@NotEmpty
	public Map<@NotBlank String, String> allAttrs;
	
	// Transformation assigns each typed map only when it has entries, so these maps may be null.
	public Map<@NotBlank String, Long> intAttrs;
	
	public Map<@NotBlank String, Double> floatAttrs;
	
	public Map<@NotBlank String, Instant> dateAttrs;
}
