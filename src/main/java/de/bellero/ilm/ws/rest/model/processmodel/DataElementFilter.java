/*
 * Declares the JSON shapes of a filter on a single data element for the OpenAPI documentation. A
 * value is either an and/or list that recurses into DataElementFilter, or a DataElementSelection
 * that filters attributes. Unlike the collection filters, it offers no null eq/ne shapes and no
 * size shape, so only three alternatives exist.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.ws.rest.model.common.UserAttributesFilter;
import de.bellero.ilm.ws.rest.model.filter.BooleanFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;
import de.bellero.ilm.ws.rest.model.globals.AdeptDataTypeFilter;
import de.bellero.ilm.ws.rest.util.UuidFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

/**
 * DataElementFilter encapsulates all attributes for a filter expression regarding a
 * {@link de.bellero.ilm.model.processmodel.DataElement}.
 */
@Schema(oneOf =
{
		DataElementFilter.AndDataElementFilter.class,
		DataElementFilter.OrDataElementFilter.class,
		DataElementFilter.DataElementSelection.class
} )
public interface DataElementFilter extends AtomicAttributeFilter< DataElementFilter >
{

	static class AndDataElementFilter
	{
		/**
		 * Object-typed, so the list structure is stated only by ArraySchema: at least one
		 * DataElementFilter, referenced by name.
		 */
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "DataElementFilter" ), items = @Schema( ref = "DataElementFilter" ), minItems = 1 )
		public Object and;
	}

	static class OrDataElementFilter
	{
		@NotEmpty
		@ArraySchema( schema = @Schema( ref = "DataElementFilter" ), items = @Schema( ref = "DataElementFilter" ), minItems = 1 )
		public Object or;
	}

	// Every field lacks a constraint, so any subset of attributes may be given. Each field pairs
	// one data element attribute with a filter suited to its type: string, UUID, boolean, data
	// type or user attributes.
	public static class DataElementSelection
	{
		public StringFilter name;
		public StringFilter desc;
		public AdeptDataTypeFilter type;
		public StringFilter udtName;
		public UuidFilter iconId;
		public UuidFilter identifierId;
		public BooleanFilter virtual;
		public BooleanFilter publicDe;
		public UserAttributesFilter userAttributes;
	}
}
