/*
 * Creation data with a required URL, notificationCallback, the property by which deduction tells
 * it apart from the SSE variant.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.net.URL;

import javax.validation.constraints.NotNull;

@JsonSubTypes({
})
public class InstanceCreationRestData extends InstanceCreationData {
  private static final long serialVersionUID = 1L;

  @NotNull
  public URL notificationCallback;
}
