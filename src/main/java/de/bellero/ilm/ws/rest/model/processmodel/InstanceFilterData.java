/*
 * Bundles a list of template ids with an instance filter and an instance status filter into one
 * serializable request model.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class InstanceFilterData implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  @Size(min = 1)
  public List<@NotNull @Valid UUID> templIds;
  
  @Valid
  @Schema(implementation = InstanceFilter.class)
  public de.bellero.ilm.model.processmodel.InstanceFilter instFilter;
  
  @Valid
  @Schema(implementation = InstanceStatusFilter.class)
  public de.bellero.ilm.model.processmodel.InstanceStatusFilter instStatusFilter;
}
