/*
 * REST form of a worklist update configuration, which Transformation in this package converts to
 * and from the model form.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class WorklistUpdateConfiguration implements Serializable {

  private static final long serialVersionUID = 1L;

  public static class UpdateInterval implements Serializable{
    private static final long serialVersionUID = 1L;
    
    @NotNull
    public Integer priority;
    
    @NotNull
    public Long interval;
  }
  
  @NotNull
  public Integer updateModeThreshold;
  
  /**
   * The list itself may be absent, but every element must be non-null and is validated, so each
   * element needs both priority and interval.
   */
  public List<@NotNull @Valid UpdateInterval> updateIntervals;
  
  @NotNull
  public Boolean notifyOnly;
  
  /**
   * The field holds the model filter type, while the published schema documents the REST
   * ClientWorklistItemFilter shape.
   */
  @Schema(implementation = ClientWorklistItemFilter.class)
  public de.bellero.ilm.model.worklistmodel.ClientWorklistItemFilter worklistFilter;
  
  public Map<@NotBlank String, String> userAttributes;

}
