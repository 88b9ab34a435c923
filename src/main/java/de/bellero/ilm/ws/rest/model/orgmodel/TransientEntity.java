/*
 * An entity in REST form without an id: it carries a required type and a non-empty attribute map
 * keyed by non-blank names. Jackson picks the concrete class by deduction from the properties
 * present, through the named resolver builder. Entity, which adds id, is the registered subtype.
 */
package de.bellero.ilm.ws.rest.model.orgmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.model.orgmodel.EntityType;
import de.bellero.ilm.util.jackson.MostSpecificTypeResolverBuilder;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@JsonTypeInfo(use = Id.DEDUCTION)
@JsonTypeResolver(MostSpecificTypeResolverBuilder.class)
@JsonSubTypes({
  @Type(Entity.class)
})
public class TransientEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	// Initialised from the runtime class, so it reads "TransientEntity" or "Entity" unless
	// deserialisation overwrites it.
	@Size(min = 1)
	public String subClass = getClass().getSimpleName();

	@NotNull
	public EntityType type;

	@NotEmpty
	public Map<@NotBlank String, Object> attrs;

}
