/*
 * Declares, for the OpenAPI schema, the JSON shapes accepted as a filter over a string-to-string
 * attribute map: a value must match one of the three nested classes in oneOf. The and/or shapes
 * refer back to UserAttributesFilter by schema name for recursive combination, while the selection
 * shape maps attribute keys to string conditions.
 */
package de.bellero.ilm.ws.rest.model.common;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.ws.rest.model.filter.FlatStringFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

@Schema( oneOf = { UserAttributesFilter.AndUasFilter.class, UserAttributesFilter.OrUasFilter.class, UserAttributesFilter.UserAttributesSelection.class } )
public interface UserAttributesFilter extends AtomicAttributeFilter<Map<String, String>> {

	static class AndUasFilter
	{
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "UserAttributesFilter" ), items = @Schema( ref = "UserAttributesFilter" ), minItems = 1 )
		public Object and;
	}


	static class OrUasFilter
	{
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "UserAttributesFilter" ), items = @Schema( ref = "UserAttributesFilter" ), minItems = 1 )
		public Object or;
	}


	static class UserAttributesSelection
	{
		@NotEmpty
		public Map<@NotBlank String, @Valid FlatStringFilter> sel;
	}
}
