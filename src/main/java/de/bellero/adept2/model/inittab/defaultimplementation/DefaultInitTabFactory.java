/*
 * Builds DefaultInitTabEntry objects, passing every argument through unchanged.
 */
package de.bellero.adept2.model.inittab.defaultimplementation;

import de.bellero.adept2.model.inittab.InitTabEntry;
import de.bellero.adept2.model.inittab.InitTabFactory;
import de.bellero.adept2.model.inittab.InitType;

import java.util.UUID;

import org.apache.commons.configuration2.Configuration;

/**
 * Creates {@link DefaultInitTabEntry default init tab entries}.
 */
public class DefaultInitTabFactory implements InitTabFactory
{
	public DefaultInitTabFactory()
	{
	}

	/**
	 * Constructor for the model factory registry; this factory has no settings.
	 */
	public DefaultInitTabFactory(Configuration configuration)
	{
		// Delegates to the no-argument constructor; the configuration is ignored, so both
		// constructors give equal factories.
		this();
	}

	@Override
	public InitTabEntry createInitTabEntry(long id, InitType type, int level, UUID templateID, boolean forking, String comment,
			boolean enabled)
	{
		// The id is passed on as given, including 0 for a new entry.
		return new DefaultInitTabEntry(id, type, level, templateID, forking, comment, enabled);
	}
}
