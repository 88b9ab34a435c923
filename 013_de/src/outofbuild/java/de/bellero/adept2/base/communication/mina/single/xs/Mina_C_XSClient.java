/*
 * Client end of a Mina connection whose byte[] payloads are encoded with the XS codec. Incoming
 * messages are dispatched by type: requests (type 1) run on a private thread pool through
 * MinaRequestHandler, types 2 and 3 are passed to notifyHandler, and any other type or any
 * non-MinaMessage object raises CommunicationStackException. After a type 0 message is sent, all
 * services are re-exported when the service export is a DefaultOneConnServiceExport. Errors go to
 * the base client or to the shared server-side handler, depending on isCurrentlyHandling. The pool
 * is shut down together with the stack layer.
 */
package de.bellero.adept2.base.communication.mina.single.xs;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.communicationservices.Mina_C_XSCommunicationService;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultOneConnServiceExport;
import de.bellero.adept2.base.communication.mina.AbstractMinaClient;
import de.bellero.adept2.base.communication.mina.AbstractMinaServer;
import de.bellero.adept2.base.communication.mina.MinaMessage;
import de.bellero.adept2.base.communication.mina.MinaRequestHandler;
import de.bellero.adept2.base.communication.mina.ProtocolDecoderException;
import de.bellero.adept2.base.communication.mina.ProtocolEncoderException;
import de.bellero.adept2.base.communication.mina.xs.MinaXSCodecFactory;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

/**
 * A Mina based client that uses the XStream codec factory for encoding and
 * decoding messages.
 * 
 */
public class Mina_C_XSClient extends AbstractMinaClient<byte[], byte[]> {

	/**
	 * Passed, together with handledException, to AbstractMinaServer.exceptionCaught. It is never
	 * used directly in this class.
	 */
	protected final Random rand;
	/**
	 * Gives each thread its own slot. It is handed to the shared server-side exception handler.
	 */
	protected final ThreadLocal<Throwable> handledException;

	private final ExecutorService clientPool;
	private final Mina_C_XSCommunicationService communicationService;

	public Mina_C_XSClient(String instanceName, long timeout, boolean useSSL, String sslCertFileName, String sslKeystorePass,
			String clientID, Map<String, String> hostMapping, Mina_C_XSCommunicationService communicationService,
			int clientPoolSize) throws AbortServiceException {

		// The certificate path is read from the parameter, because the field is assigned only
		// after the superclass constructor returns.
		super(timeout, useSSL, communicationService.getCertificatePath(), sslCertFileName, sslKeystorePass,
				String.format("Mina_C_XSClient (%s)", instanceName), clientID, hostMapping, communicationService);

		this.communicationService = communicationService;

		rand = new Random();
		handledException = new ThreadLocal<Throwable>();

		// Fixed pool of clientPoolSize threads. Incoming requests run here instead of on the
		// thread that received them.
		clientPool = ExecutorTools.createExecutor(clientPoolSize, "Mina_C_XSClientPool", logger, false);
	}

	/**
	 * @see de.bellero.adept2.base.communication.mina.AbstractMinaClient#getProtocolCodecFactory()
	 */
	@Override
	protected ProtocolCodecFactory getProtocolCodecFactory() {
		return new MinaXSCodecFactory(logger);
	}

	/**
	 * @see de.bellero.adept2.base.communication.mina.AbstractMinaClient#exceptionCaught(org.apache.mina.core.session.IoSession,
	 *      java.lang.Throwable)
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {

		// Codec exceptions carry the message they failed on. For other errors, the message is
		// looked up in a session attribute keyed by the current thread.
		MinaMessage<?> mm = null;
		if (cause instanceof ProtocolDecoderException) {
			mm = ((ProtocolDecoderException) cause).getMinaMessage();
		} else if (cause instanceof ProtocolEncoderException) {
			mm = ((ProtocolEncoderException) cause).getMinaMessage();
		} else {
			mm = (MinaMessage<?>) session.getAttribute(Thread.currentThread());
		}

		// A message with no match, or one whose ID isCurrentlyHandling reports, goes to the base
		// client handler.
		if (mm == null || isCurrentlyHandling(mm.getID())) {
			super.exceptionCaught(session, cause, mm);
		}else {
			AbstractMinaServer.exceptionCaught(session, cause, mm, handledException, rand, "client", name, logger);
		}
	}

	/**
	 * @see de.bellero.adept2.base.communication.mina.AbstractMinaClient#messageSent(org.apache.mina.core.session.IoSession,
	 *      java.lang.Object)
	 */
	@Override
	public void messageSent(IoSession session, Object message) throws CommunicationStackException {
		super.messageSent(session, message);

		if (message instanceof MinaMessage) {
			// after sending a message of type 0, re-export all services
			if (((MinaMessage<?>) message).getType() == 0) {
				final de.bellero.adept2.base.communication.ADEPT2ServiceExport servExp = this.communicationService
						.getADEPT2ServiceExport();
				if (servExp instanceof DefaultOneConnServiceExport) {
					((DefaultOneConnServiceExport) servExp).reexportAll();
				}
			}
		}
	}

	/**
	 * @see de.bellero.adept2.base.communication.mina.AbstractMinaClient#messageReceived(org.apache.mina.core.session.IoSession,
	 *      java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void messageReceived(IoSession session, Object message) throws CommunicationStackException {

		if (message instanceof MinaMessage<?>) {

			// Unchecked cast: the payload is assumed to be byte[], matching the class's type
			// parameters.
			MinaMessage<byte[]> mm = (MinaMessage<byte[]>) message;
			switch (mm.getType()) {
			case 1: // request
				if (logger.isLoggable(Level.FINEST)) {
					String msg = "The Mina_C_XSClient received a request message with the ID '%s'.";
					logger.finest(String.format(msg, mm.getID()));
				}

				// The handler takes the message ID and session, so the reply can be sent back on
				// the same session from a pool thread.
				this.clientPool.execute(new MinaRequestHandler<byte[]>(this.communicationService.getProtocolName(), mm.getID(),
						mm.getMessage(), session, this.communicationService.getSkeletonCommunicationStack(), communicationService));
				break;

			// Types 2 and 3 share the same path.
			case 2:
			case 3:
				// Notify the waiting handler.
				notifyHandler(mm, session);
				break;
			default:
				String msg = String.format("The Mina_C_XSClient received a message with an unexpected type (%s).", mm.getType());
				logger.warning(msg);
				// Throwing leaves the message undelivered and reports the error to the caller of
				// messageReceived.
				throw new CommunicationStackException(msg);
			}
		} else {

			String msg;
			// Null and wrong-class messages get different texts but both end in
			// CommunicationStackException.
			if (message == null) {
				msg = "The message is unexpectedly 'null' on client side!";
			} else {
				msg = String.format("Unexpected message type on client side: '%s' (expected: MinaMessage).",
						message.getClass());
			}
			logger.severe(msg);
			throw new CommunicationStackException(msg);
		}
	}

	/**
	 * @see de.bellero.adept2.base.communication.mina.AbstractMinaClient#shutdownStackLayer()
	 */
	@Override
	protected void shutdownStackLayer() {
		// Stops the pool from accepting new requests first. The base layer is then shut down, and
		// only afterwards does this wait for request handlers that are still running.
		this.clientPool.shutdown();
		super.shutdownStackLayer();
		ExecutorTools.awaitTermination(this.clientPool);
	}
}
