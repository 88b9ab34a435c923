/*
 * Callback that carries a copied list of qualified agents and collects one user session ID per
 * agent in a map. The handler fills it through setUserSessionID, and getUserSessionID reads it
 * back.
 */
package de.bellero.adept2.base.security.callbacks;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;

/**
 * Asks for the user session IDs to bind the sessions of the given qualified agents to.
 */
public class UserSessionIDCallback implements Callback, Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<QualifiedAgent> agents;
	private final Map<QualifiedAgent, String> userSessionIDs = new HashMap<>();

	/**
	 * @param agents the qualified agents that get a session
	 */
	public UserSessionIDCallback(List<QualifiedAgent> agents)
	{
		this.agents = new ArrayList<>(agents);
	}

	/**
	 * @return the qualified agents that get a session
	 */
	public List<QualifiedAgent> getAgents()
	{
		return Collections.unmodifiableList(agents);
	}

	/**
	 * @param agent one of {@link #getAgents()}
	 * @param userSessionID the user session ID for the session of the agent
	 */
	public void setUserSessionID(QualifiedAgent agent, String userSessionID)
	{
		// Any agent is stored as a key, whether or not it is in getAgents; a second call for the
		// same agent replaces the earlier ID.
		userSessionIDs.put(agent, userSessionID);
	}

	/**
	 * @param agent one of {@link #getAgents()}
	 * @return the user session ID for the session of the agent or <code>null</code>
	 */
	public String getUserSessionID(QualifiedAgent agent)
	{
		// Returns null both for agents that were never set and for agents that were set to null.
		return userSessionIDs.get(agent);
	}
}
