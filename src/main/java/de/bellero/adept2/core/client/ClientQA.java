/*
 * Wraps a QualifiedAgent to identify one client, making the user session ID part of equality and
 * of the hash code. This makes it usable as a per-client key in maps and sets.
 */
package de.bellero.adept2.core.client;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.Objects;

/**
 * A qualified agent as identification of one client: unlike {@link QualifiedAgent#equals(Object)}, which only
 * compares the agent and the organisational position, two clients are equal only if their user session IDs are
 * equal as well. A {@link ClientQA} is also equal to a {@link QualifiedAgent} with the same three values.
 */
public final class ClientQA implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final QualifiedAgent agent;

	/**
	 * @param agent
	 *            the qualified agent of the client (not <code>null</code>)
	 */
	public ClientQA(QualifiedAgent agent)
	{
		// Rejects null at once with a NullPointerException naming agent, so equals, hashCode and
		// toString never see a null agent.
		this.agent = Objects.requireNonNull(agent, "agent");
	}

	/**
	 * @return the qualified agent of the client
	 */
	public QualifiedAgent getAgent()
	{
		return agent;
	}

	@Override
	public boolean equals(Object obj)
	{
		QualifiedAgent other;
		if (obj instanceof ClientQA)
		{
			other = ((ClientQA) obj).agent;
		}
		else if (obj instanceof QualifiedAgent)
		{
			other = (QualifiedAgent) obj;
		}
		else
		{
			return false;
		}
		// Example: the same agent and position with session IDs s1 and s2 give false.
		// Objects.equals also lets two null session IDs match.
		return agent.equals(other) && Objects.equals(agent.getUserSessionID(), other.getUserSessionID());
	}

	@Override
	public int hashCode()
	{
		// Hashes the agent ID, the position ID and the session ID, the values that equality
		// compares.
		return Objects.hash(Long.valueOf(agent.getAgentID()), Long.valueOf(agent.getOrgPositionID()), agent.getUserSessionID());
	}

	@Override
	public String toString()
	{
		return String.format("Client[%s, userSessionID='%s']", agent, agent.getUserSessionID());
	}
}
