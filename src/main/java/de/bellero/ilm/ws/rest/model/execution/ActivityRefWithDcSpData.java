/*
 * Extends the data container reference with sp4Dc, which must not be an empty string when present.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.Size;

@JsonSubTypes({
})
public class ActivityRefWithDcSpData extends ActivityRefWithDcData {
  private static final long serialVersionUID = 1L;

  @Size(min = 1)
  public String sp4Dc;
}
