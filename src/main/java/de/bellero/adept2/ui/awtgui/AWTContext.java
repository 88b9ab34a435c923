package de.bellero.adept2.ui.awtgui;

import de.bellero.adept2.model.runtimeenvironment.GUIContext;

import java.awt.Frame;

/**
 * GUI context of activities whose user interface is built with AWT or Swing inside a frame given
 * by the client.
 */
public interface AWTContext extends GUIContext
{
	/**
	 * @return the frame the user interface of the activity is built in
	 */
	Frame getParentFrame();
}
