/*
 * Selection-change event whose selected element is an instance UUID; getInstanceID casts the
 * stored element back to the UUID the constructor received.
 */
package de.bellero.adept2.ui.events;

import java.util.UUID;

import org.eclipse.ui.IWorkbenchPart;

public class SelectedInstanceChangedEvent extends SelectedElementChangedEclipseEvent {

	public SelectedInstanceChangedEvent(UUID instanceID, IWorkbenchPart source) {
		super(instanceID, source);
	}

	public UUID getInstanceID() {
		return (UUID) selectedElement;
	}

}
