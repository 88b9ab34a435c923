package de.bellero.adept2.ui.awtgui;

import de.bellero.adept2.ui.eclipsecontext.EclipseContext;

/**
 * <p>
 * A combination of the AWTContext and the EclipseAwareGUIContext. The AWTContext enables to have a chained
 * GUI-Arch where an AWT-Panel is put into an SWT shell. The EclipseAwareGUIContext enables access to the Eclipse
 * workbench. The result of combining the two is a GUIContext in which an AWT-Panel thats located in an SWT shell
 * can access the Eclipse-Workbench.
 * </p>
 *
 */
public interface EclipseAwareAWTContext extends AWTContext, EclipseContext {

}
