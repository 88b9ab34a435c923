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
	 *            the GUI part in which the selection changed
	 */
	public SelectedGUIElementChangedEvent(Object selectedElement, Object source)
	{
		super(source);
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
