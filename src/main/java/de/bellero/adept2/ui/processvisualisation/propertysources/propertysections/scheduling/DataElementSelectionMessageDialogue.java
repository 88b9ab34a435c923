/*
 * A modal message dialog that lets the user pick one DataElement from a read-only combo that shows
 * element names. The constructors store the list and an optional pre-selected element.
 * createContents fills the combo and applies that pre-selection after the base dialog has built
 * the combo and the buttons. OK is enabled only while an element is selected. The choice is read
 * back through getSelectedDataElement.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.scheduling;

import de.bellero.adept2.model.processmodel.DataElement;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DataElementSelectionMessageDialogue extends MessageDialog {

	private ComboViewer deCombo;

	private final Collection<DataElement> dataElements;

	private DataElement selectedDataElement;

	/**
	 * Creates a new data element selection message dialogue. If there is only one element in the
	 * list it will be pre-selected.
	 *
	 * @param parent
	 * @param dataElements
	 */
	public DataElementSelectionMessageDialogue(Shell parent, List<DataElement> dataElements) {
		// A list with exactly one element pre-selects index 0; any other size passes -1, which
		// means no pre-selection.
		this(parent, dataElements, 1 == dataElements.size() ? 0 : -1);
	}

	/**
	 * Creates a new data element selection message dialogue. The element at the given index will
	 * be pre-selected if the index is within the list.
	 *
	 * @param parent
	 * @param dataElements
	 * @param selectedIndex
	 *
	 */
	public DataElementSelectionMessageDialogue(Shell parent, List<DataElement> dataElements,
			int selectedIndex) {
		// Button 0 is OK and is also the default button.
		super(parent, "Select a data element", null, "Select a data element from the list.",
				MessageDialog.INFORMATION, 0, new String[] {IDialogConstants.OK_LABEL,
						IDialogConstants.CANCEL_LABEL});

		this.dataElements = dataElements;
		// An index that is negative or past the end of the list is ignored, and the selection
		// stays null.
		if (selectedIndex >= 0) {
			if (dataElements.size() > selectedIndex) {
				selectedDataElement = dataElements.get(selectedIndex);
			}
		}
	}

	@Override
	protected Control createContents(Composite parent) {
		// The base dialog calls createCustomArea and builds the buttons inside this call, so
		// deCombo and getButton(0) can be used only after it.
		Control content = super.createContents(parent);

		getButton(0).setEnabled(false);
		// The listener is registered before the combo gets its input and selection, so applying a
		// pre-selection can turn OK back on.
		deCombo.addSelectionChangedListener(event -> {
			selectedDataElement = (DataElement) event.getStructuredSelection().getFirstElement();
			getButton(0).setEnabled(selectedDataElement != null);
		});

		deCombo.setInput(dataElements);

		if (selectedDataElement != null) {
			deCombo.setSelection(new StructuredSelection(selectedDataElement));
		}

		return content;
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(container);
		container.setLayout(new FillLayout());

		deCombo = new ComboViewer(container, SWT.READ_ONLY);
		deCombo.setContentProvider(ArrayContentProvider.getInstance());
		deCombo.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				DataElement de = (DataElement) element;
				// The cast expects the input collection to hold only DataElements.
				return de.getName();
			}
		});

		return container;
	}

	public DataElement getSelectedDataElement() {
		// Returns null if nothing was pre-selected or chosen.
		return selectedDataElement;
	}
}
