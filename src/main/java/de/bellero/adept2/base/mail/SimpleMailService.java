/*
 * Implements MailService by reading the SMTP settings once, at construction, and passing them with
 * every message to EmailToolkit.sendMail. Each public overload funnels into internalSendMail. The
 * single-recipient forms wrap the address in a one-element array and pass null for CC and BCC. The
 * forms without a from argument use the configured From value. The annotation documents each key's
 * type, whether it is required, and its default.
 */
package de.bellero.adept2.base.mail;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.Property.Type;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.ConfigurationTools;

import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.mail.EmailException;

/**
 * The constructor reads port and flags with getInt and getBoolean without a default argument.
 * Commons Configuration throws NoSuchElementException for a missing key there, so the defaults
 * listed here only take effect if they are in the configuration before construction.
 */
@ConfigurationDescription(
		properties = {
				@Property(name = SimpleMailService.CFG_FROM, type = Type.STRING,
						description = "The sender used for sending mails.", isRequired = true),
				@Property(name = SimpleMailService.CFG_HOSTNAME, type = Type.STRING,
						description = "The host name of the SMTP server.", isRequired = true),
				@Property(name = SimpleMailService.CFG_SMTPPORT, type = Type.INT,
						description = "The port for of the SMTP server.", isRequired = false, defaultValue = "0"),
				@Property(name = SimpleMailService.CFG_USETLS, type = Type.BOOLEAN,
						description = "Whether TLS should be used for the connection to the SMTP server.",
						isRequired = false, defaultValue = "false"),
				@Property(name = SimpleMailService.CFG_USESSL, type = Type.BOOLEAN,
						description = "Whether SSL should be used for the connection to the SMTP server.",
						isRequired = false, defaultValue = "false"),
				@Property(name = SimpleMailService.CFG_OVERTRUSTFUL, type = Type.BOOLEAN,
						description = "Whether every certificate will be trusted.", isRequired = false,
						defaultValue = "false"),
				@Property(name = SimpleMailService.CFG_USERNAME, type = Type.STRING,
						description = "The user name for the SMTP server.", isRequired = false),
				@Property(name = SimpleMailService.CFG_PASSWORD, type = Type.STRING,
						description = "The password for the SMTP server.", isRequired = false), })
public class SimpleMailService extends AbstractADEPT2Service implements MailService {

	public static final String	CFG_FROM			= "From";
	public static final String	CFG_HOSTNAME		= "Host";
	public static final String	CFG_SMTPPORT		= "Port";
	public static final String	CFG_USETLS			= "UseTLS";
	public static final String	CFG_USESSL			= "UseSSL";
	public static final String	CFG_OVERTRUSTFUL	= "Overtrustful";
	public static final String	CFG_USERNAME		= "User";
	public static final String	CFG_PASSWORD		= "Password";

	private final String				mailFrom;
	private final String				mailHost;
	private final int					smtpPort;
	private final String				mailUsername;
	private final String				mailPassword;
	private final boolean				useTLS;
	private final boolean				useSSL;
	private boolean			overtrustful;

	public SimpleMailService(Configuration configuration, Registry services) throws ConfigurationException {
		super(configuration, services, MailService.class);

		// By default getString returns null for a missing key rather than throwing, so an absent
		// From, Host or User arrives here as null.
		this.mailFrom = configuration.getString(CFG_FROM);
		this.mailHost = configuration.getString(CFG_HOSTNAME);
		this.smtpPort = configuration.getInt(CFG_SMTPPORT);
		this.useTLS = configuration.getBoolean(CFG_USETLS);
		this.useSSL = configuration.getBoolean(CFG_USESSL);
		this.overtrustful = configuration.getBoolean(CFG_OVERTRUSTFUL);
		this.mailUsername = configuration.getString(CFG_USERNAME);
		try {
			// A GeneralSecurityException from password parsing is rewrapped as
			// ConfigurationException, so construction fails instead of producing a service without
			// a password.
			this.mailPassword = ConfigurationTools.parsePassword(configuration, CFG_PASSWORD);
		} catch (GeneralSecurityException e) {
			throw new ConfigurationException("The password could not be parsed! Maybe it is not set.", e);
		}
	}

	@Override
	public void sendMail(String to, String subject, String message) throws EmailException {
		// Sends from the configured sender to the single address, with no CC, BCC or attachments.
		// For example, sendMail("a@x", s, m) becomes internalSendMail(mailFrom, ["a@x"], null,
		// null, s, m, null).
		internalSendMail(mailFrom, new String[] { to }, null, null, subject, message, null);
	}

	@Override
	public void sendMail(String from, String to, String subject, String message) throws EmailException {
		internalSendMail(from, new String[] { to }, null, null, subject, message, null);
	}

	@Override
	public void sendMail(String from, String to, String subject, String message, List<EmailAttachment> attachments)
			throws EmailException {
		// Same as the four-argument form, but forwards the attachment list unchanged, including
		// null.
		internalSendMail(from, new String[] { to }, null, null, subject, message, attachments);
	}

	@Override
	public void sendMail(String[] to, String[] cc, String[] bcc, String subject, String message,
			List<EmailAttachment> attachments) throws EmailException {
		// Forwards all three recipient arrays unchanged and fills in only the configured sender.
		internalSendMail(mailFrom, to, cc, bcc, subject, message, attachments);
	}

	@Override
	public void sendMail(String from, String[] to, String[] cc, String[] bcc, String subject, String message,
			List<EmailAttachment> attachments) throws EmailException {
		internalSendMail(from, to, cc, bcc, subject, message, attachments);
	}

	private void internalSendMail(String from, String[] to, String[] cc, String[] bcc, String subject, String message,
			List<EmailAttachment> attachments) throws EmailException {
		// Every call hands the toolkit the full set of connection settings fixed at construction.
		// This class holds no connection, so changing the settings takes a new instance.
		EmailToolkit.sendMail(from, to, cc, bcc, subject, message, attachments, mailHost, smtpPort, mailUsername,
				mailPassword, useTLS, useSSL, overtrustful);
	}

}
