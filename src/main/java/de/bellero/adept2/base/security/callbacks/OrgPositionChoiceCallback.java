/*
 * Callback that offers a fixed copy of qualified agents and records the chosen ones in the order
 * they were selected. Handlers read getAgents and allowMultipleSelections, then call addSelection,
 * and the authenticating side reads getSelections afterwards. Both lists are handed out read-only,
 * so the selections change only through addSelection.
 */
package de.bellero.adept2.base.security.callbacks;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.Callback;

/**
 * Lets the authenticating side select one or (if allowed) several of the org positions of the
 * agent.
 */
public class OrgPositionChoiceCallback implements Callback, Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<QualifiedAgent> agents;
	private final boolean multipleSelections;
	private final List<QualifiedAgent> selections = new ArrayList<>();

	/**
	 * @param agents the qualified agents to choose from
	 * @param multipleSelections whether several org positions may be selected
	 */
	public OrgPositionChoiceCallback(List<QualifiedAgent> agents, boolean multipleSelections)
	{
		// Copied, so later changes to the caller's list cannot alter the choices; a null list
		// throws a NullPointerException here.
		this.agents = new ArrayList<>(agents);
		this.multipleSelections = multipleSelections;
	}

	/**
	 * @return the qualified agents to choose from
	 */
	public List<QualifiedAgent> getAgents()
	{
		return Collections.unmodifiableList(agents);
	}

	/**
	 * @return whether several org positions may be selected
	 */
	public boolean allowMultipleSelections()
	{
		return multipleSelections;
	}

	/**
	 * Selects an org position. Without multiple selections a new selection replaces the former one.
	 *
	 * @param agent one of {@link #getAgents()}
	 */
	public void addSelection(QualifiedAgent agent)
	{
		// Agents are matched by equals. Without multiple selections the list is cleared first, so
		// selecting A and then B leaves only [B]. With them, selecting A, B, A leaves [A, B]
		// because duplicates are skipped.
		if (!agents.contains(agent))
		{
			throw new IllegalArgumentException(String.format("The qualified agent '%s' is not a choice.", agent));
		}
		if (!multipleSelections)
		{
			selections.clear();
		}
		if (!selections.contains(agent))
		{
			selections.add(agent);
		}
	}

	/**
	 * @return the selected qualified agents
	 */
	public List<QualifiedAgent> getSelections()
	{
		return Collections.unmodifiableList(selections);
	}
}
