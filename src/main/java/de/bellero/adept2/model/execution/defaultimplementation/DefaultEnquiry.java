/*
 * Immutable enquiry value: all fields are final, and recipients are copied in and handed out
 * read-only. Equality and hashing use all five fields, so an open enquiry differs from its replied
 * form.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.execution.Enquiry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Default implementation of {@link Enquiry}. An open enquiry has no reply and no replier.
 */
public class DefaultEnquiry implements Enquiry
{
	private static final long serialVersionUID = 1L;

	private final QualifiedAgent originator;
	private final Set<QualifiedAgent> recipients;
	private final String question;
	private final String reply;
	private final QualifiedAgent replier;

	public DefaultEnquiry(QualifiedAgent originator, Set<QualifiedAgent> recipients, String question, String reply,
			QualifiedAgent replier)
	{
		this.originator = originator;
		// Copying shields the enquiry from later changes to the caller's set; null becomes empty,
		// so equals can call recipients.equals without a null check.
		this.recipients = recipients == null ? new HashSet<QualifiedAgent>() : new HashSet<QualifiedAgent>(recipients);
		this.question = question;
		this.reply = reply;
		this.replier = replier;
	}

	@Override
	public QualifiedAgent getOriginator()
	{
		return originator;
	}

	@Override
	public Set<QualifiedAgent> getRecipients()
	{
		return Collections.unmodifiableSet(recipients);
	}

	@Override
	public String getQuestion()
	{
		return question;
	}

	@Override
	public QualifiedAgent getReplier()
	{
		return replier;
	}

	@Override
	public String getReply()
	{
		return reply;
	}

	@Override
	public boolean equals(Object obj)
	{
		// instanceof is false for null, and another Enquiry implementation never matches, even
		// with equal values.
		if (!(obj instanceof DefaultEnquiry))
			return false;
		DefaultEnquiry other = (DefaultEnquiry) obj;
		return Objects.equals(originator, other.originator) && recipients.equals(other.recipients)
			&& Objects.equals(question, other.question) && Objects.equals(reply, other.reply) && Objects.equals(replier, other.replier);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(originator, recipients, question, reply, replier);
	}

	@Override
	public String toString()
	{
		// Only reply decides the suffix: an open enquiry prints as Enquiry[A -> [B]: Q], and a
		// replied one adds " / replier: reply".
		return "Enquiry[" + originator + " -> " + recipients + ": " + question + (reply == null ? "" : " / " + replier + ": " + reply) + "]";
	}
}
