package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.Map;
import java.util.Set;

/**
 * Plug-in interface (plug-in type "DistributionHandling") that chooses, among the agents that
 * the staff assignment rule of a worklist item yields, those whose worklists receive it.
 */
public interface DistributionHandling
{
	/** @return the ID of this distribution handling, under which it is configured */
	String getID();

	/**
	 * @param session the session of the worklist manager
	 * @param item the item to distribute
	 * @param worklists the worklists of the possible agents
	 * @return the agents that receive the item; an empty set leads to escalation
	 */
	Set<QualifiedAgent> distribute(SessionToken session, WorklistItem item,
			Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists);

	/**
	 * Chooses new recipients for an item that the agent of the given worklist rejected.
	 *
	 * @return the agents that receive the item
	 */
	Set<QualifiedAgent> redistribute(SessionToken session, WorklistItem rejectedItem, Worklist<WorklistItem> worklist,
			Map<QualifiedAgent, Worklist<? extends WorklistItem>> worklists);
}
