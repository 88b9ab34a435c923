package de.bellero.adept2.base.communication.mina;

import de.bellero.adept2.base.communication.CommunicationStackTerminator;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.locking.ObjectEqualityLockManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.channels.UnresolvedAddressException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.RecoverableProtocolDecoderException;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * The AbstractMinaClient manages the communication with a server using the Apache Mina framework.
 * 
 */
public abstract class AbstractMinaClient<I, O> extends CommunicationStackTerminator<I, O> implements IoHandler
{

	/**
	 * Timeout in milliseconds, used both for connecting and for waiting on write and response.
	 */
	private long									timeout;

	/**
	 * A shorter timeout in ms can be used to try e.g. to cancel some actions
	 */
	private static final int						SHORT_TIMEOUT	= 10000;
	
	protected final String							name;

	private final String							clientID;

	private final TrustManager[]					trustManager;

	/**
	 * Maps request id to the handler waiting for its response. Its monitor also guards
	 * handlerSessionCache and the shutdown wait.
	 */
	protected final Map<Long, MinaResponseHandler<O>>		handlerIDCache;
	
	/**
	 * Handler of the request the current thread is processing, cleared in processInputAndReturn's
	 * finally block.
	 */
	private final ThreadLocal<MinaResponseHandler<O>> 	handlerThreadCache;

	/**
	 * Ids of pending requests per session, so all of them can be failed when the session closes.
	 */
	private final Map<IoSession, Set<Long>>				handlerSessionCache;
	
	private final Map<String, String>				hostMapping;

	/**
	 * Sessions keyed by URI authority, or by the mapped authority when one applies.
	 */
	private final ConcurrentMap<String, IoSession>	sessionCache;
	
	private final ReadWriteLock 					sessionStartLock;

	/**
	 * to ensure synchronisation, only one message is send over a specific IoSession, <br/>
	 * TODO: better: get rid of this again if read-Messages are identifyable correctly responses, then also blocking write is ok/logical
	 */
	private final ObjectEqualityLockManager<IoSession>	sessionWriting;
	
	/**
	 * counts identifiers over the lifetime of the client, unless the service (or the system) is restarted. Can be
	 * replaced/persisted in case of application of recovery techniques.
	 */
	private final AtomicLong						handlerCount;

	private final SocketConnector					connector;

	/**
	 * Written only under the write lock of shutdownLock.
	 */
	private boolean 								shutdown;
	private final ReadWriteLock						shutdownLock;
	
	private final boolean 							canConnect;

	/**
	 * Constructor
	 * 
	 * @param useSSL
	 * @param sslCertFilePath
	 *            the path to the file location
	 * @param sslCertFileName
	 *            the filename of the SSL certificate file
	 * @param sslKeystorePass
	 *            the password of the SSL keystore
	 * @param name
	 * @param clientID
	 * @param logging the logging service to be used by this component to log to, not <code>null</code>
	 * @throws AbortServiceException
	 * @throws ConfigurationException
	 */
	public AbstractMinaClient(	long timeout, boolean useSSL, String sslCertFilePath, String sslCertFileName, String sslKeystorePass,
							String name, String clientID, Map<String, String> hostMapping, LogService logging)
			throws AbortServiceException
	{
		this(timeout, useSSL, sslCertFilePath, sslCertFileName, sslKeystorePass, name, clientID, hostMapping, null, null,
				null, null, true, logging);
	}

	/**
	 * Constructor. Pass <code>true</code> for the <code>canConnect</code> parameter and provide <code>null</code> as
	 * <code>sessionCache</code> and corresponding <code>handlerCache</code> to create a normal MinaClient. For a
	 * one-way proxy, pass <code>false</code> as argument for the <code>canConnect</code> parameter and a
	 * <code>sessionCache</code> and corresponding <code>handlerCache</code> to be used.
	 * 
	 * 
	 * @param canConnect   if false, no sessions can be created by this client<br/>
	 * @param logging the logging service to be used by this component to log to, not <code>null</code>
	 * @throws AbortServiceException
	 */
	protected AbstractMinaClient(	long timeout, boolean useSSL, String sslCertFilePath, String sslCertFileName,
									String sslKeystorePass, String name, String clientID, Map<String, String> hostMapping,
									ConcurrentMap<String, IoSession> sessionCache, IoHandler handler,
									Map<Long, MinaResponseHandler<O>> handlerIDCache, ProtocolCodecFactory codecFactory,
									boolean canConnect, LogService logging) throws AbortServiceException
	{
		super(logging);

		this.timeout = timeout;
		this.name = name;
		this.clientID = clientID;

		this.handlerCount = new AtomicLong();
		
		this.shutdown = false;
		this.shutdownLock = new ReentrantReadWriteLock();
		this.sessionStartLock = new ReentrantReadWriteLock();
		
		this.canConnect = canConnect;
		// A null mapping is treated as no mapping at all.
		this.hostMapping = hostMapping == null ? Collections.EMPTY_MAP:hostMapping;
		// A supplied session cache comes with its matching handler cache, shared with another
		// client. Without one the client must be able to connect itself.
		if (sessionCache != null)
		{
			this.sessionCache = sessionCache;
			this.handlerIDCache = handlerIDCache;
		}
		else
		{
			if (!canConnect) // if the client cannot connect, it can only receive but not send
			{
				throw new IllegalArgumentException(	"This client is defined not to open connections, but also was not provided a cache "
								+ "to get connections from.");
			}
			this.sessionCache = new ConcurrentHashMap<String, IoSession>();
			this.handlerIDCache = new HashMap<Long, MinaResponseHandler<O>>();
		}
		this.handlerThreadCache = new ThreadLocal<MinaResponseHandler<O>>();
		this.handlerSessionCache = new HashMap<IoSession, Set<Long>>();
		
		try
		{
			Logger oelmLogger = logging.getClassSpecificJulLogger(ObjectEqualityLockManager.class);
			sessionWriting = new ObjectEqualityLockManager<IoSession>("Mina session write lock", false, oelmLogger);
		}
		catch (InvocationTargetException ite)
		{
			String msg = "Can not instantiate object lock manager for synchronising creation of IO sessions. There were "
								+ "problems instantiating the lock count manager and/or the session locks.";
			logger.log(Level.SEVERE, msg, ite);
			throw new InternalServiceException(msg, ite);
		}
		
		this.connector = new NioSocketConnector();
		// A supplied handler, used for proxies, receives the connector events instead of this
		// client.
		if (handler != null)
		{
			connector.setHandler(handler);
		}
		else
		{
			connector.setHandler(this);
		}

		if (!useSSL)
		{
			this.trustManager = null;
		}
		else
		{
			FileInputStream fis = null;
			// The path is directory plus separator plus file name, for example "certs" and
			// "client.jks" give "certs/client.jks" on Unix.
			String fileDir = sslCertFilePath.concat(File.separator).concat(sslCertFileName);
			try
			{
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				fis = new FileInputStream(new File(fileDir));
				keyStore.load(fis, sslKeystorePass.toCharArray());
				fis.close();

				TrustManagerFactory tmf = SecurityTools.getTrustManagerFactory();
				tmf.init(keyStore);
				this.trustManager = tmf.getTrustManagers();
			}
			catch (KeyStoreException e)
			{
				String msg = "A KeyStoreException occurred while trying to initialise the TrustManager.";
				throw new ConfigurationException(msg, e);
			}
			catch (FileNotFoundException e)
			{
				String msg = "A FileNotFoundException occurred while trying to read the SSL certificate file '%s'.";
				throw new ConfigurationException(String.format(msg, fileDir), e);
			}
			catch (NoSuchAlgorithmException e)
			{
				String msg = "A NoSuchAlgorithmException occurred while trying to get the TrustManager.";
				throw new ConfigurationException(msg, e);
			}
			catch (CertificateException e)
			{
				String msg = "A CertificateException occurred while trying to load the SSL certificate into the key store.";
				throw new ConfigurationException(msg, e);
			}
			catch (IOException e)
			{
				String msg = "An IOException occurred while trying to load the SSL certificate into the key store.";
				throw new ConfigurationException(msg, e);
			}
			finally
			{
				try
				{
					if (fis != null)
					{
						fis.close();
					}
				}
				catch (IOException e)
				{
					String msg = "An IOException occurred while trying to close the FileInputStream used to read the SSL "
										+ "certificate.";
					throw new AbortServiceException(msg, e);
				}
			}

			try
			{
				SSLContext context = SecurityTools.getTLSContext();
				// The key managers are null, so the client presents no certificate and trusts only
				// the certificates in the loaded keystore.
				context.init(null, trustManager, new SecureRandom());
				SslFilter filter = new SslFilter(context);
				filter.setUseClientMode(true);
				// The SSL filter is added before the codec filter, so the codec works on decrypted
				// data.
				connector.getFilterChain().addLast("sslFilter", filter);
			}
			catch (KeyManagementException e)
			{
				String msg = "A KeyManagementException occurred while trying to initialise the SSLContext.";
				throw new AbortServiceException(msg, e);
			}
			catch (NoSuchAlgorithmException e)
			{
				String msg = "A NoSuchAlgorithmException occurred while trying to get the SSLContext from the TrustManager.";
				throw new AbortServiceException(msg, e);
			}
		}

		if (codecFactory == null)
		{
			// This subclass hook runs during super construction, before subclass fields are
			// initialised, so an override must not rely on them.
			codecFactory = this.getProtocolCodecFactory();
		}
		if (codecFactory == null)
		{
			String msg = "No codec factory provided when creating instance of '%s'. Either provide one in the "
								+ "constructor or override AbstractMinaClient.getProtocolCodecFactory().";
			throw new AbortServiceException(String.format(msg, this.getClass()));
		}
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(	codecFactory));
	}

	/**
	 * Sends input/request and waits for returning output/response.
	 */
	@Override
	protected O processInputAndReturn(URI remoteIdentifier, I input) throws CommunicationStackException
	{
		O output = null;
		// -1 until an id is assigned, so early failures report no real id.
		long id = -1l;
		MinaResponseHandler<O> responseHandler = null;
		IoSession session = null;
		Set<Long> handlers = null;
		boolean locked = false;
		long currentTimeout = timeout;
		boolean responseInterrupted = false;
		try
		{
			// before sending, get the response handler in order to avoid the scenario, that the
			// response arrives before the handler is ready
			session = this.getSessionForURI(remoteIdentifier);
			
			id = handlerCount.getAndIncrement();
			responseHandler = new MinaResponseHandler<O>(id);
			// The handlerIDCache monitor guards handlerIDCache and handlerSessionCache together;
			// every access to either happens inside it. The id is unique per client because
			// getAndIncrement is atomic.
			synchronized (handlerIDCache)
			{
				handlerIDCache.put(id, responseHandler);
				handlerThreadCache.set(responseHandler);
				handlers = handlerSessionCache.get(session);
				if (handlers == null)
				{
					handlers = new HashSet<Long>();
					handlerSessionCache.put(session, handlers);
				}
				handlers.add(id);
			}

			// Locking should not be a problem here since there should be at most one sender thread per call stack
			// anyway. So also a 'simple' synchronization should be sufficient.
			// NO - useful, think of multi-processing!; MAY be a little bad if the call is done by the scheduler and
			// multiple callback-calls come from different threads at the same time - they all are blocked and one
			// scheduler thread is blocked as well and waiting actively.
			try
			{
				sessionWriting.getLockForObject(true, session);
				locked = true;
			}
			catch (InterruptedException ie)
			{
				// Even when interrupted while waiting for the lock, a result that is already
				// present is returned instead of failing.
				output = responseHandler.getResult();
				Thread.currentThread().interrupt(); // re-set the interruption - we don't swallow it!
				if (output == null)
				{
					String msg = "Interrupted while waiting to lock the session '%s' for writing. "
										+ "Aborting sending the message (ID: %d) to '%s'.";
					msg = String.format(msg, session, id, remoteIdentifier);
					logger.log(Level.WARNING, msg, ie);
					throw new CommunicationStackException(msg, ie);
				}
				else
				{
					return output;
				}
			}

			String msg = String.format(	"Send request '%s' via session '%s' for thread '%s'.", id, session,
										Thread.currentThread().getName());
			logger.fine(msg);
			
			// Type 1 marks a request and carries the id that the response must echo.
			WriteFuture write = AbstractMinaServer.writeMessage(new MinaMessage<I>((byte) 1, id, input), session);
			boolean writeSuccessful = false;
			boolean interrupted = false;
			boolean ready = false;
			// Retry loop: after an interrupt, waiting resumes with SHORT_TIMEOUT (10000 ms, that
			// is 10 s). The interrupt flag is restored only after the loop, since setting it
			// inside would make the next await throw at once.
			while (true)
			{
				if (!ready)
				{
					try
					{
						// A write also counts as successful when the response has already arrived,
						// because the reply can be handled before the write future reports the
						// message as written.
						writeSuccessful = write.await(currentTimeout) && (write.isWritten() || responseHandler.isDone());
						ready = true;	
					}
					catch (InterruptedException ie)
					{
						msg = "Getting interrupted while waiting for successful write to '%s', reducing timeout to %d "
										+ "seconds and continuing waiting.";
						msg = String.format(msg, remoteIdentifier, SHORT_TIMEOUT / 1000);
						logger.log(Level.INFO, msg, ie);
						currentTimeout = SHORT_TIMEOUT;
						interrupted = true;
					}	
				}
				else
				{
					if (interrupted)
					{
						Thread.currentThread().interrupt(); // re-set the interruption - we don't swallow it!
					}
					break;
				}
			}
			
			if (!writeSuccessful)
			{
				// Closing the failed session makes the next getSessionForURI see it as closing,
				// drop it from the cache and connect again.
				session.closeOnFlush();
				msg = "Could not send the request '%s' to '%s'. Closed session.";
				msg = String.format(msg, id, remoteIdentifier);
				throw new CommunicationStackException(msg);
			}
			
			try
			{
				// The write lock is released right after the write, not after the response, so
				// other threads can send on the same session while this one waits. Clearing locked
				// keeps the finally block from unlocking twice.
				sessionWriting.unlockObject(true, session);
				locked = false;
			}
			catch (LockException le)
			{
				msg = String.format(	"Could not release session-write-lock for session '%s' for sending request %d to '%s'. "
									+ "This is a serious problem since we have locked it  recently. Sending was successful "
									+ "but all further messages may be blocked. We try to receive the corresponding response.",	session, 
									 id, remoteIdentifier);
				logger.log(Level.SEVERE, msg, le);
			}

			boolean valid = false;
			do
			{
				try
				{
					output = responseHandler.get(currentTimeout, TimeUnit.MILLISECONDS);

					msg = String.format("Received response for request '%s' for Thread '%s'.", id, Thread.currentThread()
										.getName());
					logger.fine(msg);
					valid = true;
				}
				catch (InterruptedException ie)
				{
					msg = "Getting interrupted while waiting for response from '%s', "
										+ "reducing timeout to %d seconds and continuing waiting.";
					msg = String.format(msg, remoteIdentifier, SHORT_TIMEOUT / 1000);
					logger.log(Level.INFO, msg, ie);
					currentTimeout = SHORT_TIMEOUT;
					responseInterrupted = true;
				}
			}
			while (!valid);
			return output;
		}
		catch (ExecutionException e)
		{
			final Throwable cause = e.getCause();
			String msg = "Cannot get the response from '%s' for request '%s', an Exception occurred:\n%s";
			msg = String.format(msg, remoteIdentifier, id, e.getMessage());
			logger.log(Level.INFO, msg, cause);

			CommunicationStackException cse = null;
			// A CommunicationStackException raised remotely is rethrown unchanged. Any other cause
			// is wrapped.
			if (!(cause instanceof CommunicationStackException))
			{
				cse = new CommunicationStackException(msg, cause);
			}
			else
			{
				cse = (CommunicationStackException) cause;
			}
			throw cse;
		}
		catch (TimeoutException e)
		{
			// the getResult refreshes the result (so in case an outstanding result arrives already, the timeout can be
			// ignored but read first), then releases the waiting/blocking get() (the one in this function) and returns
			// the result
			output = responseHandler.getResult();
			if (output == null)
			{
				String msg = "Cannot get the response from '%s' for request '%s', the timeout of '%s' [ms] elapsed!";
				msg = String.format(msg, remoteIdentifier, id, timeout);
				logger.log(Level.INFO, msg, e);
				throw new CommunicationStackException(msg, e);
			}
			else
			{
				return output;
			}
		}
		finally
		{
			// Cleanup runs on every exit path. Emptied per-session sets are removed so
			// handlerSessionCache holds only sessions with pending requests.
			synchronized (handlerIDCache)
			{
				if (handlers != null)
				{
					handlers.remove(id);
					if (handlers.size() <= 0)
					{
						handlerSessionCache.remove(session);
					}
				}
				handlerIDCache.remove(id);
				if (handlerIDCache.isEmpty())
				{
					// Wakes shutdownStackLayer, which waits on this monitor until no request is
					// pending.
					handlerIDCache.notifyAll();
				}
				handlerThreadCache.remove();
			}
			if (locked)
			{
				try
				{
					sessionWriting.unlockObject(true, session);
				}
				catch (LockException le)
				{
					String msg = "Could not release session-write-lock for session '%s' for sending request %d to '%s'. This is "
										+ "a serious problem since we have locked it  recently. Sending was successful but all "
										+ "further messages may be blocked.";

					msg = String.format(msg, session, id, remoteIdentifier);
					logger.log(Level.SEVERE, msg, le);
				}
			}
			// An interrupt while waiting for the response was not re-set there, because get
			// would fail again immediately, so it is restored here.
			if (responseInterrupted)
			{
				// re-set the interruption for any receiver
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * create a connection session (or provides a session from the cache!) to the provides destination<br/>
	 * throws an exception in case the client is in a shutdown mode or was shut down.
	 * @param remoteObjectIdentifier
	 * @return
	 * @throws CommunicationStackException
	 */
	protected IoSession getSessionForURI(URI remoteObjectIdentifier) throws CommunicationStackException
	{
		String endpointHost = remoteObjectIdentifier.getHost();
		// Host-only mapping. It is overridden if the whole authority is mapped too.
		if (hostMapping.containsKey(endpointHost))
			endpointHost = hostMapping.get(endpointHost);
		
		int endpointPort = remoteObjectIdentifier.getPort();

		// check whether the port is provided in the URI
		if (endpointPort < 0)
		{
			String errorMessage = String.format("Error: RemoteObjectIdentifier '%s' does not specify the required target "
								+ "communication port! Going to cancel communication!", remoteObjectIdentifier);
			logger.info(errorMessage);
			throw new CommunicationStackException(errorMessage);
		}

		String authority = remoteObjectIdentifier.getRawAuthority();
		// An authority mapping replaces host and port together, and its value must be "host:port".
		// For example, "a:8080" mapped to "b:9090" connects to host b on port 9090, while the
		// cache key stays "b:9090". A value without ':' makes substring throw.
		if (hostMapping.containsKey(authority))
		{
			authority = hostMapping.get(authority);
			int sep = authority.indexOf(':');
			endpointHost = StringTools.intern(authority.substring(0, sep));
			endpointPort = Integer.parseInt(authority.substring(sep+1));
		}
		else
			authority = StringTools.intern(authority);
		
		IoSession session = null;
		
		// The shutdown read lock is held across lookup and connect, so shutdownStackLayer cannot
		// set the flag until this call has finished. Once the flag is set, no new session enters
		// the cache.
		shutdownLock.readLock().lock();
		try
		{
			if (shutdown)
			{
				String msg = "Client is being shut down. Cannot retrieve session for '%s'.";
				throw new InternalServiceException(String.format(msg, authority));
			}

			sessionStartLock.readLock().lock();
			try
			{
				session = sessionCache.get(authority);
			}
			finally
			{
				sessionStartLock.readLock().unlock();
			}
			if (session == null || session.isClosing() || !session.isConnected())
			{
				if (session != null)
				{
					// The two-argument remove drops the entry only if it still maps to this stale
					// session. A replacement another thread stored in the meantime is kept.
					sessionCache.remove(authority, session);
				}

				if (!canConnect)
				{
					String msg = String.format("The connection was closed by the client '%s'.", remoteObjectIdentifier);
					throw new CommunicationStackException(msg);
				}

				ConnectFuture future;
	
				SocketAddress address = new InetSocketAddress(endpointHost, endpointPort);
				try
				{
					future = connector.connect(address);
				}
				catch (UnresolvedAddressException uae)
				{
					String msg = String.format("Could not resolve address '%s'. Aborting request", address);
					throw new CommunicationStackException(msg, uae);
				}
	
				// A connect can fail immediately, before await is reached.
				if (future.getException() != null)
				{
					String msg = String.format("An exception occurred while trying to connect to address '%s'. "
										+ "Aborting request", address);
					throw new CommunicationStackException(msg, future.getException());
				}
	
				if (logger.isLoggable(Level.INFO))
				{
					String msg = "Creating new connection to '%s'.";
					logger.info(String.format(msg, address));
				}
	
				// even if we have blocked-wait, we retry still this frequently - because we can also get things, e.g.,
				// not connected to the network right now but getting online before a timeout occurs ...
				long currentTimeout = timeout;
				boolean writeSuccessful = false;
				boolean interrupted = false;
				while (!writeSuccessful)
				{
					try
					{
						// If connecting does not complete in time, the connect is cancelled. If
						// cancelling fails because the connect finished meanwhile, the session is
						// used.
						boolean completed = future.await(currentTimeout);
						if (!completed)
						{
							future.cancel();
							if (future.isCanceled())
							{
								String msg = "A timeout occurred while trying to connect to '%s'.";
								msg = String.format(msg, address);
								throw new CommunicationStackException(msg);
							}
						}
						writeSuccessful = true;
					}
					catch (InterruptedException ie)
					{
						String msg = "Getting interrupted while waiting for connecting to '%s', reducing timeout to %d "
											+ "seconds and continuing waiting.";
						msg = String.format(msg, remoteObjectIdentifier, SHORT_TIMEOUT / 1000);
						logger.log(	Level.INFO, msg, ie);
						currentTimeout = SHORT_TIMEOUT;
						interrupted = true;
					}
				}
				// The interrupt is restored only after the loop, for the same reason as in
				// processInputAndReturn.
				if (interrupted)
				{
					Thread.currentThread().interrupt(); // re-set the interruption - we don't swallow it!
				}
				try
				{
					session = future.getSession();
					if (logger.isLoggable(Level.INFO))
					{
						String msg = "Created new session '%s'/connected to '%s'.";
						logger.info(String.format(msg, session, address));
					}
				}
				catch (RuntimeIoException e)
				{
					String msg = String.format("Exception while trying to get the session for '%s'!", remoteObjectIdentifier);
					throw new CommunicationStackException(msg, e);
				}
				catch (UnresolvedAddressException uae)
				{
					String msg = String.format("Could not resolve address '%s'. Aborting request", address);
					throw new CommunicationStackException(msg, uae);
				}
	
				// The write lock covers both putIfAbsent and queuing the start message, so a
				// reader holding the read lock cannot take a new session from the cache before its
				// start message has been written.
				sessionStartLock.writeLock().lock();
				try
				{
					// Only the thread that wins the race stores its session and sends the start
					// message (type 0). A loser closes its own fresh session and uses the winner's
					// instead.
					IoSession concSession = sessionCache.putIfAbsent(authority, session);
					if (concSession == null)
					{
						// send start message
						if (clientID != null)
						{
							AbstractMinaServer.writeMessage(new MinaMessage<I>((byte) 0, clientID), session);
						}
					}
					else
					{
						if (logger.isLoggable(Level.INFO))
						{
							String msg = "Closing new session '%s' (to address '%s') since the session '%s' has been created "
												+ "concurrently. Using the latter.";
							logger.info(String.format(msg, session, address, concSession));
						}
						session.closeNow();
						session = concSession;
					}
				}
				finally
				{
					sessionStartLock.writeLock().unlock();
				}
			}
		}
		finally
		{
			shutdownLock.readLock().unlock();
		}
		
		return session;
	}

	/**
	 * Overwrite this to provide a protocol for decoding and encoding messages. If none is provided here, another one
	 * has to be provided in the constructor.
	 * 
	 * @return
	 */
	protected ProtocolCodecFactory getProtocolCodecFactory()
	{
		return null;
	}

	/**
	 * Indicates whether the stack is currently handling a message for the specified message ID. In particular, this
	 * check has to be done (in case there is already an ongoing communication). The answer can be either 'true', if
	 * there is a handler for the particular ID that has sent a message and is waiting for answer, 'false' if there is
	 * no handler at all for the message ID, and 'unknown', if there is a handler but it has not sent a message yet. The
	 * latter is evaluated here as 'false', but the caller is responsible of taking corresponding steps. In particular,
	 * the sender of the message is responsible of eliminating steps/actions before actually sending the message, if
	 * this is the case, and then resend the actions after processing the message.
	 * <p/>
	 * Precondition: Uses handler information and the internal stack specification that the id has to be a long
	 * representation of the exchanged objects.
	 * 
	 * @param id
	 * @return
	 */
	public boolean isCurrentlyHandling(long id)
	{
		// This is true only for the request the calling thread is currently processing. Requests
		// of other threads are not seen.
		MinaResponseHandler<O> handler = handlerThreadCache.get();
		if (handler != null && id == handler.getId())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Closes all open sessions to the configured servers.
	 */
	@Override
	protected void shutdownStackLayer()
	{
		// Wait for all pending requests:
		synchronized (handlerIDCache)
		{
			// Waits until the last pending request has been removed (notifyAll in
			// processInputAndReturn). An interrupt only restarts the wait.
			if (!handlerIDCache.isEmpty())
			{
				boolean terminated = false;
				while (!terminated)
				{
					try
					{
						handlerIDCache.wait();
						terminated = true;
					}
					catch (InterruptedException e)
					{
						// retry waiting when interrupted
					}
				}
			}
		}
		
		shutdownLock.writeLock().lock(); 
		try
		{
			shutdown = true;
		}
		finally
		{
			shutdownLock.writeLock().unlock();
		}
		
		// The keys are copied first because entries are removed while iterating.
		Set<String> keys = new HashSet<String>(sessionCache.keySet());
		Set<IoSession> sessions = new HashSet<IoSession>(keys.size());
		String msg;
		for (String key : keys)
		{
			IoSession session = sessionCache.remove(key);
			if (session != null)
			{
				sessions.add(session);
				
				// if we are waiting only for the result message but do not ack in any way (means, if the results were
				// received only partially or not at all), we would run into a problem with the persistent result
				session.closeOnFlush();
				msg = String.format("%s closed session '%s'.", name, key);
				logger.finer(msg);
			}
		}
		
		for (IoSession session : sessions)
		{
			session.getCloseFuture().awaitUninterruptibly();
		}
		
		// The connector is disposed only after every session has closed.
		connector.dispose(true);
	}

	protected MinaResponseHandler<O> removeHandler(long id, IoSession session)
	{
		MinaResponseHandler<O> ret;
		synchronized (handlerIDCache)
		{
			ret = handlerIDCache.remove(id);
			Set<Long> handlers = handlerSessionCache.get(session);
			if (handlers != null)
			{
				handlers.remove(id);
				if (handlers.size() <= 0)
				{
					handlerSessionCache.remove(session);
				}
			}
		}
		return ret;
	}
	
	protected void notifyHandler(MinaMessage<O> message, IoSession session)
	{
		String msg = "";
		long id = message.getID();
		MinaResponseHandler<O> handler = removeHandler(id, session);
		if (handler == null)
		{
			msg = String.format("The response handler for request '%s' is missing! Timeout reached?", id);
			logger.info(msg);
		}
		else
		{
			// Types: 2 is a normal response and 3 an exceptional one. For any other type the
			// handler is removed but not completed, so its caller ends with a timeout.
			if (message.getType() == 2)
			{
				// The message text is built only when FINEST is enabled, and it is logged under
				// the same condition.
				if (logger.isLoggable(Level.FINEST))
				{
					msg = "The %s received a response message with ID '%s'. Notifying handler.";
					msg = String.format(msg, this.getClass().getSimpleName(), id);
				}
				handler.setResult(message.getMessage());
			}
			else if (message.getType() == 3)
			{
				if (logger.isLoggable(Level.FINEST))
				{
					msg = "The %s received an exceptional response message with ID '%s'. Notifying handler.";
					msg = String.format(msg, this.getClass().getSimpleName(), id);
				}
				handler.setThrowable(message.getException());
			}
			else
			{
				if (logger.isLoggable(Level.FINEST))
				{
					msg = "The %s received a response message with ID '%s' of unknown type %d. Not notifying handler.";
					msg = String.format(msg, this.getClass().getSimpleName(), id, message.getType());
				}
			}
			if (logger.isLoggable(Level.FINEST))
			{
				logger.finest(msg);
			}
		}
	}
	
	@Override
	public abstract void messageReceived(IoSession session, Object message) throws CommunicationStackException;

	/**
	 * Is invoked if an exception occurred while handling a session.
	 * 
	 * @param session
	 *            The session that caught the exception
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		MinaMessage<?> mm = null;
		if (cause instanceof ProtocolDecoderException)
		{
			mm = ((ProtocolDecoderException) cause).getMinaMessage();
		}	
		else if (cause instanceof ProtocolEncoderException)
		{
			mm = ((ProtocolEncoderException) cause).getMinaMessage();
		}
		else
		{
			// Without a codec exception, the message is looked up as a session attribute keyed by
			// the current thread. It may be null.
			mm = (MinaMessage<?>) session.getAttribute(Thread.currentThread());
		}

		this.exceptionCaught(session, cause, mm);
	}

	/**
	 * Is invoked if an exception occurred while handling a session.
	 * 
	 * @param session
	 *            The session that caught the exception
	 */
	public void exceptionCaught(IoSession session, Throwable cause, MinaMessage<?> mm)
	{
		// A non-recoverable decoder error closes the session. Setting mm to null sends the error
		// to the current thread's handler instead of to one identified by the message.
		if(cause instanceof org.apache.mina.filter.codec.ProtocolDecoderException && !(cause instanceof RecoverableProtocolDecoderException))
		{
			String msg = "The MinaClient could not decode a received message. Closing the session '%s'.";
			logger.log(Level.SEVERE, String.format(msg, session), cause);
			session.closeOnFlush();
			// if another codecExceptionCaught is triggered, this should not be broadcast since the same session has been closed already
			mm = null;
		}
		
		MinaResponseHandler<O> handler;
		if (mm != null)
		{
			handler = removeHandler(mm.getID(), session);
			if (handler != null)
			{
				handler.setThrowable(cause);
			}
			else
			{
				String msg = String.format("The response handler for request '%s' is missing! Timeout reached?", mm.getID());
				logger.info(msg);
			}
		}
		else
		{
			synchronized (handlerIDCache)
			{
				// The thread-local handler exists only if this exception is raised on the thread
				// that is running processInputAndReturn.
				handler = handlerThreadCache.get();
				if (handler != null)
				{
					removeHandler(handler.getId(), session);
				}	
			}
			if (handler != null)
			{
				handler.setThrowable(cause);
			}
			else
			{
				String msg = "'%s' caught an exception for session '%s'. The corresponding handler could " + "not be retrieved.";
				logger.log(	Level.SEVERE, String.format(msg, name, session), cause);
			}
		}
	}

	/**
	 * Is invoked when a message has been sent; logs the type of the sent message.
	 * 
	 * @param session
	 * @param message
	 * @throws CommunicationStackException
	 */
	@Override
	public void messageSent(IoSession session, Object message) throws CommunicationStackException
	{
		String msg;
		Level level;
		if (message instanceof MinaMessage)
		{
			MinaMessage<?> mm = (MinaMessage<?>) message;
			switch (mm.getType())
			{
			case 0:
				msg = String.format("The %s sent a start message with the identifier '%s'", name, mm.getClientID());
				level = Level.FINEST;
				break;
			case 1:
				msg = String.format("The %s sent a request message with the ID '%s'.", name, mm.getID());
				level = Level.FINEST;
				break;
			case 2:
				msg = String.format("The %s sent a response message with the ID '%s'.", name, mm.getID());
				level = Level.FINEST;
				break;
			case 3:
				msg = String.format("The %s sent an exceptional response message with the ID '%s'.", name, mm.getID());
				level = Level.FINEST;
				break;
			default:
				msg = String.format("The %s sent a MinaMessage with an unexpected type (%s)", name, mm.getType());
				level = Level.WARNING;
			}
		}
		else
		{
			msg = String.format("The %s sent a message with an unexpected message type (%s)!", name, message.getClass().getName());
			level = Level.FINE;
		}
		logger.log(level, msg);
	}

	/**
	 * Is invoked as soon as the session with the server is closed. This notifies all handlers still waiting for a
	 * response via this session.
	 * 
	 * @param session
	 *            the session that is closed on server side.
	 */
	@Override
	public void sessionClosed(IoSession session) throws CommunicationStackException
	{
		if(!shutdown)
		{
			Collection<MinaResponseHandler<O>> sessHandlers;
			
			synchronized (handlerIDCache)
			{
				Set<Long> handlers = handlerSessionCache.get(session);
				if(handlers != null && handlers.size()>0)
				{
					sessHandlers = new HashSet<MinaResponseHandler<O>>(handlers.size());
					
					// Iterates over a copy because removeHandler changes this set and may drop it
					// from handlerSessionCache.
					for(Long id : new HashSet<Long>(handlers))
						sessHandlers.add(removeHandler(id, session));
				}
				else
					sessHandlers = Collections.emptySet();
			}
			
			String msg = "Session '%s' has been closed by the server.";
			msg = String.format(msg, session);
			CommunicationStackException cse = new CommunicationStackException(msg);
			
			// Every request still pending on the closed session fails with the same exception
			// instead of waiting for its timeout.
			for(MinaResponseHandler<O> handler : sessHandlers)
				handler.setThrowable(cse);
	
			msg = "The session (%s) was closed on side of '%s'! Notified %s waiting handlers. Please check the "
								+ "server and/or the client log for the cause.";
			msg = String.format(msg, session, name, sessHandlers.size());
			if(sessHandlers.size()>0)
				logger.warning(msg);
			else
				logger.info(msg);
		}
		else
		{
			String msg = "The session (%s) was closed on side of '%s' when shutting down!";
			logger.info(String.format(msg, session, name));
		}
	}

	/**
	 * The session is closed as soon as input ends, since this side opened it.
	 */
	@Override
	public void inputClosed(IoSession ioSession) throws Exception
	{
		// by default, input is closed but not triggered from protocol for session-initiating side
		// (client of stream in HttpClient)
		ioSession.closeNow();
	}

	@Override
	public void sessionCreated(IoSession session) throws CommunicationStackException
	{
		String msg = String.format("The session (%s) was created on side of '%s'!", session, name);
		logger.fine(msg);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws CommunicationStackException
	{
		String msg = String.format("The session (%s) is idle/in status (%s) on side of '%s'.", session, status, name);
		logger.finer(msg);
	}

	@Override
	public void sessionOpened(IoSession session) throws CommunicationStackException
	{
		String msg = String.format("The session (%s) was opened on side of '%s'!", session, name);
		logger.fine(msg);
	}

}
