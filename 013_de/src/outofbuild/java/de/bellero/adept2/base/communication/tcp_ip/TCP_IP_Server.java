package de.bellero.adept2.base.communication.tcp_ip;

import de.bellero.adept2.base.communication.ADEPT2CommunicationStackFactory;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.util.Adept2ThreadFactory;
import de.bellero.adept2.util.LoggerTools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A general implementation for a TCP/IP socket server. Listens to incoming
 * connections and starts a communication handler ({@link TCP_IP_Request_Handler}) for every connection.
 */
public class TCP_IP_Server extends AbstractSubService implements Runnable {
	/**
	 * Closes the monitored socket unless its latch is counted down within the timeout. Closing a
	 * socket makes blocking reads or writes on it in another thread fail, which ends a stalled
	 * request.
	 */
	public static class WatchDog implements Runnable {
		private final Socket socketToMonitor;

		private final CountDownLatch signal;
		private final long timeout;

		protected final Logger logger = LoggerTools.getLogger(this);

		/**
		 * @param s
		 *            the socket to close if the timeout is exceeded
		 * @param signal
		 *            a {@link CountDownLatch} used for signaling if we can stop
		 *            the watchdog and not call close. The {@link CountDownLatch}
		 *            needs a count of 1.
		 * @param timeout
		 *            after this amount of milliseconds the socket <code>s</code>
		 *            will be closed, if the watchdog hasn't been stopped before
		 *            this time elapses.
		 */
		public WatchDog(final Socket s, CountDownLatch signal, long timeout) {
			socketToMonitor = s;
			this.signal = signal;
			this.timeout = timeout;
		}

		public void run() {
			String oldThreadName = Thread.currentThread().getName();
			// Pool threads are reused, so the finally block restores the old name. Otherwise later
			// tasks would log under this socket's name.
			Thread.currentThread().setName("WatchdogThread " + socketToMonitor);

			try {
				String infoMessage = String.format(
						"Started monitoring of connection to '%s:%s', set timeout to %s ms.",
						socketToMonitor.getInetAddress(), socketToMonitor.getPort(), timeout);
				logger.info(infoMessage);
				// await returns false only if the count is still 1 when the timeout elapses. A
				// timeout of 0 or less does not wait, so the socket is closed at once unless the
				// latch was already counted down.
				boolean isDeadlineExceeded = !signal.await(timeout, TimeUnit.MILLISECONDS);
				if (isDeadlineExceeded) {
					String errorMessage = String.format(
							"Timeout of %s ms elapsed for connection to '%s:%s'. Going to kill socket.", timeout,
							socketToMonitor.getInetAddress(), socketToMonitor.getPort());
					logger.severe(errorMessage);
					// The socket may already be closed when the deadline passes. This check only
					// selects the log message.
					if (!socketToMonitor.isClosed()) {
						socketToMonitor.close();
						infoMessage = String.format(
								"Killed socket to '%s:%s', because timeout for communication has elapsed.",
								socketToMonitor.getInetAddress(), socketToMonitor.getPort());
						logger.info(infoMessage);
					} else {
						infoMessage = String.format("Didn't have to kill socket to '%s:%s', it was already closed.",
								socketToMonitor.getInetAddress(), socketToMonitor.getPort());
						logger.info(infoMessage);
					}
				} else {
					infoMessage = String.format("Finished monitoring of connection to '%s:%s', because work is done.",
							socketToMonitor.getInetAddress(), socketToMonitor.getPort());
					logger.info(infoMessage);
				}
			} catch (InterruptedException e) {
				// interrupted while waiting, stop monitoring
			} catch (IOException e) {
				String errorMessage = String.format(
						"Could not close socket to '%s:%s' after exceeding communication deadline, an IOException was thrown.",
						socketToMonitor.getInetAddress(), socketToMonitor.getPort());
				logger.log(Level.SEVERE, errorMessage, e);
			} finally {
				Thread.currentThread().setName(oldThreadName);
			}
		}
	}

	protected ServerSocket serverSocket = null;

	protected String name;

	private boolean shutdown = false;

	private Thread skeletonThread = null;

	private final long timeout;

	protected InetAddress serverHostIP;

	protected int port;

	private final ADEPT2CommunicationStackFactory<byte[], byte[], ?, ?> communicationStackFactory;

	/**
	 * Creates a new socket server.
	 *
	 * @param parent
	 *            The service, which starts up the new socket server.
	 * @param timeout
	 *            For communication! The maximum amount of time, in milliseconds,
	 *            which a request to a remote service may take. If the
	 *            communication times out, the connection is terminated.
	 * @param communicationStackFactory
	 *            The factory providing the communication stack for handling
	 *            the requests of the connected clients.
	 */
	public TCP_IP_Server(AbstractADEPT2Service parent, InetAddress serverHostIP, int port, long timeout,
			ADEPT2CommunicationStackFactory<byte[], byte[], ?, ?> communicationStackFactory) {
		super(parent);

		this.timeout = timeout;
		this.communicationStackFactory = communicationStackFactory;

		this.serverHostIP = serverHostIP;

		this.port = port;

		name = "TCP_IP_Server";
	}

	/**
	 * Must run (through init()) before start(), because run() and the thread name both use
	 * serverSocket.
	 */
	protected void openSocket(InetAddress serverHostIP, int port) throws ConfigurationException {
		// a backlog of 0 uses the default queue length
		int numberOfPendingRequests = 0;
		try {
			serverSocket = new ServerSocket(port, numberOfPendingRequests, serverHostIP);
		} catch (IOException e) {
			throw new ConfigurationException("The server socket (skeleton) could not be started, because port '" + port
					+ "' is already in use. (" + e.toString() + ") " + "Change the port in the configuration"
					+ " (ADEPT2.properties) and try again!", e);
		}

		// Reads back the bound port, so a configured port of 0 is replaced by the port the system
		// chose, and getPort() then reports that port.
		this.port = serverSocket.getLocalPort();
		logger.info(name + " initialised (Hostname: " + serverHostIP.getHostName() + ", IP: "
				+ serverHostIP.getHostAddress() + ", Port: " + this.port + ")");
		logger.info("Server socket opened successfully.");
	}

	/**
	 * Main loop of the server socket. Accepts connections until a shutdown is
	 * requested and hands each connection to a request handler, which is
	 * monitored by a {@link WatchDog}.
	 */
	public void run() {
		Socket socket; // Socket der erzeugt wird

		// Each accepted connection takes two pool threads, one watchdog and one handler. The
		// cached pool adds threads as needed with no upper bound.
		ExecutorService pool = Executors.newCachedThreadPool(new Adept2ThreadFactory(name + "-Pool"));

		// local copy of the shutdown flag
		boolean isShutdownRequested;
		// shutdown is written by shutdown() on another thread and is not volatile, so it is only
		// read under the same lock.
		synchronized (this) {
			isShutdownRequested = shutdown;
		}

		while (isShutdownRequested == false) {
			try {
				// Blocks until a client connects. Closing serverSocket in shutdown() makes this
				// throw a SocketException, which is how the loop ends.
				socket = serverSocket.accept();

				// The handler and the watchdog share this latch of count 1. Counting it down stops
				// the watchdog without closing the socket.
				CountDownLatch signal = new CountDownLatch(1);
				CommunicationStack<byte[], byte[]> communicationStack = communicationStackFactory
						.getSkeletonCommunicationStack();
				TCP_IP_Request_Handler connectionHandler = new TCP_IP_Request_Handler(socket, signal,
						communicationStack);
				WatchDog watchdog = new WatchDog(socket, signal, timeout);

				pool.execute(watchdog);
				pool.execute(connectionHandler);

				synchronized (this) {
					isShutdownRequested = shutdown;
				}
			} catch (IOException e) {
				// if the shutdown was requested, the socket was closed
				synchronized (this) {
					isShutdownRequested = shutdown;
				}

				// Once shutdown is set, the loop condition ends the loop whatever the exception,
				// so this branch only chooses the log message. Any IOException before a shutdown
				// is logged and accepting continues.
				if (isShutdownRequested == true && e instanceof SocketException) {
					// exit loop
					logger.info("Shutdown requested!");
				} else {
					// something bad happened, try again
					logger.log(Level.WARNING, "Connecting failed. ", e);
				}
			}
		}

		logger.info("Shutting down.");

		// Running handlers and watchdogs are not interrupted. Open connections finish or time out
		// on their own.
		pool.shutdown();

		synchronized (this) {
			skeletonThread = null;
		}
	}

	@Override
	public void init() throws ConfigurationException {
		openSocket(serverHostIP, port);
	}

	@Override
	public void start() {
		// start server socket
		synchronized (this) {
			// Calls made while the thread exists do nothing. If shutdown() came first, the new
			// thread sees the flag and exits without accepting.
			if (skeletonThread == null) {
				skeletonThread = new Thread(this, name + "_" + serverSocket + "-Thread");
				skeletonThread.start();
			}
		}
	}

	@Override
	public void shutdown() {
		synchronized (this) {
			shutdown = true;

			// Closing the socket is what unblocks accept() in run(). Setting the flag alone would
			// leave the thread waiting for the next client.
			if (skeletonThread != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					logger.log(Level.WARNING, "Shutdown failed. An IOException was thrown: ", e);
				}
			}
		}

		logger.info("Shutdown succeeded!");
	}

	@Override
	public void emergencyShutdown() {
		synchronized (this) {
			shutdown = true;

			if (skeletonThread != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					logger.log(Level.WARNING, "Shutdown failed. An IOException was thrown: ", e);
				}
			}
		}
	}

	/**
	 * Gets the port to which the server is bound.
	 *
	 * @return the port to which the server is bound.
	 */
	public int getPort() {
		return port;
	}

}
