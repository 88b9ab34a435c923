package de.bellero.adept2.extensions.xorsupport.ui;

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
		return getActivatorOrFallback(Activator.class);
	}

}
