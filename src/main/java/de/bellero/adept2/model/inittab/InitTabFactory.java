package de.bellero.adept2.model.inittab;

import java.util.UUID;

/**
 * Creates {@link InitTabEntry init tab entries}.
 */
public interface InitTabFactory
{
	/**
	 * @param id
	 *          the ID of the entry, 0 for a new entry
	 */
	public InitTabEntry createInitTabEntry(long id, InitType type, int level, UUID templateID, boolean forking, String comment,
			boolean enabled);
}
