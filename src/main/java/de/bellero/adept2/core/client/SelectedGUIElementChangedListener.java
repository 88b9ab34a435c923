package de.bellero.adept2.core.client;

import java.util.EventListener;

/**
 * Listener registered at the {@link ClientService} to be told about the element selected in a GUI part.
 */
public interface SelectedGUIElementChangedListener extends EventListener
{
	/**
	 * @param event
	 *            the selection change
	 */
	void guiSelectionChanged(SelectedGUIElementChangedEvent event);
}
