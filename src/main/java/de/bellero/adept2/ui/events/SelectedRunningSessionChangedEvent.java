/*
 * Selection-change event carrying a running session ID; getElement narrows its return type to
 * String by casting the element the constructor stored.
 */
package de.bellero.adept2.ui.events;

import org.eclipse.ui.IWorkbenchPart;

public class SelectedRunningSessionChangedEvent extends SelectedElementChangedEclipseEvent {

	public SelectedRunningSessionChangedEvent(String runningSessionID, IWorkbenchPart source) {
		super(runningSessionID, source);
	}

	@Override
	public String getElement() {
		return (String) selectedElement;
	}
}
