/*
 * Binds the JSON body of a worklist update request to two public fields. @Valid cascades bean
 * validation into each field only when it is present, because a null field is skipped.
 */
package de.bellero.ilm.ws.rest.core.worklistmanager;

import de.bellero.ilm.model.worklistmodel.ClientWorklistItemFilter;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;

import java.io.Serializable;

import javax.validation.Valid;

/**
 * The request body for the worklist updates: the revision since which the updates are requested
 * and the filter for the items. Both may be null, which requests all updates without filtering.
 */
public class SinceRevisionWithFilter implements Serializable {
  private static final long serialVersionUID = 1L;

  @Valid
  public WorklistRevision sinceRevision;

  @Valid
  public ClientWorklistItemFilter filter;
}
