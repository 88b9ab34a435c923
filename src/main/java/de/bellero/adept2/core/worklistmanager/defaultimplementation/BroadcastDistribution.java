/*
 * A distribution plug-in that ignores its configuration and the item. It offers the item to every
 * agent it is given and, after a rejection, to every agent whose worklist differs from the
 * rejecting one.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.DistributionHandling;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;

/**
 * The default distribution handling of the worklist manager (plug-in type "DistributionHandling", ID
 * "BroadcastDistribution"): every possible agent with a worklist receives the item; an item that an agent rejected goes
 * to all the others.
 */
public class BroadcastDistribution implements DistributionHandling
{
	public static final String ID = "BroadcastDistribution";

	/**
	 * The arguments are not used; the plug-in holds no state.
	 */
	public BroadcastDistribution(Configuration configuration, AbstractWorklistManager worklistManager, Registry registry)
	{
	}

	@Override
	public String getID()
	{
		return ID;
	}

	@Override
	public Set<QualifiedAgent> distribute(SessionToken session, WorklistItem item,
			Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists)
	{
		// The result is a copy, so the caller may change it without touching the map. An empty map
		// gives an empty set.
		return new HashSet<>(worklists.keySet());
	}

	@Override
	public Set<QualifiedAgent> redistribute(SessionToken session, WorklistItem rejectedItem, Worklist<WorklistItem> worklist,
			Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists)
	{
		Set<QualifiedAgent> ret = new HashSet<>(worklists.keySet());
		// Agents are excluded by worklist ID, not by agent, so every agent mapped to the rejecting
		// worklist is dropped. For example, with A, B and C and A rejecting, the result is {B, C}.
		// Every key needs a non-null worklist in the map.
		ret.removeIf(agent -> worklists.get(agent).getID().equals(worklist.getID()));
		return ret;
	}
}
