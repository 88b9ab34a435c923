/*
 * Documents the OpenAPI shapes for a node state filter: one state, an array of states, an in
 * object or a notIn object.
 */
package de.bellero.ilm.ws.rest.model.globals;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@Schema(oneOf = {ProcessConstants.NodeState.class, ProcessConstants.NodeState[].class, NodeStateFilter.NodeStateIn.class, NodeStateFilter.NodeStateNotIn.class})
public interface NodeStateFilter extends AtomicAttributeFilter<ProcessConstants.NodeState> {

    public static class NodeStateIn {
        /**
         * Must hold at least one non-null state once validated; notIn is checked alike.
         */
        @NotEmpty
        public List<ProcessConstants.@NotNull NodeState> in;
    }

    public static class NodeStateNotIn {
        @NotEmpty
        public List<ProcessConstants.@NotNull NodeState> notIn;
    }
}
