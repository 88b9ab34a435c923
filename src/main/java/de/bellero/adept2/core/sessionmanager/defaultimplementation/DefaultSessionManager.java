/*
 * Authenticates agents through the registry's security manager. For the position-based logins, it
 * also hands out a random UUID string as a handle to the resulting client session factory. Two
 * maps keyed by that handle hold the factory and its expiry time in epoch milliseconds, and all
 * later access to them happens while holding this object's monitor, which the timer task also
 * uses. getSessionToken checks and extends the expiry on each call, while logoff and shutdown drop
 * entries. init must run before any authenticate call because it sets the security manager.
 */
package de.bellero.adept2.core.sessionmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.sessionmanager.SessionManager;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.configuration2.Configuration;

/**
 * The <i>SessionManager</i> provides functionality to authenticate to ADEPT<sub>2</sub> middleware.
 */
// @formatter:off
@ConfigurationDescription( properties = { 
	@Property( name = DefaultSessionManager.TIMEOUT, type = Property.Type.LONG, defaultValue = "1800000", description = "The amount of time until a session factory will be invalidated.")})
// @formatter:on
public class DefaultSessionManager extends AbstractADEPT2Service implements SessionManager
{
	// Configuration key for the session lifetime in milliseconds; the declared default of 1800000
	// is thirty minutes.
	protected static final String TIMEOUT = "Timeout";

	private de.bellero.adept2.base.security.SecurityManager		securityManager;

	// Maps each handle to the factory returned by the security manager and is kept in step with
	// validMap, so every removal here is paired with one there.
	private Map<String, ClientSessionFactory> csfMap = new HashMap<String, ClientSessionFactory>();
	// time in milliseconds until which each session factory is valid
	Map<String, Long> validMap = new HashMap<String, Long>();

	// Lifetime added to the current time on login and on each successful getSessionToken call.
	private final long timeout;
	
	public DefaultSessionManager( Configuration config, Registry registry )
	{
		super( config, registry, DefaultSessionManager.class );
		
		// The value is read as a string and parsed, so a non-numeric setting makes construction
		// fail with NumberFormatException.
		this.timeout = Long.valueOf( config.getString( TIMEOUT ) );
	}

	/**
   * @see SessionManager#authenticate(int, String)
	 */
  @Override
  public List<QualifiedAgent> authenticate( int agentID, String password ) throws AuthenticationException, DataSourceException
  {
    // Delegates directly; no handle is created and nothing is stored for the list-returning
    // overloads.
    return securityManager.authenticate(agentID, password);
  }
  
  /*
   * @see de.bellero.adept2.core.sessionmanager.SessionManager#authenticate(java.lang.String,
   * java.lang.String)
   */
  @Override
  public List<QualifiedAgent> authenticate( String agentName, String password ) throws AuthenticationException, DataSourceException
  {
    return securityManager.authenticate(agentName, password);
  }

	/*
	 * @see de.bellero.adept2.core.sessionmanager.SessionManager#authenticate(java.lang.String, int,
	 * java.lang.String)
	 */
	@Override
	public String authenticate( String agentName, int orgPositionId, String password )
			throws AuthenticationException, DataSourceException
	{
		ClientSessionFactory csf = securityManager.authenticate( agentName, orgPositionId, password );
		// The handle is created and the security manager is called before taking the lock, so only
		// the two map puts run under the monitor.
		String sessionFactory = UUIDTools.createRandomUUID().toString();
		synchronized( this )
		{
			csfMap.put( sessionFactory, csf );
			// Expiry example: with the default timeout, a login at time T stays valid until T +
			// 1800000.
			validMap.put( sessionFactory, System.currentTimeMillis() + timeout );
		}
		return sessionFactory;
	}

	/*
	 * @see de.bellero.adept2.core.sessionmanager.SessionManager#authenticate(int, int, java.lang.String)
	 */
	@Override
	public String authenticate( int agentId, int orgPositionId, String password ) throws AuthenticationException,
			DataSourceException
	{
		// Same flow as the name-based overload, except that the agent is given by id.
		ClientSessionFactory csf = securityManager.authenticate( agentId, orgPositionId, password );
		String sessionFactory = UUIDTools.createRandomUUID().toString();
		synchronized( this )
		{
			csfMap.put( sessionFactory, csf );
			validMap.put( sessionFactory, System.currentTimeMillis() + timeout );
		}
		return sessionFactory;
	}

	/*
	 * @see de.bellero.adept2.core.sessionmanager.SessionManager#getSessionToken(java.lang.String)
	 */
	@Override
	public SessionToken getSessionToken( String sessionFactory ) throws AuthenticationException
	{
		ClientSessionFactory csf;
		synchronized( this )
		{
			Long validUntil = validMap.get( sessionFactory );
			// An unknown handle and an expired one are treated alike: the handle is removed from
			// both maps and authentication fails.
			if( validUntil == null || System.currentTimeMillis() > validUntil )
			{
				csfMap.remove( sessionFactory );
				validMap.remove( sessionFactory );
				throw new AuthenticationException();
			}
			// Sliding expiry: a call at T + 1000000 on a handle valid until T + 1800000 moves its
			// expiry to T + 2800000.
			validMap.put( sessionFactory, System.currentTimeMillis() + timeout );
			csf = csfMap.get( sessionFactory );
		}
		// The token is built outside the lock from the factory captured inside it, using the URIs
		// from the service base class.
		return csf.getSessionToken( getURIs() );
	}

	/*
	 * @see de.bellero.adept2.core.sessionmanager.SessionManager#logoff(java.lang.String)
	 */
	@Override
	public synchronized void logoff( String sessionFactory )
	{
		csfMap.remove( sessionFactory );
		validMap.remove( sessionFactory );
	}

	/**
	 * Initialises the service, retrieves the security manager and schedules the removal of expired session factories.
	 * 
	 * @throws AbortServiceException
	 *           if the initialisation fails.
	 */
	@Override
	public void init(URI[] exportedURIs, URI[] globalExportedURIs) throws AbortServiceException
	{
		super.init(exportedURIs, globalExportedURIs);
	    this.securityManager = registry.getSecurityManager();
	    
	    Timer timer = new Timer("SessionManagerTimeout");
		TimerTask task = new SessionManagerTimerTask();
	    // Timer.schedule with only a delay runs the sweep once, timeout milliseconds after init;
	    // expiry on later use is still enforced by getSessionToken.
	    timer.schedule(task, timeout);
	}
	
	@Override
	public void shutdown(boolean emergency)
	{
		super.shutdown(emergency);
		synchronized( this )
		{
			// Clears both maps under the same monitor as the other accessors, so every issued
			// handle becomes unknown and getSessionToken throws for it.
			csfMap.clear();
			validMap.clear();
		}
	}

	// Removes expired handles from both maps, locking the outer instance, which is the same
	// monitor the synchronized methods use.
	private class SessionManagerTimerTask extends TimerTask 
	{
		SessionManagerTimerTask() 
		{
		}
		
		@Override
		public void run() 
		{
			synchronized( DefaultSessionManager.this )
			{
				Iterator<Map.Entry<String, Long>> iterator = validMap.entrySet().iterator();
				while( iterator.hasNext() ) 
				{
					Map.Entry<String, Long> entry = iterator.next();
					if( System.currentTimeMillis() > entry.getValue() ) 
					{
						csfMap.remove( entry.getKey() );
						// Removal goes through the iterator to avoid a
						// ConcurrentModificationException while walking validMap; csfMap is a
						// different map, so removing from it directly is allowed.
						iterator.remove();
					}
				}
			}
		}
	}
}
