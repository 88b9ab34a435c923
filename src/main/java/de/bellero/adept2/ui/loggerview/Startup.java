/*
 * Implements the workbench early-startup callback with an empty body, so it does nothing.
 */
package de.bellero.adept2.ui.loggerview;

import org.eclipse.ui.IStartup;

public class Startup implements IStartup
{

	public void earlyStartup() 
	{
	}

}
