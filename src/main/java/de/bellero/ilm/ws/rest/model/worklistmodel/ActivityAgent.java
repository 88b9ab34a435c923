/*
 * Binds two required parts of a request body. Both must be present, and @Valid also checks the
 * constraints inside the activity reference and the agent.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * The request body bundling an activity and an agent, e.g. to ask whether the activity is on the
 * worklist of the agent.
 */
public class ActivityAgent implements Serializable {
  private static final long serialVersionUID = 1L;

  @NotNull
  @Valid
  public EbpInstanceReference activity;

  @NotNull
  @Valid
  public QualifiedAgent agent;
}
