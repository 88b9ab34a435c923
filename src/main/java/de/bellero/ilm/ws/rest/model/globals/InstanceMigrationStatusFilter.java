/*
 * Tells OpenAPI which JSON shapes a filter on instance migration status accepts: one status, an
 * array of statuses, an object with an in list, or an object with a notIn list.
 */
package de.bellero.ilm.ws.rest.model.globals;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@Schema(oneOf = { ProcessConstants.InstanceMigrationStatus.class, ProcessConstants.InstanceMigrationStatus[].class,
        InstanceMigrationStatusFilter.InstanceMigrationStatusIn.class, InstanceMigrationStatusFilter.InstanceMigrationStatusNotIn.class })
public interface InstanceMigrationStatusFilter extends AtomicAttributeFilter<ProcessConstants.InstanceMigrationStatus> {

    public static class InstanceMigrationStatusIn {
        /**
         * A null list, an empty list, or a list containing a null element each fail validation;
         * notIn below is checked the same way.
         */
        @NotEmpty
        public List<ProcessConstants.@NotNull InstanceMigrationStatus> in;
    }

    public static class InstanceMigrationStatusNotIn {
        @NotEmpty
        public List<ProcessConstants.@NotNull InstanceMigrationStatus> notIn;
    }
}
