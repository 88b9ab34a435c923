/*
 * Describes the JSON shape of a filter on process model parameters, extending
 * AtomicAttributeFilter over the model's ProcessModelParameter type rather than over itself. A
 * value is one of an and-node, an or-node or a parameter selection. The and/or lists refer back to
 * ProcessModelParameterFilter by name, so filters nest to any depth.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.processmodel.ProcessModelParameter;
import de.bellero.ilm.ws.rest.model.common.UserAttributesFilter;
import de.bellero.ilm.ws.rest.model.filter.BooleanFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;
import de.bellero.ilm.ws.rest.model.globals.AdeptDataTypeFilter;
import de.bellero.ilm.ws.rest.util.UuidFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

@Schema(oneOf = { ProcessModelParameterFilter.AndPmpFilter.class, ProcessModelParameterFilter.OrPmpFilter.class, ProcessModelParameterFilter.ProcessModelParameterSelection.class })
public interface ProcessModelParameterFilter extends AtomicAttributeFilter<ProcessModelParameter>
{
  public class AndPmpFilter
  {
    /**
     * Typed Object; the item schema comes from the ArraySchema reference, and an empty list is not
     * allowed.
     */
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "ProcessModelParameterFilter"), items = @Schema(ref = "ProcessModelParameterFilter"), minItems = 1)
    public Object and;
  }
  public class OrPmpFilter
  {
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "ProcessModelParameterFilter"), items = @Schema(ref = "ProcessModelParameterFilter"), minItems = 1)
    public Object or;
  }
  // Three flags take Boolean filters, type and identifierId take dedicated filter types, and the
  // other text attributes take string filters.
  public class ProcessModelParameterSelection
  {
    public StringFilter name;
    public AdeptDataTypeFilter type;
    public StringFilter udtName;
    public StringFilter desc;
    public UuidFilter identifierId;
    public BooleanFilter optional;
    public BooleanFilter virtual;
    public BooleanFilter failure;
    public StringFilter defaultValue;
    public UserAttributesFilter userAttributes;
  }
}
