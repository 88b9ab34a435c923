/*
 * Narrows the selection-change event to Eclipse workbench parts: subclasses pass an IWorkbenchPart
 * as source, and getSource casts the stored source back to that type.
 */
package de.bellero.adept2.ui.events;

import de.bellero.adept2.core.client.SelectedGUIElementChangedEvent;

import org.eclipse.ui.IWorkbenchPart;

public abstract class SelectedElementChangedEclipseEvent extends SelectedGUIElementChangedEvent {

	protected SelectedElementChangedEclipseEvent(Object selectedElement, IWorkbenchPart source) {
		super(selectedElement, source);
	}

	@Override
	public IWorkbenchPart getSource() {
		return (IWorkbenchPart) source;
	}

}
