/*
 * Describes the JSON shape of a filter on structural data edges: one of an and-node, an or-node or
 * an edge selection. Its AtomicAttributeFilter type argument is the model's StructuralDataEdge,
 * and the and/or lists refer back to StructuralDataEdgeFilter by name, so filters nest.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.processmodel.StructuralDataEdge;
import de.bellero.ilm.ws.rest.model.common.UserAttributesFilter;
import de.bellero.ilm.ws.rest.model.filter.BooleanFilter;
import de.bellero.ilm.ws.rest.model.filter.IntegerFilter;
import de.bellero.ilm.ws.rest.model.globals.AccessTypeFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

@Schema(oneOf = { StructuralDataEdgeFilter.AndSdeFilter.class, StructuralDataEdgeFilter.OrSdeFilter.class, StructuralDataEdgeFilter.StructuralDataEdgeSelection.class })
public interface StructuralDataEdgeFilter extends AtomicAttributeFilter<StructuralDataEdge>
{
  public class AndSdeFilter
  {
    /**
     * Typed Object so the ArraySchema supplies the item type; both annotations require at least
     * one item.
     */
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "StructuralDataEdgeFilter"), items = @Schema(ref = "StructuralDataEdgeFilter"), minItems = 1)
    public Object and;
  }
  public class OrSdeFilter
  {
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "StructuralDataEdgeFilter"), items = @Schema(ref = "StructuralDataEdgeFilter"), minItems = 1)
    public Object or;
  }
  public class StructuralDataEdgeSelection
  {
    public AccessTypeFilter accessType;
    public BooleanFilter optional;
    /**
     * nodeId, connId and dataElementId are matched by integer filters.
     */
    public IntegerFilter nodeId;
    public IntegerFilter connId;
    public IntegerFilter dataElementId;
    public UserAttributesFilter userAttributes;
  }
}
