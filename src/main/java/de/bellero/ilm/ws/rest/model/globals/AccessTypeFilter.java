/*
 * Documents for OpenAPI the four JSON shapes a filter on access type may take: one value, an array
 * of values, an object holding an in list, or an object holding a notIn list.
 */
package de.bellero.ilm.ws.rest.model.globals;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@Schema(oneOf = { ActivityConstants.AccessType.class, ActivityConstants.AccessType[].class, AccessTypeFilter.AccessTypeIn.class, AccessTypeFilter.AccessTypeNotIn.class })
public interface AccessTypeFilter extends AtomicAttributeFilter<ActivityConstants.AccessType> {

    // In both holder classes, validation rejects a missing or empty list and any null entry.
    public static class AccessTypeIn {
        @NotEmpty
        public List<ActivityConstants.@NotNull AccessType> in;
    }

    public static class AccessTypeNotIn {
        @NotEmpty
        public List<ActivityConstants.@NotNull AccessType> notIn;
    }
}
