/*
 * Describes the accepted JSON shapes of a long attribute filter for the OpenAPI schema. A filter
 * is a bare Long, an array of them, an eq, ne, lt, le, ge or gt object, or an and/or array that
 * nests further LongFilters recursively.
 */
package de.bellero.ilm.ws.rest.model.filter;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * For example {"and": [{"ge": 100}, {"ne": 150}]} matches AndLongFilter, and its elements match
 * LongGe and LongNe.
 */
@Schema( oneOf = {Long.class, Long[].class, LongFilter.AndLongFilter.class, LongFilter.OrLongFilter.class, LongFilter.LongEq.class, LongFilter.LongNe.class, LongFilter.LongLt.class, LongFilter.LongLe.class, LongFilter.LongGe.class, LongFilter.LongGt.class} )
public interface LongFilter extends AtomicAttributeFilter<Long> {

    // The Object field can hold any filter shape, the "LongFilter" reference lets elements
    // recurse, and minItems 1 forbids an empty array.
    public static class AndLongFilter {
        @NotEmpty
        @ArraySchema( schema = @Schema(ref = "LongFilter"), items = @Schema(ref = "LongFilter"), minItems = 1 )
        public Object and;
    }

    public static class OrLongFilter {
        @NotEmpty
        @ArraySchema( schema = @Schema(ref = "LongFilter"), items = @Schema(ref = "LongFilter"), minItems = 1 )
        public Object or;
    }

    // Each single-key operator object requires a non-null Long, so {"eq": null} fails validation.
    public static class LongEq {
        @NotNull
        public Long eq;
    }

    public static class LongNe {
        @NotNull
        public Long ne;
    }

    public static class LongLt {
        @NotNull
        public Long lt;
    }

    public static class LongLe {
        @NotNull
        public Long le;
    }

    public static class LongGe {
        @NotNull
        public Long ge;
    }

    public static class LongGt {
        @NotNull
        public Long gt;
    }

}
