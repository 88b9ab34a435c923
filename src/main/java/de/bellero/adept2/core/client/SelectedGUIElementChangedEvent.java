/*
 * Carries the element newly selected in a GUI part to listeners. The source may be null, which
 * EventObject's constructor would reject, so the constructor passes a non-null value to super
 * first and then sets the inherited source field directly.
 */
package de.bellero.adept2.core.client;

import java.util.EventObject;

/**
 * A change of the element selected in a GUI part, distributed by {@link ClientService#guiSelectionChanged(SelectedGUIElementChangedEvent)}.
 */
public class SelectedGUIElementChangedEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The newly selected element, <code>null</code> if nothing is selected.
	 */
	protected final Object selectedElement;

	/**
	 * @param selectedElement
	 *            the newly selected element, <code>null</code> if nothing is selected
	 * @param source
	 *            the GUI part in which the selection changed, <code>null</code> if a view shows its default page
	 */
	public SelectedGUIElementChangedEvent(Object selectedElement, Object source)
	{
		// EventObject refuses a null source
		super(Boolean.TRUE);
		// Writing the inherited protected field makes getSource() return the given part, null
		// included.
		this.source = source;
		this.selectedElement = selectedElement;
	}

	/**
	 * @return the newly selected element, <code>null</code> if nothing is selected.
	 */
	public Object getElement()
	{
		return selectedElement;
	}
}
