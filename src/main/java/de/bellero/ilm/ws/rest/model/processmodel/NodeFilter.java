/*
 * Describes the JSON shape of a node filter: one of an and-node, an or-node or a node selection,
 * as the oneOf annotation lists. The and/or lists refer back to NodeFilter by name, so conditions
 * nest, e.g. {"or": [A, {"and": [B, C]}]}.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.ws.rest.model.common.UserAttributesFilter;
import de.bellero.ilm.ws.rest.model.filter.BooleanFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;
import de.bellero.ilm.ws.rest.model.globals.EbpTypeFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

@Schema(oneOf = { NodeFilter.AndNodeFilter.class, NodeFilter.OrNodeFilter.class, NodeFilter.NodeSelection.class })
public interface NodeFilter extends AtomicAttributeFilter<NodeFilter>
{
  public class AndNodeFilter
  {
    /**
     * Typed Object, so the schema takes the item type from the ArraySchema reference; at least one
     * item is required.
     */
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "NodeFilter"), items = @Schema(ref = "NodeFilter"), minItems = 1)
    public Object and;
  }
  public class OrNodeFilter
  {
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "NodeFilter"), items = @Schema(ref = "NodeFilter"), minItems = 1)
    public Object or;
  }
  public class NodeSelection
  {
    public StringFilter name;
    public StringFilter desc;
    public EbpTypeFilter ebpType;
    public BooleanFilter autoStart;
    public StringFilter groupName;
    public StringFilter groupExecutionContext;
    public UserAttributesFilter userAttributes;
  }
}
