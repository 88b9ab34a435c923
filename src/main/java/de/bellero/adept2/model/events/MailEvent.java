/*
 * Adds the data of one received mail to the generic event: recipient and sender addresses,
 * subject, received and sent dates, the text body and the underlying javax.mail Message.
 */
package de.bellero.adept2.model.events;

import java.util.Date;

import javax.mail.Message;

/**
 * Event about a received mail.
 */
public interface MailEvent extends Event {

	/**
	 * @return The addresses of all recipients
	 */
	public String[] getAllRecipients();

	/**
	 * @return The addresses of the senders
	 */
	public String[] getSenders();

	public String getSubject();

	public Date getReceivedDate();

	public Date getSentDate();

	/**
	 * @return The text content of the mail or null if it has no text content
	 */
	public String getStringContent();

	/**
	 * @return The mail itself
	 */
	public Message getMessage();
}
