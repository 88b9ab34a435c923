/*
 * Declares, for the OpenAPI schema, the JSON shapes accepted as a filter over
 * ExecutionControlProperties: a value must match exactly one of the three nested classes in oneOf.
 * The and/or shapes hold arrays that refer back to this schema by name, so conditions nest
 * recursively, while the selection shape supplies the actual Boolean conditions.
 */
package de.bellero.ilm.ws.rest.model.common;

import de.bellero.ilm.model.common.ExecutionControlProperties;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.ws.rest.model.filter.BooleanFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

@Schema( oneOf = { ExecutionControlPropertiesFilter.AndEcpFilter.class, ExecutionControlPropertiesFilter.OrEcpFilter.class, ExecutionControlPropertiesFilter.ExecutionControlPropertiesSelection.class } )
public interface ExecutionControlPropertiesFilter extends AtomicAttributeFilter<ExecutionControlProperties> {

	static class AndEcpFilter
	{
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "ExecutionControlPropertiesFilter" ), items = @Schema( ref = "ExecutionControlPropertiesFilter" ), minItems = 1 )
		public Object and;
	}


	static class OrEcpFilter
	{
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "ExecutionControlPropertiesFilter" ), items = @Schema( ref = "ExecutionControlPropertiesFilter" ), minItems = 1 )
		public Object or;
	}


	// None of the three BooleanFilter fields carries a constraint, so any of them may be left out
	// of a selection.
	static class ExecutionControlPropertiesSelection
	{
		public BooleanFilter suspensible;

		public BooleanFilter resettable;

		public BooleanFilter closable;
	}
}
