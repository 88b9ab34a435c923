package de.bellero.adept2.base.mailservice;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.mail.Email;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.mail.SerialisableAttachment;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.List;
import java.util.Map;

/**
 * Service sending emails via SMTP.
 */
public interface MailService extends ADEPT2Service
{
	/**
	 * Checks the syntax of an email address.
	 *
	 * @param address the address
	 * @return the address and, if it is invalid, the reason; see the implementation for details
	 */
	public SerialisablePair<String, String> verifyEmailAddress(String address);

	/**
	 * Sends a mail. With allowAsyncRetry, a failed sending is retried in the background.
	 *
	 * @return the result of the sending
	 */
	public EmailResult sendMail(SessionToken session, List<String> to, String subject, String body, boolean allowAsyncRetry);

	/**
	 * Sends a mail. With allowAsyncRetry, a failed sending is retried in the background.
	 *
	 * @return the result of the sending
	 */
	public EmailResult sendMail(SessionToken session, List<String> to, List<String> cc, List<String> bcc, String subject, String body, Map<String, String> addAttributes, boolean allowAsyncRetry);

	/**
	 * Sends a mail. With allowAsyncRetry, a failed sending is retried in the background.
	 *
	 * @return the result of the sending
	 */
	public EmailResult sendMail(SessionToken session, List<String> to, String subject, String body, Map<String, String> addAttributes, boolean allowAsyncRetry);

	/**
	 * Sends a mail. With allowAsyncRetry, a failed sending is retried in the background.
	 *
	 * @return the result of the sending
	 */
	public EmailResult sendMail(SessionToken session, String from, List<String> to, List<String> cc, List<String> bcc, String subject, String body, boolean allowAsyncRetry);

	/**
	 * Sends a mail. With allowAsyncRetry, a failed sending is retried in the background.
	 *
	 * @return the result of the sending
	 */
	public EmailResult sendMail(SessionToken session, String from, List<String> to, List<String> cc, List<String> bcc, String subject, String body, List<SerialisableAttachment> attachments, Map<String, String> addAttributes, boolean allowAsyncRetry);

	/**
	 * Sends a mail. With allowAsyncRetry, a failed sending is retried in the background.
	 *
	 * @return the result of the sending
	 */
	public EmailResult sendMail(SessionToken session, List<String> to, List<String> cc, List<String> bcc, String subject, String body, List<SerialisableAttachment> attachments, Map<String, String> addAttributes, boolean allowAsyncRetry);

	/**
	 * Sends a mail. With allowAsyncRetry, a failed sending is retried in the background.
	 *
	 * @return the result of the sending
	 */
	public EmailResult sendMail(SessionToken session, Email mail, boolean allowAsyncRetry);

	/**
	 * Sends a mail. With allowAsyncRetry, a failed sending is retried in the background.
	 *
	 * @return the result of the sending
	 */
	public EmailResult sendMail(SessionToken session, Email mail, Map<String, String> addAttributes, boolean allowAsyncRetry);
}
