/*
 * Describes for the OpenAPI schema the JSON shape of a filter on process instances: one of an
 * and-node, an or-node or an attribute selection. The nested classes do not implement the
 * interface; the oneOf list on the interface names them as the alternatives. The and/or lists
 * refer back to InstanceFilter by name, so filters nest to any depth, e.g. {"and": [A, {"or": [B,
 * C]}]} with A, B and C as selections.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.ws.rest.base.sessionmanagement.QualifiedAgentFilter;
import de.bellero.ilm.ws.rest.model.common.UserAttributesFilter;
import de.bellero.ilm.ws.rest.model.filter.BooleanFilter;
import de.bellero.ilm.ws.rest.model.filter.LongFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;
import de.bellero.ilm.ws.rest.util.UuidFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

@Schema(oneOf = { InstanceFilter.AndInstFilter.class, InstanceFilter.OrInstFilter.class, InstanceFilter.InstanceSelection.class })
public interface InstanceFilter extends AtomicAttributeFilter<InstanceFilter>
{
  public class AndInstFilter
  {
    /**
     * Typed Object, so the item schema comes from the ArraySchema reference; both annotations
     * require at least one item.
     */
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "InstanceFilter"), items = @Schema(ref = "InstanceFilter"), minItems = 1)
    public Object and;
  }
  public class OrInstFilter
  {
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "InstanceFilter"), items = @Schema(ref = "InstanceFilter"), minItems = 1)
    public Object or;
  }
  public class InstanceSelection
  {
    public UuidFilter id;
    public UuidFilter logId;
    public StringFilter name;
    public BooleanFilter modified;
    public BooleanFilter structurallyModified;
    public UuidFilter baseTemplId;
    public TemplateFilter template;
    public QualifiedAgentFilter supervisor;
    public QualifiedAgentFilter initiator;
    public LongFilter creationTime;
    public NodeStatesFilter nodes;
    public EbpInstanceReferenceFilter parentRef;
    public UserAttributesFilter userAttributes;
  }
}
