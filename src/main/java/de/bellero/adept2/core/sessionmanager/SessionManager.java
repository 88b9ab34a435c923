package de.bellero.adept2.core.sessionmanager;

import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.DataSourceException;

import java.util.List;

/**
 * Facade to the <i>SessionManager</i> service to be used by the users and/or services to authenticate with the ADEPT<sub>2</sub>
 * middleware and access the services' functionality.
 */
@ProxyAllow
public interface SessionManager extends ADEPT2Service 
{
  /**
   * Checks if the given password is valid for the given <code>agentID</code>. If the password and agentID is correct,
   * a list of qualified agents is returned (the list is not null and at least has one element). Each qualified agent is one agent
   * A.1) without any position P.1), A.2) with a position
   * P.2 IF it exists an ID for an position in the database and A.3) with a position P.2 and an assigned role R.
   * 
   * @param agentID identifies the agent to authenticate
   * @param password password to check
   * 
   * @return List of qualified agents
   * 
   * @throws AuthenticationException if the the given password is invalid
   * @throws DataSourceException if something is wrong with the database
   */
  public List<QualifiedAgent> authenticate(int agentID, String password) throws AuthenticationException, DataSourceException;
  
  /**
   * Checks if the given password is valid for the given <code>agentName</code>. If the password and agentNane is correct,
   * a list of qualified agents is returned (the list is not null and at least has one element). Each qualified agent is one agent
   * A.1) without any position P.1), A.2) with a position
   * P.2 IF it exists an ID for an position in the database and A.3) with a position P.2 and an assigned role R.
   * 
   * @param agentName identifies the agent to authenticate
   * @param password password to check as a clear-text
   * @return List of qualified agents
   * @throws AuthenticationException if the the given password is invalid. :Not thrown by the default implementation!
   * @throws DataSourceException if something is wrong with the database
   */
  public List<QualifiedAgent> authenticate(String agentName, String password) throws AuthenticationException, DataSourceException;
  
  /**
   * @param agentName identifies the agent to authenticate
   * @param orgPositionId identifies the organizational position of the agend to authenticate
   * @param password password to check (possible digested)
   * @return a token to get a {@link SessionToken}
   * @throws AuthenticationException if the the given password is invalid. :Not thrown by the default implementation!
   * @throws DataSourceException if something is wrong with the database
   */
  public String authenticate(String agentName, int orgPositionId, String password) throws AuthenticationException, DataSourceException;
  
  /**
   * @param agentId identifies the agent to authenticate
   * @param orgPositionId identifies the organizational position of the agend to authenticate
   * @param password password to check (possible digested)
   * @return a token to get a {@link SessionToken}
   * @throws AuthenticationException if the the given password is invalid. :Not thrown by the default implementation!
   * @throws DataSourceException if something is wrong with the database
   */
  public String authenticate(int agentId, int orgPositionId, String password) throws AuthenticationException, DataSourceException;

  /**
   * Provides a session token for a token returned by one of the authenticate methods.
   * 
   * @param sessionToken the token returned by authentication
   * @return the session token for the authenticated agent
   * @throws AuthenticationException if the token is no longer valid
   */
  public SessionToken getSessionToken(String sessionToken) throws AuthenticationException;

	/**
	 * Logs the user out and closes the acquired clientsessionfactory thanks to the associated sessionfactory paassed in
	 * the parameter
	 * 
	 * @param sessionFactory
	 *            the client session factory which is to be closed
	 */
	public void logoff( String sessionFactory );
}
