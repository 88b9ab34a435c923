/*
 * Adds an Edit push button and double-click editing to a JFace list editor. The button and the
 * list listener are attached when the superclass first asks for the button box and the list, and
 * guards keep repeated calls from adding them twice. editPressed passes the single selected entry
 * to getEditedInputObject and writes a non-null result back in place. selectionChanged and
 * setEnabled enable the button only while exactly one entry is selected.
 */
package de.bellero.adept2.ui.preferences;

import org.eclipse.jface.preference.ListEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * A {@link ListEditor} whose entries can also be edited: the Edit button and a double click on an
 * entry pass the selected entry to {@link #getEditedInputObject(String)} and replace it by the
 * result.
 */
public abstract class EditableListEditor extends ListEditor {

	/**
	 * Built on the first getButtonBoxControl call and cleared by its dispose listener, so a
	 * rebuilt button box gets a new button.
	 */
	private Button editButton;

	protected EditableListEditor() {
	}

	/**
	 * @param name
	 *            the name of the preference this field editor works on
	 * @param labelText
	 *            the label text of the field editor
	 * @param parent
	 *            the parent of the field editor's control
	 */
	protected EditableListEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
	}

	/**
	 * Lets the user edit an entry.
	 *
	 * @param value
	 *            the entry to edit
	 * @return the edited entry, or null if the entry stays unchanged
	 */
	protected abstract String getEditedInputObject(String value);

	@Override
	public Composite getButtonBoxControl(Composite parent) {
		Composite buttonBox = super.getButtonBoxControl(parent);
		if (editButton == null) {
			editButton = new Button(buttonBox, SWT.PUSH);
			editButton.setText("&Edit...");
			editButton.setFont(parent.getFont());
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			// At least 61 horizontal dialog units wide, or wider if the label needs more room.
			data.widthHint = Math.max(convertHorizontalDLUsToPixels(editButton, 61),
					editButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
			editButton.setLayoutData(data);
			editButton.moveBelow(getAddButton());
			editButton.addListener(SWT.Selection, e -> editPressed());
			editButton.addDisposeListener(e -> editButton = null);
			// Starts disabled; selectionChanged enables it once exactly one entry is selected.
			editButton.setEnabled(false);
		}
		return buttonBox;
	}

	@Override
	public List getListControl(Composite parent) {
		List list = super.getListControl(parent);
		// The marker stored under this class name stops the double-click listener from being added
		// again when a later call returns the same list widget.
		if (list.getData(EditableListEditor.class.getName()) == null) {
			list.setData(EditableListEditor.class.getName(), Boolean.TRUE);
			list.addListener(SWT.DefaultSelection, e -> editPressed());
		}
		return list;
	}

	@Override
	protected void selectionChanged() {
		super.selectionChanged();
		if (editButton != null) {
			List list = getList();
			// No selection, or several selected entries (for example a count of 2), disables the
			// button.
			editButton.setEnabled(list != null && list.getSelectionCount() == 1);
		}
	}

	@Override
	public void setEnabled(boolean enabled, Composite parent) {
		super.setEnabled(enabled, parent);
		if (editButton != null) {
			editButton.setEnabled(enabled && getList().getSelectionCount() == 1);
		}
	}

	/**
	 * Replaces the selected entry by the edited one.
	 */
	protected void editPressed() {
		List list = getList();
		if (list == null || list.getSelectionCount() != 1) {
			return;
		}
		// The field stops counting as showing the default value before the edit starts, so a later
		// store writes the list even if the user cancels.
		setPresentsDefaultValue(false);
		int index = list.getSelectionIndex();
		String edited = getEditedInputObject(list.getItem(index));
		if (edited != null) {
			list.setItem(index, edited);
			// Selecting the index again and rerunning selectionChanged keep the button states in
			// line with the replaced entry.
			list.setSelection(index);
			selectionChanged();
		}
	}
}
