/*
 * Creation data with a required sseConn UUID, the property that selects this subclass during
 * deduction.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.UUID;

import javax.validation.constraints.NotNull;

@JsonSubTypes({
})
public class InstanceCreationSseData extends InstanceCreationData {
  private static final long serialVersionUID = 1L;

  @NotNull
  public UUID sseConn;
}
