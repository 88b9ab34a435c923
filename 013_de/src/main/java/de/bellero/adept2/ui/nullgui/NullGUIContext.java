package de.bellero.adept2.ui.nullgui;

import de.bellero.adept2.model.runtimeenvironment.GUIContext;

/**
 * The GUI context of activities without user interface. It holds no resources.
 */
public class NullGUIContext implements GUIContext
{
	@Override
	public void close()
	{
		// nothing to release
	}
}
