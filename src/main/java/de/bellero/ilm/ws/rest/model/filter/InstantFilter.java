/*
 * Describes the accepted JSON shapes of an Instant attribute filter for the OpenAPI schema. A
 * filter is a bare Instant, an array of them, an operator object keyed eq, ne, lt, le, ge or gt,
 * or an and/or array whose elements are InstantFilters again, which allows recursive combination.
 */
package de.bellero.ilm.ws.rest.model.filter;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * For example {"and": [{"ge": …}, {"lt": …}]} with two instants matches AndInstantFilter, and its
 * two elements match InstantGe and InstantLt.
 */
@Schema( oneOf= {Instant.class, Instant[].class, InstantFilter.AndInstantFilter.class, InstantFilter.OrInstantFilter.class, InstantFilter.InstantEq.class, InstantFilter.InstantNe.class, InstantFilter.InstantLt.class, InstantFilter.InstantLe.class, InstantFilter.InstantGe.class, InstantFilter.InstantGt.class} )
public interface InstantFilter extends AtomicAttributeFilter<Instant> {

    // The Object field accepts any filter shape, the "InstantFilter" reference makes the schema
    // recursive, and minItems 1 forbids an empty combinator.
    public static class AndInstantFilter {
        @NotEmpty
        @ArraySchema( schema = @Schema(ref = "InstantFilter"), items = @Schema(ref = "InstantFilter"), minItems = 1 )
        public Object and;
    }

    public static class OrInstantFilter {
        @NotEmpty
        @ArraySchema( schema = @Schema(ref = "InstantFilter"), items = @Schema(ref = "InstantFilter"), minItems = 1 )
        public Object or;
    }

    // Unlike lt, le, ge and gt, eq and ne carry no @NotNull, so {"eq": null} passes bean
    // validation.
    public static class InstantEq {
        public Instant eq;
    }

    public static class InstantNe {
        public Instant ne;
    }

    // The four range operators each require a non-null Instant.
    public static class InstantLt {
        @NotNull
        public Instant lt;
    }

    public static class InstantLe {
        @NotNull
        public Instant le;
    }

    public static class InstantGe {
        @NotNull
        public Instant ge;
    }

    public static class InstantGt {
        @NotNull
        public Instant gt;
    }

}
