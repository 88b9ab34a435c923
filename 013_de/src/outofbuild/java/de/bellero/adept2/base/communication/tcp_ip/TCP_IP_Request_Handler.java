/*
 * Serves one TCP connection on the thread that runs it. It reads the whole request until the
 * client half-closes, counts down the shared latch, and passes the bytes to the communication
 * stack. It then writes back header byte 0 with the reply, or header byte 1 with the serialised
 * CommunicationStackException. The header values and the end-of-stream framing must match what the
 * client's reply reader expects. The socket is closed and the thread's name restored on every
 * path.
 */
package de.bellero.adept2.base.communication.tcp_ip;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.util.LoggerTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles a single request received via a TCP/IP socket and sends back the response or
 * the occurred exception.
 */
public class TCP_IP_Request_Handler implements Runnable {
	/**
	 * The client checks for these same values, 0 and 1, so changing them on one side alone breaks
	 * every exchange.
	 */
	private static final int OK_HEADER = 0;

	private static final int ERROR_HEADER = 1;

	/** The client socket of the request initiator. */
	private final Socket socket;

	/** The logger. */
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * The latch that is counted down as soon as the request has been read.
	 */
	private final CountDownLatch latch;

	/**
	 * The stack processing the received serialized request.
	 */
	private final CommunicationStack<byte[], byte[]> communicationStack;

	/**
	 * Initializes the handler thread.
	 * 
	 * @param socket
	 * @param latch
	 * @param communicationStack
	 *            for processing the received request
	 */
	public TCP_IP_Request_Handler(final Socket socket, final CountDownLatch latch, final CommunicationStack<byte[], byte[]> communicationStack) {
		super();

		this.socket = socket;
		this.latch = latch;
		this.communicationStack = communicationStack;
	}

	@Override
	public void run() {
		// The thread's name is replaced for the length of the request and put back in the outer
		// finally, which matters when the thread belongs to a pool.
		String oldThreadName = Thread.currentThread().getName();

		Thread.currentThread().setName(new StringBuilder("TCP_IP_Request_Handler_Thread ").append(this.socket).toString());

		try {
			// The latch is counted down only once the complete request has been read; if reading
			// fails, the exception skips the countdown. The stack is called with null as the
			// remote identifier.
			try {
				String infoMessage = String.format("Connected to '%s:%s', trying to handle request...",
														this.socket.getInetAddress(),
														this.socket.getPort());
				this.logger.info(infoMessage);

				// read request
				byte[] request = readRequest();

				// request read, release the latch
				this.latch.countDown();

				// process request and compute response
				byte[] response = this.communicationStack.process(null, request);

				// send response to client
				sendResponse(response);

				infoMessage = String.format("Request from '%s:%s' handled successfully, going to close connection.",
													this.socket.getInetAddress(),
													this.socket.getPort());
				this.logger.info(infoMessage);
			} catch (CommunicationStackException e) {
				// Only a CommunicationStackException is written back to the client, which rethrows
				// it on its side.
				String errorMessage = String.format("Failed to handle request initiated by '%s:%s', a CommunicationStackException was raised.",
												this.socket.getInetAddress(),
												this.socket.getPort());
				this.logger.log(Level.INFO, errorMessage, e);

				try {
					sendException(e);
				} catch (IOException e1) {
					errorMessage = String.format("Cannot send occurred exception to '%s:%s', due to an IOException.",
												this.socket.getInetAddress(),
												this.socket.getPort());
					this.logger.log(Level.SEVERE, errorMessage, e1);

				}
			} catch (Exception e) {
				// Any other failure, including the IllegalArgumentException for a null reply,
				// closes the connection without writing anything, so the client reads end of
				// stream where it expects a header and reports header -1.
				String errorMessage = String.format("Failed to handle request initiated by '%s:%s', an Exception occurred.",
												this.socket.getInetAddress(),
												this.socket.getPort());
				this.logger.log(Level.SEVERE, errorMessage, e);
			} finally {
				// If the close fails, the method returns early and skips the log line; the outer
				// finally still restores the thread name.
				if (!this.socket.isClosed()) {
					try {
						this.socket.close();
					} catch (IOException e) {
						String errorMessage = String.format("Closing socket to '%s:%s' failed, an IOException was thrown. ",
														this.socket.getInetAddress(),
														this.socket.getPort());
						this.logger.log(Level.SEVERE, errorMessage, e);

						return;
					}
					
					String infoMessage = String.format("Connection to '%s:%s' closed.",
							this.socket.getInetAddress(),
							this.socket.getPort());
					
					this.logger.info(infoMessage);
				}
			}
		} finally {
			Thread.currentThread().setName(oldThreadName);
		}
	}

	/**
	 * Fetches the request from the stream.
	 * 
	 * @return the request as byte[]
	 * @throws Exception
	 */
	private byte[] readRequest() throws Exception {
		// Reads byte by byte until end of stream, so it blocks until the client shuts down its
		// output or closes the socket. The whole request is held in memory, and a client that
		// sends nothing yields an empty array.
		try {
			String infoMessage = String.format("Trying to receive request from '%s:%s'...",
											this.socket.getInetAddress(),
											this.socket.getPort());
			this.logger.info(infoMessage);

			InputStream is = this.socket.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(is);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int temp = bis.read();

			while (temp != -1) {
				baos.write(temp);

				temp = bis.read();
			}

			byte[] request = baos.toByteArray();

			infoMessage = String.format("Received request from '%s:%s'.",
											this.socket.getInetAddress(),
											this.socket.getPort());
			this.logger.info(infoMessage);

			return request;
		} catch (IOException e) {
			String errorMessage = String.format("Cannot receive the request from '%s:%s', an Exception was raised.",
											this.socket.getInetAddress(),
											this.socket.getPort());

			this.logger.log(Level.SEVERE, errorMessage, e);

			throw e;
		}
	}

	/**
	 * Sends the response to the client.
	 * 
	 * @param response
	 * @throws IOException
	 */
	private void sendResponse(byte[] response) throws IOException {
		// A null reply is refused before anything is written, which leaves the stream empty for
		// the client.
		if (response == null) {
			String errorMessage = String.format("Cannot send the reply to '%s:%s', reply is set to null, but must not be set to null.",
											this.socket.getInetAddress(),
											this.socket.getPort());

			this.logger.log(Level.SEVERE, errorMessage);

			throw new IllegalArgumentException(errorMessage);
		}

		try {
			String infoMessage = String.format("Trying to send reply to '%s:%s'...",
											this.socket.getInetAddress(),
											this.socket.getPort());
			this.logger.info(infoMessage);

			OutputStream os = this.socket.getOutputStream();

			// write(int) sends only the low 8 bits, so the header is a single byte; the reply
			// follows with no length prefix, and the output shutdown marks its end.
			os.write(OK_HEADER);
			os.write(response);
			os.flush();
			this.socket.shutdownOutput();

			infoMessage = String.format("Sent reply to '%s:%s' successfully.",
										this.socket.getInetAddress(),
										this.socket.getPort());
			this.logger.info(infoMessage);
		} catch (IOException e) {
			String errorMessage = String.format("Failed to send reply to '%s:%s', an IOException was raised.",
											this.socket.getInetAddress(),
											this.socket.getPort());

			this.logger.log(Level.SEVERE, errorMessage, e);

			throw e;
		}
	}

	/**
	 * Sends the exception to the client.
	 * 
	 * @param exception
	 * @throws IOException
	 */
	private void sendException(CommunicationStackException exception) throws IOException {
		try {
			String infoMessage = String.format("Trying to send exception to '%s:%s'...",
											this.socket.getInetAddress(),
											this.socket.getPort());
			this.logger.fine(infoMessage);

			OutputStream os = this.socket.getOutputStream();

			// The header byte goes out on the raw stream before the ObjectOutputStream is created,
			// because that constructor writes its own stream header; the client reads the single
			// byte first and then opens an ObjectInputStream on what follows.
			os.write(ERROR_HEADER);

			ObjectOutputStream oos = new ObjectOutputStream(os);

			oos.writeObject(exception);
			oos.flush();
			this.socket.shutdownOutput();

			infoMessage = String.format("Sent exception to '%s:%s' successfully.",
										this.socket.getInetAddress(),
										this.socket.getPort());
			this.logger.info(infoMessage);
		} catch (IOException e) {
			String errorMessage = String.format("Failed to send reply to '%s:%s', an IOException was raised.",
											this.socket.getInetAddress(),
											this.socket.getPort());

			this.logger.log(Level.WARNING, errorMessage, e);

			throw e;
		}
	}
}
