/*
 * Signals that a global registry was asked for a service outside its own cluster, and keeps the
 * registry's own cluster name so that the caller can read it with getActualClusterName. Each
 * constructor builds its message for one kind of lookup: by service type and name, by global
 * service URIs, or by one entity URI with a message the caller supplies.
 */
package de.bellero.adept2.base.globalregistry;

import de.bellero.adept2.base.service.ServiceNotKnownException;

import java.net.URI;

/**
 * Thrown if a global registry is asked for a service of another cluster than
 * its own.
 */
public class WrongClusterException extends ServiceNotKnownException
{
	/**
	 * Fixed, because exceptions are serialisable and instances may cross between platforms.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The cluster of the global registry that was asked.
	 */
	private final String actualClusterName;

	/**
	 * @param reqClusterName
	 *            The requested cluster.
	 * @param serviceType
	 *            The service type.
	 * @param serviceName
	 *            The service name.
	 * @param actualClusterName
	 *            The cluster of the global registry.
	 */
	public WrongClusterException(String reqClusterName, String serviceType, String serviceName, String actualClusterName)
	{
		// The requested cluster, type and name go to the superclass; only the registry's own
		// cluster enters the message.
		super(reqClusterName, serviceType, serviceName, String.format("The global registry belongs to cluster '%s'.", actualClusterName));
		this.actualClusterName = actualClusterName;
	}

	/**
	 * @param reqClusterName
	 *            The requested cluster.
	 * @param serviceURIs
	 *            The global service URIs.
	 * @param actualClusterName
	 *            The cluster of the global registry.
	 */
	public WrongClusterException(String reqClusterName, URI[] serviceURIs, String actualClusterName)
	{
		// The superclass gets just the URIs and the message, so both cluster names appear only in
		// the message text.
		super(serviceURIs, String.format("Requested in cluster '%s' but the global registry belongs to cluster '%s'.", reqClusterName, actualClusterName));
		this.actualClusterName = actualClusterName;
	}

	/**
	 * @param reqClusterName
	 *            The requested cluster.
	 * @param entityURI
	 *            The URI of the requested entity.
	 * @param actualClusterName
	 *            The cluster of the global registry.
	 * @param msg
	 *            The message.
	 */
	public WrongClusterException(String reqClusterName, URI entityURI, String actualClusterName, String msg)
	{
		// The single entity URI is wrapped in a one-element array for the URI-based superclass
		// constructor, and the message is used as given.
		super(new URI[] { entityURI }, msg);
		this.actualClusterName = actualClusterName;
	}

	/**
	 * @return The cluster of the global registry that was asked.
	 */
	public String getActualClusterName()
	{
		// May be null if the throwing registry passed no cluster name.
		return this.actualClusterName;
	}
}
