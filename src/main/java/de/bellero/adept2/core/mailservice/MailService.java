package de.bellero.adept2.core.mailservice;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.mail.SerialisableAttachment;
import de.bellero.adept2.util.types.Pair;

import java.util.List;
import java.util.Map;

/**
 * The mail service of the server, see {@link de.bellero.adept2.base.mailservice.MailService}. It
 * also offers the sending that reports the errors per mail address.
 */
@ProxyAllow
public interface MailService extends de.bellero.adept2.base.mailservice.MailService {

	/**
	 * Sends a mail.
	 *
	 * @return the errors per mail address: the exception and whether it was temporary; empty if
	 *         the mail was sent
	 */
	Map<String, Pair<Throwable, Boolean>> sendMail(SessionToken session, String from, List<String> to, String subject, String body);

	/**
	 * Sends a mail with attachments, see {@link #sendMail(SessionToken, String, List, String, String)}.
	 */
	Map<String, Pair<Throwable, Boolean>> sendMail(SessionToken session, String from, List<String> to, String subject, String body,
			List<SerialisableAttachment> attachments);

}
