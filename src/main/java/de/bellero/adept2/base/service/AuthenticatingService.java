package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;

/**
 * A service that authenticates itself at a security manager. The registry
 * tells it when the global security manager has become available so that it
 * can authenticate there instead of at the local one.
 */
public interface AuthenticatingService
{
	/**
	 * Called by the registry once the global security manager is available.
	 */
	void globalSecurityManagerAvailable() throws AbortServiceException;
}
