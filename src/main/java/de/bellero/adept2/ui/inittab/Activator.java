package de.bellero.adept2.ui.inittab;

import de.bellero.adept2.AbstractActivator;

/**
 * The activator is the life time manager of a bundle. It is the bundle's entry
 * point. It is e.g. used to load the dependent bundle's clients during start
 * up and to notify them on shut down. In order to streamline code, the
 * activator pattern is implemented by {@link AbstractActivator}.
 */
public class Activator extends AbstractActivator
{

	/**
	 * Returns the bundle's activator instance. It simply delegates to
	 * {@link AbstractActivator#getActivatorOrFallback(Class)} with this
	 * bundle's activator class.
	 * 
	 * @return the activator instance
	 */
	public static AbstractActivator getDefault()
	{
		// InitTabEditor.ID is built from this when that class loads, so getDefault must already
		// work before any editor instance exists.
		return getActivatorOrFallback( Activator.class );
	}

}
