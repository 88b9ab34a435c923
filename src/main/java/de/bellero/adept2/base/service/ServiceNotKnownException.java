/*
 * Describes a service that couldn't be found or reached, identified either by cluster, type and
 * name or by URIs, and builds its message from whichever are given. The name-based constructors
 * all end in the five-argument one and the URI-based ones in the three-argument one, so an
 * instance has either URIs or name fields, never both. The URI array is cloned on the way in and
 * on the way out, so changes to a caller's array never reach the stored one.
 */
package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;

import java.net.URI;
import java.util.Arrays;

/**
 * Thrown if a requested service is not known, i.e. neither configured locally
 * nor available via the global registry, or if it cannot be reached.
 */
public class ServiceNotKnownException extends AbortServiceException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The name of the cluster in which the service was requested, if known.
	 */
	private final String clusterName;

	/**
	 * The service type of the requested service, if known.
	 */
	private final String serviceType;

	/**
	 * The (simple) name of the requested service, if known.
	 */
	private final String serviceName;

	/**
	 * The URIs of the requested service, if known.
	 */
	private final URI[] serviceURIs;

	/**
	 * Creates the exception for a service given by type and name.
	 *
	 * @param serviceType
	 *            The service type.
	 * @param serviceName
	 *            The name of the service instance.
	 */
	public ServiceNotKnownException(String serviceType, String serviceName)
	{
		// No cluster, message or cause, so the message ends with a full stop.
		this(null, serviceType, serviceName, null, null);
	}

	/**
	 * Creates the exception for a service given by name.
	 *
	 * @param serviceName
	 *            The (type or instance) name of the service.
	 * @param cause
	 *            The cause.
	 */
	public ServiceNotKnownException(String serviceName, Throwable cause)
	{
		// The single name goes into the service type slot: the message reads "Service 'x' is not
		// known." and getServiceType returns it while getServiceName returns null.
		this(null, serviceName, null, null, cause);
	}

	/**
	 * Creates the exception for a service given by type and name.
	 *
	 * @param serviceType
	 *            The service type.
	 * @param serviceName
	 *            The name of the service instance.
	 * @param cause
	 *            The cause.
	 */
	public ServiceNotKnownException(String serviceType, String serviceName, Throwable cause)
	{
		this(null, serviceType, serviceName, null, cause);
	}

	/**
	 * Creates the exception for a service given by cluster, type and name.
	 *
	 * @param clusterName
	 *            The cluster name.
	 * @param serviceType
	 *            The service type.
	 * @param serviceName
	 *            The name of the service instance.
	 */
	public ServiceNotKnownException(String clusterName, String serviceType, String serviceName)
	{
		this(clusterName, serviceType, serviceName, null, null);
	}

	/**
	 * Creates the exception for a service given by cluster, type and name.
	 *
	 * @param clusterName
	 *            The cluster name.
	 * @param serviceType
	 *            The service type.
	 * @param serviceName
	 *            The name of the service instance.
	 * @param msg
	 *            An additional message.
	 */
	public ServiceNotKnownException(String clusterName, String serviceType, String serviceName, String msg)
	{
		this(clusterName, serviceType, serviceName, msg, null);
	}

	/**
	 * Creates the exception for a service given by cluster, type and name.
	 *
	 * @param clusterName
	 *            The cluster name.
	 * @param serviceType
	 *            The service type.
	 * @param serviceName
	 *            The name of the service instance.
	 * @param msg
	 *            An additional message.
	 * @param cause
	 *            The cause.
	 */
	public ServiceNotKnownException(String clusterName, String serviceType, String serviceName, String msg, Throwable cause)
	{
		// The message must be built before any field is set, since the super call comes first;
		// createMessage is static for that reason.
		super(createMessage(clusterName, serviceType, serviceName, null, msg), cause);
		this.clusterName = clusterName;
		this.serviceType = serviceType;
		this.serviceName = serviceName;
		// Name-based instances never carry URIs.
		this.serviceURIs = null;
	}

	/**
	 * Creates the exception for a service given by an URI.
	 *
	 * @param serviceURI
	 *            The URI of the service.
	 * @param msg
	 *            An additional message.
	 */
	public ServiceNotKnownException(URI serviceURI, String msg)
	{
		this(new URI[] { serviceURI }, msg);
	}

	/**
	 * Creates the exception for a service given by its URIs.
	 *
	 * @param serviceURIs
	 *            The URIs of the service.
	 * @param msg
	 *            An additional message.
	 */
	public ServiceNotKnownException(URI[] serviceURIs, String msg)
	{
		this(serviceURIs, msg, null);
	}

	/**
	 * Creates the exception for a service given by its URIs.
	 *
	 * @param serviceURIs
	 *            The URIs of the service.
	 * @param cause
	 *            The cause.
	 */
	public ServiceNotKnownException(URI[] serviceURIs, Throwable cause)
	{
		this(serviceURIs, null, cause);
	}

	/**
	 * Creates the exception for a service given by its URIs.
	 *
	 * @param serviceURIs
	 *            The URIs of the service.
	 * @param msg
	 *            An additional message.
	 * @param cause
	 *            The cause.
	 */
	public ServiceNotKnownException(URI[] serviceURIs, String msg, Throwable cause)
	{
		super(createMessage(null, null, null, serviceURIs, msg), cause);
		this.clusterName = null;
		this.serviceType = null;
		this.serviceName = null;
		// Null stays null; otherwise only the array is copied, and the URI elements are shared.
		this.serviceURIs = (null == serviceURIs) ? null : serviceURIs.clone();
	}

	/**
	 * URIs, when given, replace the type, name and cluster part. Type "Store", name "s1", no
	 * cluster and no message give "Service 'Store' with name 's1' is not known."; URIs [u] with
	 * message "timeout" give "Service with URIs [u] is not known: timeout".
	 */
	private static String createMessage(String clusterName, String serviceType, String serviceName, URI[] serviceURIs, String msg)
	{
		StringBuilder sb = new StringBuilder("Service ");
		if (null != serviceURIs)
		{
			sb.append("with URIs ").append(Arrays.toString(serviceURIs));
		}
		else
		{
			// The type is appended even when null, which StringBuilder writes as 'null' in quotes.
			sb.append('\'').append(serviceType).append('\'');
			if (null != serviceName)
			{
				sb.append(" with name '").append(serviceName).append('\'');
			}
			if (null != clusterName)
			{
				sb.append(" in cluster '").append(clusterName).append('\'');
			}
		}
		sb.append(" is not known");
		if (null != msg)
		{
			sb.append(": ").append(msg);
		}
		else
		{
			sb.append('.');
		}
		return sb.toString();
	}

	/**
	 * @return The cluster name, may be <code>null</code>.
	 */
	public String getClusterName()
	{
		return this.clusterName;
	}

	/**
	 * @return The service type, may be <code>null</code>.
	 */
	public String getServiceType()
	{
		return this.serviceType;
	}

	/**
	 * @return The service instance name, may be <code>null</code>.
	 */
	public String getServiceName()
	{
		return this.serviceName;
	}

	/**
	 * @return The service URIs, may be <code>null</code>.
	 */
	public URI[] getServiceURIs()
	{
		// A new copy on every call, so callers cannot change the stored array.
		return (null == this.serviceURIs) ? null : this.serviceURIs.clone();
	}
}
