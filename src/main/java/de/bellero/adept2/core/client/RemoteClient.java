package de.bellero.adept2.core.client;

import de.bellero.adept2.base.sessionmanagement.RichAgent;

import java.net.URI;
import java.util.Locale;
import java.util.Map;

/**
 * The view of a server on a connected client: information about the client's environment and
 * its logged on agents, and notifications about servers going down and returning.
 */
public interface RemoteClient
{
	/**
	 * @return the name of the client's operating system.
	 */
	String getOperatingSystemName();

	/**
	 * @return the version of the client's operating system.
	 */
	String getOperatingSystemVersion();

	/**
	 * @return the architecture of the client's operating system.
	 */
	String getOperatingSystemArchitecture();

	/**
	 * @return the version of the client's Java runtime.
	 */
	String getJavaVersion();

	/**
	 * @param agent
	 *            an agent logged on at the client
	 * @return the locale used for the agent.
	 */
	Locale getUsedLocale(RichAgent agent);

	/**
	 * @return the default locale of the client.
	 */
	Locale getDefaultLocale();

	/**
	 * @return the name of the default charset of the client.
	 */
	String getDefaultCharset();

	/**
	 * @return the agents logged on at the client.
	 */
	RichAgent[] getLoggedOnAgents();

	/**
	 * @return the URIs of the runtime managers used by each logged on agent.
	 */
	Map<RichAgent, URI[]> getRuntimeManagerURIs();

	/**
	 * Notifies the client that a server shuts down.
	 * 
	 * @param serverName
	 *            the name of the server
	 * @param serverURIs
	 *            the URIs of the server
	 * @param shutdownTime
	 *            the time of the shutdown
	 * @param estimatedDowntime
	 *            the estimated downtime in milliseconds
	 */
	void serverShutdown(String serverName, URI[] serverURIs, long shutdownTime, long estimatedDowntime);

	/**
	 * Notifies the client that a server is available again.
	 * 
	 * @param serverName
	 *            the name of the server
	 * @param serverURIs
	 *            the URIs of the server
	 */
	void serverReturned(String serverName, URI[] serverURIs);
}
