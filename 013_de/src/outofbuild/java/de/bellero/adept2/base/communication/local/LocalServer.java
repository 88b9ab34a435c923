package de.bellero.adept2.base.communication.local;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.communicationservices.LocalCommunicationService;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.model.communication.Message;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.vmpipe.VmPipeAcceptor;
import org.apache.mina.transport.vmpipe.VmPipeAddress;

/**
 * Sub service that accepts requests over an in-VM MINA pipe. It is its own IoHandler, runs each
 * request on a pool thread and writes the reply back on the session the request came in on.
 */
public class LocalServer extends AbstractSubService<LocalCommunicationService> implements IoHandler
{

	/**
	 * A private static helper class to read request messages for the
	 * {@link LocalServer}.
	 */
	private static class LocalRequestHandler implements Runnable
	{
		/**
		 * The identifier of the request. The message ID of the corresponding reply
		 * must be the same as the message ID of the request!
		 */
		private final long id;

		/**
		 * The request message that will be given into the skeleton
		 * communication stack.
		 */
		private final InvocationMessage request;

		/** The Mina session that was used to receive the request. */
		private final IoSession session;

		/** The logger to use for logging. */
		private final Logger logger;

		/** The skeleton communication stack to be used for processing the requests. */
		private final CommunicationStack<InvocationMessage, InvocationReplyMessage> communicationStack;

		/**
		 * Creates an instance of the {@link LocalServer.LocalRequestHandler}. It
		 * reads the request and its metadata from the given arguments.
		 *
		 * @param id
		 *            the message ID of the request to answer (and executing this
		 *            class)
		 * @param request
		 *            the request to process
		 * @param session
		 *            the Mina session that was used to receive the request
		 * @param communicationStack
		 *            the skeleton communication stack to be used for processing
		 *            the requests
		 * @param logService
		 *            the service to be used to acquire a logger
		 * @throws CommunicationStackException
		 *             if the request is not an {@link InvocationMessage}
		 */
		public LocalRequestHandler(long id, Message request, IoSession session,
				CommunicationStack<InvocationMessage, InvocationReplyMessage> communicationStack, LogService logService)
				throws CommunicationStackException
		{
			// The logger is acquired before the type check so that the rejection path below can
			// log.
			this.logger = logService.getClassSpecificJulLogger(getClass());

			this.id = id;
			// Only invocation messages are accepted. For any other type the constructor throws, so
			// messageReceived never queues a handler for it.
			if (request instanceof InvocationMessage)
			{
				this.request = (InvocationMessage) request;
				this.session = session;
				this.communicationStack = communicationStack;
				return;
			}

			String msg = new StringBuilder(
					"Unexpected request message type: ").append(request.getClass()).toString();
			logger.warning(msg);
			throw new CommunicationStackException(msg);
		}

		@Override
		public void run()
		{
			// handle request
			try
			{
				// The stack routes the request by its remote service identifier. A
				// CommunicationStackException here is replied to the client as an exception reply.
				InvocationReplyMessage message = communicationStack.process(request.getRemoteServiceIdentifier(), request);

				String msg = String.format(
						"The request handler processed message with id '%s' for session '%s'.",
						id, session);
				logger.fine(msg);

				// send the reply message
				LocalMessage minaMessage = new LocalMessage(id, message);
				// The reply reuses the request ID so the client can match it to its pending call.
				// The write is asynchronous and is not awaited.
				session.write(minaMessage);
			}
			catch (CommunicationStackException e)
			{
				String msg = "A CommunicationStackException occurred during processing and answering a request.";
				logger.log(Level.SEVERE, msg, e);

				// The client's pending call gets the exception as its reply under the request ID.
				session.write(new LocalMessage(id, new InvocationReplyMessage(request.getInvocationId().getFirst(),
						request.getInvocationId().getSecond(), id, request.getMessageID(), e, 0,
						request.getReplyAttributes(), request.getSessionToken())));

				// Runnable.run cannot throw checked exceptions, so the failure is also rethrown
				// unchecked to the executor thread.
				throw new InternalServiceException(msg, e);
			}
		}
	}

	/** The port used for this server for communication actions. */
	private int port;

	/** The communication stack (skeleton) to use for processing requests */
	private final CommunicationStack<InvocationMessage, InvocationReplyMessage> commStack;

	/** This is used for creating request handlers. Its session creates loggers. */
	private final LogService logService;

	/** For general purpose to execute tasks */
	private final ExecutorService serverPool;

	/** The acceptor is used, so receive request from clients */
	private IoAcceptor acceptor;

	/**
	 * Creates an instance of the {@link LocalServer}. The constructor configures
	 * the correct {@link Logger}.
	 *
	 * @param port
	 *            the port to use for this server
	 * @param commService
	 *            the communication service the sub service will belong to
	 * @param serverPoolSize
	 *            the number of threads in the server pool. This pool is used to
	 *            execute the {@link LocalRequestHandler}.
	 */
	public LocalServer(int port, LocalCommunicationService commService, int serverPoolSize)
	{
		super(commService);

		this.port = port;
		this.commStack = commService.getSkeletonCommunicationStack();
		this.logService = commService;
		// The pool exists from construction on, but the acceptor only after init. Shutting down
		// requires init to have run.
		this.serverPool = ExecutorTools.createExecutor(serverPoolSize, "LocalServerPool", logger, false);
	}

	/**
	 * Inits the local server
	 *
	 * @throws ConfigurationException
	 *             if the initialisation fails
	 */
	public void init() throws ConfigurationException
	{
		// The handler is set before binding so that no session can arrive without one.
		this.acceptor = new VmPipeAcceptor();
		this.acceptor.setHandler(this);

		try
		{
			// The configured port may be 0, so the port actually bound is read back below and
			// getPort reports it. Both address types are handled because the acceptor returns its
			// addresses as plain SocketAddress.
			this.acceptor.bind(new VmPipeAddress(port));
			// port could've been 0 so we look what we got
			boolean portFound = false;
			if (this.acceptor.getLocalAddresses().size() == 1)
			{
				SocketAddress addr = this.acceptor.getLocalAddresses().iterator().next();

				if (addr instanceof InetSocketAddress)
				{
					port = ((InetSocketAddress) addr).getPort();
					portFound = true;
				}
				else if (addr instanceof VmPipeAddress)
				{
					port = ((VmPipeAddress) addr).getPort();
					portFound = true;
				}
			}
			if (!portFound)
			{
				// Zero or several local addresses, or an unknown address type, end here. This is
				// an unchecked exception, not a ConfigurationException.
				throw new InternalServiceException("Unable to get the port from the IoAcceptor!");
			}
		}
		catch (IOException e)
		{
			throw new ConfigurationException(
					"The server socket (skeleton) could not be started, because port '" + port
							+ "' is already in use. (" + e.toString()
							+ ") Change the port in the configuration" + " (ADEPT2.properties) and try again!");
		}

		String msg = String.format("MINA VM pipe server started on port '%s'.", port);
		logger.info(msg);
	}

	/**
	 * Shuts the local server down.
	 *
	 * @param emergency
	 *            whether the local server shall be shut down normally or
	 *            emergently. <code>true</code> shall only be set when it is
	 *            necessary, because messages that have been send but not yet
	 *            received, will be dropped when the shutdown is conducted in this
	 *            was, i.e. normal shutdown is preferred.
	 */
	public void shutdown(boolean emergency)
	{
		// Emergency mode interrupts running handlers, drops queued ones and disposes the acceptor
		// without waiting, so unreceived messages are lost. Normal mode lets queued handlers
		// finish and waits for the acceptor's disposal.
		if (emergency)
		{
			this.serverPool.shutdownNow();
			this.acceptor.dispose();
		}
		else
		{
			this.serverPool.shutdown();
			this.acceptor.dispose(true);
		}

		// Both modes wait for the pool threads to end before reporting success.
		ExecutorTools.awaitTermination(this.serverPool);

		if (logger.isLoggable(Level.INFO))
		{
			logger.info("Shutdown succeeded!");
		}
	}

	/**
	 * Returns the port this service uses.
	 *
	 * @return the port this service uses
	 */
	public int getPort()
	{
		return port;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		System.err.println("LocalServer.exceptionCaught");
		String msg = String.format(
				"LocalServer caught an exception for session '%s'.", session);
		logger.log(Level.WARNING, msg, cause);
	}

	/**
	 * A non-LocalMessage is rejected by throwing, which MINA passes on to exceptionCaught. The
	 * same happens when LocalRequestHandler rejects a payload that is not an InvocationMessage.
	 */
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception
	{
		// check the message
		if (message instanceof LocalMessage)
		{
			LocalMessage mm = (LocalMessage) message;

			String msg = String.format(
					"The LocalServer received a message with the ID '%s'.",
					mm.getID());
			logger.finest(msg);

			// definitely handle (process) the request
			serverPool.execute(new LocalRequestHandler(mm.getID(), mm.getMessage(), session, commStack, logService));
		}
		else
		{
			String msg = String.format(
					"Unexpected message type on server side: '%s' (expected: MinaMessage).",
					message.getClass());
			logger.severe(msg);

			throw new CommunicationStackException(msg);
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception
	{
		// check the message
		if (message instanceof LocalMessage)
		{

			String msg = String.format(
					"The LocalServer sent a message with the ID '%s'.",
					((LocalMessage) message).getID());
			logger.finest(msg);
		}
		else
		{
			String msg = String.format("The LocalServer sent a message with an unexpected message type (%s)!",
					message.getClass().getName());
			logger.severe(msg);
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		String msg = String.format(
				"The session (%s) was closed on server side!", session);
		logger.info(msg);
	}

	@Override
	public void inputClosed(IoSession ioSession) throws Exception
	{
		// Once the peer has closed its input side, the session is closed immediately rather than
		// after flushing.
		ioSession.close(true);
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception
	{
		String msg = String.format(
				"The session (%s) was created on server side!", session);
		logger.fine(msg);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
		String msg = String.format(
				"The session (%s) is idle/in status (%s) on server side.",
				session, status);
		logger.finer(msg);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
		String msg = String.format(
				"The session (%s) was opened on server side!", session);
		logger.fine(msg);
	}
}
