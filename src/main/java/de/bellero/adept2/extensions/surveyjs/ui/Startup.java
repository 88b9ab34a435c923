package de.bellero.adept2.extensions.surveyjs.ui;

import org.eclipse.ui.IStartup;

/**
 * Registered for early startup so that this bundle gets activated.
 */
public class Startup implements IStartup
{

	@Override
	public void earlyStartup()
	{
		// Nothing to do here, but we need to wake up the bundle
	}
}
