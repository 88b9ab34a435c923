/*
 * Describes the JSON shape of a filter on an instance's status: one of an and-node, an or-node or
 * a status selection, as the oneOf annotation lists. The and/or lists refer back to
 * InstanceStatusFilter by name, so status filters nest the same way as instance filters.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.ws.rest.model.filter.InstantFilter;
import de.bellero.ilm.ws.rest.model.filter.StringFilter;
import de.bellero.ilm.ws.rest.model.globals.InstanceExecutionStatusFilter;
import de.bellero.ilm.ws.rest.model.globals.InstanceMigrationStatusFilter;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

@Schema(oneOf = { InstanceStatusFilter.AndInstStatFilter.class, InstanceStatusFilter.OrInstStatFilter.class, InstanceStatusFilter.InstanceStatusSelection.class })
public interface InstanceStatusFilter extends AtomicAttributeFilter<InstanceStatusFilter>
{
  public class AndInstStatFilter
  {
    /**
     * Typed Object; the ArraySchema gives the item type, and both annotations require at least one
     * item.
     */
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "InstanceStatusFilter"), items = @Schema(ref = "InstanceStatusFilter"), minItems = 1)
    public Object and;
  }
  
  public class OrInstStatFilter
  {
    @NotEmpty
    @ArraySchema(schema = @Schema(ref = "InstanceStatusFilter"), items = @Schema(ref = "InstanceStatusFilter"), minItems = 1)
    public Object or;
  }
  
  // Migration status and execution status each come with a date filter and a comment filter, six
  // criteria in all.
  public class InstanceStatusSelection
  {
    public InstanceMigrationStatusFilter migrationStatus;
    public InstantFilter migrationStatusDate;
    public StringFilter migrationStatusComment;
    public InstanceExecutionStatusFilter executionStatus;
    public InstantFilter executionStatusDate;
    public StringFilter executionStatusComment;
  }
}
