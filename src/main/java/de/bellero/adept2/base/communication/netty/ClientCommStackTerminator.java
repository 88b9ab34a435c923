package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStackTerminator;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.common.CurrentHandlers;
import de.bellero.adept2.base.communication.netty.common.NettyMessage;
import de.bellero.adept2.base.communication.netty.common.NettyResponseHandler;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.locking.ObjectEqualityLockManager;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.Future;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <tt>ClientCommStackTerminator</tt> is the terminator of the client communication stack. It provides the
 * client-side functionality for remote method invocations via
 * {@link #processInputAndReturn(URI, InvocationMessage)}.
 * <p>
 * Channels to the remote peers are created via the referenced <tt>AbstractNettyClient</tt> and cached for reuse.
 */
public class ClientCommStackTerminator
	extends CommunicationStackTerminator<InvocationMessage, InvocationReplyMessage>
{
	/** Used messages will have ids from this value and going down. */
	protected final AtomicLong						nextMessageId;

	/** Lock guarding the shutdown flag against concurrent retrieval of channels. */
	private final ReadWriteLock						shutdownLock;

	/** Lock synchronising the creation of channels in the channel cache. */
	private final ReadWriteLock						channelStartLock;

	/** The configured <i>host-mapping</i> for the access via tunnels. */
	private final Map<String, String>				hostMapping;

	/** The underlying client for all outgoing connections. */
	protected final AbstractNettyClient				client;

	/** The cache containing the Channel for every authority address. Mapping address to actual Channel. */
	protected final ConcurrentMap<String, Channel>	channelCache;

	/** The map collecting all response handlers currently registered. */
	protected final CurrentHandlers<InvocationReplyMessage>	handlers;

	/** The Lock manager for controlling write access to open channels. */
	private final ObjectEqualityLockManager<Channel>	channelWriting;

	/** Flag if the client shutdown process has been started. */
	protected final AtomicBoolean					shutdown;

	/** Random used for generating IDs for logging. */
	protected final Random							rand;

	/** The name of the object for which this client will be created. */
	protected final String							name;

	/** Timeout for waiting for a response [ms]. */
	protected final int								timeout;

	/** ID of this client, sent as start message on newly created channels. */
	private final String							clientId;

	/** Counter providing the IDs of the requests. */
	private final AtomicLong						handlerCount;



	/**
	 * Creates the terminator of the client communication stack.
	 *
	 * @param client
	 *            The underlying client which will created the channels.
	 * @param name
	 *            The name of the client for logging and thread-identification.
	 * @param clientId
	 *            The id that shall be sent as start message on newly created channels.
	 * @param timeout
	 *            The maximum time to wait for a response of a request in ms.
	 * @param shutdown
	 *            Some flag to tell that the client will shutdown in the future.
	 * @param hostMapping
	 *            Potential host mapping in tunnel scenarios.
	 * @param channelCache
	 *            The map storing the channel instances for requests.
	 * @param handlers
	 *            The reference of the handlers currently waiting for response from the server
	 * @param logService
	 *            The log service.
	 */
	protected ClientCommStackTerminator(
		AbstractNettyClient client, String name, String clientId,
		int timeout, AtomicBoolean shutdown,
		Map<String, String> hostMapping,
		ConcurrentMap<String, Channel> channelCache,
		CurrentHandlers<InvocationReplyMessage> handlers,
		LogService logService)
	{
		super(logService);
		this.name = name;
		rand = new Random();
		this.timeout = timeout;
		this.clientId = clientId;
		handlerCount = new AtomicLong();
		// Locally created reply messages get ids -1, -2 and so on, while request ids from
		// handlerCount start at 0 and rise, so the two ranges never meet.
		nextMessageId = new AtomicLong(-1);
		this.shutdown = shutdown;
		shutdownLock = new ReentrantReadWriteLock();
		channelStartLock = new ReentrantReadWriteLock();
		// A null mapping becomes an empty map, so lookups in getChannelForURI need no null check.
		this.hostMapping = (hostMapping == null ? Collections.emptyMap() : hostMapping);
		this.channelCache = channelCache;
		this.handlers = handlers;
		try
		{
			Logger oelmLogger = logService.getClassSpecificJulLogger(ObjectEqualityLockManager.class);
			this.channelWriting = new ObjectEqualityLockManager<Channel>("Netty channel write lock",false,oelmLogger);
		}
		catch(InvocationTargetException ite)
		{
			// Without the lock manager no request could lock a channel, so construction fails
			// instead.
			String msg = "Can not instantiate object lock manager for synchronising creation of channels. "
					+ "There were problems instantiating the lock count manager and/or the channel locks.";
			logger.log(Level.SEVERE,msg,ite);
			throw new InternalServiceException(msg,ite);
		}
		this.client = client;
	}



	@Override
	protected InvocationReplyMessage processInputAndReturn(URI remoteIdentifier, InvocationMessage input) throws CommunicationStackException
	{
		InvocationReplyMessage output = null;
		// If getChannelForURI throws, id and channel keep these initial values, and the finally
		// block still passes them to unregisterHandler.
		long id = -1;
		NettyResponseHandler<InvocationReplyMessage> responseHandler = null;
		Channel channel = null;
		boolean locked = false;
		// After any interruption this becomes 10000 ms and stays so for all later waits. The
		// finally block uses responseInterrupted to restore the interrupt flag.
		long currentTimeout = timeout;
		boolean responseInterrupted = false;
		try
		{
			channel = getChannelForURI(remoteIdentifier);
			id = handlerCount.getAndIncrement();
			responseHandler = new NettyResponseHandler<InvocationReplyMessage>(id);
			// The handler is registered before anything is written, so it is in place whenever the
			// reply comes in.
			handlers.registerHandler(channel,responseHandler);
			try
			{
				/* ENSURE: all further calls must ensure unlocking! */
				channelWriting.getLockForObject(true,channel);
				locked = true;
			}
			catch(InterruptedException ie)
			{
				// If the handler already holds a result, it is returned despite the interruption.
				// Otherwise the request is aborted before anything is written, and locked stays
				// false, so the finally block does not unlock.
				output = responseHandler.getResult();
				// propagate interruption, may be handled for a different reason
				Thread.currentThread().interrupt();
				if(output != null)
				{
					return output;
				}
				String msg = "Interrupted while waiting to lock the channel '%s' for writing. Aborting sending the message (ID: %d) to '%s'.";
				msg = String.format(msg,channel,id,remoteIdentifier);
				logger.log(Level.WARNING,msg,ie);
				throw new CommunicationStackException(msg,ie);
			}
			if(logger.isLoggable(Level.FINE))
			{
				String msg = "Send request '%s' via channel '%s' for thread '%s'.";
				msg = String.format(msg,id,channel,Thread.currentThread().getName());
				logger.fine(msg);
			}
			/* Build message */
			NettyMessage<InvocationMessage> nm = new NettyMessage<InvocationMessage>((byte) 1,id,input);
			/* send message */
			ChannelFuture write = AbstractNettyPeer.writeMessage(nm,channel);

			boolean writeSuccessful = false;
			boolean interrupted = false;
			boolean awaitWrite = true;
			boolean timeoutElapsed = false;
			// The write is awaited again only while it has not succeeded, the handler has not
			// completed, the message reports a negative serialisation state and retries remain.
			// Starting at 3, the check passes at 3, 2 and 1, so there are at most four awaits. An
			// interruption skips this check, so it does not use up a retry.
			int serialisationWait = 3; // wait at most 3 times while the message is not serialised yet
			while(awaitWrite)
			{

				try
				{
					// await returns false when the timeout elapses. That only changes the text of
					// an exceptional reply.
					timeoutElapsed = !write.await(currentTimeout);
					// A completed handler counts as a successful write, since a response or an
					// error for this request has already arrived.
					writeSuccessful = write.isSuccess() || responseHandler.isDone();
					awaitWrite = !writeSuccessful
							&& 0>nm.getSerialisationState()
							&& (serialisationWait--)>0;
				}
				catch(InterruptedException ie)
				{
					String msg = "Getting interrupted while waiting for successful write to '%s', " +
							"reducing timeout to %d seconds and continuing waiting.";
					msg = String.format(msg,remoteIdentifier,10);
					logger.log(Level.INFO,msg,ie);
					currentTimeout = 10000L;
					interrupted = true;
				}
			}
			// The interrupt flag is restored only after the loop, because a set flag would make
			// each further await throw at once.
			if(interrupted)
				Thread.currentThread().interrupt(); // propagate interruption, may be handled for a different reason
			if(!writeSuccessful)
			{
				// either we have to close the channel or the responseHandler retrieved an error instead of a result
				boolean handling = handlers.isCurrentlyHandling();
				// When isCurrentlyHandling is true, the failure is returned as an exceptional
				// reply and the channel stays open. Otherwise the channel is closed and an
				// exception is thrown.
				String consequences = "Closing channel.";
				long logId = rand.nextLong();
				Level logLevel = Level.INFO;
				if(handling)
				{
					logLevel = Level.FINER;
					consequences = "Currently handling a request therefore replying with expection in invocation reply message.";
					output = createExceptionalReplyMessage(remoteIdentifier,input,responseHandler,write,timeoutElapsed);
				}
				if(logger.isLoggable(logLevel))
				{
					String msg = "Could not send the request '%s' to '%s'. %s  ID for related log messages: %d.";
					msg = String.format(msg,id,remoteIdentifier,consequences,logId);
					logger.log(logLevel,msg);
				}
				if(!handling) // cancel request
				{
					AbstractNettyPeer.closeChannel(channel,timeout,logId,name,logger);
					String msg = "Could not send the request '%s' to '%s'. Closed channel. ID for related log messages: %d.";
					msg = String.format(msg,id,remoteIdentifier,logId);
					throw new CommunicationStackException(msg,write.cause());
				}
			}
			// The channel write lock is released as soon as sending is done, before waiting for
			// the response, so other requests can write to the same channel meanwhile. Resetting
			// locked keeps the finally block from unlocking a second time.
			try
			{
				/* ENSURE: must ensure again unlocking! */
				channelWriting.unlockObject(true,channel);
				locked = false;
			}
			catch(LockException le)
			{
				String msg = "Could not release channel-write-lock for channel '%s' for sending request %d to '%s'. "
						+ "This is a serious problem since we have locked it recently. "
						+ "Sending was successful but all further messages may be blocked. We try to receive the corresponding response.";
				msg = String.format(msg,channel,id,remoteIdentifier);
				logger.log(Level.SEVERE,msg,le);
			}
			boolean valid = (output!= null); // output already exists if an exceptional reply message has been created
			while(!valid)
			{
				try
				{
					output = responseHandler.get(currentTimeout,TimeUnit.MILLISECONDS);
					if(logger.isLoggable(Level.FINE))
					{
						String msg = "Received response for request '%s' for Thread '%s'.";
						msg = String.format(msg,id,Thread.currentThread().getName());
						logger.fine(msg);
					}
					valid = true;
				}
				catch(InterruptedException ie)
				{

					String msg = "Getting interrupted while waiting for response from '%s', " +
							"reducing timeout to %d seconds and continuing waiting.";
					msg = String.format(msg,remoteIdentifier,10);
					logger.log(Level.INFO,msg,ie);
					currentTimeout = 10000L;
					responseInterrupted = true;
				}
			}
		}
		catch(ExecutionException e)
		{
			Throwable cause = e.getCause();
			String msg = "Cannot get the response from '%s' for request '%s', an Exception occurred:\n%s";
			msg = String.format(msg,remoteIdentifier,id,e.getMessage());
			CommunicationStackException cse;
			// A CommunicationStackException from the handler is rethrown as it is; any other cause
			// is wrapped.
			if(!(cause instanceof CommunicationStackException))
				cse = new CommunicationStackException(msg,cause);
			else cse = (CommunicationStackException)cause;
			throw cse;
		}
		catch(TimeoutException e)
		{
			/* the result may have arrived nevertheless */
			if((output = responseHandler.getResult()) == null)
			{
				// Reached only when no result arrived even after the timeout. The message reports
				// the configured timeout even if the last wait used 10000 ms.
				String msg = "Cannot get the response from '%s' for request '%s', the timeout of '%,d' [ms] elapsed!";
				msg = String.format(msg,remoteIdentifier,id,timeout);
				throw new CommunicationStackException(msg,e);
			}
		}
		finally
		{
			// The handler is unregistered whether the request succeeded, failed or timed out.
			handlers.unregisterHandler(channel,id);
			if(locked)
			{
				try
				{
					/* other requests are waiting to lock this channel, we must make sure to release */
					channelWriting.unlockObject(true,channel);
				}
				catch(LockException le)
				{
					String msg = "Could not release channel-write-lock for channel '%s' for sending request %d to '%s'. "
							+ "This is a serious problem since we have locked it recently. "
							+ "Sending was successful but all further messages may be blocked.";
					msg = String.format(msg,channel,id,remoteIdentifier);
					logger.log(Level.SEVERE,msg,le);
				}
			}
			// responseInterrupted is set only when the wait for the response was interrupted, so
			// this restores the interrupt flag that catching InterruptedException cleared.
			if(responseInterrupted)
				Thread.currentThread().interrupt(); // propagate interruption, may be handled for a different reason
		}
		return output;
	}

	/**
	 * Returns (creates if not exists) a channel for some URI.
	 *
	 * @param remoteIdentifier
	 *            The URI of the remote peer.
	 * @return The corresponding channel.
	 * @throws CommunicationStackException
	 *             If the URI does not specify a port or the start message could not be sent.
	 */
	protected Channel getChannelForURI(URI remoteIdentifier) throws CommunicationStackException
	{

		Channel channel;

		int endpointPort = remoteIdentifier.getPort();
		// URI.getPort returns -1 when the URI has no port.
		if(endpointPort<0)
		{
			String msg = "Error: RemoteObjectIdentifier '%s' does not specify the required target communication port! Going to cancel communication!";
			msg = String.format(msg,remoteIdentifier);
			throw new CommunicationStackException(msg);
		}
		String authority = remoteIdentifier.getRawAuthority();
		String endpointHost;
		// A mapping keyed by the full authority replaces both host and port and must have the form
		// host:port. Without a colon, substring throws, and a non-numeric port makes parseInt
		// throw. A mapping keyed by the host alone keeps the port of the URI.
		String mapped = hostMapping.getOrDefault(authority,null);
		if(mapped!=null)
		{
			authority = mapped;
			int sep = authority.indexOf(':');
			endpointHost = StringTools.intern(authority.substring(0,sep));
			endpointPort = Integer.parseInt(authority.substring(sep+1));
		}
		else
		{
			endpointHost = remoteIdentifier.getHost();
			mapped = hostMapping.getOrDefault(endpointHost,null);
			if(mapped!=null)
			{
				endpointHost = mapped;
				// For example, host "alpha" mapped to "beta" with port 8080 gives the authority
				// "beta:8080", which is the key used in the channel cache.
				authority = StringTools.intern(String.format("%1$s:%2$d",endpointHost,endpointPort));
			}
			else
			{
				endpointHost = StringTools.intern(endpointHost);
				authority = StringTools.intern(authority);
			}
		}

		// The read lock is held for the whole retrieval, including channel creation, so the flag
		// cannot be set while a retrieval is still adding a channel to the cache.
		shutdownLock.readLock().lock();
		try
		{
			if(shutdown.get())
			{
				String msg = "Client '%s' is being shut down. Cannot retrieve channel for '%s'.";
				msg = String.format(msg,name,authority);
				throw new InternalServiceException(msg);
			}

			channelStartLock.readLock().lock();
			try
			{
				channel = channelCache.get(authority);
			}
			finally
			{
				channelStartLock.readLock().unlock();
			}
			// An inactive channel is removed only if it is still the cached one, so a replacement
			// installed by another thread survives.
			if(channel==null || !channel.isActive())
			{
				if(channel!=null) // inactive channel, remove first
					channelCache.remove(authority,channel);
				// The channel is created outside the write lock, so concurrent callers may each
				// create one for the same authority. putIfAbsent picks the one that is kept, and
				// the others are closed.
				channel = client.createChannelTo(endpointHost,endpointPort);
				// The write lock is held while the new channel is put into the cache and its start
				// message is sent, so a lookup under the read lock cannot pick up the channel
				// before the client ID has gone out. If sending fails, the closed channel stays in
				// the cache; the next retrieval finds it inactive and replaces it.
				channelStartLock.writeLock().lock();
				try
				{
					Channel concChannel;
					if((concChannel = channelCache.putIfAbsent(authority,channel)) == null) // we created a new channel for this URI
					{
						if(clientId!=null) // the client ID has to be sent first on the new channel
						{
							// send start message to associate this client with a Client-ID
							NettyMessage<InvocationMessage> nm = new NettyMessage<InvocationMessage>(clientId);
							ChannelFuture write = AbstractNettyPeer.writeMessage(nm,channel);
							long currentTimeout = timeout;
							boolean writeSuccessful = false;
							boolean interrupted = false;
							boolean ready = false;
							while(!ready)
							{
								try
								{
									// A timed-out await yields false, so the start message counts
									// as failed and the channel is closed.
									writeSuccessful = write.await(currentTimeout) && write.isSuccess();
									ready = true;
								}
								catch(InterruptedException ie)
								{
									// interrupted while waiting, continue waiting with a reduced timeout
									String msg = "Getting interrupted while waiting for successful write of start message to '%s', " +
											"reducing timeout to %d seconds and continuing waiting.";
									msg = String.format(msg,remoteIdentifier,10);
									logger.log(Level.INFO,msg,ie);
									currentTimeout = 10000L;
									interrupted = true;

								}
							}
							if(interrupted)
								Thread.currentThread().interrupt(); // propagate interruption, may be handled for a different reason
							if(!writeSuccessful) // could not send message
							{
								long id = rand.nextLong();
								if(logger.isLoggable(Level.INFO))
								{
									String msg = "Could not send start message to '%s'. Closing channel and aborting. ID for related log messages: %d.";
									msg = String.format(msg,remoteIdentifier,id);
									logger.info(msg);
								}
								AbstractNettyPeer.closeChannel(channel,timeout,id,name,logger);
								String msg = "Could not send start message to '%s'. Closed channel. ID for related log messages: %d.";
								msg = String.format(msg,remoteIdentifier,id);
								throw new CommunicationStackException(msg,write.cause());
							}
						}
					}
					else // could not put the newly created channel, so another thread already created one, which one is installed in the cache
					{
						// The random id links this log line to those written while closing the
						// channel.
						long id = rand.nextLong();
						if(logger.isLoggable(Level.INFO))
						{
							String msg = "Closing new channel '%s' (to %s:%d) since the channel '%s' has been created concurrently. Using the latter. ID for related log messages: %d.";
							logger.info(String.format(msg,channel,endpointHost,endpointPort,concChannel,id));
						}
						AbstractNettyPeer.closeChannel(channel,timeout,id,name,logger);
						channel = concChannel;
					}
				}
				finally
				{
					channelStartLock.writeLock().unlock();
				}
			}
		}
		finally
		{
			shutdownLock.readLock().unlock();
		}
		return channel;
	}

	/**
	 * Creates a reply message carrying the exception received via the response handler, if any, otherwise the
	 * error of the write future, if any, otherwise a {@link CommunicationStackException} with a generic description
	 * mentioning whether the timeout elapsed.
	 *
	 * @param remoteIdentifier
	 *            The id for the peer for which the failing action was destined.
	 * @param input
	 *            The failing invocation message.
	 * @param responseHandler
	 *            The response handler, responsible for the passed write future.
	 * @param writeFuture
	 *            The write future corresponding to the passed response handler.
	 * @param timeoutElapsed
	 *            Flag indicating if the timeout elapsed in the process.
	 * @return The completed failing response with no result, but an exception.
	 */
	protected InvocationReplyMessage createExceptionalReplyMessage(
		URI remoteIdentifier, InvocationMessage input,
		java.util.concurrent.Future<?> responseHandler, Future<?> writeFuture,
		boolean timeoutElapsed)
	{
		Throwable t = null;
		if(responseHandler.isDone())
		{
			try
			{
				// A normal return means the handler holds a result rather than an error. Then t
				// stays null and the write error is tried next.
				responseHandler.get();
			} /* shall always throw an execution exception */
			catch(ExecutionException ee)
			{
				/* take the cause */
				t = ee.getCause();
			}
			catch(InterruptedException e) {/* ignore, we are not interested */}
		}
		// cause() is null when the write succeeded, and then the generic exception is used.
		if(t==null && writeFuture.isDone())
		{
			/* as fallback the error during write */
			t = writeFuture.cause();
		}
		if(t==null) // still not exception, create a dummy exception
		{
			String msg;
			if(timeoutElapsed)
				msg = "Sending message '%s' to '%s' failed. A timeout occurred, no more details"
					+ " available, have a look in the log of the remote peer.";
			else msg = "Sending message '%s' to '%s' failed. No more details available,"
				+ " have a look in the log of the remote peer.";
			msg = String.format(msg,input,remoteIdentifier);
			t = new CommunicationStackException(msg);
		}
		/* craft return value */
		Pair<String, Long> invocationId = input.getInvocationId();
		// The reply keeps the invocation id of the request and refers to its message id. Its own
		// id comes from the descending counter.
		InvocationReplyMessage result = new InvocationReplyMessage(invocationId.getFirst(),
				invocationId.getSecond(),nextMessageId.getAndDecrement(),
				input.getMessageID(),t,0,input.getReplyAttributes(),
				input.getSessionToken());
		return result;
	}

	@Override
	protected void shutdownStackLayer()
	{
		/* finish existing requests */
		handlers.awaitActiveHandlers();
		// Requests in progress are awaited first. Taking the write lock waits for every running
		// channel retrieval, so once the flag is set none can add a channel to the cache.
		shutdownLock.writeLock().lock();
		try
		{
			shutdown.set(true);
		}
		finally
		{
			shutdownLock.writeLock().unlock();
		}
		/* prepare helper variable for the success flag of the shutdown and the await flag for closing */
		long await = 30; // in sec
		boolean successful = true;
		/* close all channels */
		/* copy keys for consistent iteration */
		Collection<String> keys = new HashSet<String>(channelCache.keySet());
		Map<io.netty.util.concurrent.Future<?>,String> closeFutures = new HashMap<io.netty.util.concurrent.Future<?>, String>();
		for(String key : keys)
		{
			Channel channel = channelCache.remove(key);
			if(channel!=null)
			{
				closeFutures.put(channel.close(),channel.toString());
				if(logger.isLoggable(Level.FINER))
				{
					String msg = "About to close channel '%s' of '%s'.";
					msg = String.format(msg,key,name);
					logger.finer(msg);
				}
			}
		}
		// All channel closes are started before the client shutdown and awaited afterwards, so
		// they run concurrently.
		Pair<io.netty.util.concurrent.Future<?>,ExecutorService> pair = client.shutdownClient();
		/* wait for shutdown of channels */
		for(Map.Entry<io.netty.util.concurrent.Future<?>,String> closeFuture : closeFutures.entrySet())
		{
			try
			{
				closeFuture.getKey().get(await,TimeUnit.SECONDS);
			}
			catch(InterruptedException ie)
			{
				successful = false;
				// not set flag since we are about to terminate the thread
				String msg = "Interrupted while waiting to close channel '%s' of '%s'. It might not be closed.";
				msg = String.format(msg,closeFuture.getValue(),name);
				logger.log(Level.WARNING,msg,ie);
			}
			catch(ExecutionException ee)
			{
				successful = false;
				String msg = "An exception occurred when closing channel '%s' of '%s'. It might not be closed.";
				msg = String.format(msg,closeFuture.getValue(),name);
				logger.log(Level.WARNING,msg,ee.getCause());
			}
			catch(TimeoutException te)
			{
				successful = false;
				String msg = "The channel '%s' of '%s' did not close in time. It might not be closed.";
				msg = String.format(msg,closeFuture.getValue(),name);
				logger.log(Level.WARNING,msg,te);
			}
		}
		/* wait for closing the client */

		if(pair!=null) //client was successfully created, shut it down now
		{
			try
			{
				// Any failure so far, including a channel that did not close, skips awaiting the
				// executor's termination below.
				pair.getFirst().get(await,TimeUnit.SECONDS);
			}
			catch(InterruptedException ie)
			{
				successful = false;
				// not set flag since we are about to terminate the thread
				String msg = "Interrupted while waiting to shutdown executors of '%s'. There might be some executors remaining.";
				msg = String.format(msg,name);
				logger.log(Level.WARNING,msg,ie);
			}
			catch(ExecutionException ee)
			{
				successful = false;
				String msg = "An exception occurred when shutting down executors of '%s'. There might be some executors remaining.";
				msg = String.format(msg,name);
				logger.log(Level.WARNING,msg,ee.getCause());
			}
			catch(TimeoutException te)
			{
				successful = false;
				String msg = "The executors of '%s' did not shutdown in time. There might be some executors remaining.";
				msg = String.format(msg,name);
				logger.log(Level.WARNING,msg,te);
			}
			// shutdown executor service
			if(successful)
				ExecutorTools.awaitTermination(pair.getSecond());
		}
		if(successful)
		{
			if(logger.isLoggable(Level.INFO))
			{
				String msg = "Shutdown of '%s' succeeded.";
				msg = String.format(msg,name);
				logger.info(msg);
			}
		}
		else if(logger.isLoggable(Level.WARNING))
		{
			String msg = "Shutdown of '%s' failed! See the previous log entries for details.";
			msg = String.format(msg,name);
			logger.warning(msg);
		}
	}
}
