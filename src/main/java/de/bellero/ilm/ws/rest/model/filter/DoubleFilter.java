/*
 * Describes the accepted JSON shapes of a double attribute filter for the OpenAPI schema. Beside a
 * bare value or an array of values, a filter may be an operator object, one of eq, ne, lt, le, ge,
 * gt, or an and/or array whose elements are DoubleFilters themselves, so conditions nest
 * recursively.
 */
package de.bellero.ilm.ws.rest.model.filter;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * For example {"or": [{"lt": 0.5}, {"ge": 2.0}]} matches OrDoubleFilter, and its two elements
 * match DoubleLt and DoubleGe.
 */
@Schema( oneOf = {Double.class, Double[].class, DoubleFilter.AndDoubleFilter.class, DoubleFilter.OrDoubleFilter.class, DoubleFilter.DoubleEq.class, DoubleFilter.DoubleNe.class, DoubleFilter.DoubleLt.class, DoubleFilter.DoubleLe.class, DoubleFilter.DoubleGe.class, DoubleFilter.DoubleGt.class} )
public interface DoubleFilter extends AtomicAttributeFilter<Double> {

    // The Object field takes any filter shape, the "DoubleFilter" reference lets it recurse, and
    // minItems 1 forbids an empty array.
    public static class AndDoubleFilter {
        @NotEmpty
        @ArraySchema( schema = @Schema(ref = "DoubleFilter"), items = @Schema(ref = "DoubleFilter"), minItems = 1 )
        public Object and;
    }

    public static class OrDoubleFilter {
        @NotEmpty
        @ArraySchema( schema = @Schema(ref = "DoubleFilter"), items = @Schema(ref = "DoubleFilter"), minItems = 1 )
        public Object or;
    }

    // Each operator object holds exactly one key, and each of the six requires a non-null value.
    public static class DoubleEq {
        @NotNull
        public Double eq;
    }

    public static class DoubleNe {
        @NotNull
        public Double ne;
    }

    public static class DoubleLt {
        @NotNull
        public Double lt;
    }

    public static class DoubleLe {
        @NotNull
        public Double le;
    }

    public static class DoubleGe {
        @NotNull
        public Double ge;
    }

    public static class DoubleGt {
        @NotNull
        public Double gt;
    }

}
