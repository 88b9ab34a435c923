/*
 * Lists for OpenAPI the shapes a filter on AdeptDataType may take: a single value, an array of
 * values, an object with an in list, or an object with a notIn list.
 */
package de.bellero.ilm.ws.rest.model.globals;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@Schema(oneOf = {ProcessConstants.AdeptDataType.class, ProcessConstants.AdeptDataType[].class, AdeptDataTypeFilter.AdeptDataTypeIn.class, AdeptDataTypeFilter.AdeptDataTypeNotIn.class})
public interface AdeptDataTypeFilter extends AtomicAttributeFilter<ProcessConstants.AdeptDataType> {

    public static class AdeptDataTypeIn {
        /**
         * Validation rejects a missing or empty list and any null entry; notIn below follows the
         * same rule.
         */
        @NotEmpty
        public List<ProcessConstants.@NotNull AdeptDataType> in;
    }

    public static class AdeptDataTypeNotIn {
        @NotEmpty
        public List<ProcessConstants.@NotNull AdeptDataType> notIn;
    }
}
