package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.Set;

/**
 * An enquiry about an activity: an agent asks other agents a question, one of them replies.
 */
public interface Enquiry extends Serializable
{
	/** @return the agent who asked */
	public QualifiedAgent getOriginator();

	/** @return the agents who are asked */
	public Set<QualifiedAgent> getRecipients();

	/** @return the question */
	public String getQuestion();

	/** @return the agent who replied, {@code null} if not replied yet */
	public QualifiedAgent getReplier();

	/** @return the reply, {@code null} if not replied yet */
	public String getReply();
}
