package de.bellero.adept2.model.runtimeenvironment;

/**
 * The graphical user interface an executable component is shown in (e.g. an HTML or SWT context), as handed to the component by
 * its client.
 */
public interface GUIContext
{
	/**
	 * Closes the user interface of the component.
	 */
	public void close();
}
