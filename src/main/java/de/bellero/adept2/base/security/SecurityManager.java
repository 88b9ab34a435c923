package de.bellero.adept2.base.security;

import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.DataSourceException;

/**
 * The local security manager of a platform instance. Besides the authentication of agents it
 * authenticates the system components with privileged sessions.
 */
public interface SecurityManager extends Authentication
{
	/**
	 * @return a session factory with privileged rights for the agent with the given name in the given org position
	 */
	public SessionFactory authenticatePrivileged(String agentName, long orgPositionID, String password)
		throws AuthenticationException, DataSourceException;

	/**
	 * @return a session factory with privileged rights for the agent with the given ID in the given org position
	 */
	public SessionFactory authenticatePrivileged(long agentID, long orgPositionID, String password)
		throws AuthenticationException, DataSourceException;
}
