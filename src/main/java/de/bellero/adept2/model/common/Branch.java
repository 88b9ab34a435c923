/*
 * Immutable value describing one development branch of the activity repository. Equality combines
 * the branch number with the base revision, while hashCode uses the number alone. Equal branches
 * therefore always share a hash, and branches with the same number but different base revisions
 * land on the same hash without being equal.
 */
package de.bellero.adept2.model.common;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.Objects;

/**
 * A development branch of the activity repository: its number, the revision it is based on, when
 * and by whom it was created, when it was modified last and the comment given at its creation.
 */
public class Branch implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long branch;
	private final Revision baseRevision;
	private final long creationTime;
	private final QualifiedAgent creationAgent;
	private final long modificationTime;
	private final String comment;

	public Branch(long branch, Revision baseRevision, long creationTime, QualifiedAgent creationAgent, long modificationTime,
			String comment)
	{
		// A null comment is turned into the empty string here, so getComment never returns null.
		this.comment = comment == null ? "" : comment;
		this.modificationTime = modificationTime;
		this.branch = branch;
		this.baseRevision = baseRevision;
		this.creationTime = creationTime;
		this.creationAgent = creationAgent;
	}

	/**
	 * @return the number of the branch
	 */
	public long getBranch()
	{
		return branch;
	}

	/**
	 * @return the revision the branch is based on
	 */
	public Revision getBaseRevision()
	{
		return baseRevision;
	}

	/**
	 * @return the creation time in milliseconds since the epoch
	 */
	public long getCreationTime()
	{
		return creationTime;
	}

	/**
	 * @return the agent who created the branch
	 */
	public QualifiedAgent getCreationAgent()
	{
		return creationAgent;
	}

	/**
	 * @return the time of the last modification in milliseconds since the epoch
	 */
	public long getModificationTime()
	{
		return modificationTime;
	}

	/**
	 * @return the comment given when the branch was created, empty if none was given
	 */
	public String getComment()
	{
		return comment;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Requires exactly the same class, so a subclass instance never equals a plain Branch;
		// base revisions are compared with Objects.equals, so two null base revisions count as
		// equal.
		return obj != null && getClass().equals(obj.getClass()) && branch == ((Branch) obj).branch
				&& Objects.equals(baseRevision, ((Branch) obj).baseRevision);
	}

	@Override
	public int hashCode()
	{
		// Hashing only the number stays consistent with equals, because equal branches always have
		// equal numbers.
		return Long.hashCode(branch);
	}

	@Override
	public String toString()
	{
		// Renders as number@revision, for example 3@ followed by the base revision's own toString,
		// or 3@null when there is no base revision.
		return branch + "@" + baseRevision;
	}
}
