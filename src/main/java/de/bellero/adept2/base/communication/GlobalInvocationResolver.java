package de.bellero.adept2.base.communication;

import de.bellero.adept2.util.types.Pair;

import java.net.URI;

/**
 * Resolves global URIs to the invocation target of the communication service to use and the local
 * URI.
 */
public interface GlobalInvocationResolver
{
	/**
	 * @return the invocation target and the local URI for the global URI
	 */
	public Pair<InvocationTarget, URI> getInvocationTarget(URI uri);

	/**
	 * Invalidates the global registry, so that the next resolution retrieves it again.
	 */
	public void invalidateGlobalRegistry();
}
