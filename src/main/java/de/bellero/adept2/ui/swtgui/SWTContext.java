package de.bellero.adept2.ui.swtgui;

import de.bellero.adept2.model.runtimeenvironment.GUIContext;

import org.eclipse.swt.widgets.Composite;

/**
 * GUI context of activities whose user interface is built with SWT inside a composite given by
 * the client.
 */
public interface SWTContext extends GUIContext, AutoCloseable
{
	/**
	 * @return the composite the user interface of the activity is built in
	 */
	Composite getParentComposite();

	/**
	 * Closes the context and releases the composite. Throws no checked exception.
	 */
	@Override
	void close();
}
