package de.bellero.adept2.core.mailservice;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.mail.Email;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.mail.SerialisableAttachment;
import de.bellero.adept2.util.types.Pair;

import java.util.List;
import java.util.Map;

/**
 * The mail service of the server: sends mails in the name of a session. A failed sending is
 * reported in the result, not thrown.
 */
@ProxyAllow
public interface MailService extends ADEPT2Service {

	/**
	 * Sends a mail from the configured sender.
	 *
	 * @param allowAsyncRetry whether a sending that failed temporarily may be retried in the background
	 */
	EmailResult sendMail(SessionToken session, List<String> to, String subject, String body, boolean allowAsyncRetry);

	/**
	 * Sends a mail from the configured sender.
	 *
	 * @param addAttributes additional header attributes of the mail, may be null
	 */
	EmailResult sendMail(SessionToken session, List<String> to, List<String> cc, List<String> bcc, String subject, String body,
			List<SerialisableAttachment> attachments, Map<String, String> addAttributes, boolean allowAsyncRetry);

	EmailResult sendMail(SessionToken session, String from, List<String> to, List<String> cc, List<String> bcc, String subject,
			String body, List<SerialisableAttachment> attachments, Map<String, String> addAttributes, boolean allowAsyncRetry);

	EmailResult sendMail(SessionToken session, Email mail, boolean allowAsyncRetry);

	/**
	 * Sends a mail.
	 *
	 * @return the errors per mail address: the exception and whether it was temporary; empty if
	 *         the mail was sent to all addresses
	 */
	Map<String, Pair<Throwable, Boolean>> sendMail(SessionToken session, String from, List<String> to, String subject, String body);

	/**
	 * Sends a mail with attachments, see {@link #sendMail(SessionToken, String, List, String, String)}.
	 */
	Map<String, Pair<Throwable, Boolean>> sendMail(SessionToken session, String from, List<String> to, String subject, String body,
			List<SerialisableAttachment> attachments);

}
