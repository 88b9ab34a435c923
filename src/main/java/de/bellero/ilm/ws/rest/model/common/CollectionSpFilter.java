/*
 * Declares, for the OpenAPI schema, the JSON shapes accepted as a filter over a collection of
 * SimpleParameter: a value must match one of the seven nested classes listed in oneOf. Each nested
 * class has a single public field whose name becomes the only JSON key of that shape. The and/or
 * shapes refer back to CollectionSpFilter by schema name, so filters nest to any depth.
 */
package de.bellero.ilm.ws.rest.model.common;

import de.bellero.ilm.model.common.SimpleParameter;
import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;

@Schema( oneOf = { CollectionSpFilter.AllSpFilter.class, CollectionSpFilter.ExistsSpFilter.class, CollectionSpFilter.AndCollSpFilter.class, CollectionSpFilter.OrCollSpFilter.class, CollectionSpFilter.CollectionSpSizeFilter.class, CollectionSpFilter.CollectionSpNullEq.class, CollectionSpFilter.CollectionSpNullNe.class } )
public interface CollectionSpFilter extends CollectionFilter<SimpleParameter> {

	// Its all key holds one SimpleParameterFilter, which the constraint requires to be present and
	// non-empty.
	static class AllSpFilter
	{
		@NotEmpty
		public SimpleParameterFilter all;
	}


	static class ExistsSpFilter
	{
		@NotEmpty
		public SimpleParameterFilter exists;
	}


	static class AndCollSpFilter
	{
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "CollectionSpFilter" ), items = @Schema( ref = "CollectionSpFilter" ), minItems = 1 )
		public Object and;
	}


	static class OrCollSpFilter
	{
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "CollectionSpFilter" ), items = @Schema( ref = "CollectionSpFilter" ), minItems = 1 )
		public Object or;
	}


	static class CollectionSpSizeFilter
	{
		@NotNull
		public IntegerFilter size;
	}


	static class CollectionSpNullEq
	{
		@Null
		public String eq;
	}


	static class CollectionSpNullNe
	{
		/**
		 * Mirrors the eq shape with the key ne, which likewise must be null.
		 */
		@Null
		public String ne;
	}
}
