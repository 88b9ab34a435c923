/*
 * A value object that pairs a repository revision number with the agent who created it. Equality
 * needs the same class, number and agent, while the hash and the string form use only the number.
 */
package de.bellero.adept2.model.common;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.Objects;

/**
 * A revision of the activity repository: its number and the agent who created it.
 */
public class Revision implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long revision;
	private final QualifiedAgent agent;

	public Revision(long revision, QualifiedAgent agent)
	{
		this.revision = revision;
		this.agent = agent;
	}

	/**
	 * @return the number of the revision
	 */
	public long getRevision()
	{
		return revision;
	}

	/**
	 * @return the agent who created the revision
	 */
	public QualifiedAgent getAgent()
	{
		return agent;
	}

	@Override
	public boolean equals(Object obj)
	{
		// The exact-class check keeps equals symmetric with any subclass, and the agent may be
		// null on either side.
		return obj != null && getClass().equals(obj.getClass()) && revision == ((Revision) obj).revision
				&& Objects.equals(agent, ((Revision) obj).agent);
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals because equal revisions share the number; revisions differing
		// only by agent simply collide.
		return Long.hashCode(revision);
	}

	@Override
	public String toString()
	{
		return Long.toString(revision);
	}
}
