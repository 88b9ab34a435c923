package de.bellero.adept2.extensions.tools.ui;

import de.bellero.adept2.AbstractActivator;

/**
 * The activator class that controls the plug-in life cycle of the tools wizards.
 */
public class Activator extends AbstractActivator
{

	/**
	 * @return the instance of the activator class
	 */
	public static AbstractActivator getDefault()
	{
		return getActivatorOrFallback(Activator.class);
	}

}
