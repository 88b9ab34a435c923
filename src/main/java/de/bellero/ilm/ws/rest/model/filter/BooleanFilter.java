/*
 * Describes the accepted JSON shapes of a boolean attribute filter for the OpenAPI schema. A
 * filter is a bare value, an array of values, an operator object, or an and/or object whose array
 * nests further BooleanFilters, so filters can be combined to any depth.
 */
package de.bellero.ilm.ws.rest.model.filter;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * The oneOf list is what the generated schema offers; for example {"and": [true, {"ne": false}]}
 * matches AndBooleanFilter, whose first element is a bare Boolean and whose second is a BooleanNe.
 */
@Schema( oneOf = {Boolean.class, Boolean[].class, BooleanFilter.AndBooleanFilter.class, BooleanFilter.OrBooleanFilter.class, BooleanFilter.BooleanEq.class, BooleanFilter.BooleanNe.class} )
public interface BooleanFilter extends AtomicAttributeFilter<Boolean> {

    // The field is typed Object so that any filter shape can appear as an element; the ArraySchema
    // reference to "BooleanFilter" makes the schema recursive, and minItems 1 rules out an empty
    // combinator.
    public static class AndBooleanFilter {
        @NotEmpty
        @ArraySchema( schema = @Schema(ref = "BooleanFilter"), items = @Schema(ref = "BooleanFilter"), minItems = 1 )
        public Object and;
    }

    public static class OrBooleanFilter {
        @NotEmpty
        @ArraySchema( schema = @Schema(ref = "BooleanFilter"), items = @Schema(ref = "BooleanFilter"), minItems = 1 )
        public Object or;
    }

    // Operator objects have a single key named for the operator, and @NotNull rejects {"eq":
    // null}.
    public static class BooleanEq {
        @NotNull
        public Boolean eq;
    }

    public static class BooleanNe {
        @NotNull
        public Boolean ne;
    }

}
