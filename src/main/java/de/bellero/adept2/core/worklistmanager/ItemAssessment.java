/*
 * Turns a score per worklist into the set of agents that receive a worklist item. Implementers
 * supply assess and reassess, which score worklists by their ID. Distribute and redistribute pass
 * those scores through transform, which maps each worklist ID back to its owning agent and keeps
 * only positive scores.
 */
package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Distribution handling based on an assessment of worklist items per worklist. Every worklist with a positive
 * assessment receives the item.
 */

@Deprecated
public interface ItemAssessment extends DistributionHandling
{
	// ////////////////////////////////////////
	// statics
	// ////////////////////////////////////////
	static Set<QualifiedAgent> transform(Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists, Map<UUID, Integer> assessment)
	{
		// Reverse index from worklist ID to owning agent; if two agents share a worklist ID, the
		// entry iterated later wins.
		HashMap<UUID, QualifiedAgent> wlReverse = new HashMap<>(worklists.size());
		for (Map.Entry<QualifiedAgent, Worklist<? extends WorklistItem>> entry : worklists.entrySet())
			wlReverse.put(entry.getValue().getID(), entry.getKey());
		Set<QualifiedAgent> ret = new HashSet<>(assessment.size());
		for (Map.Entry<UUID, Integer> entry : assessment.entrySet())
			if (entry.getValue() != null && entry.getValue() > 0) ret.add(wlReverse.get(entry.getKey()));
		return ret;
	}



	// ////////////////////////////////////////
	// instance
	// ////////////////////////////////////////
	@Override
	default Set<QualifiedAgent> distribute(SessionToken session, WorklistItem item, Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists)
	{
		// The first distribution passes empty parameter and resource lists, so assess works from
		// the item and the worklists alone.
		return transform(worklists, assess(session, item, Collections.emptyList(), Collections.emptyList(), worklists));
	}

	@Override
	default Set<QualifiedAgent> redistribute(SessionToken session, WorklistItem rejectedItem, Worklist<WorklistItem> worklist, Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists)
	{
		return transform(worklists, reassess(session, rejectedItem, worklist, worklists));
	}


	Map<UUID, Integer> assess(SessionToken session, WorklistItem item, List<String> params, List<ResourceInstance> resources, Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists);

	Map<UUID, Integer> reassess(SessionToken session, WorklistItem rejectedItem, Worklist<WorklistItem> worklist, Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists);

}
