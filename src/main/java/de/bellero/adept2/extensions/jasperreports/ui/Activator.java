/*
 * Exposes this plugin's identifier and two static accessors that look up the activator instance
 * through helpers inherited from AbstractActivator.
 */
package de.bellero.adept2.extensions.jasperreports.ui;

import de.bellero.adept2.AbstractActivator;

public class Activator extends AbstractActivator
{
	public final static String PLUGIN_ID = "de.bellero.adept2.extensions.jasperreports.ui";

	public static Activator getSpecificDefault()
	{
		return getActivator(Activator.class);
	}

	public static AbstractActivator getDefault()
	{
		return getActivatorOrFallback(Activator.class);
	}

}
