/*
 * Bundle activator for the SQL support UI that exposes a default instance and lazily caches the
 * library directory, the third element of the global directory triple.
 */
package de.bellero.adept2.extensions.sqlsupport.ui;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.util.types.Triple;

/**
 * Activator , UI-Callbacks aus dem Bundlebereich
 */
public class Activator extends AbstractActivator
{
	// /////////////////////////////
	// "static" parts
	// /////////////////////////////

	/**
	 * Instanz des Activators
	 */
	public static AbstractActivator getDefault()
	{
		return getActivatorOrFallback( Activator.class);
	}

	private String libDir;

	@Override
	public String getLibDir() {
		// If retrieveGlobalDirs returns null, libDir stays null and is looked up again on the next
		// call.
		if (libDir == null) {
			Triple<String, String, String> dirs = retrieveGlobalDirs();

			if (dirs != null) {
				libDir = dirs.getThird();
			}
		}
		return libDir;
	}
}
