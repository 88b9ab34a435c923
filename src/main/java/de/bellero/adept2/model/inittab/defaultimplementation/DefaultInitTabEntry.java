/*
 * Immutable, serializable init-tab entry: the constructor stores all seven values, checking type
 * and templateID for null, and the getters return them unchanged. Equality adds every own field to
 * the superclass's user-attribute comparison, while the hash adds only id and templateID to the
 * superclass hash.
 */
package de.bellero.adept2.model.inittab.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;
import de.bellero.adept2.model.inittab.InitTabEntry;
import de.bellero.adept2.model.inittab.InitType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.Objects;
import java.util.UUID;

/**
 * Serializable implementation of {@link InitTabEntry}.
 */
public class DefaultInitTabEntry extends SerialisableUserAttributeContainer implements InitTabEntry
{
	private static final long serialVersionUID = 1L;

	/**
	 * All fields are final and set once in the constructor, so an entry never changes; comment is
	 * the only object field that may be null.
	 */
	private final long id;
	private final InitType type;
	private final int level;
	private final UUID templateID;
	private final boolean forking;
	private final String comment;
	private final boolean enabled;

	public DefaultInitTabEntry(long id, InitType type, int level, UUID templateID, boolean forking, String comment, boolean enabled)
	{
		this.id = id;
		this.type = ArgChecks.notNull(type, "type");
		this.level = level;
		this.templateID = ArgChecks.notNull(templateID, "templateID");
		this.forking = forking;
		this.comment = comment;
		this.enabled = enabled;
	}

	@Override
	public long getID()
	{
		return id;
	}

	@Override
	public InitType getInitType()
	{
		return type;
	}

	@Override
	public int getLevel()
	{
		return level;
	}

	@Override
	public UUID getTemplateID()
	{
		return templateID;
	}

	@Override
	public boolean isForking()
	{
		return forking;
	}

	@Override
	public String getComment()
	{
		return comment;
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public boolean subEquals(Object obj)
	{
		// Superclass state is compared first, and the cast and field checks run only when it
		// matches; comment uses Objects.equals because it may be null.
		boolean ret = super.subEquals(obj);
		if (!ret)
			return ret;
		DefaultInitTabEntry other = (DefaultInitTabEntry) obj;
		return id == other.id && type == other.type && level == other.level && templateID.equals(other.templateID)
				&& forking == other.forking && Objects.equals(comment, other.comment) && enabled == other.enabled;
	}

	@Override
	public int subHashCode()
	{
		// Only id and templateID are hashed; subEquals compares both, so equal entries get equal
		// hashes, and entries differing only in level or flags merely share one.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(id);
		hash.feed(templateID);
		return hash.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		return this == obj || subEquals(obj);
	}

	@Override
	public int hashCode()
	{
		return subHashCode();
	}

	@Override
	public String toString()
	{
		return type + ":" + level + ":" + templateID;
	}
}
