/*
 * Sends one byte-array request per call over a new TCP connection to the host and port named by a
 * URI, and returns the server's reply bytes. processInputAndReturn opens the socket through
 * openSocket, which retries refused connections. It then submits a ResponseHandler to a shared
 * thread pool to read the reply, writes the request, half-closes the output and waits on the
 * handler's Future with a timeout. A reply starts with one header byte: 0 is followed by raw
 * payload read to end of stream, and 1 by a serialized CommunicationStackException that is
 * rethrown on this side. Once connected, the socket is closed whether the exchange succeeds or
 * fails; the pool serves every call until shutdownStackLayer stops it.
 */
package de.bellero.adept2.base.communication.tcp_ip;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.CommunicationStackTerminator;
import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.util.Adept2ThreadFactory;
import de.bellero.adept2.util.LoggerTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TCP_IP communication stack layer client.
 */
public class TCP_IP_Client extends CommunicationStackTerminator<byte[], byte[]> {
	/**
	 * Wait for the reply in milliseconds, as passed to Future.get; it is the first limit of each
	 * call and is never changed afterwards.
	 */
	private long timeout;
	
	/**
	 * Reads exactly one reply from a connected socket on a pool thread: a header byte, then either
	 * the payload up to end of stream or a serialized exception.
	 */
	private static class ResponseHandler implements Callable<byte[]> {
		protected final Logger logger = LoggerTools.getLogger(this);
		private final Socket clientSocket;

		/** Header byte preceding a regular response. */
		private static final int OK_HEADER = 0;

		/** Header byte preceding a serialised exception. */
		private static final int ERROR_HEADER = 1;

		/** The serialised exception and its causes consist of platform and JDK classes only. */
		private static final ObjectInputFilter EXCEPTION_FILTER = ObjectInputFilter.Config.createFilter("de.bellero.**;java.**;!*");

		public ResponseHandler(Socket clientSocket) {
			super();

			this.clientSocket = clientSocket;
		}

		@Override
		public byte[] call() throws Exception {
			InputStream is;

			try {
				is = this.clientSocket.getInputStream();
			} catch (IOException e1) {
				String errorMessage = String.format("Cannot open the input stream assigned " +
															"to socket '%s' in order to receive the server " +
															"request, an IOException was thrown!",
													this.clientSocket);
				this.logger.log(Level.WARNING, errorMessage, e1);

				throw e1;
			}

			byte[] output;

			try {
				BufferedInputStream bis = new BufferedInputStream(is);

				// An empty reply gives -1 here, which falls to the default case and is reported as
				// unknown header byte '-1'.
				int headerByte = bis.read();

				switch (headerByte) {
					case OK_HEADER:
						output = readResponse(bis);

						break;
					case ERROR_HEADER:
						Exception error = readException(bis);

						String errorMessage = String.format("Server '%s' reported an exception:\n%s",
															this.clientSocket,
															error.getMessage());

						this.logger.log(Level.WARNING, errorMessage, error);

						// Thrown out of call, this reaches processInputAndReturn as the cause of
						// an ExecutionException and is wrapped there once more.
						throw new CommunicationStackException(errorMessage,
																	   error);
					default:
						errorMessage = String.format("Unknown header byte '%s' received from socket '%s'!",
												headerByte,
												this.clientSocket);
						this.logger.log(Level.SEVERE, errorMessage);

						throw new CommunicationStackException(errorMessage);
				}
			} catch (IOException e) {
				String errorMessage = String.format("Cannot read response from socket '%s', an IOException was thrown!",
												this.clientSocket);
				this.logger.log(Level.WARNING, errorMessage, e);

				throw e;
			} catch (ClassNotFoundException e) {
				String errorMessage = String.format("Cannot receive exception from socket '%s', a ClassNotFoundException was thrown!",
												this.clientSocket);
				this.logger.log(Level.SEVERE, errorMessage);

				throw e;
			} catch (CommunicationStackException e) {
				// Rethrown unchanged so that the errors raised inside the switch keep their own
				// message and cause.
				throw e;
			}

			return output;
		}

		private CommunicationStackException readException(BufferedInputStream bis) throws IOException, ClassNotFoundException {
			ObjectInputStream ois = new ObjectInputStream(bis);
			// The filter must be installed before readObject; a class it rejects makes readObject
			// throw InvalidClassException, an IOException, which the IOException branch of call
			// logs and rethrows.
			ois.setObjectInputFilter(EXCEPTION_FILTER);

			// Any other object that passes the filter fails this cast with a ClassCastException
			// instead of being returned.
			CommunicationStackException exception = (CommunicationStackException) ois.readObject();

			return exception;
		}

		/**
		 * Reads until read returns -1, so the reply ends only when the server closes or
		 * half-closes its side of the connection.
		 */
		private byte[] readResponse(BufferedInputStream bis) throws IOException {
			// available() is only a capacity hint, for example 0 when nothing is buffered yet; the
			// buffer grows as bytes are written.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(bis.available());

			int contentByte = bis.read();

			while (contentByte != -1) {
				baos.write(contentByte);

				contentByte = bis.read();
			}

			return baos.toByteArray();
		}
	}

	/** The timeout in milliseconds used after being interrupted while waiting for a response. */
	private static final int SHORT_TIMEOUT = 10000;

	/**
	 * A cached pool starts a thread when no idle one is free, so concurrent calls each get their
	 * own handler thread.
	 */
	protected ExecutorService executorService = Executors.newCachedThreadPool(new Adept2ThreadFactory("TCP_IP_Client-Pool"));

	/**
	 * Initializes the client.
	 * 
	 * @param timeout
	 */
	public TCP_IP_Client(final long timeout) {
		super();

		this.timeout = timeout;
	}

	/* (non-Javadoc)
	 * @see de.bellero.adept2.base.communication.CommunicationStackTerminator#processInputAndReturn(java.lang.Object, java.lang.Object)
	 */
	@Override
	protected byte[] processInputAndReturn(final java.net.URI remoteObjectIdentifier, final byte[] input) throws CommunicationStackException {
		byte[] output = null;
		// Starts at the configured timeout and drops to SHORT_TIMEOUT after an interrupt; each
		// further interrupt restarts a fresh 10000 ms wait.
		long currentTimeout = this.timeout;
		boolean interrupted = false;
		
		// establish connection to remote object
		String endpointHost = remoteObjectIdentifier.getHost();
		int endpointPort = remoteObjectIdentifier.getPort();

		if (endpointPort < 0) {
			String errorMessage = String.format("Error: RemoteObjectIdentifier '%s' does not specify the required target communication port! Going to cancel communication!",
												remoteObjectIdentifier);
			this.logger.severe(errorMessage);
			throw new CommunicationStackException(errorMessage);
		}

		Socket clientSocket;

		try {
			clientSocket = openSocket(endpointHost, endpointPort);
		} catch (Exception e) {			
			String errorMessage = String.format("Could not open a socket for sending the request to '%s', an exception was raised!",
													remoteObjectIdentifier);

			this.logger.log(Level.INFO, errorMessage, e);

			// Every failure from openSocket, including an interrupt during its retry sleep,
			// arrives here wrapped in a CommunicationStackException.
			throw new CommunicationStackException(errorMessage, e);
		}

		try {
			ResponseHandler responseHandler = new ResponseHandler(clientSocket);

			// The handler is submitted before the request is written, so its read runs while the
			// write is in progress.
			Future<byte[]> serverResponse = this.executorService.submit(responseHandler);

			try {
				OutputStream os = clientSocket.getOutputStream();

				os.write(input);
				os.flush();

				// Half-closing lets the server read end of stream on the request while this socket
				// stays open to receive the reply.
				clientSocket.shutdownOutput();
			} catch (IOException e) {
				String errorMessage = String.format("Cannot send request to '%s', an IOException occurred!",
														remoteObjectIdentifier);

				this.logger.log(Level.WARNING, errorMessage, e);

				throw new CommunicationStackException(errorMessage, e);
			}
			
			try {
				boolean valid = false;
				// Future.get clears the interrupt flag when it throws InterruptedException, so the
				// loop keeps waiting and records the interrupt for the finally block to restore.
				do {
					try {
						output = serverResponse.get(currentTimeout, TimeUnit.MILLISECONDS);
						valid = true;
					} catch (InterruptedException ie) {
						String errorMessage = String.format("Getting interrupted while waiting for response from '%s'"
								+ ", reducing timeout to 10 seconds and continuing waiting.",
								remoteObjectIdentifier);
						
						this.logger.log(Level.INFO, errorMessage, ie);
						
						currentTimeout = SHORT_TIMEOUT;
						interrupted = true;
					}					
					
				} while (!valid);
				
			} catch (ExecutionException e) {
				String errorMessage = String.format("Cannot get the response from '%s', an Exception occurred:\n%s",
														remoteObjectIdentifier,
														e.getMessage());

				// The cause is the exception thrown by ResponseHandler.call, such as the
				// server-side exception or the IOException from a failed read.
				this.logger.log(Level.WARNING, errorMessage, e.getCause());

				throw new CommunicationStackException(errorMessage, e.getCause());
			} catch (TimeoutException e) {
				// cancel(true) interrupts the handler thread; the socket close in the finally
				// block ends a read still blocked on the stream.
				serverResponse.cancel(true);
				
				String errorMessage = String.format("Cannot get the response from '%s', the timeout of '%s' [ms] elapsed!",
						remoteObjectIdentifier,
						this.timeout);
					this.logger.log(Level.WARNING, errorMessage, e);

				throw new CommunicationStackException(errorMessage, e);
			}
		} finally {
			// Runs for success and every failure after the socket was opened; if closing throws,
			// the new CommunicationStackException replaces any exception already propagating.
			try {
				// restore the interrupt status swallowed while waiting for the response
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
				
				if (!clientSocket.isClosed()) {					
					clientSocket.close();
				}

				this.logger.info(String.format("Socket to '%s' is closed, now.", remoteObjectIdentifier));
			} catch (IOException e1) {
				String errorMessage = String.format("Could not close socket '%s' to '%s'!", clientSocket, remoteObjectIdentifier);
				this.logger.log(Level.INFO, errorMessage, e1);
				
				throw new CommunicationStackException(errorMessage, e1);
			}
		}

		return output;
	}

	/**
	 * Opens a socket to the designated endpoint, retrying if the connection is refused.
	 * 
	 * @param endpointHost
	 * @param endpointPort
	 * @return the connected socket
	 * @throws Exception
	 */
	protected Socket openSocket(String endpointHost, int endpointPort) throws Exception {
		this.logger.info(new StringBuilder("Trying to open a socket to ").append(endpointHost).append(":").append(endpointPort).append("!").toString());

		Socket socket = null;
		Exception error;
		boolean retry = false;
		// Allows up to three connection attempts for refused connections: the first try, then two
		// more, each after a 15000 ms sleep, so roughly 30 seconds of sleeping at most.
		int retries = 2;
		do {
			// init exception
			error = null;

			// Set only by a ConnectException on the previous attempt, so unknown hosts and other
			// I/O errors leave the loop after a single try.
			if (retry) {
				// the socket couldn't be opened, sleep some time before retrying to connect
				try {
					retry = false;
					retries--;
					Thread.sleep(15000);
					this.logger.info(new StringBuilder("Retry to connect socket to ").append(endpointHost).append(":").append(endpointPort).toString());
				} catch (InterruptedException ie) {
					error = ie;
					this.logger.log(Level.WARNING, new StringBuilder("Thread.sleep failed before retrying to connect socket to ").append(endpointHost).append(":").append(
							endpointPort).append("!").toString(), ie);
					
					// Restores the interrupt flag cleared by sleep before leaving the loop and
					// throwing the InterruptedException to the caller.
					Thread.currentThread().interrupt();
					
					break;
				}
			}

			// try to create socket connection
			try {
				socket = new Socket(endpointHost, endpointPort);
			} catch (ConnectException e) {
				error = e;
				this.logger.log(Level.INFO, new StringBuilder("Couldn't connect socket to ").append(endpointHost).append(":").append(endpointPort).append(
						": The connection ").append("was refused: ").toString(), e);
				// the connection was refused, try again later
				retry = true;
			} catch (UnknownHostException e) {
				error = e;
				this.logger.log(Level.INFO, new StringBuilder("Couldn't connect socket to ").append(endpointHost).append(":").append(endpointPort).append(
						": Host unknown!").toString(), e);
			} catch (IOException e) {
				error = e;
				this.logger.log(Level.INFO, new StringBuilder("Couldn't connect socket to ").append(endpointHost).append(":").append(endpointPort).append(
						": ").toString(), e);
			}
		} while (retry && retries > 0);

		// The error is reset at the start of each pass, so a connection that succeeds after a
		// refusal returns the socket instead of throwing.
		if (error != null) {
			this.logger.log(Level.INFO, new StringBuilder("Failed to establish a socket connection to ").append(endpointHost).append(":").append(endpointPort).append(
					": ").toString(), error);
			// throw the most recently created exception
			throw error;
		}

		if (socket == null) {
			String errorMessage = String.format("Failed to establish a socket connection to '%s:%s'!",
											endpointHost,
											endpointPort);
			this.logger.log(Level.SEVERE, errorMessage);
			throw new ServiceConnectionException(errorMessage);
		}

		this.logger.info(new StringBuilder("Established a socket connection to ").append(endpointHost).append(":").append(endpointPort).toString());

		return socket;
	}

	@Override
	public void shutdownStackLayer() {
		// Lets running handlers finish but rejects new submissions, so processInputAndReturn
		// cannot send a request through this layer afterwards.
		this.executorService.shutdown();
	}
}
