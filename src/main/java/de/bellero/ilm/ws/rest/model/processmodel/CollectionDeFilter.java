/*
 * Describes the JSON shapes a filter over a collection of data elements may take, for the OpenAPI
 * documentation and bean validation. A filter is exactly one of the seven nested shapes. The
 * and/or shapes nest further collection filters recursively, and the all/exists shapes wrap a
 * single element-level DataElementFilter. The interface declares no members of its own and only
 * carries the oneOf schema.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.model.processmodel.DataElement;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;

/**
 * CollectionDeFilter encapsulates all attributes for a composite filter expression regarding a collection of
 * {@link DataElement}s.
 */
@Schema(oneOf =
{
		CollectionDeFilter.AllDeFilter.class,
		CollectionDeFilter.ExistsDeFilter.class,
		CollectionDeFilter.AndCollDeFilter.class,
		CollectionDeFilter.OrCollDeFilter.class,
		CollectionDeFilter.CollectionDeSizeFilter.class,
		CollectionDeFilter.CollectionDeNullEq.class,
		CollectionDeFilter.CollectionDeNullNe.class
} )
public interface CollectionDeFilter extends CollectionFilter< DataElement >
{

	static class AllDeFilter
	{
		@NotEmpty
		public DataElementFilter all;
	}

	static class ExistsDeFilter
	{
		@NotEmpty
		public DataElementFilter exists;
	}

	static class AndCollDeFilter
	{
		/**
		 * The field is typed Object, so it carries no Java type checking. Its schema comes only
		 * from ArraySchema: a list of at least one CollectionDeFilter. The ref string must keep
		 * matching the interface name, or the recursive reference breaks.
		 */
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "CollectionDeFilter" ), items = @Schema( ref = "CollectionDeFilter" ), minItems = 1 )
		public Object and;
	}

	static class OrCollDeFilter
	{
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "CollectionDeFilter" ), items = @Schema( ref = "CollectionDeFilter" ), minItems = 1 )
		public Object or;
	}

	static class CollectionDeSizeFilter
	{
		@NotNull
		public IntegerFilter size;
	}

	static class CollectionDeNullEq
	{
		@Null
		public String eq;
	}

	static class CollectionDeNullNe
	{
		@Null
		public String ne;
	}

}
