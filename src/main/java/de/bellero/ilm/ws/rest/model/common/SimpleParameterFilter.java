/*
 * Declares, for the OpenAPI schema, the JSON shapes accepted as a filter over a single
 * ParameterValue: a value must match one of the three nested classes in oneOf. The and/or shapes
 * hold non-empty arrays that refer back to SimpleParameterFilter by schema name, so conditions
 * nest, while SimpleParameterSelection holds the field conditions.
 */
package de.bellero.ilm.ws.rest.model.common;

import de.bellero.ilm.model.common.ParameterValue;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;
import de.bellero.ilm.ws.rest.model.globals.AdeptDataTypeFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

@Schema( oneOf = { SimpleParameterFilter.AndSpFilter.class, SimpleParameterFilter.OrSpFilter.class, SimpleParameterFilter.SimpleParameterSelection.class } )
public interface SimpleParameterFilter extends AtomicAttributeFilter<ParameterValue> {

	static class AndSpFilter
	{
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "SimpleParameterFilter" ), items = @Schema( ref = "SimpleParameterFilter" ), minItems = 1 )
		public Object and;
	}


	static class OrSpFilter
	{
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "SimpleParameterFilter" ), items = @Schema( ref = "SimpleParameterFilter" ), minItems = 1 )
		public Object or;
	}


	// None of the three fields carries a constraint, so each condition is optional in a selection.
	static class SimpleParameterSelection
	{
		public StringFilter name;
		public AdeptDataTypeFilter type;
		public StringFilter udtName;
	}
}
