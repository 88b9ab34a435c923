/*
 * Activity reference describing a failure: errorCode is required, errDc, errorMsg and state are
 * optional, and errDc is validated only when present.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.datamanagement.WritingDataContainer;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

@JsonSubTypes({
})
public class ActivityRefWithFailureData extends ActivityReferenceData {
  private static final long serialVersionUID = 1L;

  @Valid
  public WritingDataContainer errDc;

  @NotNull
  public Long errorCode;

  public String errorMsg;

  public String state;
}
