/*
 * Edits a string-to-string attribute map in a two-column key/value table, with Add, Delete and
 * Edit buttons beside it. The widget works on its own copy of the map. Each button either opens a
 * wizard dialog or removes a row, then changes the copy, rebuilds the whole table through showData
 * and marks the optional editor dirty. Button enablement is recomputed from the enabled and
 * read-only state and the table selection after each rebuild, each selection change and each
 * setEnabled call.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.app.activityrepositoryeditor.wizards.UserAttributeWizard;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnlayout.TableColumnLayout;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class UserAttributesWidget extends Composite implements SelectionListener
{

	protected final Table tblAttributes;
	protected final Button btnAddItem;
	protected final Button btnDeleteItem;
	protected final Button btnEditItem;

	protected final RepositoryEditor< ? > editor;

	/**
	 * Private copy made in the constructor; every edit changes it, and getUserAttributes hands out
	 * this same map rather than a fresh copy.
	 */
	protected final Map<String, String> userAttributes;

	protected final boolean readOnly;

	private final FormToolkit toolkit;

	UserAttributesWidget(Composite parent, int style, Map<String, String> userAttributes, boolean readOnly,
							RepositoryEditor< ? > editor, FormToolkit toolkit)
	{
		super(parent, SWT.NONE);
		this.userAttributes = new HashMap<>(userAttributes);
		this.editor = editor;
		this.readOnly = readOnly;
		this.toolkit = toolkit;

		// Two columns: the table spans three rows in the first column, so the three buttons stack
		// in the second column beside it.
		this.setLayout(new GridLayout(2, false));

		this.tblAttributes = toolkit.createTable(this, style | SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);

		this.tblAttributes.setHeaderVisible(true);
		this.tblAttributes.setLinesVisible(true);

		TableColumnLayout columnLayout = new TableColumnLayout();
		this.tblAttributes.setLayout(columnLayout);

		TableColumn column1 = new TableColumn(this.tblAttributes, SWT.NONE);
		column1.setText("key");

		TableColumn column2 = new TableColumn(this.tblAttributes, SWT.NONE);
		column2.setText("value");

		columnLayout.setColumnData(column1, new ColumnData(0.2f));
		columnLayout.setColumnData(column2, new ColumnData(0.8f));

		GridData gd = GridDataFactory.gt();
		gd.verticalSpan = 3;
		gd.heightHint = 200;
		this.tblAttributes.setLayoutData(gd);
		this.tblAttributes.addSelectionListener(this);

		this.btnAddItem = toolkit.createButton(this, "Add", SWT.PUSH);
		this.btnAddItem.setLayoutData(GridDataFactory.ft());
		this.btnAddItem.addSelectionListener(this);
		this.btnAddItem.setEnabled(!readOnly);

		this.btnDeleteItem = toolkit.createButton(this, "Delete", SWT.PUSH);
		this.btnDeleteItem.setLayoutData(GridDataFactory.ft());
		this.btnDeleteItem.addSelectionListener(this);
		this.btnDeleteItem.setEnabled(!readOnly);

		this.btnEditItem = toolkit.createButton(this, "Edit", SWT.PUSH);
		this.btnEditItem.setLayoutData(GridDataFactory.ft());
		this.btnEditItem.addSelectionListener(this);
		this.btnEditItem.setEnabled(!readOnly);

		this.showData(null);
	}

	public Map<String, String> getUserAttributes()
	{
		return this.userAttributes;
	}

	protected void showData(String attributeKey)
	{
		this.tblAttributes.removeAll();
		TableItem selectItem = null;
		TableItem item;

		// Rows appear in the HashMap's iteration order, so a newly added key need not end up last;
		// a null attributeKey matches no key and leaves no row selected.
		for(String key : this.userAttributes.keySet())
		{
			item = this.addConfigTableItem(key);
			if(key.equals(attributeKey))
				selectItem = item;
		}

		if(selectItem != null)
			this.tblAttributes.setSelection(selectItem);

		this.updateButtons();
	}

	protected TableItem addConfigTableItem(String key)
	{
		TableItem item = new TableItem(this.tblAttributes, SWT.NONE);

		item.setText(0, key);

		item.setText(1, this.userAttributes.get(key));

		// The key and value are stored on the row so that delete and edit can read them back from
		// the selected item.
		item.setData("key", key);
		item.setData("value", this.userAttributes.get(key));

		return item;
	}

	protected void updateButtons()
	{
		boolean enabled = this.isEnabled();
		// getSelectionIndex gives -1 when no row is selected, which disables Delete and Edit; Add
		// only needs the widget to be enabled and writable.
		int index = this.tblAttributes.getSelectionIndex();

		this.btnAddItem.setEnabled(enabled && !this.readOnly);
		this.btnDeleteItem.setEnabled(enabled && !this.readOnly && index >= 0);
		this.btnEditItem.setEnabled(enabled && !this.readOnly && index >= 0);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
		// Double-clicking or pressing Enter on a row opens the edit wizard for it, unless the
		// widget is read-only.
		if(e.widget == this.tblAttributes && !this.readOnly)
			this.editAttributeItem();
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		if(e.widget == this.tblAttributes)
			this.updateButtons();
		else if(e.widget == this.btnAddItem)
			this.addAttributeItem();
		else if(e.widget == this.btnDeleteItem)
			this.deleteAttributeItem();
		else if(e.widget == this.btnEditItem)
			this.editAttributeItem();
	}

	protected void addAttributeItem()
	{
		UserAttributeWizard wizard = new UserAttributeWizard(this.toolkit);
		WizardDialog dialog = new WizardDialog(this.getParent().getShell(), wizard);

		// Cancelling the dialog leaves the map, the table and the editor untouched.
		if(dialog.open() != Window.OK)
			return;

		// A duplicate key is refused with a message box and the map stays unchanged, so adding
		// never overwrites an existing value.
		if(this.userAttributes.containsKey(wizard.getKey()))
		{
			MessageBox box = new MessageBox(this.getShell());
			box.setMessage("The key already exists");
			box.setText("The entry can't be added");
			box.open();

			return;
		}

		this.userAttributes.put(wizard.getKey(), wizard.getValue());
		this.showData(wizard.getKey());

		if(this.editor != null)
			this.editor.setDirty(true);
	}

	protected void deleteAttributeItem()
	{
		// Relies on a selected row; the Delete button is enabled only when one is selected.
		String selKey = (String) this.tblAttributes.getSelection()[0].getData("key");

		this.userAttributes.remove(selKey);
		this.showData(null);

		if(this.editor != null)
			this.editor.setDirty(true);
	}

	protected void editAttributeItem()
	{
		String selKey = (String) this.tblAttributes.getSelection()[0].getData("key");
		String selValue = (String) this.tblAttributes.getSelection()[0].getData("value");

		UserAttributeWizard wizard = new UserAttributeWizard(selKey, selValue, this.toolkit);
		WizardDialog dialog = new WizardDialog(this.getParent().getShell(), wizard);

		if(dialog.open() != Window.OK)
			return;

		// The key cannot change here: the wizard's value is stored under the selected key, and
		// that row is selected again after the rebuild.
		this.userAttributes.put(selKey, wizard.getValue());
		this.showData(selKey);

		if(this.editor != null)
			this.editor.setDirty(true);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// The buttons are recomputed because their state also depends on isEnabled.
		super.setEnabled(enabled);
		this.updateButtons();
	}

}
