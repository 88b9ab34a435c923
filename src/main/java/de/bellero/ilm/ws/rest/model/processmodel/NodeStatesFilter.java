/*
 * Concrete filter on node states with no and/or forms: states holds the state criteria, and both
 * Boolean flags are nullable.
 */
package de.bellero.ilm.ws.rest.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.ws.rest.model.globals.NodeStateFilter;

public class NodeStatesFilter implements AtomicAttributeFilter<ProcessConstants.NodeState>
{
  public Boolean ignoreRefs;
  public Boolean ignoreEmbds;
  public NodeStateFilter states;
}
