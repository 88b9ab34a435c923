/*
 * Records the agent that could not be resolved and the runtime managers that were asked, both
 * returned unchanged by the getters.
 */
package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.net.URI;
import java.util.Arrays;

/**
 * Thrown when an activity is to be started for an agent that none of the runtime managers of the activity knows.
 */
public class AgentUnknownException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** The unknown agent. */
	private final QualifiedAgent agent;

	/** The runtime managers that were asked. */
	private final URI[] runtimeManagerURIs;

	public AgentUnknownException(QualifiedAgent agent, URI[] runtimeManagerURIs)
	{
		// Arrays.toString lists every URI and prints null for a null array, so building the
		// message cannot fail on either argument.
		super("The agent " + agent + " is unknown to the runtime manager " + Arrays.toString(runtimeManagerURIs) + ".");
		this.agent = agent;
		this.runtimeManagerURIs = runtimeManagerURIs;
	}

	/** @return the unknown agent */
	public QualifiedAgent getAgent()
	{
		return agent;
	}

	/** @return the runtime managers that were asked */
	public URI[] getRuntimeManagerURIs()
	{
		return runtimeManagerURIs;
	}
}
