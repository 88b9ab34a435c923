package de.bellero.adept2.base.security;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.util.DataSourceException;

import java.util.List;

/**
 * Authentication of agents. An agent first authenticates without an organisational position to get
 * his qualified agents (one per org position) and then authenticates for one org position to get a
 * session factory for the client.
 */
public interface Authentication
{
	/**
	 * @return the qualified agents (org positions) of the agent with the given name
	 */
	public List<QualifiedAgent> authenticate(String agentName, String password)
		throws AuthenticationException, DataSourceException;

	/**
	 * @return the qualified agents (org positions) of the agent with the given ID
	 */
	public List<QualifiedAgent> authenticate(long agentID, String password)
		throws AuthenticationException, DataSourceException;

	/**
	 * @return the session factory for the agent with the given name in the given org position
	 */
	public ClientSessionFactory authenticate(String agentName, long orgPositionID, String password)
		throws AuthenticationException, DataSourceException;

	/**
	 * @return the session factory for the agent with the given name in the given org position, bound to the user session ID
	 */
	public ClientSessionFactory authenticate(String agentName, long orgPositionID, String password, String userSessionID)
		throws AuthenticationException, DataSourceException;

	/**
	 * @return the session factory for the agent with the given ID in the given org position
	 */
	public ClientSessionFactory authenticate(long agentID, long orgPositionID, String password)
		throws AuthenticationException, DataSourceException;

	/**
	 * @return the session factory for the agent with the given ID in the given org position, bound to the user session ID
	 */
	public ClientSessionFactory authenticate(long agentID, long orgPositionID, String password, String userSessionID)
		throws AuthenticationException, DataSourceException;

	/**
	 * Authenticates with an arbitrary authentication method (for instance "UTF-8_PASSWORD").
	 *
	 * @param method the authentication method
	 * @param authenticationData the data of the authentication method
	 * @param callbackHandler handler for further information, may be <code>null</code>
	 * @return the qualified agents (org positions) of the authenticated agent
	 */
	public List<QualifiedAgent> authenticate(String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
		throws AuthenticationException;

	/**
	 * Authenticates with an arbitrary authentication method for the given org position.
	 *
	 * @return the session factory for the agent with the given name in the given org position
	 */
	public ClientSessionFactory authenticate(String agentName, long orgPositionID, String method, byte[] authenticationData,
		AFCallbackHandler callbackHandler)
		throws AuthenticationException;

	/**
	 * Authenticates with an arbitrary authentication method and selects the org positions via the callback handler in one step.
	 *
	 * @return the session factories of the selected org positions
	 */
	public ClientSessionFactory[] authenticateCombined(String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
		throws AuthenticationException;
}
