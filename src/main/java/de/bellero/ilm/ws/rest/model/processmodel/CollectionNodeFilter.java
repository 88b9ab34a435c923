/*
 * Describes, for the OpenAPI documentation and bean validation, the alternative JSON shapes of a
 * filter over a collection of nodes. A document matches exactly one nested shape. The and/or lists
 * recurse into this same schema, while all/exists descend one level into a NodeFilter. Nested
 * classes of an interface are implicitly public and static, so each shape is reachable without
 * further modifiers.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.model.processmodel.Node;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;

/**
 * CollectionNodeFilter encapsulates all attributes for a composite filter expression regarding a collection of
 * {@link Node}s.
 */
@Schema(oneOf =
{
		CollectionNodeFilter.AllNodeFilter.class,
		CollectionNodeFilter.ExistsNodeFilter.class,
		CollectionNodeFilter.AndCollNodeFilter.class,
		CollectionNodeFilter.OrCollNodeFilter.class,
		CollectionNodeFilter.CollectionNodeSizeFilter.class,
		CollectionNodeFilter.CollectionNodeNullEq.class,
		CollectionNodeFilter.CollectionNodeNullNe.class
} )
public interface CollectionNodeFilter extends CollectionFilter< Node >
{

	static class AllNodeFilter
	{
		@NotEmpty
		public NodeFilter all;
	}

	static class ExistsNodeFilter
	{
		@NotEmpty
		public NodeFilter exists;
	}

	static class AndCollNodeFilter
	{
		/**
		 * Typed Object, so the documented structure rests entirely on ArraySchema: one or more
		 * CollectionNodeFilter entries. The ref string follows the interface name and must be
		 * renamed with it.
		 */
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "CollectionNodeFilter" ), items = @Schema( ref = "CollectionNodeFilter" ), minItems = 1 )
		public Object and;
	}

	static class OrCollNodeFilter
	{
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "CollectionNodeFilter" ), items = @Schema( ref = "CollectionNodeFilter" ), minItems = 1 )
		public Object or;
	}

	static class CollectionNodeSizeFilter
	{
		@NotNull
		public IntegerFilter size;
	}

	static class CollectionNodeNullEq
	{
		@Null
		public String eq;
	}

	static class CollectionNodeNullNe
	{
		@Null
		public String ne;
	}

}
