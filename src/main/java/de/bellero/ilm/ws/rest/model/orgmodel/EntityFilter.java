/*
 * REST schema for entity filters, documented as one of three JSON shapes: an "and" list or an "or"
 * list of nested filters, each with at least one element, or a selection that maps attribute names
 * to flat attribute filters. The nested classes only describe these shapes. The interface itself
 * is typed as an atomic attribute filter over the core entity model.
 */
package de.bellero.ilm.ws.rest.model.orgmodel;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

@Schema(oneOf = {EntityFilter.AndEntFilter.class, EntityFilter.OrEntFilter.class, EntityFilter.EntitySelection.class})
public interface EntityFilter
		extends AtomicAttributeFilter<de.bellero.ilm.model.orgmodel.Entity> {

	public static class AndEntFilter {

		@NotEmpty
		@ArraySchema(schema = @Schema(ref = "EntityFilter"), items = @Schema(ref = "EntityFilter"), minItems = 1)
		public Object and;

	}

	public static class OrEntFilter {

		@NotEmpty
		@ArraySchema(schema = @Schema(ref = "EntityFilter"), items = @Schema(ref = "EntityFilter"), minItems = 1)
		public Object or;

	}
	
	public static class EntitySelection {
		
		@NotEmpty
		public Map<@NotBlank String, @Valid FlatAttributeSelection> sel;
		
	}

}
