/*
 * Filter on InputDataContext whose JSON shape is published as oneOf five alternatives: and or or
 * lists of nested filters, a selection over parameters and user attributes, or an eq or ne that
 * may only be null.
 */
package de.bellero.ilm.ws.rest.model.execution;

import de.bellero.ilm.model.execution.InputDataContext;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.ws.rest.model.common.CollectionSpFilter;
import de.bellero.ilm.ws.rest.model.common.UserAttributesFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Null;

@Schema(
   oneOf = {
      InputDataContextFilter.AndIdcFilter.class, InputDataContextFilter.OrIdcFilter.class,
      InputDataContextFilter.InputDataContextSelection.class, InputDataContextFilter.InputDataContextNullEq.class,
      InputDataContextFilter.InputDataContextNullNe.class
   }
)
public interface InputDataContextFilter extends AtomicAttributeFilter<InputDataContext> {

  class AndIdcFilter {
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "InputDataContextFilter"), items = @Schema(ref = "InputDataContextFilter"), minItems = 1)
    public Object and;
  }

  class OrIdcFilter {
    /**
     * The or form has the same recursive one-or-more array shape as the and form.
     */
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "InputDataContextFilter"), items = @Schema(ref = "InputDataContextFilter"), minItems = 1)
    public Object or;
  }

  // parameters and userAttributes are each optional and use their own filter types.
  class InputDataContextSelection {
    public CollectionSpFilter parameters;
    public UserAttributesFilter userAttributes;
  }

  class InputDataContextNullEq {
    /**
     * eq must be JSON null to pass validation.
     */
    @Null
    public String eq;
  }

  class InputDataContextNullNe {
    /**
     * ne must likewise be JSON null.
     */
    @Null
    public String ne;
  }

}
