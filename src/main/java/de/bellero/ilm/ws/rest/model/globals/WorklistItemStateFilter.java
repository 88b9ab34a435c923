/*
 * Describes for OpenAPI the forms a worklist item state filter accepts: a single state, an array
 * of states, an object with an in list, or an object with a notIn list.
 */
package de.bellero.ilm.ws.rest.model.globals;

import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@Schema(oneOf = { WorklistConstants.WorklistItemState.class, WorklistConstants.WorklistItemState[].class,
        WorklistItemStateFilter.WorklistItemStateIn.class, WorklistItemStateFilter.WorklistItemStateNotIn.class })
public interface WorklistItemStateFilter extends AtomicAttributeFilter<WorklistConstants.WorklistItemState> {

    public static class WorklistItemStateIn {
        /**
         * Validation requires a non-empty list without null entries, and the same holds for notIn.
         */
        @NotEmpty
        public List<WorklistConstants.@NotNull WorklistItemState> in;
    }

    public static class WorklistItemStateNotIn {
        @NotEmpty
        public List<WorklistConstants.@NotNull WorklistItemState> notIn;
    }
}
