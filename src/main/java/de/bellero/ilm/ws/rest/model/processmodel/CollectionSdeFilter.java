/*
 * Lists the JSON shapes a filter over a collection of structural data edges may take, for the
 * OpenAPI documentation and bean validation. Each value is one of seven nested alternatives.
 * Logical and/or shapes recurse into this schema, all/exists hold one StructuralDataEdgeFilter,
 * and size applies an IntegerFilter. The interface contributes only its oneOf schema and declares
 * no members of its own.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.model.processmodel.StructuralDataEdge;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;

/**
 * CollectionSdeFilter encapsulates all attributes for a composite filter expression regarding a collection of
 * {@link StructuralDataEdge}s.
 */
@Schema(oneOf =
{
		CollectionSdeFilter.AllSdeFilter.class,
		CollectionSdeFilter.ExistsSdeFilter.class,
		CollectionSdeFilter.AndCollSdeFilter.class,
		CollectionSdeFilter.OrCollSdeFilter.class,
		CollectionSdeFilter.CollectionSdeSizeFilter.class,
		CollectionSdeFilter.CollectionSdeNullEq.class,
		CollectionSdeFilter.CollectionSdeNullNe.class
} )
public interface CollectionSdeFilter extends CollectionFilter< StructuralDataEdge >
{

	static class AllSdeFilter
	{
		@NotEmpty
		public StructuralDataEdgeFilter all;
	}

	static class ExistsSdeFilter
	{
		@NotEmpty
		public StructuralDataEdgeFilter exists;
	}

	static class AndCollSdeFilter
	{
		/**
		 * Declared as Object, so the schema comes from ArraySchema alone. It describes a list of
		 * at least one CollectionSdeFilter, named by a ref string that must track the interface
		 * name.
		 */
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "CollectionSdeFilter" ), items = @Schema( ref = "CollectionSdeFilter" ), minItems = 1 )
		public Object and;
	}

	static class OrCollSdeFilter
	{
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "CollectionSdeFilter" ), items = @Schema( ref = "CollectionSdeFilter" ), minItems = 1 )
		public Object or;
	}

	static class CollectionSdeSizeFilter
	{
		@NotNull
		public IntegerFilter size;
	}

	static class CollectionSdeNullEq
	{
		@Null
		public String eq;
	}

	static class CollectionSdeNullNe
	{
		@Null
		public String ne;
	}

}
