/*
 * Defines, for the OpenAPI documentation and validation, the JSON forms a filter over a collection
 * of process model parameters can take. Each of the seven nested classes is one alternative of the
 * oneOf schema. The and/or forms nest lists of further CollectionPmpFilter values, all/exists hold
 * one ProcessModelParameterFilter, and size applies an IntegerFilter. The interface adds no
 * members to what it inherits.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.model.processmodel.ProcessModelParameter;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;

/**
 * CollectionPmpFilter encapsulates all attributes for a composite filter expression regarding a collection of
 * {@link ProcessModelParameter}s.
 */
@Schema(oneOf =
{
		CollectionPmpFilter.AllPmpFilter.class,
		CollectionPmpFilter.ExistsPmpFilter.class,
		CollectionPmpFilter.AndCollPmpFilter.class,
		CollectionPmpFilter.OrCollPmpFilter.class,
		CollectionPmpFilter.CollectionPmpSizeFilter.class,
		CollectionPmpFilter.CollectionPmpNullEq.class,
		CollectionPmpFilter.CollectionPmpNullNe.class
} )
public interface CollectionPmpFilter extends CollectionFilter< ProcessModelParameter >
{

	static class AllPmpFilter
	{
		@NotEmpty
		public ProcessModelParameterFilter all;
	}

	static class ExistsPmpFilter
	{
		@NotEmpty
		public ProcessModelParameterFilter exists;
	}

	static class AndCollPmpFilter
	{
		/**
		 * The Java type is Object. The shape is documented only through ArraySchema as a non-empty
		 * list referencing CollectionPmpFilter by name, so renaming the interface requires
		 * updating both ref strings.
		 */
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "CollectionPmpFilter" ), items = @Schema( ref = "CollectionPmpFilter" ), minItems = 1 )
		public Object and;
	}

	static class OrCollPmpFilter
	{
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "CollectionPmpFilter" ), items = @Schema( ref = "CollectionPmpFilter" ), minItems = 1 )
		public Object or;
	}

	static class CollectionPmpSizeFilter
	{
		@NotNull
		public IntegerFilter size;
	}

	static class CollectionPmpNullEq
	{
		@Null
		public String eq;
	}

	static class CollectionPmpNullNe
	{
		@Null
		public String ne;
	}

}
