/*
 * A selection event from a workbench part whose element is an EBP instance reference. getElement
 * narrows the superclass's return type, so listeners need no cast of their own.
 */
package de.bellero.adept2.ui.events;

import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import org.eclipse.ui.IWorkbenchPart;

public class SelectedEBPChangedEvent extends SelectedElementChangedEclipseEvent {

	public SelectedEBPChangedEvent(EBPInstanceReference ebpInstanceReference, IWorkbenchPart source) {
		super(ebpInstanceReference, source);
	}

	@Override
	public EBPInstanceReference getElement() {
		// The constructor passes an EBPInstanceReference as the selected element.
		return (EBPInstanceReference) selectedElement;
	}
}
