package de.bellero.adept2.ui.activityrepositorybrowser;

import de.bellero.adept2.AbstractActivator;

/**
 * Activator of the activity repository browser plug-in.
 *
 */
public class Activator extends AbstractActivator
{

/******************************************************************************************
 * Methods
 ******************************************************************************************/

	/**
	 * Returns the activator instance of this plug-in or a fallback activator.
	 *
	 * @return The Activator instance.
	 */
	public static AbstractActivator getDefault()
	{
		// Looked up by class, so the plug-in's own activator is returned when present and the
		// fallback otherwise.
		return getActivatorOrFallback(Activator.class);
	}

} // end of Activator
