/*
 * Describes the accepted JSON shapes of an integer attribute filter for the OpenAPI schema. A
 * filter may be a bare Integer, an array of them, one of six single-key operator objects, or an
 * and/or array of further IntegerFilters, which gives nested boolean combinations.
 */
package de.bellero.ilm.ws.rest.model.filter;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * For example {"or": [3, {"gt": 10}]} matches OrIntegerFilter, whose first element is a bare
 * Integer and whose second matches IntegerGt.
 */
@Schema( oneOf = {Integer.class, Integer[].class, IntegerFilter.AndIntegerFilter.class, IntegerFilter.OrIntegerFilter.class, IntegerFilter.IntegerEq.class, IntegerFilter.IntegerNe.class, IntegerFilter.IntegerLt.class, IntegerFilter.IntegerLe.class, IntegerFilter.IntegerGe.class, IntegerFilter.IntegerGt.class} )
public interface IntegerFilter extends AtomicAttributeFilter<Integer> {

    // The Object field accepts any filter shape, and the "IntegerFilter" reference lets elements
    // nest. Validation rejects a missing field, and the schema's minItems 1 rules out an empty
    // array.
    public static class AndIntegerFilter {
        @NotEmpty
        @ArraySchema( schema = @Schema(ref = "IntegerFilter"), items = @Schema(ref = "IntegerFilter"), minItems = 1 )
        public Object and;
    }

    public static class OrIntegerFilter {
        @NotEmpty
        @ArraySchema( schema = @Schema(ref = "IntegerFilter"), items = @Schema(ref = "IntegerFilter"), minItems = 1 )
        public Object or;
    }

    // Each of the six operator classes holds one key named for its operator and requires a
    // non-null Integer value.
    public static class IntegerEq {
        @NotNull
        public Integer eq;
    }

    public static class IntegerNe {
        @NotNull
        public Integer ne;
    }

    public static class IntegerLt {
        @NotNull
        public Integer lt;
    }

    public static class IntegerLe {
        @NotNull
        public Integer le;
    }

    public static class IntegerGe {
        @NotNull
        public Integer ge;
    }

    public static class IntegerGt {
        @NotNull
        public Integer gt;
    }

}
