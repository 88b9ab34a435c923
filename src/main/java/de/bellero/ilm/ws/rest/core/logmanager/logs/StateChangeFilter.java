/*
 * Declares for the API schema the forms a state-change filter value may take: one StateChange, an
 * array of them, an object with in or an object with notIn. Both object lists must be non-empty
 * and hold no null elements.
 */
package de.bellero.ilm.ws.rest.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

@Schema(oneOf = {
    StateChange.class,
    StateChange[].class,
    StateChangeFilter.StateChangeIn.class,
    StateChangeFilter.StateChangeNotIn.class,
  }
)
public interface StateChangeFilter
extends AtomicAttributeFilter<StateChange> {

  public static class StateChangeIn {

    @NotEmpty
    public List<@NotNull StateChange> in;
  }

  public static class StateChangeNotIn {

    @NotEmpty
    public List<@NotNull StateChange> notIn;
  }
}
