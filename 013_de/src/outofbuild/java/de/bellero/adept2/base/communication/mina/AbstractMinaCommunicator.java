package de.bellero.adept2.base.communication.mina;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.CommunicationStackTerminator;
import de.bellero.adept2.base.configuration.SystemProperties;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.util.Adept2ThreadFactory;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.locking.ObjectEqualityLockCount;
import de.bellero.adept2.util.locking.ObjectLockManager;
import de.bellero.adept2.util.locking.ThreadLock;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoConnector;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

/**
 * Simple middleware implementation using MINA.
 */
public abstract class AbstractMinaCommunicator<I, O> extends CommunicationStackTerminator<I, O> implements IoHandler {

	/**
	 * Response wait in milliseconds. An interrupted wait switches a local copy to SHORT_TIMEOUT,
	 * so this field stays unchanged, and the timeout error message still reports it.
	 */
	protected long timeout;
	/** 10s, the new timeout once waiting for a response has been interrupted */
	protected static final int SHORT_TIMEOUT = 10000;

	/**
	 * When true, every newly connected session gets a client-mode SSLFilter whose trust store is
	 * the file sslCertFileName in SystemProperties.getDataDir(), opened with sslKeystorePass.
	 */
	protected final boolean useSSL;
	protected final String sslCertFileName;
	protected final String sslKeystorePass;

	/**
	 * Appears in the connector thread names and in every log message of the session callbacks.
	 */
	protected final String name;
	/**
	 * If non-null, it is written as a type-0 start message right after each new session connects.
	 */
	protected final String clientID;
	
	/**
	 * Source of request ids, starting at 0. It is only incremented inside synchronized(this), so
	 * concurrent callers on one instance never get the same id.
	 */
	protected volatile long handlerCount;
	/**
	 * In-flight response handlers keyed by request id. Access is guarded by synchronizing on the
	 * map itself, which is also the monitor that shutdownStackLayer waits on.
	 */
	protected final Map<Long, MinaResponseHandler<O>> handlerIDCache;
	/**
	 * The handler of the request the current thread is sending. It is set and removed together
	 * with the map entry, under the same monitor.
	 */
	protected final ThreadLocal<MinaResponseHandler<O>> handlerThreadCache;

	/**
	 * Open sessions keyed by "host:port". It is read and written only under sessionCacheLock.
	 */
	protected final Map<String, IoSession> sessionCache;
	protected final ReadWriteLock sessionCacheLock;

	/**
	 * Shared by every SocketConnector made in createSocketConnector and shut down in
	 * shutdownStackLayer.
	 */
	protected final ExecutorService socketConnectorExecutor;
	/**
	 * Per-session write lock, held by the sending thread from before the write until the write has
	 * completed.
	 */
	protected final ObjectLockManager<IoSession, Thread> sessionWriting;

	public AbstractMinaCommunicator(long timeout, boolean useSSL, String sslCertFileName, String sslKeystorePass,
			String name, String clientID) {
		this.timeout = timeout;
		this.useSSL = useSSL;
		this.sslCertFileName = sslCertFileName;
		this.sslKeystorePass = sslKeystorePass;
		this.name = name;
		this.clientID = clientID;

		this.handlerCount = 0;
		this.handlerIDCache = new HashMap<Long, MinaResponseHandler<O>>();
		this.handlerThreadCache = new ThreadLocal<MinaResponseHandler<O>>();

		this.sessionCache = new HashMap<String, IoSession>();
		this.sessionCacheLock = new ReentrantReadWriteLock();

		this.socketConnectorExecutor = Executors.newCachedThreadPool(new Adept2ThreadFactory(name
				+ "-ConnectorExecutor"));

		// A failure to build the lock manager is logged and rethrown as InternalServiceException,
		// which the constructor does not declare, so construction aborts with it.
		try {
			this.sessionWriting = new ObjectLockManager<IoSession, Thread>(ObjectEqualityLockCount.class,
					ThreadLock.class, "Mina session write lock");
		} catch (InvocationTargetException ite) {
			final String msg = "Can not instantiate object lock manager for synchronising creation of IO sessions. "
					+ "There were problems instantiating the lock count manager and/or the session locks.";
			logger.log(Level.SEVERE, msg, ite);
			throw new InternalServiceException(msg, ite);
		}
	}

	/**
	 * Each new session gets this factory as its "codec" filter, added after the optional SSL
	 * filter.
	 */
	protected abstract ProtocolCodecFactory getProtocolCodecFactory();

	/**
	 * The result is whatever the registered handler yields: from get() after a normal wait, or
	 * from getResult() when the lock wait is interrupted or the wait times out. In those two cases
	 * a null result is reported as CommunicationStackException.
	 */
	@Override
	protected O processInputAndReturn(URI remoteObjectIdentifier, I input) throws CommunicationStackException {

		O output = null;
		// Set to -1 so that the finally block can call remove(id) before an id is assigned. Real
		// ids start at 0, so no entry is touched.
		long id = -1;
		MinaResponseHandler<O> responseHandler = null;
		IoSession session = null;
		// Tracks whether the session write lock is still held, so the finally block releases it
		// only when the normal unlock was not reached.
		boolean locked = false;
		long currentTimeout = timeout;
		boolean waitInterrupted = false;

		try {
			// The id, the session lookup and the lock acquisition happen under this instance's
			// monitor. As a result, a slow connect inside getSessionForURI holds back every other
			// sender on this communicator.
			synchronized (this) {

				id = handlerCount++;
				responseHandler = new MinaResponseHandler<O>();
				// The handler is in both caches before the request is written, so it exists by the
				// time a reply carrying this id could come back.
				synchronized (handlerIDCache) {
					handlerIDCache.put(id, responseHandler);
					handlerThreadCache.set(responseHandler);
				}

				session = getSessionForURI(remoteObjectIdentifier);

				// Getting the write lock has to be done in a sync(this) to avoid
				// holding locks from different sessions at once. Since we need 
				// this anyway and we are operating in the synchronised mode, it 
				// is okay to wait for the write lock.
				try {
					this.sessionWriting.getLockForObject(true, Thread.currentThread(), session);
					locked = true;
				} catch (InterruptedException ie) {
					// Check if we got a result in the meantime
					output = responseHandler.getResult(); 
					// The interrupt is restored before deciding, so the caller sees it whether a
					// result is returned or an exception is thrown.
					Thread.currentThread().interrupt();

					if (output == null) {
						final String errorMessage = String.format("Interrupted while waiting to lock the session "
								+ "'%s' for writing. Aborting sending the message (ID: %d)to '%s'.", session, id,
								remoteObjectIdentifier);
						logger.log(Level.WARNING, errorMessage, ie);
						throw new CommunicationStackException(errorMessage, ie);
					}
					else {
						return output;
					}
				}

			}

			String msg = String.format("Send request '%s' via session '%s'.", id, session);
			logger.fine(msg);

			// Write the actual request and wait until writing has finished, ignoring interrupts until then
			WriteFuture write = session.write(new MinaMessage<I>((byte) 1, id, input));

			boolean writeSuccessful = false;
			boolean interrupted = false;
			// A write cannot be abandoned halfway. Interrupts are therefore only remembered,
			// await() is retried, and the flag is set again once the write is done.
			while (!writeSuccessful) {
				try {
					write.await();
					writeSuccessful = true;
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}

			// Unlock the session write lock before waiting for the response.
			try {
				// The lock is released before the potentially long response wait, so other threads
				// can write to the same session in the meantime.
				this.sessionWriting.unlockObject(true, Thread.currentThread(), session);
				locked = false;
			}
			catch (LockException le) {
				msg = String.format("Could not release session-write-lock for session '%s' for sending request %d "
						+ "to '%s'. This is a serious problem since we have locked it "
						+ " recently. Sending was successful but all further messages may be blocked. We try to receive "
						+ "the corresponding response.", session, id, remoteObjectIdentifier);
				logger.log(Level.SEVERE, msg, le);
			}


			// Each interrupt restarts the wait with SHORT_TIMEOUT. For example, with timeout 60000
			// and an interrupt after 5 s, the call then waits at most 10000 ms more. The interrupt
			// flag is only re-set in the finally block, via waitInterrupted.
			boolean valid = false;
			do {
				try {
					// wait for the response; a failure while handling it is reported as ExecutionException
					output = responseHandler.get(currentTimeout, TimeUnit.MILLISECONDS);
					msg = String.format("Received response for request '%s'", id);
					logger.fine(msg);
					valid = true;
				} catch (InterruptedException ie) {
					final String errorMessage = String.format("Getting interrupted while waiting for response from "
							+ "'%s', reducing timeout to %d seconds and continuing waiting.", remoteObjectIdentifier,
							SHORT_TIMEOUT / 1000);
					logger.log(Level.INFO, errorMessage, ie);
					currentTimeout = SHORT_TIMEOUT;
					waitInterrupted = true;
				}
			} while (!valid);
		} catch (ExecutionException e) {
			final String errorMessage = String.format("Cannot get the response from '%s' for request '%s', an "
					+ "Exception occurred:\n%s", remoteObjectIdentifier, id, e.getMessage());
			logger.log(Level.INFO, errorMessage, e.getCause());
			throw new CommunicationStackException(errorMessage, e.getCause());
		} catch (TimeoutException e) {
			// Check if we got a result nevertheless
			if (responseHandler != null) {
				output = responseHandler.getResult(); 
			}

			if (output == null) {
				final String errorMessage = String.format("Cannot get the response from '%s' for request '%s', "
						+ "the timeout of '%s' [ms] elapsed!", remoteObjectIdentifier, id, timeout);
				logger.log(Level.INFO, errorMessage, e);
				throw new CommunicationStackException(errorMessage, e);
			}
			else {
				return output;
			}
		} finally {
			// This runs on every exit path, including the early returns. notifyAll when the map
			// becomes empty wakes shutdownStackLayer, which waits on this map.
			synchronized (handlerIDCache) {
				handlerIDCache.remove(id);
				if (handlerIDCache.isEmpty()) {
					// stop() might be waiting
					handlerIDCache.notifyAll();
				}
				handlerThreadCache.remove();
			}

			// The lock is still held if sending did not complete.
			if (locked)
			{
				try {
					this.sessionWriting.unlockObject(true, Thread.currentThread(), session);
				}
				catch (LockException le) {
					final String msg = String.format("Could not release session-write-lock for session '%s' for sending request %d "
							+ "to '%s'. This is a serious problem since we have locked it "
							+ " recently. Sending was successful but all further messages may be blocked.",
							session, id, remoteObjectIdentifier);
					logger.log(Level.SEVERE, msg, le);
				}
			}

			if (waitInterrupted) { // we have been interrupted while waiting..
				Thread.currentThread().interrupt(); // so restore the interrupt
			}
		}

		return output;
	}

	/**
	 * One session is kept per host and port, and a new one is opened when none is cached or the
	 * cached one is no longer connected. The whole lookup runs under the write lock, so concurrent
	 * callers for any endpoint wait for a connect in progress.
	 */
	protected IoSession getSessionForURI(URI remoteObjectIdentifier) throws CommunicationStackException {

		IoSession session;
		final String endpointHost = remoteObjectIdentifier.getHost();
		final int endpointPort = remoteObjectIdentifier.getPort();
		// URI.getPort returns -1 when the URI has no port, so such identifiers are rejected before
		// any connect.
		if (endpointPort < 0) {
			final String errorMessage = String
					.format("Error: RemoteObjectIdentifier '%s' does not specify the required target communication port! Going to cancel communication!",
							remoteObjectIdentifier);
			logger.info(errorMessage);
			throw new CommunicationStackException(errorMessage);

		}
		// sessions are cached by the host:port part of the endpoint only
		final String key = endpointHost.concat(":" + endpointPort).intern();

		sessionCacheLock.writeLock().lock();
		try {
			// get session from cache or create new one if non-existing
			if (!sessionCache.containsKey(key) || !sessionCache.get(key).isConnected()) {

				// These are static MINA ByteBuffer settings, reapplied before each new connection.
				ByteBuffer.setUseDirectBuffers(false);
				ByteBuffer.setAllocator(new SimpleByteBufferAllocator());

				IoConnector connector = this.createSocketConnector();
				// now create/connect the endPoint
				SocketConnectorConfig cfg = new SocketConnectorConfig();
				// With MANUAL, MINA adds no executor filter, so the handler callbacks of this
				// class run on the connector's I/O threads.
				cfg.setThreadModel(ThreadModel.MANUAL);
				if (useSSL) {
					FileInputStream fis = null;
					try {
						final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
						final String fileDir = SystemProperties.getDataDir().concat(File.separator).concat(
								sslCertFileName);
						fis = new FileInputStream(new File(fileDir));
						keyStore.load(fis, sslKeystorePass.toCharArray());
						fis.close();
						final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
								.getDefaultAlgorithm());
						tmf.init(keyStore);
						final TrustManager[] trustManager = tmf.getTrustManagers();

						final SSLContext context = SSLContext.getInstance("SSL");
						context.init(null, trustManager, new SecureRandom());

						final SSLFilter filter = new SSLFilter(context);
						// Client mode because this side opens the connection and starts the
						// handshake.
						filter.setUseClientMode(true);
						cfg.getFilterChain().addLast("sslFilter", filter);
					} catch (KeyManagementException e) {
						final String msg = "A KeyManagementException occurred while trying to initialise the SSLContext.";
						throw new CommunicationStackException(msg, e);
					} catch (KeyStoreException e) {
						final String msg = "A KeyStoreException occurred while trying to initialise the TrustManager.";
						throw new CommunicationStackException(msg, e);
					} catch (FileNotFoundException e) {
						final String msg = "A FileNotFoundException occurred while trying to read the ssl certificate file.";
						throw new CommunicationStackException(msg, e);
					} catch (NoSuchAlgorithmException e) {
						final String msg = "A NoSuchAlgorithmException occurred while trying to get the SSLContext from the TrustManager.";
						throw new CommunicationStackException(msg, e);
					} catch (CertificateException e) {
						final String msg = "A CertificateException occurred while trying to load the ssl certificate into the key store.";
						throw new CommunicationStackException(msg, e);
					} catch (IOException e) {
						final String msg = "An IOException occurred while trying to load the ssl certificate into the key store.";
						throw new CommunicationStackException(msg, e);
					} finally {
						try {
							if (fis != null) {
								fis.close();
							}
						} catch (IOException e) {
							final String msg = "An IOException occurred while trying to close the FileInputStream used to read the ssl certificate.";
							throw new CommunicationStackException(msg, e);
						}
					}
				}
				// The codec is added last. On writes, messages therefore pass through the codec
				// before the SSL filter.
				cfg.getFilterChain().addLast("codec", new ProtocolCodecFilter(this.getProtocolCodecFactory()));
				final SocketAddress address = new InetSocketAddress(endpointHost, endpointPort);

				ConnectFuture future;
				try {
					// This instance is the IoHandler for the new session, so its session callbacks
					// and messageReceived receive the session's events.
					future = connector.connect(address, this, cfg);
				} catch (UnresolvedAddressException uae) {
					final String msg = String.format("Could not resolve address '%s'. Aborting request", address);
					throw new CommunicationStackException(msg, uae);
				}
				logger.info("Created new session/connected to " + address);
				boolean writeSuccessful = false;
				boolean interrupted = false;
				// Like the write in processInputAndReturn, the connect wait ignores interrupts
				// until it completes and then restores the flag.
				while (!writeSuccessful) {
					try {
						future.await();
						writeSuccessful = true;
					} catch (InterruptedException e) {
						interrupted = true;
					}
				}
				if (interrupted) {
					Thread.currentThread().interrupt();
				}

				try {
					// getSession reports a failed connect as RuntimeIOException, which becomes a
					// CommunicationStackException here.
					session = future.getSession();
				} catch (RuntimeIOException e) {
					// important error -> throw new CommunicationStackException
					final String msg = String.format("Exception while trying to get the session for '%s'!",
							remoteObjectIdentifier);
					throw new CommunicationStackException(msg, e);
				}

				// Send the client ID as start message if there is one
				if (clientID != null)
				{
					// The start message is written without awaiting it. Requests written later on
					// this session follow it.
					session.write(new MinaMessage<String>((byte) 0, clientID));
				}
				// This replaces any disconnected session that was cached under the same key.
				sessionCache.put(key, session);
			} else {
				session = sessionCache.get(key);
			}
		} finally {
			sessionCacheLock.writeLock().unlock();
		}
		return session;
	}

	protected IoConnector createSocketConnector() {
		// Three I/O processors share the instance's executor. Subclasses can override this to
		// supply a different connector.
		return new SocketConnector(3, socketConnectorExecutor);
	}

	@Override
	protected void shutdownStackLayer() {
		// Blocks until processInputAndReturn removes the last in-flight handler and calls
		// notifyAll. Interrupts during this wait are swallowed and the wait resumes.
		synchronized (handlerIDCache) {
			if (!handlerIDCache.isEmpty()) {
				// wait for all blocking communication to be finished
				boolean terminated = false;
				while (!terminated) {
					try {
						handlerIDCache.wait();
						terminated = true;
					} catch (InterruptedException e) {
					}
				}
			}
		}

		// No new connector threads are accepted after this. Tasks already running are not
		// interrupted.
		socketConnectorExecutor.shutdown();

		// close all remaining sessions
		sessionCacheLock.readLock().lock();
		Set<IoSession> sessions;
		try {
			// The sessions are copied under the read lock, so closing and joining them happens
			// without holding sessionCacheLock.
			sessions = new HashSet<IoSession>(sessionCache.values());
		} finally {
			sessionCacheLock.readLock().unlock();
		}
		// All sessions are closed first and joined afterwards, so their closes run concurrently
		// rather than one after another.
		for (IoSession session : sessions) {
			session.close();
			String msg = String.format("%s closed session '%s'.", name, session);
			logger.finer(msg);
		}
		for (IoSession session : sessions) {
			session.getCloseFuture().join();
		}
		sessionCacheLock.writeLock().lock();
		try {
			// Clearing happens only after every close has finished, so a later getSessionForURI
			// opens fresh sessions.
			sessionCache.clear();
		} finally {
			sessionCacheLock.writeLock().unlock();
		}
	}

	/**
	 * Invoked when an exception occurs for a session.
	 */
	public abstract void exceptionCaught(IoSession session, Throwable cause) throws CommunicationStackException;

	/**
	 * Invoked when handling an incoming response or request
	 */
	public abstract void messageReceived(IoSession session, Object message) throws CommunicationStackException;

	/**
	 * Logs simple debugging messages about sent messages.
	 */
	public void messageSent(IoSession session, Object message) throws CommunicationStackException
	{
		String msg;
		Level level;
		// Type bytes 0 to 3 are the start, request, response and exceptional-response messages,
		// all logged at FINEST. Any other MinaMessage type is logged at WARNING, and
		// non-MinaMessage objects at FINE.
		if (message instanceof MinaMessage)
		{
			final MinaMessage<?> mm = (MinaMessage<?>) message;
			switch (mm.getType())
			{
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
				case 0:
					msg = String.format("The %s sent a start message with the identifier '%s'", name, mm.getClientID());
					level = Level.FINEST;
					break;				
				default:
					msg = String.format("The %s sent a MinaMessage with an unexpected type (%s)", name, mm.getType());
					level = Level.WARNING;
			}
		}
		else
		{
			msg = String.format("The %s sent a message with an unexpected message type (%s)!", name, message.getClass()
					.getName());
			level = Level.FINE;
		}
		logger.log(level, msg);
	}

	/**
	 * Logs simple debugging messages about closed sessions.
	 */
	public void sessionClosed(IoSession session) throws CommunicationStackException {
		final String msg = String.format("The session (%s) was closed on side of '%s'!", session, name);
		logger.info(msg);
	}

	/**
	 * Logs simple debugging messages about created sessions.
	 */
	public void sessionCreated(IoSession session) throws CommunicationStackException {
		final String msg = String.format("The session (%s) was created on side of '%s'!", session, name);
		logger.fine(msg);
	}

	/**
	 * Logs simple debugging messages about idle sessions.
	 */
	public void sessionIdle(IoSession session, IdleStatus status) throws CommunicationStackException {
		final String msg = String.format("The session (%s) is idle/in status (%s) on side of '%s'.", session, status,
				name);
		logger.finer(msg);
	}

	/**
	 * Logs simple debugging messages about opened sessions.
	 */
	public void sessionOpened(IoSession session) throws CommunicationStackException {
		final String msg = String.format("The session (%s) was opened on side of '%s'!", session, name);
		logger.fine(msg);
	}

}
