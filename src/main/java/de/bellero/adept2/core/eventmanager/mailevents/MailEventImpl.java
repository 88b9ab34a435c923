/*
 * Turns a JavaMail message into an immutable event snapshot. The constructor reads recipients,
 * senders, subject, dates and text content from the message once. The getters then serve those
 * stored values, cloning arrays and dates so callers cannot change the event's state. Only the
 * original message object itself is handed out as is.
 */
package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.core.eventmanager.common.AbstractEvent;
import de.bellero.adept2.model.events.MailEvent;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;

public class MailEventImpl extends AbstractEvent implements MailEvent {

	protected final String[] recipients;

	protected final String[] senders;

	protected final String subject;

	protected final Date receivedDate;

	protected final Date sentDate;

	protected final String content;

	protected final Message message;

	public MailEventImpl(URI[] managerURI, String eventType, String sourceType, String sourceID, Message message, Logger logger)
			throws MessagingException, IOException {

		super(managerURI, eventType, sourceType, sourceID);
		// The message must be non-null before any header is read; every later step dereferences
		// it.
		ArgChecks.notNull(message, "message");
		this.message = message;
		recipients = MailTools.toString(message.getAllRecipients(), logger);
		senders = MailTools.toString(message.getFrom(), logger);
		subject = message.getSubject();
		receivedDate = message.getReceivedDate();
		sentDate = message.getSentDate();

		// The SEEN flag is saved before the body is fetched, because reading the content can set
		// it. The setFlag call after the content step puts back the saved value, so building an
		// event leaves the message's read state unchanged.
		boolean previousSeen = message.isSet(Flags.Flag.SEEN);
		String strContent = MailTools.getStringContentOfMessage(message, logger);
		// A null result from MailTools means the body has no text form. The content type is then
		// logged at FINE, and getStringContent returns null for this event.
		if (strContent != null) {
			this.content = strContent;
		} else {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format("Source %s, message '%s' has non-text content type '%s'.", sourceID, message.getSubject(), message.getContentType()));
			}
			this.content = null;
		}
		message.setFlag(Flags.Flag.SEEN, previousSeen);
	}

	@Override
	public String[] getAllRecipients() {
		return recipients.clone();
	}

	@Override
	public String[] getSenders() {
		return senders.clone();
	}

	@Override
	public String getSubject() {
		return subject;
	}

	@Override
	public Date getReceivedDate() {
		return receivedDate == null ? null : (Date) receivedDate.clone();
	}

	@Override
	public Date getSentDate() {
		return sentDate == null ? null : (Date) sentDate.clone();
	}

	@Override
	public String getStringContent() {
		return content;
	}

	@Override
	public Message getMessage() {
		return message;
	}
}
