/*
 * Polls one folder of a mail store and turns each message found there into a mail event forwarded
 * through the base event source. The constructor validates the configuration and loads it into
 * fields without the completeness check; the public setConfiguration(conf, id) reloads them and
 * verifies PollTime, Protocol and, for XOAUTH2, the token provider. Each checkForAndHandleEvent
 * call connects to or reuses the store, opens the folder read-write, builds and forwards one event
 * per message, then closes the folder. It closes the store only when keepConnection is false or
 * the thread was interrupted. The store field is shared by polling and terminate.
 */
package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.PropertyNotSetException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.eventmanager.common.AbstractEventManager;
import de.bellero.adept2.core.eventmanager.common.AbstractEventSource;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.MailEvent;
import de.bellero.adept2.model.events.sources.PollingMailSource;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Properties;
import java.util.logging.Level;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.commons.configuration2.Configuration;

public class MailEventSource extends AbstractEventSource<MailEvent> implements PollingMailSource {

	public static final String PLUGIN_TYPE_OAUTH2_ACCESS_TOKEN_PROVIDER = "OAuth2AccessTokenProvider";

	public static final String CONF_AUTH_MECHANISM = "AuthMechanism";

	/**
	 * When AuthMechanism equals this value, connectToStore uses an access token from the provider
	 * instead of the configured password.
	 */
	public static final String AUTHMECH_XOAUTH2 = "XOAUTH2";

	public static final String CONF_OAUTH2_ACCESS_TOKEN_PROVIDER_ID = "OAuth2AccessTokenProviderId";

	/**
	 * Boxed so an unset value stays null and verifyConfigurationValues can reject it. getPollTime
	 * unboxes it, so it must be set before that call.
	 */
	protected Long pollTime;

	/**
	 * Boxed; null means no start point was configured, and getStartTime then reports 0.
	 */
	protected Long startPoint;

	/**
	 * False closes the store after every poll; true keeps the connection across polls unless the
	 * thread was interrupted.
	 */
	protected boolean keepConnection;

	protected String protocol;

	protected String sslProtocols;
	
	protected String host;

	protected int port;

	protected String userName;

	protected String authMechanism;

	protected String password;

	protected String oauth2AccessTokenProviderId;

	protected OAuth2AccessTokenProvider oauth2AccessTokenProvider;

	protected String folderName;

	/**
	 * Zero or negative leaves JavaMail's own timeouts in place; a positive value is copied into
	 * the protocol's three timeout properties.
	 */
	protected long timeout;

	protected AbstractEventManager eventManager;

	/**
	 * Cached once from the event manager and passed into every MailEventImpl created by this
	 * source.
	 */
	protected final URI[] eventManagerURIs;

	/**
	 * Null whenever closeStore has run, which makes the next connectToStore build a fresh session
	 * and store.
	 */
	protected Store store;

	public MailEventSource(Configuration conf, AbstractEventManager eventManager, Registry registry) throws ConfigurationException {
		this(conf, eventManager, registry, PollingMailSource.class);
	}

	/**
	 * Subclasses pass their own configuration description class, which is used for validation in
	 * place of PollingMailSource.
	 */
	protected MailEventSource(Configuration conf, AbstractEventManager eventManager, Registry registry, Class<?> confDesc)
			throws ConfigurationException {
		super(registry, "MailEvent");

		this.eventManager = eventManager;
		this.eventManagerURIs = eventManager.getURIs();

		// Validation runs before any field is read. The completeness check is deferred
		// (completed=false) until setConfiguration(conf, id) is called.
		ConfigurationDescriptionTools.validateConfiguration(conf, confDesc, true, sourceType);
		setConfiguration(conf, false);
	}

	/**
	 * Only keys present in conf overwrite fields, so a later partial configuration keeps earlier
	 * values. With completed set, the combined values are then verified.
	 */
	protected void setConfiguration(Configuration conf, boolean completed) throws ConfigurationException {
		if (conf.containsKey("PollTime")) {
			pollTime = conf.getLong("PollTime");
		}

		if (conf.containsKey("StartPoint")) {
			startPoint = conf.getLong("StartPoint");
		}

		if (conf.containsKey("KeepConnection")) {
			keepConnection = conf.getBoolean("KeepConnection");
		}

		if (conf.containsKey("Protocol")) {
			protocol = conf.getString("Protocol");
		}

		if (conf.containsKey("SSLProtocols")) {
			sslProtocols = conf.getString("SSLProtocols", "TLSv1.2");
		}

		if (conf.containsKey("Host")) {
			host = conf.getString("Host");
		}

		if (conf.containsKey("Port")) {
			port = conf.getInt("Port");
		}

		if (conf.containsKey("Timeout")) {
			// Read as an int and widened into the long field.
			timeout = conf.getInt("Timeout");
		}

		if (conf.containsKey("UserName")) {
			userName = conf.getString("UserName");
		}

		if (conf.containsKey("Password")) {
			password = conf.getString("Password");
		}

		if (conf.containsKey("Folder")) {
			folderName = conf.getString("Folder");
		}

		if (conf.containsKey(CONF_AUTH_MECHANISM)) {
			authMechanism = conf.getString(CONF_AUTH_MECHANISM);
		}

		if (conf.containsKey(CONF_OAUTH2_ACCESS_TOKEN_PROVIDER_ID)) {
			oauth2AccessTokenProviderId = conf.getString(CONF_OAUTH2_ACCESS_TOKEN_PROVIDER_ID);
		}

		if (completed) {
			verifyConfigurationValues();
		}
	}

	/**
	 * PollTime is checked before Protocol, so only the first missing property is reported. For
	 * XOAUTH2, the provider plugin is resolved by its configured id, and a
	 * ServiceNotKnownException becomes a ConfigurationException.
	 */
	protected void verifyConfigurationValues() throws ConfigurationException {

		String msg = null;
		if (pollTime == null) {
			msg = "The poll time needs to be set for event source '%s': %s.";
			msg = String.format(msg, getHierarchicalSourceName(), "PollTime");
		} else if (!ConfigurationTools.stringValid(protocol)) {

			msg = "The protocol for the mail storage needs to be set for event source '%s': %s.";
			msg = String.format(msg, getHierarchicalSourceName(), "Protocol");
		}

		if (msg != null) {
			throw new PropertyNotSetException(msg);
		}

		if (AUTHMECH_XOAUTH2.equals(authMechanism)) {
			try {
				oauth2AccessTokenProvider = eventManager.getPlugin(PLUGIN_TYPE_OAUTH2_ACCESS_TOKEN_PROVIDER, OAuth2AccessTokenProvider.class,
						oauth2AccessTokenProviderId);
			} catch (ServiceNotKnownException ex) {
				msg = "The IMAP authentication mechanism '%1$s' was configured, but the required OAuth2AccessTokenProvider could not be loaded. Please check your BelleRo configuration for the corresponding plugin '%2$s'.";
				msg = String.format(msg, AUTHMECH_XOAUTH2, OAuth2AccessTokenProvider.class.getName());
				throw new ConfigurationException(msg, ex);
			}

		}
	}

	@Override
	public void setConfiguration(Configuration conf, String id) throws ConfigurationException {
		// The base class applies conf and id first. The fields are then reloaded and verified with
		// completed set to true.
		super.setConfiguration(conf, id);
		setConfiguration(conf, true);
	}

	@Override
	public long getPollTime() {
		return pollTime;
	}

	@Override
	public long getStartTime() {
		return startPoint == null ? 0L : startPoint;
	}

	@Override
	public void init() {
		// not needed for mail events
	}

	@Override
	public void checkForAndHandleEvent() {

		// relevant for handling of MessagingExceptions
		boolean timeoutHandled = false;

		// timeoutHandled is set at the innermost level that logs a timeout. Each outer catch then
		// sees it and rethrows or returns without logging, so one timeout yields exactly one log
		// entry and aborts the whole poll.
		try {
			// Either reuses a still-connected store or connects anew. A failure here skips folder
			// handling and lands in the outermost catch.
			connectToStore();
			try {
				Folder folder = openFolder();
				try {
					// Every message currently in the folder is visited; this loop applies no
					// filtering by start point or flags.
					for (Message message : folder.getMessages()) {

						// The interrupt is checked before each message and again after its event
						// is built, so termination stops the loop between messages. isInterrupted
						// leaves the flag set for the finally block.
						if (Thread.currentThread().isInterrupted()) {
							String msg = "Interrupted while polling messages for '%s' at %,d.";
							logger.finer(String.format(msg, getHierarchicalSourceName(), System.currentTimeMillis()));
							break;
						}
						String subject = null;
						try {
							String msg = "Polling '%s' returns a message at %,d.";
							logger.finer(String.format(msg, getHierarchicalSourceName(), System.currentTimeMillis()));

							subject = message.getSubject();
							// Can throw MessagingException or IOException when headers or content
							// cannot be read. These are caught per message, so one unreadable
							// message does not end the loop unless the failure is a timeout.
							MailEvent event = createMailEvent(message);

							if (Thread.currentThread().isInterrupted()) {
								msg = "Interrupted while polling messages for '%s' at %,d.";
								logger.finer(String.format(msg, getHierarchicalSourceName(), System.currentTimeMillis()));
								break;
							}

							if (event != null) {
								msg = "Handling event '%s/%s' occurred at %,d.";
								logger.finest(String.format(msg, getHierarchicalSourceName(), event.getID(), System.currentTimeMillis()));
								forwardEvent(event, false, true);

								// Unlike the checks above, Thread.interrupted clears the interrupt
								// flag as it reads it.
								if (Thread.interrupted()) {
									break;
								}
							}
						} catch (MessagingException me) {
							String msg = "Creating the event for message '%s' of folder '%s' of message store (protocol: %s, host: %s, port: %d, user: %s) for event source '%s' failed%s";

							// when the timeout is configured, MessageExceptions, resulting from actual timeouts
							// have the same nesting as MessageExceptions from login failures otherwise, they
							// are on nesting level higher so handling nested exceptions does not seem to work.
							if (timeoutHandled || timedOut(me)) {
								String msg2 = "";

								if (!timeoutHandled) {
									msg2 += " due to a timeout. Aborting current iteration, message polling will continue.";

									msg = String.format(msg, subject, folderName, protocol, host, port, userName, getHierarchicalSourceName(), msg2);
									logger.log(Level.INFO, msg, me);

									timeoutHandled = true;
								}

								// Rethrowing carries the timeout to the folder-level catch, which
								// rethrows without logging because timeoutHandled is now true. The
								// store-level catch does the same, and the outermost catch then
								// returns silently.
								throw me;

							} else {
								String msg2 = "";
								// A non-timeout failure is logged, and the loop moves on to the
								// next message.
								msg2 += ". Message handling and polling will continue.";

								msg = String.format(msg, subject, folderName, protocol, host, port, userName, getHierarchicalSourceName(), msg2);
								logger.log(Level.INFO, msg, me);
							}

						} catch (IOException ioe) {
							String msg = "Retrieving the content of message '%s' of folder '%s' of message store (protocol: %s, host: %s, port: %d, user: %s) failed for event source '%s' failed. Message handling and polling will continue.";
							msg = String.format(msg, subject, folderName, protocol, host, port, userName, getHierarchicalSourceName());
							// Content retrieval failures are never treated as timeouts; they are
							// logged and the loop continues.
							logger.log(Level.INFO, msg, ioe);
						}
					}
				} catch (MessagingException me) {
					String msg = "Retrieving the messages of folder '%s' of message store  (protocol: %s, host: %s, port: %d, user: %s) for event source '%s' failed%s. Polling will continue.";
					// when the timeout is configured, MessageExceptions, resulting from actual timeouts
					// have the same nesting as MessageExceptions from login failures otherwise, they
					// are on nesting level higher so handling nested exceptions does not seem to work.
					if (timeoutHandled || timedOut(me)) {
						String msg2 = " due to a timeout";
						if (!timeoutHandled) {
							msg = String.format(msg, folderName, protocol, host, port, userName, getHierarchicalSourceName(), msg2);
							logger.log(Level.INFO, msg, me);
							timeoutHandled = true;
						}
						throw me;
					} else {
						String msg2 = "";
						msg = String.format(msg, folderName, protocol, host, port, userName, getHierarchicalSourceName(), msg2);
						logger.log(Level.INFO, msg, me);
					}
				} catch (EventHandlingException ehe) {
					// An EventHandlingException ends the message loop for this poll. It is logged,
					// and the folder is still closed in the finally block.
					String msg = "Handling the event of event source '%s' for messages of folder '%s' of message store (protocol: %s, host: %s, port: %d, user: %s) failed. Polling will continue.";
					msg = String.format(msg, getHierarchicalSourceName(), folderName, protocol, host, port, userName);
					logger.log(Level.INFO, msg, ehe);
				} finally {
					// Runs after success or any failure. A MessagingException from closing goes to
					// the store-level catch.
					close(folder);
				}
			} catch (MessagingException me) {
				String msg = "Retrieving the folder '%s' of message store (protocol: %s, host: %s, port: %d, user: %s) failed for event source '%s' failed%s. Polling will continue.";
				// when the timeout is configured, MessageExceptions, resulting from actual timeouts
				// have the same nesting as MessageExceptions from login failures otherwise, they
				// are on nesting level higher so handling nested exceptions does not seem to work.
				if (timeoutHandled || timedOut(me)) {
					String msg2 = " due to a timeout";
					if (!timeoutHandled) {
						msg = String.format(msg, folderName, protocol, host, port, userName, getHierarchicalSourceName(), msg2);
						logger.log(Level.INFO, msg, me);
						timeoutHandled = true;
					}
					throw me;
				} else {
					String msg2 = "";
					msg = String.format(msg, folderName, protocol, host, port, userName, getHierarchicalSourceName(), msg2);
					logger.log(Level.INFO, msg, me);
				}
			} finally {
				// Closes the store when the thread was interrupted (this also clears the flag) or
				// keepConnection is false. A close failure propagates to the outermost catch.
				if (Thread.interrupted() || !keepConnection) {
					closeStore();
					String msg = "Closed message store for event '%s' at %,d.";
					logger.finest(String.format(msg, getHierarchicalSourceName(), System.currentTimeMillis()));
				}
			}
		} catch (MessagingException me) {
			// The timeout was already logged at an inner level, so nothing more is reported.
			if (timeoutHandled) {
				return;
			}
			String msg = "Retrieving the connection to message store failed (protocol: %s, host: %s, port: %d, user: %s) for event source '%s/%s/%s'failed%s. Polling will continue.";
			String msg2;
			// This level logs the timeout cause itself because no inner level could have handled
			// it when the connection step failed.
			if (timedOut(me)) {
				msg2 = " due to a timeout";
			} else {
				msg2 = "";
			}
			msg = String.format(msg, protocol, host, port, userName, eventType, getType(), getID(), msg2);
			logger.log(Level.INFO, msg, me);
		}
	}

	@Override
	public void terminate() {
		// If thread is null, no poll is running to reach its finally block. The store is then
		// closed here, and a close failure is only logged.
		boolean inactive = true;
		String msg = "Terminating mail event source '%s'.";
		logger.finer(String.format(msg, getHierarchicalSourceName()));
		threadLock.readLock().lock();
		try {
			// Called while holding the read lock, so thread is read consistently with the
			// interrupt.
			maskedInterrupt();
			inactive = thread == null;
		} finally {
			threadLock.readLock().unlock();
		}
		if (inactive) {
			try {
				closeStore();
				msg = "Closed mail store when terminating mail event source '%s'.";
				logger.finest(String.format(msg, getHierarchicalSourceName()));
			} catch (MessagingException me) {
				msg = "Got an exception while closing the store (protocol: %s, host: %s, port: %d, user: %s) when terminating event source '%s/%s/%s'. Ignoring exception.";
				msg = String.format(msg, protocol, host, port, userName, eventType, getType(), getID());
				logger.log(Level.INFO, msg, me);
			}
		}
	}

	protected MailEvent createMailEvent(Message message) throws MessagingException, IOException {
		MailEvent ret = new MailEventImpl(eventManagerURIs, eventType, getType(), getID(), message, logger);
		return ret;
	}

	@Override
	protected boolean nextHandler(MailEvent event, boolean consumed, boolean concurrent) {
		// Returns true for every event, independent of the consumed and concurrent flags.
		return true;
	}

	protected void connectToStore() throws MessagingException {

		// With XOAUTH2 the token is fetched before the connection check, so the provider is asked
		// on every poll, even when the store is reused.
		String pwd;
		if (AUTHMECH_XOAUTH2.equals(authMechanism)) {
			pwd = oauth2AccessTokenProvider.getAccessToken();
		} else {
			pwd = password;
		}

		// A new Session and Store are built only when there is no store or it has lost its
		// connection.
		if (store == null || !store.isConnected()) {

			Properties props = new Properties();

			if (timeout > 0) {

				// The doubled percent survives the first format. For protocol "imaps" the pattern
				// becomes "mail.imaps.%1$s", which then yields mail.imaps.timeout,
				// mail.imaps.connectiontimeout and mail.imaps.writetimeout, all set to the same
				// value.
				String propKey = String.format("mail.%1$s.%%1$s", protocol);

				String toString = Long.toString(timeout);
				props.setProperty(String.format(propKey, "timeout"), toString);
				props.setProperty(String.format(propKey, "connectiontimeout"), toString);
				props.setProperty(String.format(propKey, "writetimeout"), toString);
			}

			if (StringTools.hasValue(sslProtocols)) {
				props.setProperty(String.format("mail.%s.ssl.protocols", protocol), sslProtocols);
			}

			// Limits JavaMail to the configured mechanism, for example XOAUTH2, so the password
			// argument is used as a token.
			if (authMechanism != null) {
				props.setProperty(String.format("mail.%s.auth.mechanisms", protocol), authMechanism);
			}

			// getInstance creates a separate session per connection rather than the shared default
			// session.
			Session session = Session.getInstance(props);
			store = session.getStore(protocol);

			store.connect(host, port, userName, pwd);
		}
	}

	protected void closeStore() throws MessagingException {
		// store is cleared even if it was already disconnected. If close throws, store keeps its
		// reference.
		if (store != null) {
			if (store.isConnected()) {
				store.close();
			}
			store = null;
		}
	}

	protected Folder openFolder() throws MessagingException {
		Folder folder = store.getFolder(folderName);
		// Read-write access is needed so MailEventImpl can restore the SEEN flag on each message.
		folder.open(Folder.READ_WRITE);
		return folder;
	}

	protected void close(Folder folder) throws MessagingException {
		if (folder.isOpen()) {
			// Passing true expunges messages marked deleted. A folder that is not open is left
			// alone.
			folder.close(true);
		}
	}

	/**
	 * Returns true, if t is non-null and was caused by a timeout.<br/>
	 * <br/>
	 * Timeouts can be communicated either via an {@link SocketTimeoutException} or an
	 * {@link InterruptedIOException}. When using the JavaMail API, it wraps the originally occurred timeout exception
	 * in at least one {@link MessagingException}. Therefore, the nesting of exceptions is processed until encountering
	 * the original exception and the timeout type is analyzed.
	 * 
	 * @param t the throwable to check
	 */
	protected boolean timedOut(Throwable t) {
		boolean ret = false;

		if (t != null) {

			String message = t.getMessage();

			Throwable cause = t.getCause();

			Exception next = null;
			// Checks run in order: a cause that is an InterruptedIOException
			// (SocketTimeoutException is a subclass), then the MessagingException's next
			// exception, then a message text naming SocketTimeoutException, and last a recursion
			// into both cause and next. Example: a wrapper whose cause wraps a
			// SocketTimeoutException fails the first three checks, but timedOut(cause) returns
			// true.
			if (cause instanceof InterruptedIOException) {
				ret = true;

			} else {

				if (t instanceof MessagingException) {
					next = ((MessagingException) t).getNextException();
				}

				if (next instanceof InterruptedIOException) {
					ret = true;

				} else {

					if (message != null && message.contains(SocketTimeoutException.class.getSimpleName())) {
						ret = true;
					} else {
						// timedOut(null) returns false, which ends the recursion at the end of
						// each chain.
						ret = timedOut(cause) || timedOut(next);
					}
				}
			}
		}

		return ret;
	}
}
