/*
 * Documents the accepted forms of a filter on instance execution status: a single status, an array
 * of statuses, an object with an in list, or an object with a notIn list.
 */
package de.bellero.ilm.ws.rest.model.globals;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@Schema(oneOf = { ProcessConstants.InstanceExecutionStatus.class, ProcessConstants.InstanceExecutionStatus[].class,
        InstanceExecutionStatusFilter.InstanceExecutionStatusIn.class, InstanceExecutionStatusFilter.InstanceExecutionStatusNotIn.class })
public interface InstanceExecutionStatusFilter extends AtomicAttributeFilter<ProcessConstants.InstanceExecutionStatus> {

    // These classes are not marked public, but as member classes of an interface they are
    // implicitly public and static, like the holders in the other filters.
    static class InstanceExecutionStatusIn {
        /**
         * Needs one or more non-null statuses once validated, as notIn does.
         */
        @NotEmpty
        public List<ProcessConstants.@NotNull InstanceExecutionStatus> in;
    }

    static class InstanceExecutionStatusNotIn {
        @NotEmpty
        public List<ProcessConstants.@NotNull InstanceExecutionStatus> notIn;
    }
}
