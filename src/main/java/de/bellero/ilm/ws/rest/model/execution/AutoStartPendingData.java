/*
 * Instance state data for a pending automatic start, in which activity, termTime, agent and
 * rtmResolved are required and activity and agent are validated in depth.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.net.URI;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

@JsonSubTypes({
})
public class AutoStartPendingData extends InstanceStateData {
  private static final long serialVersionUID = 1L;

  @NotNull
  @Valid
  public EbpInstanceReference activity;

  @NotNull
  public Long termTime;

  @NotNull
  @Valid
  public QualifiedAgent agent;

  // The list itself may be absent, but any list that is given must hold no null URI.
  public List<@NotNull URI> rtMgr;

  @NotNull
  public Boolean rtmResolved;
}
