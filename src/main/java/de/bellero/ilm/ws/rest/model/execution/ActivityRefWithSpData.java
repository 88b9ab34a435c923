/*
 * Activity reference with one optional extra string, sp, the property that separates it from its
 * sibling subtypes.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

@JsonSubTypes({
})
public class ActivityRefWithSpData extends ActivityReferenceData {
  private static final long serialVersionUID = 1L;

  public String sp;
}
