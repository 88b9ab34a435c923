/*
 * Declares the mail-sending operations as an ADEPT2 service. There are single-recipient overloads
 * with an optional sender and optional attachments, and overloads taking recipient, CC and BCC
 * arrays. Every overload reports failure as EmailException.
 */
package de.bellero.adept2.base.mail;

import de.bellero.adept2.base.service.ADEPT2Service;

import java.util.List;

import org.apache.commons.mail.EmailException;

@Deprecated
public interface MailService extends ADEPT2Service {

	public void sendMail(String to, String subject, String message) throws EmailException;

	public void sendMail(String from, String to, String subject, String message) throws EmailException;

	public void sendMail(String from, String to, String subject, String message, List<EmailAttachment> attachments)
			throws EmailException;

	/**
	 * Takes no sender argument, so the implementation decides which sender to use.
	 */
	public void sendMail(String[] to, String[] cc, String[] bcc, String subject, String message,
			List<EmailAttachment> attachments) throws EmailException;

	public void sendMail(String from, String[] to, String[] cc, String[] bcc, String subject, String message,
			List<EmailAttachment> attachments) throws EmailException;

}
