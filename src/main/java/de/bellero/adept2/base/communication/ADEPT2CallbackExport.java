package de.bellero.adept2.base.communication;

import de.bellero.adept2.util.types.Pair;

import java.net.URI;

/**
 * Exports callback objects, so that the remote side can call them.
 */
public interface ADEPT2CallbackExport
{
	/**
	 * Exports a callback object.
	 *
	 * @return the URI of the callback
	 */
	public URI exportCallback(Class<?> callbackInterface, Object callbackObject);

	/**
	 * Exports a callback object.
	 *
	 * @param serverSideCallback whether the callback is a server side proxy
	 * @return the URI of the callback
	 */
	public URI exportCallback(Class<?> callbackInterface, Object callbackObject, boolean serverSideCallback);

	/**
	 * @return the interface and the callback object exported under the URI or <code>null</code>
	 */
	public Pair<Class<?>, Object> getCallback(URI callbackUri);

	/**
	 * Revokes the export of a callback object.
	 *
	 * @return the URI the callback object was exported under or <code>null</code>
	 */
	public URI revokeCallbackExport(Object callbackObject);
}
