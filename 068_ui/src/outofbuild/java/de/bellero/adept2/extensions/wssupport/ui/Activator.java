package de.bellero.adept2.extensions.wssupport.ui;

import de.bellero.adept2.AbstractActivator;

/**
 * The activator class that controls the plug-in life cycle
 */
public class Activator extends AbstractActivator
{

	/**
	 * @return the instance of the activator class
	 */
	public static AbstractActivator getDefault()
	{
		// Returns the activator registered for this class, or the fallback that
		// getActivatorOrFallback provides.
		return getActivatorOrFallback(Activator.class);
	}

}
