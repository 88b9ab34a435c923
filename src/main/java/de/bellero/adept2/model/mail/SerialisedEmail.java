package de.bellero.adept2.model.mail;

import java.io.Serializable;

/**
 * This class is a data container for the transport of a serialised e-mail instance.
 */
@Deprecated
public class SerialisedEmail implements Serializable {

	/**
	 * Changing this value makes instances serialised earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Represents the email address of the sender */
	private final String[]    from;

	/** Represents a list of all recipients */
	private final String[]    recipients;

	/** Represents the content type of the e-mail */
	private final String      contentType;

	/** Represents the subject of the e-mail */
	private final String      subject;

	/** Represents the body of the e-mail */
	private final String      body;

	/** Represents the attached data as a byte array */
	private final byte[]      data;

	/**
	 * Constructs a new instance of the {@link SerialisedEmail}.
	 * 
	 * @param from
	 *            Represents the email address of the sender
	 * @param recipients
	 *            Represents a list of all recipients
	 * @param contentType
	 *            Represents the content type of the e-mail
	 * @param subject
	 *            Represents the subject of the e-mail
	 * @param body
	 *            Represents the body of the e-mail
	 * @param data
	 *            Represents the attached data as a byte array
	 */
	public SerialisedEmail(final String[] from, final String[] recipients, final String contentType, final String subject, final String body, final byte[] data) {
		// Arrays are copied so that later changes to the caller's arrays do not alter this
		// instance; null stays null. The copy is shallow, which suffices for the immutable String
		// elements.
		this.from = from != null ? from.clone() : null;
		this.recipients = recipients != null ? recipients.clone() : null;
		this.contentType = contentType;
		this.subject = subject;
		this.body = body;
		this.data = data != null ? data.clone() : null;
	}

	/** @return Represents the email address of the sender */
	public String[] getFrom() {
		// Returns a copy for the same reason as the constructor; null is passed through.
		return from != null ? from.clone() : null;
	}

	/** @return Represents a list of all recipients */
	public String[] getRecipients() {
		return recipients != null ? recipients.clone() : null;
	}

	/** @return Represents the content type of the e-mail */
	public String getContentType() {
		return contentType;
	}

	/** @return Represents the subject of the e-mail */
	public String getSubject() {
		return subject;
	}

	/** @return Represents the body of the e-mail */
	public String getBody() {
		return body;
	}

	/** @return Represents the attached data as a byte array */
	public byte[] getData() {
		// Every call returns a fresh copy, so callers cannot modify the stored attachment, and
		// large attachments are copied on each call.
		return data != null ? data.clone() : null;
	}
}
