/*
 * Describes the accepted JSON shapes of a string attribute filter for the OpenAPI schema. Beside a
 * bare string, an array, or and/or arrays of nested StringFilters, it offers nine single-key
 * operator objects: eq, ne, their case-variant keys ieq and ine, regExp, and like, unlike, ilike
 * and iunlike. Each operator object's key is its field name, so the JSON key must match the name
 * exactly.
 */
package de.bellero.ilm.ws.rest.model.filter;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * For example {"or": [{"ilike": "abc%"}, {"regExp": "^x"}]} matches OrStringFilter, and its
 * elements match StringiLike and StringRegExp.
 */
@Schema( oneOf = {String.class, String[].class, StringFilter.AndStringFilter.class, StringFilter.OrStringFilter.class, StringFilter.StringEq.class, StringFilter.StringNe.class, StringFilter.StringiEq.class, StringFilter.StringiNe.class, StringFilter.StringRegExp.class, StringFilter.StringLike.class, StringFilter.StringUnlike.class, StringFilter.StringiLike.class, StringFilter.StringiUnlike.class} )
public interface StringFilter extends AtomicAttributeFilter<String> {

    // The Object field accepts any filter shape, the "StringFilter" reference makes the schema
    // recursive, and minItems 1 rules out an empty combinator.
    public static class AndStringFilter {
        @NotEmpty
        @ArraySchema( schema = @Schema(ref = "StringFilter"), items = @Schema(ref = "StringFilter"), minItems = 1 )
        public Object and;
    }

    public static class OrStringFilter {
        @NotEmpty
        @ArraySchema( schema = @Schema(ref = "StringFilter"), items = @Schema(ref = "StringFilter"), minItems = 1 )
        public Object or;
    }

    // eq and ne carry no @NotNull, so a null value passes validation here, whereas every operator
    // from ieq onward requires a non-null string.
    public static class StringEq {
        public String eq;
    }

    public static class StringNe {
        public String ne;
    }

    // The key is "ieq", not "iEq", because Jackson maps the public field by its exact name.
    public static class StringiEq {
        @NotNull
        public String ieq;
    }

    public static class StringiNe {
        @NotNull
        public String ine;
    }

    // The key is "regExp", and the pattern string must not be null.
    public static class StringRegExp {
        @NotNull
        public String regExp;
    }

    public static class StringLike {
        @NotNull
        public String like;
    }

    public static class StringUnlike {
        @NotNull
        public String unlike;
    }

    // The "ilike" and "iunlike" keys follow the same field-name mapping as "ieq" and "ine", and
    // both require a value.
    public static class StringiLike {
        @NotNull
        public String ilike;
    }

    public static class StringiUnlike {
        @NotNull
        public String iunlike;
    }

}
