/*
 * Describes, for the OpenAPI schema only, the JSON shapes a client may send as a filter over a
 * collection of QualifiedAgent values. The nested classes never implement the interface; each
 * models one alternative with its bean-validation constraint, and the oneOf on the interface joins
 * them into a single schema. The and/or shapes refer back to CollectionQaFilter, so filters can
 * nest to any depth, while all/exists embed a QualifiedAgentFilter applied to the elements.
 */
package de.bellero.ilm.ws.rest.base.sessionmanagement;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;

@Schema(oneOf = { CollectionQaFilter.AllQaFilter.class, CollectionQaFilter.ExistsQaFilter.class,
		CollectionQaFilter.AndCollQaFilter.class, CollectionQaFilter.OrCollQaFilter.class,
		CollectionQaFilter.CollectionQaSizeFilter.class, CollectionQaFilter.CollectionQaNullEq.class,
		CollectionQaFilter.CollectionQaNullNe.class })
public interface CollectionQaFilter extends CollectionFilter<QualifiedAgent> {

	public static class AllQaFilter {
		@NotEmpty
		public QualifiedAgentFilter all;
	}

	public static class ExistsQaFilter {
		@NotEmpty
		public QualifiedAgentFilter exists;
	}

	// Typed as Object because the item type is given only by schema reference to
	// CollectionQaFilter itself, which makes the filter recursive; minItems 1 rejects an empty
	// array.
	public static class AndCollQaFilter {
		@NotEmpty
		@ArraySchema(schema = @Schema(ref = "CollectionQaFilter"), items = @Schema(ref = "CollectionQaFilter"), minItems = 1)
		public Object and;
	}

	public static class OrCollQaFilter {
		@NotEmpty
		@ArraySchema(schema = @Schema(ref = "CollectionQaFilter"), items = @Schema(ref = "CollectionQaFilter"), minItems = 1)
		public Object or;
	}

	public static class CollectionQaSizeFilter {
		@NotNull
		public IntegerFilter size;
	}

	// Because of @Null, the only valid value of eq is an explicit null.
	public static class CollectionQaNullEq {

		@Null
		public String eq;

	}

	public static class CollectionQaNullNe {

		@Null
		public String ne;

	}

}
