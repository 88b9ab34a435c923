/*
 * Declares how service and callback URIs are built and parsed. Implementations supply the creators
 * that return pairs and the parsers. The default methods reduce those pairs to their URI, so one
 * implementation serves both call styles. A static helper builds the key that names a host
 * together with its port.
 */
package de.bellero.adept2.base.communication;

import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Locale;

/**
 * Creates and reads the URIs of services and callbacks of a communication service.
 */
public interface ADEPT2RemoteObjectIdentifierFactory
{
	/**
	 * @return the URI of the service
	 */
	public default URI createRemoteObjectIdentifier(String serviceType, String serviceInstance)
	{
		// Only the URI is kept; the hierarchical identifier from the pair is dropped.
		return createRemoteObjectIds(serviceType, serviceInstance).getFirst();
	}

	/**
	 * @return the URI of the service and its (hierarchical) identifier
	 */
	public Pair<URI, String> createRemoteObjectIds(String serviceType, String serviceInstance);

	/**
	 * @return a new URI for a callback
	 */
	public default URI createCallbackIdentifier(Class<?> callbackInterface)
	{
		// Only the URI is kept; the callback identifier from the pair is dropped.
		return createCallbackIds(callbackInterface).getFirst();
	}

	/**
	 * @return a new URI for a callback and its identifier
	 */
	public Pair<URI, String> createCallbackIds(Class<?> callbackInterface);

	/**
	 * @throws IllegalArgumentException if the URI is no service URI of this factory
	 */
	public void checkServiceURI(URI serviceUri);

	/**
	 * @return the hierarchical instance name of the service and whether the URI refers to this host
	 *         (<code>null</code> if unknown)
	 */
	public Pair<String, Boolean> getServiceInstName(URI serviceUri);

	/**
	 * @return the service type and the simple instance name of the service
	 */
	public Pair<String, String> getServiceInstNames(URI serviceUri);

	/**
	 * @return the identifier of the callback and whether the URI refers to this host (<code>null</code> if unknown)
	 */
	public Pair<String, Boolean> getCallbackObjectName(URI callbackUri);

	/**
	 * @return the name of the interface of the callback
	 */
	public String getCallbackObjectIface(URI callbackUri);

	/**
	 * Combines host name and port to one string identifying a host, e.g. "server.example:4711". Host
	 * names are case-insensitive and therefore lower-cased.
	 */
	public static String getHostnameCombined(String hostname, int port)
	{
		// The English locale keeps the lower-casing independent of the default locale; e.g.
		// "Host.A" and port 80 give "host.a:80". A null host name is printed as "null" by %s.
		return String.format("%1$s:%2$d", hostname == null ? null : hostname.toLowerCase(Locale.ENGLISH), port);
	}
}
