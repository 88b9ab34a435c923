package de.bellero.adept2.extensions.scripting.ext.email;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.mailservice.MailService;
import de.bellero.adept2.extensions.scripting.common.AbstractScriptingExtension;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.model.mail.Email;
import de.bellero.adept2.model.mail.EmailAddress;
import de.bellero.adept2.model.mail.EmailPriority;
import de.bellero.adept2.model.mail.EmailResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Allows to send Emails.
 */
public class EmailExtension extends AbstractScriptingExtension {

	/** Provides access to the mail service. */
	public static class Mailer implements ScriptingExtension.Contribution {

		/**
		 * May be null; send() is then a no-op.
		 */
		private MailService mailService;
		private SessionToken session;

		/**
		 * @param mailService
		 *            the mail service, may be {@code null}.
		 * @param session
		 *            the session token
		 */
		public Mailer(MailService mailService, SessionToken session) {

			this.mailService = mailService;
			this.session = session;
		}

		/**
		 * Sends the given email via the mail service. Does nothing if no mail service is available.
		 * 
		 * @param email
		 *            the mail to send
		 * @throws Throwable
		 *             if there was an error while sending the mail
		 */
		public void send(Email email) throws Throwable {

			// Without a mail service the email is silently dropped and no error is raised.
			if (mailService != null) {
				EmailResult result = mailService.sendMail(this.session, email, false);
				if (!result.successful()) {
					// A failed send surfaces to the script as the mail service's own throwable.
					throw result.getThrowable();
				}
			}
		}

		@Override
		public void _close() throws ScriptEnvironmentException {

			// There is nothing to close or to commit here.
		}
	}

	/** New instance. */
	public EmailExtension() {

		super("mailer");
	}

	@Override
	public String getDescription() {

		return "Allows to send emails.";
	}

	@Override
	public ScriptingExtension.Contribution createContribution(ScriptingExtension.ContributionContext context) throws ScriptEnvironmentException {

		try {

			// Only an unknown service aborts creation. Any mail service returned is passed on, and
			// Mailer accepts null.
			MailService mailService = context.getServiceAccess().getServiceOfType(context.getSession(), "MailService", MailService.class);

			return new Mailer(mailService, context.getSession());

		} catch (ServiceNotKnownException ex) {

			throw new ScriptEnvironmentException("MailService could not be found", ex);
		}
	}

	@Override
	public Map<String, String> getConfigurationKeys() {

		// This extension reads no configuration keys.
		Map<String, String> keys = new HashMap<>();
		return keys;
	}

	@Override
	public boolean hasDocumentation() {

		return true;
	}

	@Override
	public List<String> getClassImports() {

		// Fully qualified names of the mail model classes.
		return Arrays.asList(Email.class.getName(), EmailPriority.class.getName(), EmailAddress.class.getName());
	}
}
