package de.bellero.adept2.base.communication.local;

import de.bellero.adept2.base.communication.CommunicationStackTerminator;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.model.communication.Message;
import de.bellero.adept2.util.StringTools;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.vmpipe.VmPipeAddress;
import org.apache.mina.transport.vmpipe.VmPipeConnector;

/**
 * The LocalClient is the client part used to communicate with a service through
 * an in-JVM VM pipe.
 */
public class LocalClient extends CommunicationStackTerminator<InvocationMessage, InvocationReplyMessage> implements IoHandler
{
	/**
	 * Completed once by messageReceived through setResult. Only the timed get waits for the reply;
	 * get() returns null at once, and cancel, isCancelled and isDone always return false.
	 */
	private static class LocalResponseHandler implements Future<InvocationReplyMessage>
	{
		private final CountDownLatch		latch;
		private InvocationReplyMessage	result;

		public LocalResponseHandler() {
			latch = new CountDownLatch(1);
		}

		/**
		 * The result is stored before countDown, so a waiter released by the latch sees it. Any
		 * other message type throws, and the latch stays closed, so the waiter times out.
		 */
		public void setResult(Message result) {
			if (result instanceof InvocationReplyMessage) {
				this.result = (InvocationReplyMessage) result;
				latch.countDown();
			} else {
				throw new RuntimeException("Unknown result type!");
			}
		}

		public InvocationReplyMessage getResult() {
			return result;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public InvocationReplyMessage get() throws InterruptedException, ExecutionException {
			return null;
		}

		@Override
		public InvocationReplyMessage get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			// Returns the result only if the latch opened within the timeout.
			if (latch.await(timeout, unit)) {
				return result;
			} else {
				throw new TimeoutException("Unknown reason! " + timeout);
			}
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return false;
		}
	}

	private long										timeout;

	/**
	 * 10 seconds in milliseconds. This is the wait applied after an interrupt.
	 */
	private static final int						SHORT_TIMEOUT	= 10 * 1000;

	/**
	 * Holds "hereby" sent handlers (keys will always increase).
	 */
	private AtomicLong								handlerCount;
	/**
	 * A plain HashMap, so every access is guarded by synchronized (handlerCache).
	 */
	private final Map<Long, LocalResponseHandler>	handlerCache;

	/**
	 * sessionCache are the sessions used for the communication with a certain
	 * host using a certain VM pipe port.
	 */
	private final ConcurrentMap<String, IoSession>	sessionCache;

	/**
	 * Used for synchronisation during shutdown
	 */
	private boolean									shutdown;
	/**
	 * Session lookup and creation hold the read lock; setting the shutdown flag takes the write
	 * lock. Once the flag is set, no new session is created.
	 */
	private final ReadWriteLock						shutdownLock;

	/**
	 * Creates a local client with the given timeout.
	 * 
	 * @param timeout timeout used for client aspects (establish session and
	 *        waiting for responses; not used for service side processing!)
	 * @param logService service to use for logging.
	 */
	public LocalClient(long timeout, LogService logService) {
		super(logService);

		this.timeout = timeout;
		this.handlerCount = new AtomicLong(0);
		this.handlerCache = new HashMap<Long, LocalResponseHandler>();
		this.sessionCache = new ConcurrentHashMap<String, IoSession>();
		this.shutdown = false;
		this.shutdownLock = new ReentrantReadWriteLock();
	}

	@Override
	protected InvocationReplyMessage processInputAndReturn(URI remoteIdentifier, InvocationMessage input)
			throws CommunicationStackException {
		InvocationReplyMessage output = null;

		// the current timeout during this invocation
		long currentTimeout = timeout;
		// as it may be reduced when a thread is interrupted, we remember this
		// at the end of the method
		boolean interrupted = false;

		// the MINA data exchange works asynchronously. to get sort of a
		// synchronous invocation working, we need to assign a task id:
		long id = handlerCount.getAndIncrement();
		// ... and create a task handler placeholder:
		LocalResponseHandler responseHandler = new LocalResponseHandler();
		// we put the id together with its handler to the map (access needs to be
		// synchronised)
		synchronized (handlerCache) {
			handlerCache.put(id, responseHandler);
		}

		// retrieve (or create) a session to work on
		IoSession session = getSessionForURI(remoteIdentifier);
		// send the input to the remote service
		String msg = String.format("Send request '%s' via session '%s'.", id, session);
		logger.fine(msg);
		// The handler was registered above before this write. A reply for an unregistered id is
		// only logged and dropped.
		session.write(new LocalMessage(id, input));
		// An interrupt does not abort the call; the wait restarts with SHORT_TIMEOUT. For example,
		// with timeout 60000 and an interrupt after 5 s, the call waits at most another 10 s.
		try {
			boolean valid = false;
			do {
				try {
					// wait 'timeout' ms for a response
					output = responseHandler.get(currentTimeout, TimeUnit.MILLISECONDS);
					msg = String.format("Received response for request '%s'", id);
					logger.fine(msg);
					valid = true;
				} catch (InterruptedException e) {
					msg = "Getting interrupted while waiting for response from '%s', reducing timeout to 10 seconds and continuing waiting.";
					msg = String.format(msg, remoteIdentifier);
					logger.log(Level.INFO, msg, e);

					currentTimeout = SHORT_TIMEOUT;
					interrupted = true;
				}
			} while (!valid);
		} catch (ExecutionException e) {
			msg = "Cannot get the response from '%s', an Exception occurred:\n%s";
			msg = String.format(msg, remoteIdentifier, e.getMessage());
			logger.log(Level.WARNING, msg, e.getCause());
			throw new CommunicationStackException(msg, e.getCause());
		} catch (TimeoutException e) {
			// The handler is removed so a late reply is dropped instead of staying cached. The
			// result is then checked again, because the reply may have been set between the wait
			// expiring and this removal.
			synchronized (handlerCache) {
				handlerCache.remove(id);
			}

			output = responseHandler.getResult();
			if (output == null) {
				msg = "Cannot get the response from '%s', the timeout of '%s' [ms] elapsed!";
				msg = String.format(msg, remoteIdentifier, timeout);
				logger.log(Level.WARNING, msg, e);
				throw new CommunicationStackException(msg, e);
			}

			// the response arrived just at the timeout, so it is still used

		} finally {
			// Restores the interrupt status that the wait loop swallowed.
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}

		return output;
	}

	/**
	 * The port is mandatory; the host only forms the cache key "host:port", and the VM pipe
	 * connects by port alone. A cached session is reused while it is connected, otherwise a new
	 * one is created.
	 */
	private IoSession getSessionForURI(URI remoteIdentifier) throws CommunicationStackException {
		IoSession session = null;

		String endpointHost = remoteIdentifier.getHost();
		int endpointPort = remoteIdentifier.getPort();

		// communication over default port!? this is not allowed
		if (endpointPort < 0) {
			String msg = "Error: RemoteObjectIdentifier '%s' does not specify the required " + " target communication port! "
					+ "Going to cancel communication!";
			msg = String.format(msg, remoteIdentifier);
			logger.severe(msg);
			throw new CommunicationStackException(msg);
		}

		// the key used for caching the session for the same host and port
		String key = endpointHost.concat(":" + endpointPort);
		// use an interned string for the key
		key = StringTools.intern(key);

		// The read lock is held during connecting, so shutdownStackLayer waits until in-flight
		// session creation finishes.
		shutdownLock.readLock().lock();
		try {
			if (shutdown) {
				String msg = "Local client is being shut down. Cannot retrieve session for '%s'.";
				throw new InternalServiceException(String.format(msg, key));
			}

			// use the internal cache
			session = sessionCache.get(key);

			if (session == null || !session.isConnected()) {
				// no usable session, try to establish a new session to the host
				final VmPipeConnector connector = new VmPipeConnector();
				connector.setHandler(this);
				ConnectFuture future = connector.connect(new VmPipeAddress(endpointPort));

				logger.info("Created new VM pipe session/connected to port " + endpointPort);

				long currentTimeout = timeout;
				boolean writeSuccessful = false;
				boolean interrupted = false;
				try {
					// An interrupt does not stop the wait; the connection is awaited again with
					// SHORT_TIMEOUT and the interrupt status is restored afterwards.
					while (!writeSuccessful) {
						try {
							// wait up to 'timeout' ms for the session creation
							future.await(currentTimeout);
							writeSuccessful = true;
						} catch (InterruptedException e) {
							String msg = "Getting interrupted while waiting for connecting to '%s', reducing timeout to %d seconds and "
									+ "continuing waiting.";
							msg = String.format(msg, remoteIdentifier, SHORT_TIMEOUT / 1000);
							logger.log(Level.INFO, msg, e);

							currentTimeout = SHORT_TIMEOUT;
							interrupted = true;
						}
					}

				} finally {
					if (interrupted) {
						Thread.currentThread().interrupt();
					}
				}

				if (!future.isConnected()) {
					future.cancel();
					String msg = "Cannot connect to '%s', the connection was not established within the timeout.";
					msg = String.format(msg, remoteIdentifier);
					logger.warning(msg);
					throw new CommunicationStackException(msg, future.getException());
				}

				// we created a new session; now we add it to our cache
				session = future.getSession();
				// Two callers may connect concurrently. Only one connected session is cached; the
				// other caller closes its own session and uses the cached one.
				IoSession concSession = this.sessionCache.putIfAbsent(key, session);
				while (concSession != null && !concSession.isConnected()) {
					if (this.sessionCache.replace(key, concSession, session)) {
						concSession = null;
					} else {
						concSession = this.sessionCache.putIfAbsent(key, session);
					}
				}

				if (concSession != null) {
					// someone else was faster; thus we close our just created
					// session
					session.close(true); // ignore pending data
					session = concSession;
				}
			}
		} finally {
			shutdownLock.readLock().unlock();
		}

		return session;
	}

	@Override
	protected void shutdownStackLayer() {
		// The flag is set under the write lock before closing, so no session is added while the
		// cache is being iterated.
		shutdownLock.writeLock().lock();
		try {
			shutdown = true;
		} finally {
			shutdownLock.writeLock().unlock();
		}

		// close sessions
		for (IoSession session : sessionCache.values()) {
			// All sessions are asked to close first and awaited afterwards, so the closes overlap.
			session.close(false); // let pending write requests finish
			String msg = String.format("LocalClient closed session '%s'.", session);
			logger.finer(msg);
		}

		// wait for closing sessions
		for (IoSession session : sessionCache.values()) {
			session.getCloseFuture().awaitUninterruptibly();
		}
		sessionCache.clear();

		synchronized (handlerCache) {
			// Pending handlers are discarded. Their callers end with a timeout.
			handlerCache.clear();
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		System.err.println("LocalClient.exceptionCaught");
		String msg = "LocalClient caught an exception for session '%s'.";
		msg = String.format(msg, session);
		logger.log(Level.WARNING, msg, cause);
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		if (message instanceof LocalMessage) {
			LocalMessage mm = (LocalMessage) message;

			LocalResponseHandler handler;
			synchronized (handlerCache) {
				String msg = "The LocalClient received a message with the ID '%s'.";
				logger.finest(String.format(msg, mm.getID()));

				// remove the holder associated with the ID
				handler = handlerCache.remove(mm.getID());
			}

			if (handler == null) {
				String msg = "The response handler for request '%s' is missing! Timeout reached?";
				msg = String.format(msg, mm.getID());
				logger.info(msg);
			} else {
				// process the message's content
				handler.setResult(mm.getMessage());
			}
		} else {
			String msg = "Unexpected message type on client side: '%s' (expected: MinaMessage).";
			msg = String.format(msg, message.getClass());
			logger.severe(msg);
			throw new CommunicationStackException(msg);
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		if (message instanceof LocalMessage) {
			String msg = "The LocalClient sent a message with the ID '%s'.";
			logger.finest(String.format(msg, ((LocalMessage) message).getID()));
		} else {
			String msg = "The LocalClient sent a message with an unexpected message type (%s)!";
			logger.severe(String.format(msg, message.getClass().getName()));
		}
	}

	@Override
	public void inputClosed(IoSession ioSession) throws Exception {
		// The session is closed immediately. The next getSessionForURI sees it disconnected and
		// connects again.
		ioSession.close(true);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		String msg = "The session (%s) was closed on client side!";
		logger.info(String.format(msg, session));
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		String msg = "The session (%s) was created on client side!";
		logger.fine(String.format(msg, session));
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		String msg = "The session (%s) is idle/in status (%s) on client side.";
		logger.finer(String.format(msg, session, status));
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		String msg = "The session (%s) was opened on client side!";
		logger.fine(String.format(msg, session));
	}

}
