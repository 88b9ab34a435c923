// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource.ws.jaxws;

import de.bellero.filero.datasource.FileroAuthenticationException;
import de.bellero.filero.datasource.FileroCommunicationException;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroInterruptedException;
import de.bellero.filero.datasource.ext.UserAuthentication;
import de.bellero.filero.datasource.ws.WebServiceCallListener;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A data source for one FILERO folder, named by the endpoint (a path or a <code>file:</code> URI). Understood
 * configuration keys: <code>de.bellero.filero.datasource.ws.webServiceCallListener</code> (a
 * {@link WebServiceCallListener}), <code>de.bellero.filero.datasource.maxConnectionsPerUser</code> (open connections
 * per user) and <code>de.bellero.filero.datasource.connectionTimeout</code> (seconds to wait for a free connection;
 * without it the wait is unbounded). The other keys (SSL, request timeout, provider) have no meaning for a folder.
 */
public class JaxWsFileroDataSource implements FileroDataSource, UserAuthentication
{
	public static final String CONF_LISTENER = "de.bellero.filero.datasource.ws.webServiceCallListener";
	public static final String CONF_MAX_CONNECTIONS_PER_USER = "de.bellero.filero.datasource.maxConnectionsPerUser";
	public static final String CONF_CONNECTION_TIMEOUT = "de.bellero.filero.datasource.connectionTimeout";

	private final String endpoint;
	private final Path root;
	private final String userName;
	private final String password;
	private final WebServiceCallListener listener;
	private final int maxConnectionsPerUser;
	private final long connectionTimeoutSeconds;
	private final Map<String, Semaphore> permits = new ConcurrentHashMap<>();
	private final Map<FileroConnection, Boolean> open = Collections.synchronizedMap(new HashMap<>());
	private volatile boolean shutdown;

	/**
	 * @param endpoint The FILERO folder, as path or <code>file:</code> URI.
	 * @param userName The default user.
	 * @param password The default user's password.
	 * @param conf Further settings (see class comment), may be <code>null</code>.
	 * @throws FileroCommunicationException If the folder does not exist.
	 */
	public JaxWsFileroDataSource(String endpoint, String userName, String password, Map<String, Object> conf)
	{
		this.endpoint = endpoint;
		this.userName = userName;
		this.password = password;
		Map<String, Object> c = conf != null ? conf : Collections.emptyMap();
		if (endpoint == null)
			throw new FileroException("No FILERO endpoint given.");
		Path p;
		try {
			p = endpoint.startsWith("file:") ? Paths.get(URI.create(endpoint)) : Paths.get(endpoint);
		}
		catch (RuntimeException e) {
			throw new FileroException(String.format("The FILERO endpoint '%s' names no folder.", endpoint), e);
		}
		if (!Files.isDirectory(p))
			throw new FileroCommunicationException(String.format("The FILERO folder '%s' does not exist.", p));
		this.root = p.toAbsolutePath().normalize();
		this.listener = (WebServiceCallListener) c.get(CONF_LISTENER);
		Object max = c.get(CONF_MAX_CONNECTIONS_PER_USER);
		this.maxConnectionsPerUser = max == null ? Integer.MAX_VALUE : Integer.parseInt(max.toString());
		Object timeout = c.get(CONF_CONNECTION_TIMEOUT);
		this.connectionTimeoutSeconds = timeout == null ? -1L : Long.parseLong(timeout.toString());
	}

	@Override
	public FileroConnection getConnection() throws FileroException
	{
		return getConnection(null);
	}

	/**
	 * Checks the default user's credentials and opens a connection that acts for the given user (who must exist).
	 *
	 * @throws FileroAuthenticationException If the credentials are not accepted or the user is unknown.
	 * @throws FileroInterruptedException If interrupted while waiting for a free connection.
	 */
	@Override
	public FileroConnection getConnection(String actingUser) throws FileroException
	{
		if (shutdown)
			throw new FileroException(String.format("The FILERO data source at '%s' has been shut down.", endpoint));
		FileroConnection.checkPassword(root, userName, password);
		String user = actingUser == null || actingUser.isEmpty() ? userName : actingUser;
		if (!user.equalsIgnoreCase(userName)) {
			// the acting user must be known, but needs no password: the default user acts for it
			FileroConnection probe = new FileroConnection(root, endpoint, userName, null, null);
			boolean known = probe.getUsers(false).stream().anyMatch(u -> user.equalsIgnoreCase(u.getUserName()) && !u.isDisabled());
			if (!known)
				throw new FileroAuthenticationException(String.format("User '%s' is unknown or disabled in FILERO at '%s'.", user, endpoint));
		}
		Semaphore s = permits.computeIfAbsent(user.toLowerCase(), u -> new Semaphore(maxConnectionsPerUser, true));
		try {
			boolean ok = true;
			if (connectionTimeoutSeconds < 0)
				s.acquire();
			else
				ok = s.tryAcquire(connectionTimeoutSeconds, TimeUnit.SECONDS);
			if (!ok)
				throw new FileroCommunicationException(String.format(
						"No free connection for user '%s' at FILERO '%s' within %d s.", user, endpoint, connectionTimeoutSeconds));
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new FileroInterruptedException("Interrupted while waiting for a FILERO connection.", e);
		}
		FileroConnection[] con = new FileroConnection[1];
		con[0] = new FileroConnection(root, endpoint, user, listener, () -> {
			open.remove(con[0]);
			s.release();
		});
		open.put(con[0], Boolean.TRUE);
		return con[0];
	}

	@Override
	public <T> T getExtension(Class<T> extensionType)
	{
		return extensionType.isInstance(this) ? extensionType.cast(this) : null;
	}

	@Override
	public void authenticate(String user, String pwd) throws FileroException
	{
		FileroConnection.checkPassword(root, user, pwd);
	}

	/** Closes all open connections; afterwards no connection is handed out. */
	@Override
	public void shutdown()
	{
		shutdown = true;
		FileroConnection[] cons;
		synchronized (open) {
			cons = open.keySet().toArray(new FileroConnection[0]);
		}
		for (FileroConnection c : cons)
			c.close();
	}
}
