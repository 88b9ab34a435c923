package de.bellero.adept2.base.communication.mina;

import de.bellero.adept2.base.communication.communicationservices.AbstractMinaCommunicationService;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.RecoverableProtocolDecoderException;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * This abstract class provides methods for processing requests and responses for
 * a Mina service. This can be extended by remote process services or the system
 * service skeleton on server side.
 * 
 * @param <I>
 *            The type of the identifier to use for remote service locating
 *            purposes ({@link String} or {@link Long}
 * 
 * @param <O>
 *            The type of the temporary identifier to use for client side
 *            branching
 */
public abstract class AbstractMinaServer<I, O> implements IoHandler
{

	/** The logger to use for all the logging. */
	protected final Logger logger;

	/**
	 * A helper class for generating random numbers needed for the
	 * {@link #handledException} thread local variable.
	 */
	protected final Random rand;

	/**
	 * If SSL connections shall be used. Provide the SSL certificate file, the
	 * password for the SSL key store and the file for storing the SSL key store;
	 */
	private final boolean useSSL;

	/**
	 * The path to the directory where the SSL certificate is located (if SSL
	 * is used).
	 */
	private String sslCertFilePath;

	/**
	 * The name of the SSL certificate file (if SSL is used). PLEASE NOTE that
	 * this is null after the SSL initialisation for security reasons!
	 */
	private String sslCertFileName;

	/**
	 * The password of the SSL certificate (if SSL is used). PLEASE NOTE that this
	 * is null after the SSL initialisation for security reasons!
	 */
	private char[] sslKeystorePass;

	/** The name to be used in log messages (e.g. "SystemServiceServer"). */
	private final String name;

	/**
	 * A helper variable used to prevent a stack of recursively calling
	 * {@link #exceptionCaught(IoSession, Throwable)}
	 */
	protected final ThreadLocal<Throwable> handledException;

	/** The serve Host IP */
	private final InetAddress serverHostIP;

	/** The port used for this server for communication actions. */
	private int port;

	/**
	 * The communication service that hosts this server. It provides general
	 * logging and locks.
	 */
	protected final AbstractMinaCommunicationService<I, O> communicationService;

	/** The number of threads in the server pool. */
	protected final int serverPoolSize;

	/** For general purpose to execute tasks */
	protected ExecutorService serverPool;

	/** The MINA acceptor */
	private IoAcceptor acceptor;

	/**
	 * Creates an instance of the {@link AbstractMinaServer}. The constructor
	 * configures the correct {@link Logger}.
	 * 
	 * @param serverHostIP
	 *            The IP of the server host instance to operate from
	 * @param port
	 *            port the port to use for this server
	 * @param useSSL
	 *            whether SSL shall be used for encrypting the Mina
	 *            communication
	 * @param sslCertFilePath
	 *            path to the SSL certificate to use for encrypting the Mina
	 *            communication.
	 * @param sslCertFileName
	 *            the name of the SSL certificate to use for encrypting the Mina
	 *            communication.
	 * @param sslKeystorePass
	 *            the password to the certificate file with the SSL certificate
	 *            that is used for encrypting the Mina communication.
	 * @param name
	 *            the name to be used in log messages (e.g. "SystemServiceServer")
	 * @param communicationService
	 *            the communication service that hosts this server
	 * @param serverPoolSize
	 *            the number of threads in the server pool. This pool is used to
	 *            execute the {@link MinaRequestHandler}.
	 */
	public AbstractMinaServer(InetAddress serverHostIP, int port, boolean useSSL, String sslCertFilePath, String sslCertFileName,
			String sslKeystorePass, String name, AbstractMinaCommunicationService<I, O> communicationService, int serverPoolSize)
	{
		// rand only provides IDs that tie two log entries together when exceptionCaught is
		// re-entered.
		logger = communicationService.getClassSpecificJulLogger(getClass());
		rand = new Random();

		// SSL
		this.useSSL = useSSL;
		// Without SSL the SSL settings are discarded. With SSL, sslKeystorePass must be non-null,
		// otherwise toCharArray throws a NullPointerException.
		if (!useSSL)
		{
			this.sslCertFilePath = null;
			this.sslCertFileName = null;
			this.sslKeystorePass = null;
		}
		else
		{
			this.sslCertFilePath = sslCertFilePath;
			this.sslCertFileName = sslCertFileName;
			this.sslKeystorePass = sslKeystorePass.toCharArray();
		}

		// other settings
		this.name = name;
		handledException = new ThreadLocal<>();
		this.serverHostIP = serverHostIP;
		this.port = port;
		this.communicationService = communicationService;
		this.serverPoolSize = serverPoolSize;
	}

	/**
	 * Inits this server
	 * 
	 * @throws ConfigurationException
	 *             if the SSL key could not be read or the server socket cannot be
	 *             bound.
	 */
	public void init() throws ConfigurationException
	{
		// Pool and acceptor are created here and not in the constructor. Both shutdown methods
		// therefore require init to have run at least this far.
		this.serverPool = ExecutorTools.createExecutor(this.serverPoolSize, this.name + "-ServerPool", logger, false);

		this.acceptor = new NioSocketAcceptor();

		// Address reuse is enabled only off Windows. There it allows rebinding a port that is
		// still in TIME_WAIT, whereas on Windows it would let a second socket bind a port already
		// in use.
		if (!GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH).contains("windows"))
		{
			((NioSocketAcceptor) this.acceptor).setReuseAddress(true);

		}
		// The handler is set before any filter is added and before binding.
		this.acceptor.setHandler(this);

		try
		{
			// Add SSL filter if SSL is used
			if (this.useSSL)
			{
				FileInputStream fis = null;
				try
				{
					// The keystore path is directory, separator and file name, for example
					// "/etc/certs" and "server.ks" give "/etc/certs/server.ks".
					KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
					// Open and read the certificate file referred to by the path
					String fileDir = sslCertFilePath.concat(File.separator).concat(sslCertFileName);
					// forget the name of the cert file
					sslCertFileName = null;
					fis = new FileInputStream(new File(fileDir));
					keyStore.load(fis, this.sslKeystorePass);
					fis.close();
					// prepare the KeyManager
					KeyManagerFactory kmf = SecurityTools.getKeyManagerFactoryInstance();
					kmf.init(keyStore, this.sslKeystorePass);
					// forget the keystore password
					this.sslKeystorePass = null;
					KeyManager[] keyManager = kmf.getKeyManagers();

					SSLContext context = SecurityTools.getTLSContext();
					// Null trust managers select the platform default. The server presents its own
					// key, and client authentication is not configured here.
					context.init(keyManager, null, new SecureRandom());
					SslFilter filter = new SslFilter(context);
					filter.setUseClientMode(false);
					// The SSL filter is added before the codec, so incoming bytes are decrypted
					// before decoding and outgoing messages are encoded before encryption.
					this.acceptor.getFilterChain().addLast("sslFilter", filter);

				}
				catch (KeyManagementException e)
				{
					String msg = "A KeyManagementException occurred while trying to initialise the SSLContext.";
					throw new ConfigurationException(msg, e);
				}
				catch (KeyStoreException e)
				{
					String msg = "A KeyStoreException occurred while trying to initialise the KeyManager.";
					throw new ConfigurationException(msg, e);
				}
				catch (FileNotFoundException e)
				{
					String msg = "A FileNotFoundException occurred while trying to read the ssl certificate file.";
					throw new ConfigurationException(msg, e);
				}
				catch (NoSuchAlgorithmException e)
				{
					String msg = "A NoSuchAlgorithmException occurred while trying to get the SSLContext from the KeyManager.";
					throw new ConfigurationException(msg, e);
				}
				catch (CertificateException e)
				{
					String msg = "A CertificateException occurred while trying to load the ssl certificate into the key store.";
					throw new ConfigurationException(msg, e);
				}
				catch (UnrecoverableKeyException e)
				{
					String msg = "An UnrecoverableKeyException occurred while trying to initialise the KeyManager.";
					throw new ConfigurationException(msg, e);
				}
				catch (IOException e)
				{
					String msg = "An IOException occurred while trying to load the ssl certificate into the key store.";
					throw new ConfigurationException(msg, e);
				}
				finally
				{
					// The stream is closed here when loading failed midway. A failure while
					// closing replaces any exception thrown earlier.
					try
					{
						// ensure that the certificate file is closed
						if (fis != null)
						{
							fis.close();
						}
					}
					catch (IOException e)
					{
						String msg = "An IOException occurred while trying to close the FileInputStream used to read the ssl certificate.";
						throw new ConfigurationException(msg, e);
					}
				}
			}

			// Add protocol filter
			this.acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(getProtocolCodecFactory()));

			// Start the server
			try
			{
				String msg = "Try to bind the port '%s:%d'.";
				msg = String.format(msg, this.serverHostIP, this.port);
				logger.info(msg);
				// The socket is bound to the given host address only. A null address means the
				// wildcard address.
				this.acceptor.bind(new InetSocketAddress(this.serverHostIP, this.port));

				// port could've been 0 so we look what we got
				boolean portFound = false;
				if (this.acceptor.getLocalAddresses().size() == 1)
				{
					SocketAddress addr = this.acceptor.getLocalAddresses().iterator().next();
					if (addr instanceof InetSocketAddress)
					{
						portFound = true;
						this.port = ((InetSocketAddress) this.acceptor.getLocalAddresses().iterator().next()).getPort();
					}
				}
				if (!portFound)
				{
					// This unchecked exception is caught by the RuntimeException branch below, so
					// it also triggers the cleanup.
					throw new InternalServiceException("Unable to get the port from the IoAcceptor!");
				}
			}
			catch (IOException e)
			{
				throw new ConfigurationException(
						"The server socket (" + this.name + " skeleton) could not" + " be started, because port '" + this.serverHostIP + ":" + this.port
								+ "' is already in use. (" + e.toString() + ") Change the port in the configuration" + " (ADEPT2.properties) and try again!");
			}
		}
		catch (ConfigurationException ce)
		{
			// post init cleanup on exception
			emergencyShutdown();
			// On any failure the pool and acceptor are torn down before rethrowing, so a failed
			// init leaves no pool threads or acceptor behind.
			throw ce;
		}
		catch (RuntimeException re)
		{
			// post init cleanup on exception
			emergencyShutdown();
			throw re;
		}

		String msg = String.format("MINA server started on '%s:%s'.", this.serverHostIP, this.port);
		logger.info(msg);
	}

	/**
	 * The normal shutdown of this server. This waits for the server pool to
	 * terminate.
	 */
	public void normalShutdown()
	{
		// The acceptor is disposed first so no new requests reach the pool while it drains the
		// queued ones.
		this.acceptor.dispose();
		this.serverPool.shutdown();
		ExecutorTools.awaitTermination(this.serverPool);
		this.acceptor.dispose(true);
		logger.info("Shutdown succeeded! The port '" + this.port + "' should be available again.");
	}

	/**
	 * The emergency shutdown of this server. This does not wait until all
	 * messages are processed, received or sent.
	 */
	public void emergencyShutdown()
	{
		this.acceptor.dispose();
		// Running handlers are interrupted and queued ones are dropped. Only the thread
		// termination is awaited.
		this.serverPool.shutdownNow();
		ExecutorTools.awaitTermination(this.serverPool);
		this.acceptor.dispose(true);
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

	/**
	 * Returns the protocol codec factory to use.
	 * 
	 * @return the protocol codec factory to use
	 */
	public abstract ProtocolCodecFactory getProtocolCodecFactory();

	/**
	 * The decoder and encoder exceptions checked here are the ones from this package, which carry
	 * the failing message. Otherwise writeMessage may have stored the message under the current
	 * thread. That attribute exists only while a write is in progress on this thread, so usually
	 * mm stays null.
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
			// there is no message available yet, try something from the context
			mm = (MinaMessage<?>) session.getAttribute(Thread.currentThread());
		}

		// this is shared code, because subclasses override this method using it!
		exceptionCaught(session, cause, mm);
	}

	/**
	 * This handles an exceptions by sending it back to the client
	 * 
	 * @param session
	 *            the current session
	 * @param cause
	 *            the appearing exception
	 * @param mm
	 *            the cause of the exception (can be {@code null})
	 */
	protected void exceptionCaught(IoSession session, Throwable cause, MinaMessage<?> mm)
	{
		// The server role is passed so the shared handler's log messages say "server".
		exceptionCaught(session, cause, mm, handledException, rand, "server", name, logger);
	}

	@Override
	public abstract void messageReceived(IoSession session, Object message) throws CommunicationStackException;

	@Override
	public void messageSent(IoSession session, Object message) throws CommunicationStackException
	{
		// check the message
		String msg;
		Level level;
		// Types 0 to 3 are start, request, response and exceptional response. Any other type is
		// logged as a warning.
		if (message instanceof MinaMessage<?>)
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

	@Override
	public void sessionClosed(IoSession session) throws CommunicationStackException
	{
		String msg = String.format("The session (%s) was closed on side of '%s'!", session, name);
		logger.info(msg);
	}

	@Override
	public void inputClosed(IoSession ioSession) throws Exception
	{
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

	/**
	 * Writes the given Mina message and stores it in the session.
	 * 
	 * @param mm
	 *            the message to write
	 * @param session
	 *            the session to write it in
	 * @return a {@link WriteFuture} that will be assigned to the writing of
	 *         the message.
	 */
	public static <T> WriteFuture writeMessage(MinaMessage<T> mm, IoSession session)
	{
		// The message is stored under the current thread so that an exception raised synchronously
		// during the write can find the request ID. It is removed in finally, so the attribute
		// never outlives this call, even when write throws.
		Thread currThread = Thread.currentThread();
		session.setAttribute(currThread, mm);
		try
		{
			return session.write(mm);
		}
		finally
		{
			session.removeAttribute(currThread);
		}
	}

	/**
	 * This handles an exceptions by sending it back to the client
	 * 
	 * @param session
	 *            the current session
	 * @param cause
	 *            the appearing exception
	 * @param mm
	 *            the cause of the exception (can be {@code null})
	 */
	public static void exceptionCaught(IoSession session, Throwable cause, MinaMessage<?> mm, ThreadLocal<Throwable> currentlyHandled, Random rand,
			String role, String name, Logger logger)
	{
		// Non-Exception throwables such as Errors are wrapped so they can be carried back in a
		// reply message.
		Exception excp = null;

		if (cause instanceof Exception)
		{
			excp = (Exception) cause;
		}
		else
		{
			String msg = "A throwable occurred in the Mina %s '%s'.";
			msg = String.format(msg, role, name);
			excp = new InternalServiceException(msg, cause);
		}

		// A value here means exceptionCaught was re-entered on this thread, typically because
		// writing the previous exception reply failed. The session is closed instead of writing
		// again. Both throwables are logged under the same random number so they can be found
		// together.
		if (currentlyHandled.get() != null)
		{
			// we were called recursively; prevent stack exhaustion and memory
			// leaks by closing the session. Log the throwables.
			long id = rand.nextLong();
			String msg = "The Mina %s '%s' caught an exception from session '%s' when already handling another exception from the same session. Closing the sesison. Search the log for %d to find the first exception. The second one is:";
			logger.log(Level.WARNING, String.format(msg, role, name, session, id), cause);

			msg = "The Mina %s '%s' caught an exception from session '%s' when already handling another exception from the same session. Closing the session. Search the log for %d to find the second exception. The first one is:";
			logger.log(Level.WARNING, String.format(msg, role, name, session, id), currentlyHandled.get());

			// close the session
			session.closeOnFlush();
		}
		else if (mm != null && session.isConnected() && !session.isClosing())
		{
			// send the exception back to the requester; remember the cause to
			// detect recursive calls while writing

			currentlyHandled.set(cause);
			// An exception reply is sent only if the request ID is known and the session is still
			// open. The cause is stored before writing and cleared in finally, so a later,
			// unrelated failure on this thread is not taken for recursion.
			try
			{
				writeMessage(new MinaMessage<>(mm.getID(), excp), session);
			}
			finally
			{
				currentlyHandled.remove();
			}
		}
		else if (cause instanceof IOException)
		{
			// log only as info (the sender of the request may not have caught its
			// own IOException if it actually caused one)
			if (logger.isLoggable(Level.INFO))
			{
				// Only logged at INFO, with no reply. The session is treated as closed, most
				// likely by the requester itself.
				String msg = "The Mina %s '%s' caught an IOException for session '%s'. " +
						"Therefore the session has been closed. This has probably " +
						"been done on purpose by the sender of the request.";

				msg = String.format(msg, role, name, session);

				logger.log(Level.INFO, msg, cause);
			}
		}
		else if ((cause instanceof org.apache.mina.filter.codec.ProtocolDecoderException) &&
				!(cause instanceof RecoverableProtocolDecoderException) &&
				mm == null)
		{
			// we have to manually close the session in case of a
			// non-recoverable ProtocolDecoderException
			if (logger.isLoggable(Level.WARNING))
			{
				// This is MINA's own decoder exception, not the one from this package. When it is
				// not recoverable and there is no message to answer, the stream state is unknown,
				// so the session is closed after pending writes are flushed.
				String msg = "The Mina %s '%s' could not decode a received message. Closing the session '%s'.";
				msg = String.format(msg, role, name, session);
				logger.log(Level.WARNING, msg, cause);
			}
			session.closeOnFlush();
		}
		else
		{
			if (logger.isLoggable(Level.WARNING))
			{
				// Without a request ID no reply can be addressed, so the exception is only logged.
				String msg = "The Mina %s '%s' caught an exception for session '%s'. The ID of the corresponding request is unavailable.";

				msg = String.format(msg, role, name, session);

				logger.log(Level.WARNING, msg, cause);
			}
		}
	}
}
