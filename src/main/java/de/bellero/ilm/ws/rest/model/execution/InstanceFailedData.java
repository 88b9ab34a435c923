/*
 * Finished-instance data for a failure, adding a required errorCode and the optional errorMessage
 * and state strings.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;

@JsonSubTypes({
})
public class InstanceFailedData extends InstanceFinishedData {
  private static final long serialVersionUID = 1L;

  @NotNull
  public Long errorCode;

  public String errorMessage;

  public String state;
}
