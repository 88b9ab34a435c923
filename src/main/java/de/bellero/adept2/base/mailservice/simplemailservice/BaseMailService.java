/*
 * Sends email over SMTP through Apache Commons Email, with host, port, TLS/SSL, credentials,
 * retries, timeouts and an optional redirect list read from the service configuration. Each public
 * sendMail overload validates its arguments inside a session bracket and reaches
 * internalSendMail(Email, ...), which may rewrite the mail for redirection, builds a commons-mail
 * object, sends it and turns the sent MIME message into an EmailResult. When sending fails with a
 * network-type cause and retries are left, the same mail is queued on the scheduled executor
 * created in init, and null is returned. Other failures come back to the caller as an EmailResult
 * carrying the throwable. Retries need init to have run first, and shutdown stops the executor.
 */
package de.bellero.adept2.base.mailservice.simplemailservice;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.mailservice.MailService;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.mail.Email;
import de.bellero.adept2.model.mail.EmailAddress;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.mail.SerialisableAttachment;
import de.bellero.adept2.model.mail.SerialisableAttachmentDataSource;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.MediaTypes;
import de.bellero.adept2.util.net.OvertrustfulSSLSocketFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import lombok.SneakyThrows;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;
import org.apache.tika.mime.MediaType;

/**
 * A simple mail service that use the Jakarta Commons Mail to send mails.
 */
@ConfigurationDescription(
	properties =
	{
		@Property(
			name = BaseMailService.CFG_FROM,
			isRequired = true,
			description = "The sender used for sending mails."),
		@Property(
			name = BaseMailService.CFG_HOSTNAME,
			isRequired = true,
			description = "The host name of the SMTP server."),
		@Property(
			name = BaseMailService.CFG_SMTPPORT,
			type = Property.Type.INT,
			description = "The port for of the SMTP server.",
			defaultValue = "25" // default. mail.smtp.port
		),
		@Property(
			name = BaseMailService.CFG_USETLS,
			type = Property.Type.BOOLEAN,
			description = "Whether TLS should be used for the connection to the SMTP server.",
			defaultValue = "false"
		),
		@Property(
			name = BaseMailService.CFG_USESSL,
			type = Property.Type.BOOLEAN,
			description = "Whether SSL should be used for the connection to the SMTP server.",
			defaultValue = "false"
		),
		@Property(
			name = BaseMailService.CFG_OVERTRUSTFUL,
			type = Property.Type.BOOLEAN,
			description = "Whether every certificate will be trusted.",
			defaultValue = "false"
		),
		@Property(
			name = BaseMailService.CFG_USERNAME,
			description = "The user name for the SMTP server."
		),
		@Property(
			name = BaseMailService.CFG_PASSWORD,
			description = "The password for the SMTP server."
		),
		@Property(
			name = BaseMailService.CFG_RETRIES,
			type = Property.Type.INT,
			description = "The number of retries that will be started.",
			defaultValue = "3"
		),
		@Property(
			name = BaseMailService.CFG_RETRY_WAIT_TIME,
			type = Property.Type.LONG,
			description = "The time in seconds that will be waited before the next retry.",
			defaultValue = "300"
		),
		@Property(
			name = BaseMailService.CFG_REDIRECT_MAILS_TO,
			defaultNull = true,
			description =
					"A list of mail addresses, all mails will be redirected to, instead of using "
							+ "the real mail addresses. This simplifies testing."
		),
		@Property(
		    name = BaseMailService.CFG_CONNECTION_TIMEOUT,
		    type = Property.Type.LONG,
		    description = "The socket connection timeout in milliseconds. Use 0to wait indefinitely.",
		    defaultValue = "30000" // default. mail.smtp.connectiontimeout
		),
		@Property(
		    name = BaseMailService.CFG_TIMEOUT,
		    type = Property.Type.LONG,
		    description = "The socket read timeout in milliseconds. Use 0 to wait indefinitely.",
		    defaultValue = "30000" // default. mail.smtp.timeout
		),
		@Property(
		    name = BaseMailService.CFG_WRITE_TIMEOUT,
		    type = Property.Type.LONG,
		    description = "The socket write timeout in milliseconds. Use 0 to wait indefinitely.",
		    defaultValue = "0" // default. mail.smtp.writetimeout
		)
	})
public class BaseMailService
	extends AbstractADEPT2Service
	implements
	MailService
{
	/**
	 * Configuration key for the from/sender mail address.
	 */
	public static final String CFG_FROM = "From";

	/**
	 * Configuration key for the SMTP hostname.
	 */
	public static final String CFG_HOSTNAME = "Host";

	/**
	 * Configuration key for the SMTP port.
	 * If omitted, the default port will be used depending on SSL and TLS.
	 */
	public static final String CFG_SMTPPORT = "Port";

	/**
	 * Configuration key for TLS.
	 */
	public static final String CFG_USETLS = "UseTLS";

	/**
	 * Configuration key for SSL.
	 */
	public static final String CFG_USESSL = "UseSSL";

	/**
	 * Configuration key for accepting overtrustful certificates.
	 */
	public static final String CFG_OVERTRUSTFUL = "Overtrustful";

	/**
	 * Configuration key for the SMTP username.
	 */
	public static final String CFG_USERNAME = "User";

	/**
	 * Configuration key for the SMTP password.
	 */
	public static final String CFG_PASSWORD = "Password";

	/**
	 * Configuration key for the number of retries before giving up mailing.
	 */
	public static final String CFG_RETRIES = "ErrorRetries";

	/**
	 * Configuration key for the number of seconds to wait between retries.
	 */
	public static final String CFG_RETRY_WAIT_TIME = "ErrorRetryWaitTime";

	/**
	 * Configuration key for a list of mail addresses to redirect all mails to for testing purposes.
	 */
	public static final String CFG_REDIRECT_MAILS_TO = "RedirectMailsTo";

	/**
	 * Configuration key for the SMTP socket connection timeout.
	 */
	public static final String CFG_CONNECTION_TIMEOUT = "ConnectionTimeout";

	/**
	 * Configuration key for the SMTP socket I/O timeout.
	 */
	public static final String CFG_TIMEOUT = "Timeout";

	/**
	 * Configuration key for the SMTP socket write timeout.
	 */
	public static final String CFG_WRITE_TIMEOUT = "WriteTimeout";

	// Header name used in internalSendMail; its value is the numeric value of the mail's priority,
	// added only when a priority is set.
	protected static final String HEADER_PRIORITY = "X-Priority";

	/**
	 * Property key for SMTP socket connection timeout.
	 */
	public static final String CONNECTION_TIMEOUT = "mail.smtp.connectiontimeout"; //$NON-NLS-1$

	/**
	 * Property key for SMTP socket I/O timeout.
	 */
	public static final String TIMEOUT = "mail.smtp.timeout"; //$NON-NLS-1$

	/**
	 * Property key for SMTP socket write timeout.
	 */
	public static final String WRITE_TIMEOUT = "mail.smtp.writetimeout"; //$NON-NLS-1$

	/**
	 * Property key for overtrustful SSL socket factory.
	 */
	protected static final String SOCKET_FACTORY = "mail.smtp.ssl.socketFactory.class"; //$NON-NLS-1$
	
	/**
	 * Property keys for SMTP socket timeout properties.
	 */
	private static final String[] smtpTimeoutPropertyKeys = new String[] { CONNECTION_TIMEOUT, TIMEOUT, WRITE_TIMEOUT };

	private final String mailFrom;
	private final String mailHost;
	// Applied to the commons-mail object only when greater than zero; otherwise the library's own
	// default port stays in effect.
	private final int smtpPort;
	private final String mailUsername;
	private final String mailPassword;
	private final boolean useTLS;
	private final boolean useSSL;
	// Takes effect only when TLS or SSL is also enabled; see configureMailSession.
	private boolean overtrustful;
	// Assigned in init rather than in the constructor, so any retry scheduled by internalSendMail
	// depends on init having run.
	private LoggingScheduledThreadPoolExecutor executorService;
	// Passed on as the starting retriesLeft only when the caller allows async retry; otherwise 0
	// is passed and the first failure is final.
	private int retries;
	// Delay in seconds before each scheduled retry attempt.
	private long retrySleepTime;
	// handleRedirect treats an empty list as "no redirect"; any entry diverts every mail to these
	// addresses.
	private final List<String> redirectMailsTo;
	
	/**
	 * Stores timeout values in the order (connection, read, write).
	 *  
	 * @see #smtpTimeoutPropertyKeys
	 */
	private final int[] timeoutValues;

	/**
	 * The constructor
	 * 
	 * @param config The service configuration.
	 * @param registry The registry.
	 * @throws ConfigurationException If the configuration is not valid.
	 */
	public BaseMailService(
		Configuration config,
		Registry registry)
			throws
				ConfigurationException
	{
		// The superclass is set up first, then each configuration value is read exactly once into
		// the fields.
		super(config, registry, MailService.class);

		this.mailFrom = config.getString(CFG_FROM);
		this.mailHost = config.getString(CFG_HOSTNAME);

		// Only the host is checked here; a blank sender is tolerated until send time, when
		// internalSendMail falls back to it or rejects the mail.
		if (!StringTools.hasValue(this.mailHost))
		{
			throw new ConfigurationException("The SMTP hostname for emails must be set!"); //$NON-NLS-1$
		}

		// user and pass may be null
		this.smtpPort = config.getInt(CFG_SMTPPORT);
		this.useTLS = config.getBoolean(CFG_USETLS);
		this.useSSL = config.getBoolean(CFG_USESSL);
		this.overtrustful = config.getBoolean(CFG_OVERTRUSTFUL);
		this.mailUsername = config.getString(CFG_USERNAME);
		
		try
		{
			// A GeneralSecurityException from parsing is rethrown as a ConfigurationException, so
			// a bad password stops construction instead of failing later at send time.
			this.mailPassword = ConfigurationTools.parsePassword(config, CFG_PASSWORD);
		}
		catch (final GeneralSecurityException gse)
		{
			throw new ConfigurationException("The password could not be parsed! Maybe it is not " +
					"set.", gse);
		}

		this.retries = config.getInt(CFG_RETRIES);
		this.retrySleepTime = config.getLong(CFG_RETRY_WAIT_TIME);
		this.redirectMailsTo = ConfigurationTools.getList(config, CFG_REDIRECT_MAILS_TO);
		
		// Index order must match smtpTimeoutPropertyKeys, because configureMailSession pairs the
		// two arrays by position: 0 is connection, 1 is read, 2 is write.
		this.timeoutValues = new int[3];
		this.timeoutValues[0] = config.getInt(CFG_CONNECTION_TIMEOUT);
		this.timeoutValues[1] = config.getInt(CFG_TIMEOUT);
		this.timeoutValues[2] = config.getInt(CFG_WRITE_TIMEOUT);
	}

	@Override
	public void init(
		URI[] exportedServices,
		URI[] exportedRemoteServices)
			throws
				AbortServiceException
	{
		super.init(
				exportedServices,
				exportedRemoteServices);
		// Runs after super.init; retries scheduled by internalSendMail are executed here under the
		// named retry thread.
		this.executorService =
				ExecutorTools.createScheduledExecutor(
						1,
						"SimpleMailService.RetryThread",
						this.logger,
						true);
	}

	@Override
	public void shutdown(
			boolean emergency)
	{
		super.shutdown(emergency);

		// A normal shutdown stops new tasks from being accepted, while an emergency uses
		// shutdownNow to also try to cancel queued retries; in both cases the call then waits for
		// termination.
		if (!emergency)
		{
			this.executorService.shutdown();
		}
		else
		{
			this.executorService.shutdownNow();
		}

		ExecutorTools.awaitTermination(this.executorService);
	}

	@Override
	public SerialisablePair<String, String> verifyEmailAddress(
			String address)
	{
		// Returns null for an address that parses strictly and validates, and otherwise a pair of
		// the exception's message and its localised message.
		SerialisablePair<String, String> ret = null;
		InternetAddress ia;
		try
		{
			ia = new InternetAddress(address, true);
			ia.validate();
		}
		catch (final AddressException ae)
		{
			if (this.logger.isLoggable(Level.FINE))
			{
				String msg;
				msg = "The mail address '%1$s' is not valid. Returning the appropriate exception " //$NON-NLS-1$
						+ "messages."; //$NON-NLS-1$
				msg = String.format(msg, address);
				this.logger.log(Level.INFO, msg, ae);
			}

			ret = new SerialisablePair<>(ae.getMessage(), ae.getLocalizedMessage());
		}

		return ret;
	}

	/* Simple _________________________*/

	@Override
	public EmailResult sendMail(
			SessionToken session,
			List<String> to,
			String subject,
			String body,
			boolean allowAsyncRetry)
	{
		// sessionActive is paired with sessionFinished in the finally block, so the session is
		// released even when an argument check throws.
		super.sessionActive(session);
		try
		{
			// These checks sit outside the inner try, so invalid arguments propagate to the caller
			// instead of being wrapped in an EmailResult.
			ArgChecks.notEmpty(to, "to"); //$NON-NLS-1$
			ArgChecks.notNull(subject, "subject"); //$NON-NLS-1$
			ArgChecks.notNull(body, "body"); //$NON-NLS-1$

			EmailResult ret = null;
			try
			{
				// Cc and bcc are null here, which set(String[], ...) skips. retriesLeft is the
				// configured count only when allowAsyncRetry is true, so with false the first
				// failure is returned directly.
				ret = internalSendMail(
						this.mailFrom,
						ArrayTools.toArray(to, String.class),
						null,
						null,
						subject,
						body,
						null,
						null,
						allowAsyncRetry ? this.retries : 0);
			}
			catch (final Throwable t)
			{
				// Every throwable from sending becomes a result. For example, an exception whose
				// cause chain holds a ConnectException is flagged temporary (TRUE), and an
				// IllegalArgumentException with no cause is flagged FALSE.
				ret = new EmailResult(t, Boolean.valueOf(isTemporary(t)));
			}

			return ret;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public EmailResult sendMail(
			SessionToken session,
			List<String> to,
			List<String> cc,
			List<String> bcc,
			String subject,
			String body,
			Map<String, String> addAttributes,
			boolean allowAsyncRetry)
	{
		super.sessionActive(session);
		try
		{
			ArgChecks.notEmpty(to, "to"); //$NON-NLS-1$
			ArgChecks.notNull(subject, "subject"); //$NON-NLS-1$
			ArgChecks.notNull(body, "body"); //$NON-NLS-1$

			EmailResult ret = null;
			try
			{
				ret = internalSendMail(
						this.mailFrom,
						ArrayTools.toArray(to, String.class),
						ArrayTools.toArray(cc, String.class),
						ArrayTools.toArray(bcc, String.class),
						subject,
						body,
						null,
						addAttributes,
						allowAsyncRetry ? this.retries : 0);
			}
			catch (final Throwable t)
			{
				ret = new EmailResult(t, Boolean.valueOf(isTemporary(t)));
			}

			return ret;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public EmailResult sendMail(
			SessionToken session,
			List<String> to,
			String subject,
			String body,
			Map<String, String> addAttributes,
			boolean allowAsyncRetry)
	{
		// Delegates with no cc or bcc to the overload that sends from the configured sender.
		return sendMail(session, to, null, null, subject, body, addAttributes, allowAsyncRetry);
	}

	/* Complex ________________________*/

	@Override
	public EmailResult sendMail(
			SessionToken session,
			String from,
			List<String> to,
			List<String> cc,
			List<String> bcc,
			String subject,
			String body,
			boolean allowAsyncRetry)
	{
		// Delegates with no attachments and no additional attributes.
		return sendMail(session, from, to, cc, bcc, subject, body, null, null, allowAsyncRetry);
	}

	@Override
	public EmailResult sendMail(
			SessionToken session,
			String from,
			List<String> to,
			List<String> cc,
			List<String> bcc,
			String subject,
			String body,
			List<SerialisableAttachment> attachments,
			Map<String, String> addAttributes,
			boolean allowAsyncRetry)
	{
		super.sessionActive(session);
		try
		{
			// Unlike the overloads that use the configured sender, this one requires the caller's
			// own non-blank from address.
			ArgChecks.notBlank(from, "from"); //$NON-NLS-1$
			ArgChecks.notEmpty(to, "to"); //$NON-NLS-1$
			ArgChecks.notNull(subject, "subject"); //$NON-NLS-1$
			ArgChecks.notNull(body, "body"); //$NON-NLS-1$

			EmailResult ret = null;
			try
			{
				ret = internalSendMail(
						from,
						ArrayTools.toArray(to, String.class),
						ArrayTools.toArray(cc, String.class),
						ArrayTools.toArray(bcc, String.class),
						subject,
						body,
						attachments,
						addAttributes,
						allowAsyncRetry ? this.retries : 0);
			}
			catch (final Throwable t)
			{
				ret = new EmailResult(t, Boolean.valueOf(isTemporary(t)));
			}

			return ret;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public EmailResult sendMail(
			SessionToken session,
			List<String> to,
			List<String> cc,
			List<String> bcc,
			String subject,
			String body,
			List<SerialisableAttachment> attachments,
			Map<String, String> addAttributes,
			boolean allowAsyncRetry)
	{
		// Uses the configured sender and otherwise forwards every argument unchanged.
		return sendMail(session, this.mailFrom, to, cc, bcc, subject, body, attachments, addAttributes,
				allowAsyncRetry);
	}

	/* Full ___________________________*/

	@Override
	public EmailResult sendMail(
			SessionToken session,
			Email mail,
			boolean allowAsyncRetry)
	{
		// Delegates with no additional attributes.
		return sendMail(session, mail, null, allowAsyncRetry);
	}

	@Override
	public EmailResult sendMail(
			SessionToken session,
			Email mail,
			Map<String, String> addAttributes,
			boolean allowAsyncRetry)
	{
		super.sessionActive(session);
		try
		{
			ArgChecks.notNull(mail, "mail"); //$NON-NLS-1$

			EmailResult ret = null;
			try
			{
				// A prepared Email goes straight to the sending step, skipping the model-building
				// overload.
				ret = internalSendMail(mail, addAttributes, allowAsyncRetry ? this.retries : 0);
			}
			catch (final Throwable t)
			{
				ret = new EmailResult(t, Boolean.valueOf(isTemporary(t)));
			}
			return ret;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	// @SneakyThrows lets checked exceptions, such as one raised while closing the wrapped Email,
	// escape without a throws clause. The Email is created inside a closing wrapper, so it is
	// closed once the nested send returns or throws.
	@SneakyThrows
	protected EmailResult internalSendMail(
			String from,
			String[] to,
			String[] cc,
			String[] bcc,
			String subject,
			String body,
			List<SerialisableAttachment> attachments,
			Map<String, String> addAttributes,
			int retriesLeft)
	{
		// Logging to JUL from class Email
		final java.util.logging.Logger lgr = getClassSpecificJulLogger(Email.class);

		// Create Email object and set fields
		try (final IoTools.Quiet<Email> q = IoTools.quiet(this.logger, new Email(lgr)))
		{
			// Blank or null values are skipped by the set helpers, so the model only receives
			// fields that have content.
			Email mail = q.getWrapped();

			// Set from if given
			set(from, mail::from);

			// Set bounceAddress if given
			if (addAttributes != null)
			{
				set(addAttributes.get("BounceAddress"), mail::bounceTo); //$NON-NLS-1$
			}

			set(to, mail::to);
			set(cc, mail::cc);
			set(bcc, mail::bcc);

			set(subject, mail::subject);

			// Only the attribute "UseHtml" parsed as true (case-insensitive "true") selects an
			// HTML body. A missing map, a missing key or any other value gives a plain text body.
			boolean html = addAttributes != null &&
					Boolean.parseBoolean(addAttributes.get("UseHtml")); //$NON-NLS-1$
			if (html)
			{
				// Set HTML body
				set(body, mail::html);
			}
			else
			{
				// Set text body
				set(body, mail::text);
			}

			// Add attachments if any
			if (attachments != null)
			{
				for (SerialisableAttachment att : attachments)
				{
					// Attachments are added in list order; the sending step later decides from
					// each attachment's inline name whether it is embedded or attached.
					mail.attachment(att);
				}
			}

			return internalSendMail(mail, addAttributes, retriesLeft);
		}
	}

	// Forwards the value only when StringTools.hasValue accepts it, so null and empty strings
	// never reach the setter.
	private void set(
			String value,
			Consumer<String> cons)
	{
		if (StringTools.hasValue(value))
		{
			cons.accept(value);
		}
	}

	// A null array is ignored, and each element is filtered on its own, so blank entries within
	// the array are skipped too.
	protected void set(
			String[] values,
			Consumer<String> cons)
	{
		if (values != null)
		{
			for (final String s : values)
			{
				set(s, cons);
			}
		}
	}

	protected EmailResult internalSendMail(
			Email mail,
			Map<String, String> addAttributes,
			int retriesLeft)
	{
		// Redirection rewrites the Email object in place before anything is read from it, so the
		// subject, body and recipients used below are the redirected ones.
		mail = handleRedirect(mail);

		if (addAttributes != null)
		{
			// The attributes are copied into a new map, and this copy is the one handed to a
			// scheduled retry, so later changes to the caller's map do not affect it.
			addAttributes = new HashMap<>(addAttributes);
		}
		else
		{
			addAttributes = new HashMap<>();
		}

		EmailResult ret = null;
		// Collects the attachment data sources so the finally block can close them whether sending
		// succeeds, fails or is rescheduled.
		final Collection<Closeable> closeables = CollectionTools.identitySet();

		try
		{
			org.apache.commons.mail.Email cmail;

			try
			{
				// Set body and attachments
				String body = mail.getText();

				// Chooses the commons-mail class: attachments with HTML gives HtmlEmail,
				// attachments with text gives MultiPartEmail, HTML alone gives HtmlEmail, and
				// plain text alone gives SimpleEmail. HtmlEmail extends MultiPartEmail, so the
				// cast in the else branch below works for both.
				List<SerialisableAttachment> atts = new ArrayList<>(mail.getAttachments());
				if (!atts.isEmpty())
				{
					if (mail.isHtml())
					{
						cmail = new HtmlEmail();
					}
					else
					{
						cmail = new MultiPartEmail();
					}

					for (SerialisableAttachment att : atts)
					{
						// Inline attachments are embedded only in HTML mails; in a text mail an
						// attachment with an inline name is attached as an ordinary part.
						if (mail.isHtml() && att.getInlineName() != null)
						{
							SerialisableAttachmentDataSource ds =
									new SerialisableAttachmentDataSource(att);
							closeables.add(ds);

							// embed returns the content id that the HTML body must reference as
							// "cid:" plus that id.
							String id = ((HtmlEmail) cmail).embed(ds, att.getName());

							// replaceAll treats the inline name as a regular expression. For
							// example, the name "logo.png" turns src="logo.png" into
							// src="cid:<id>", but '.' also matches any character.
							body =
							body.replaceAll(
									att.getInlineName(),
									new StringBuilder("cid:").append(id).toString()); //$NON-NLS-1$
						}
						else
						{
							SerialisableAttachmentDataSource ds =
									new SerialisableAttachmentDataSource(att);
							closeables.add(ds);

							((MultiPartEmail) cmail).attach(
									ds,
									att.getName(),
									att.getDescription());
						}
					}
				}
				else
				{
					if (mail.isHtml())
					{
						cmail = new HtmlEmail();
					}
					else
					{
						cmail = new SimpleEmail();
					}
				}

				// The charset is set before the body, so setMsg and setHtmlMsg encode the text as
				// UTF-8.
				cmail.setCharset("UTF-8"); //$NON-NLS-1$
				if (mail.isHtml())
				{
					((HtmlEmail) cmail).setHtmlMsg(body);
				}
				else
				{
					cmail.setMsg(
							body);
				}

				// Set SMTP properties
				cmail.setHostName(this.mailHost);
				// With SSL the port goes through setSslSmtpPort, which takes a string; otherwise
				// setSmtpPort is used. For example, port 465 with UseSSL gives
				// setSslSmtpPort("465").
				if (this.smtpPort > 0)
				{
					if (this.useSSL)
					{
						cmail.setSslSmtpPort(Integer.toString(this.smtpPort));
					}
					else
					{
						cmail.setSmtpPort(this.smtpPort);
					}
				}
				// Both flags are always set explicitly, so with the defaults (false, false) the
				// connection is plain SMTP.
				cmail.setStartTLSEnabled(this.useTLS);
				cmail.setSSLOnConnect(this.useSSL);

				// Set username and password
				if (StringTools.hasValue(this.mailUsername) && this.mailPassword != null)
				{
					cmail.setAuthentication(this.mailUsername, this.mailPassword);
				}

				// Set sender, bounceTo and receiver
				EmailAddress ea;

				ea = mail.getFrom();
				// A missing or blank sender on the mail falls back to the configured From. If that
				// is blank too, the IllegalArgumentException is caught below and becomes an
				// InternalServiceException.
				if (ea == null || !StringTools.hasValue(ea.getAddress()))
				{
					if (StringTools.hasValue(this.mailFrom))
					{
						mail.from(this.mailFrom);
						ea = mail.getFrom();
					}
					else
					{
						final String msg =
								"Cannot send email without a valid sender ('from' address)."; //$NON-NLS-1$
						throw new IllegalArgumentException(msg);
					}
				}

				// The personal name is passed only when it has a value; otherwise only the bare
				// address is set.
				if (StringTools.hasValue(ea.getName()))
				{
					cmail.setFrom(ea.getAddress(), ea.getName());
				}
				else
				{
					cmail.setFrom(ea.getAddress());
				}

				// A bounce address is set only when the mail carries a non-blank one; otherwise
				// the library's default envelope sender applies.
				ea = mail.getBounceTo();
				if (ea != null && StringTools.hasValue(ea.getAddress()))
				{
					cmail.setBounceAddress(ea.getAddress());
				}

				// A null to list is rejected, while entries that are null or have a blank address
				// are skipped silently.
				List<EmailAddress> eas = mail.getTo();
				if (eas == null)
				{
					final String msg =
							"Cannot send email without a valid receiver ('to' addresses)."; //$NON-NLS-1$
					throw new IllegalArgumentException(msg);
				}
				for (final EmailAddress a : eas)
				{
					if (a != null && StringTools.hasValue(a.getAddress()))
					{
						if (StringTools.hasValue(a.getName()))
						{
							cmail.addTo(a.getAddress(), a.getName());
						}
						else
						{
							cmail.addTo(a.getAddress());
						}
					}
				}

				// Cc entries get the same filtering as the to list: null entries and blank
				// addresses are dropped, and names are used when present.
				eas = mail.getCc();
				for (final EmailAddress a : eas)
				{
					if (a != null && StringTools.hasValue(a.getAddress()))
					{
						if (StringTools.hasValue(a.getName()))
						{
							cmail.addCc(a.getAddress(), a.getName());
						}
						else
						{
							cmail.addCc(a.getAddress());
						}
					}
				}

				eas = mail.getBcc();
				for (final EmailAddress a : eas)
				{
					if (a != null && StringTools.hasValue(a.getAddress()))
					{
						if (StringTools.hasValue(a.getName()))
						{
							cmail.addBcc(a.getAddress(), a.getName());
						}
						else
						{
							cmail.addBcc(a.getAddress());
						}
					}
				}

				// Set subject and other headers
				cmail.setSubject(mail.getSubject());

				if (mail.getPriority() != null)
				{
					cmail.addHeader(
							HEADER_PRIORITY,
							Integer.toString(mail.getPriority().value()));
				}

				// Custom headers are added after the priority header and are passed through
				// without any checks.
				for (final Map.Entry<String, String> header : mail.getHeaders().entrySet())
				{
					cmail.addHeader(header.getKey(), header.getValue());
				}

				// Configure mail session
				configureMailSession(cmail.getMailSession(), addAttributes);

				cmail.send();
			}
			catch (final EmailException | IllegalArgumentException e)
			{
				// The full mail, including the body, is logged together with the original
				// exception. The thrown InternalServiceException is built from the message text
				// alone.
				String msg = "Sending the following email failed:\n" //$NON-NLS-1$
						+ "From: %s\nTo: %s\nCc: %s\nBcc: %s\nSubject: %s\n\n%s\n" //$NON-NLS-1$
						+ "\nSee mail service log for details."; //$NON-NLS-1$
				msg =
						String.format(
								msg,
								mail.getFrom(),
								mail.getTo(),
								mail.getCc(),
								mail.getBcc(),
								mail.getSubject(),
								mail.getText());
				this.logger.log(Level.WARNING, msg, e);
				throw new InternalServiceException(msg);
			}

			// Reached only after a successful send; serialising the message cannot turn that
			// success into a failure.
			ret = serialiseEmail(cmail.getMimeMessage());
		}
		catch (final RuntimeException ee)
		{
			// Example with retries = 3: a temporary failure schedules a retry with 2, then 1, then
			// 0. A failure at 0 is rethrown into EmailRunnable, which gives at most four attempts
			// in total.
			if (retriesLeft > 0 && isTemporary(ee))
			{
				String msg =
						"An exception occurred when sending the message '%s' from '%s' to '%s'. " //$NON-NLS-1$
								+ "Retrying it %d times every %d seconds."; //$NON-NLS-1$
				msg =
						String.format(
								msg,
								mail.getSubject(),
								mail.getFrom(),
								mail.getTo(),
								Integer.valueOf(retriesLeft),
								Long.valueOf(this.retrySleepTime));
				this.logger.log(Level.INFO, msg, ee);

				this.executorService.schedule(
						new EmailRunnable(mail, addAttributes, retriesLeft - 1),
						this.retrySleepTime,
						TimeUnit.SECONDS,
						true,
						true);
				// null signals that sending was rescheduled; the sendMail overloads return it
				// unchanged to the caller.
				ret = null;
			}
			else
			{
				// Non-temporary failures, and failures with no retries left, propagate to the
				// calling sendMail, which wraps them in an EmailResult.
				throw ee;
			}
		}
		finally
		{
			// Runs on every path. A scheduled retry builds fresh data sources from the same
			// attachments, so closing these does not affect it.
			IoTools.closeLogged(this.logger, closeables);
		}

		return ret;
	}

	private Email handleRedirect(
			Email mail)
	{
		// Mutates the given mail and returns that same object. For example, subject "Hi" becomes
		// "[Redirected] Hi", and the body starts with "Mail redirected. Original recipients:"
		// followed by one line each for To, Cc and Bcc when those lists are non-empty.
		if (!this.redirectMailsTo.isEmpty())
		{
			// Set subject
			StringBuilder sb = new StringBuilder();
			sb.append("[Redirected] "); //$NON-NLS-1$
			sb.append(mail.getSubject());
			mail.subject(sb.toString());
			sb.delete(0, sb.length());

			// Set text
			sb.append("Mail redirected. Original recipients:"); //$NON-NLS-1$

			// Convert to and others
			List<EmailAddress> list;
			// HTML bodies need a <br> for a visible line break; text bodies use a plain newline.
			String nl = mail.isHtml() ? "<br>\n" : "\n"; //$NON-NLS-1$ //$NON-NLS-2$

			list = mail.getTo();
			if (!list.isEmpty())
			{
				sb.append(nl).append("To:  ").append(list); //$NON-NLS-1$
			}

			list = mail.getCc();
			if (!list.isEmpty())
			{
				sb.append(nl).append("Cc:  ").append(list); //$NON-NLS-1$
			}

			list = mail.getBcc();
			if (!list.isEmpty())
			{
				sb.append(nl).append("Bcc:  ").append(list); //$NON-NLS-1$
			}

			// The original body follows a "------" separator, so the recipient list stays visible
			// above it.
			sb.append(nl).append(nl).append("------") //$NON-NLS-1$
					.append(nl).append(mail.getText());
			String text = sb.toString();

			// Set body
			if (mail.isHtml())
			{
				mail.html(text);
			}
			else
			{
				mail.text(text);
			}

			// Set redirect to mails
			mail.clearTo();
			for (final String rd : this.redirectMailsTo)
			{
				mail.to(rd);
			}

			// Remove Cc and Bcc
			mail.clearCc();
			mail.clearBcc();

			return mail;
		}

		return mail;
	}

	/**
	 * Sets a few properties in the mail session for
	 * <ul>
	 * <li>TLS,
	 * <li>SSL and
	 * <li>timeouts.
	 * </ul>
	 * 
	 * @param session The session to configure.
	 * @param properties The properties passed on to the server.
	 *     If they contain a value for SMTP socket timeouts, those are set, otherwise the defaults
	 *     specified in the configuration of this service are used.
	 */
	private void configureMailSession(
			Session session,
			Map<String, String> properties)
	{
		// Set certificate validation
		final Properties props = session.getProperties();

		// Handle SSL socket factory, only if overtrust flag is set explicit
		if (this.overtrustful && (this.useTLS || this.useSSL))
		{
			// The property is written directly into the session's Properties, which JavaMail reads
			// when it opens the SSL connection.
			props.setProperty(SOCKET_FACTORY,
							  OvertrustfulSSLSocketFactory.class.getName());
		}

		// Set timeouts (property overrides configuration)
		for (int i = 0; i < smtpTimeoutPropertyKeys.length; ++i)
		{
			final String key = smtpTimeoutPropertyKeys[i];
			final String value;
			// A per-call attribute overrides the configured value key by key. For example,
			// {"mail.smtp.timeout": "5000"} sets a read timeout of 5000 ms, while the connection
			// and write timeouts still come from the configuration.
			if (properties.containsKey(key))
			{
				value = properties.get(key);
			}
			else
			{
				// Index i picks the configured value that matches key i, because both arrays share
				// the order connection, read, write.
				value = Long.toString(this.timeoutValues[i]);
			}
			
			props.setProperty(smtpTimeoutPropertyKeys[i], value);
		}
	}


	// ////////////////////////////
	// Helper
	// ////////////////////////////

	/**
	 * Determines if the exception is temporary and therefore should be retried.
	 *
	 * @param t The throwable to analyse
	 * @return true, if the exception is temporary, false if not
	 */
	protected boolean isTemporary(
			Throwable t)
	{
		boolean ret;

		// Only these three network exception types count as temporary. Any other throwable is
		// judged by its cause.
		if (t instanceof ConnectException ||
			t instanceof UnknownHostException ||
			t instanceof SocketTimeoutException)
		{
			ret = true;
		}
		else if (t.getCause() != null &&
				 t != t.getCause())
		{
			ret = isTemporary(t.getCause());
		}
		else
		{
			ret = false;
		}

		return ret;
	}

	// A retry task run on executorService; it holds the already redirected mail and the copied
	// attributes from the failed attempt.
	private class EmailRunnable
		implements
		Runnable
	{
		private final Email mail;

		private final Map<String, String> addAttributes;

		/**
		 * This value becomes retriesLeft for the next attempt, and a further temporary failure
		 * schedules another task with one less.
		 */
		private final int nextRetries;

		EmailRunnable(
				Email mail,
				Map<String, String> addAttributes,
				int nextRetries)
		{
			this.mail = mail;
			this.addAttributes = addAttributes;
			this.nextRetries = nextRetries;
		}

		@Override
		public void run()
		{
			try
			{
				// Any result is discarded because no caller is waiting; a further temporary
				// failure simply schedules another task.
				internalSendMail(this.mail, this.addAttributes, this.nextRetries);
			}
			catch (final RuntimeException e)
			{
				String msg = "An exception occurred while trying to send the following email:\n" //$NON-NLS-1$
						+ "From: %s\nTo: %s\nCc: %s\nBcc: %s\nSubject: %s\n\n%s\n" //$NON-NLS-1$
						+ "\nIgnoring %s attachments!" //$NON-NLS-1$
						+ "\n%s retries left."; //$NON-NLS-1$
				msg =
						String.format(
								msg,
								this.mail.getFrom(),
								this.mail.getTo(),
								this.mail.getCc(),
								this.mail.getBcc(),
								this.mail.getSubject(),
								this.mail.getText(),
								Integer.valueOf(this.mail.getAttachments().size()),
								Integer.valueOf(this.nextRetries));
				// Reached when retries are exhausted or the failure is not temporary. Since no
				// caller can receive a result, this log entry is the only record of the lost mail.
				getLogger().log(Level.SEVERE, msg, e);
			}
		}
	}

	// ///////////////////////////////
	// Serialisation
	// ///////////////////////////////

	@SneakyThrows
	private EmailResult serialiseEmail(
			Message message)
	{
		// Stays null only when closing the stream or the Email fails; in that case the caller gets
		// a null result even though the send succeeded.
		EmailResult ret = null;

		final java.util.logging.Logger lgr = getClassSpecificJulLogger(Email.class);
		
		// Writes the sent MIME message to bytes and rebuilds a simplified Email model from it:
		// sender, subject, all recipients and the first text body.
		try (final ByteArrayOutputStream os = new ByteArrayOutputStream();
			 final Email email = new Email(lgr))
		{
			byte[] data = null;
			try
			{
				message.writeTo(os);
				data = os.toByteArray();
				os.close();

				String from = convertAddresses(message.getFrom())[0];
				// getAllRecipients covers to, cc and bcc, and all of them are added as to
				// recipients of the model, so the roles are not kept.
				final String[] to = convertAddresses(message.getAllRecipients());

				email.from(from).subject(message.getSubject());

				for (final String t : to)
				{
					email.to(t);
				}

				final Pair<MediaType, String> pair = convertContent(message);

				// No usable content, such as a non-text first part, leaves an empty text body.
				if (pair == null)
				{
					email.text(""); //$NON-NLS-1$
				}
				else
				{
					final MediaType ct = pair.getFirst();
					// text/html becomes an HTML body and other text subtypes become plain text.
					// Any other media type leaves the body unset.
					if (MediaTypes.isSubtype(ct, MediaType.TEXT_HTML))
					{
						email.html(pair.getSecond());
					}
					else if (MediaTypes.isSubtype(ct, MediaTypes.TEXT))
					{
						email.text(pair.getSecond());
					}
				}
			}
			catch ( IOException | MessagingException serialiseFailure)
			{
				if (this.logger.isLoggable(Level.WARNING))
				{
					String msg;
					msg = "Serialising the email '%s' failed, sending succeeded. Some fields may be " //$NON-NLS-1$
							+ "missing in the mail result."; //$NON-NLS-1$
					msg = String.format(msg, message);
					this.logger.log(Level.WARNING, msg, serialiseFailure);
				}
			}

			// The two trailing nulls take the place of the throwable and temporary flag that
			// failed results carry.
			ret = new EmailResult(email, data, null, null);
		}
		catch (final IOException ioe)
		{
			if (this.logger.isLoggable(Level.INFO))
			{
				String msg;
				msg = "Closing the message stream for serialising message '%s' failed. Ignoring."; //$NON-NLS-1$
				msg = String.format(msg, message);
				this.logger.log(Level.INFO, msg, ioe);
			}
		}

		return ret;
	}

	// InternetAddress entries give the bare address without the personal name; other address types
	// use toString. A null input gives an empty array.
	private String[] convertAddresses(
			Address[] addresses)
	{
		if (addresses == null)
		{
			return new String[0];
		}

		// The output keeps the input's length and order, so index i always corresponds to
		// addresses[i].
		final String[] ret = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++)
		{
			final Address a = addresses[i];
			if (a instanceof InternetAddress)
			{
				ret[i] = ((InternetAddress) a).getAddress();
			}
			else
			{
				ret[i] = a.toString();
			}
		}
		return ret;
	}

	private Pair<MediaType, String> convertContent(
			Part part)
			throws
				MessagingException,
				IOException
	{
		Pair<MediaType, String> ret = null;

		if (part != null)
		{
			// Picks the body text recursively. For example, multipart/mixed whose first part is
			// text/plain gives (text/plain, that text), and any other part after the first is
			// ignored.
			MediaType ct = MediaType.parse(part.getContentType());
			if (MediaTypes.isSubtype(ct, MediaTypes.MULTIPART))
			{
				Multipart mp = (Multipart) part.getContent();
				// Only body part 0 is examined, so for mixed content the first part decides what
				// is returned.
				ret = convertContent(mp.getBodyPart(0));
			}
			else if (MediaTypes.isSubtype(ct, MediaTypes.TEXT))
			{
				// A text part's content is cast to String, which is what JavaMail returns for text
				// types.
				ret = new Pair<>(ct, (String) part.getContent());
			}
			else
			{
				// Any non-text, non-multipart type gives null, and the caller then uses an empty
				// text body.
				if (this.logger.isLoggable(Level.WARNING))
				{
					String msg;
					msg = "Returning null due to unexpected content type '%1$s' of part:\n%2$s"; //$NON-NLS-1$
					msg = String.format(msg, ct, part);
					this.logger.warning(msg);
				}
			}
		}

		return ret;
	}
}
