package de.bellero.adept2.ui.swtgui;

import de.bellero.adept2.ui.eclipsecontext.EclipseContext;

/**
 * Specific subinterface of GUIContext for GUIs based on SWT and thus depending on Eclipse to run.<br>
 * Usually, GUIs based on Eclipse are using an Eclipse-Editor to show the GUI.
 */
public interface EclipseAwareSWTContext extends SWTContext, EclipseContext {

	/**
	 * Called when the User wants to close the Application.
	 */
	public void closeRequested();

}
