/*
 * Shows an InheritedConfiguration as a seven-column SWT table beside a column of Add, Delete, Edit
 * and optional Inherit buttons, and lets the user change it through ConfigurationValueWizard
 * dialogs. Each completed change follows the same path: a button handler alters or replaces the
 * configuration, then calls one of the setSelection overloads. That overload rebuilds every row
 * with addConfigTableItem and then calls updateButtons; the handler finally marks the owning
 * editor dirty when one was given. Each row is derived from queries on the configuration and on
 * the InheritedConfigurationDescription, and activity configurations add input-parameter and
 * process-configuration sources. Rows store their entry name as item data, so handlers read the
 * selected entry from the table rather than from a separate field.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.app.activityrepositoryeditor.wizards.ConfigurationValueWizard;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnlayout.TableColumnLayout;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Handles its own selection events: the table and all buttons register this instance as their
 * listener, and widgetSelected dispatches on the event source.
 */
public class ConfigurationWidget<T extends InheritedConfiguration>
	extends Composite
	implements
	SelectionListener
{
	// Members
	protected T configuration;
	/**
	 * Replaceable at runtime through setConfigurationDescription. It supplies data types, the set
	 * of entries Add can still create, and the test for deprecated entries.
	 */
	protected InheritedConfigurationDescription configurationDescription;
	protected final Table tblConfig;
	/**
	 * btnRestore is null when the configuration is neither inheritable nor a test configuration,
	 * so every use of it checks for null first.
	 */
	protected final Button btnAdd, btnDelete, btnEdit, btnRestore;
	protected final RepositoryEditor<?> editor;
	/**
	 * readOnly disables every button regardless of selection. isTestConfiguration lets Edit and
	 * Delete act on entries fixed by the parent, and it is passed negated to the wizard.
	 */
	protected final boolean readOnly, isTestConfiguration;
	/**
	 * Holds the second font of each pair returned for inherited rows; dispose() releases them all.
	 */
	private final Collection<Font> createdFonts;
	private final FormToolkit toolkit;

	/**
	 * Creates a new configuration widget.
	 */
	ConfigurationWidget(
			Composite parent,
			int style,
			InheritedConfigurationDescription confDesc,
			T conf,
			boolean isTestConf,
			boolean confInheritable,
			boolean readOnly,
			RepositoryEditor<?> editor,
			FormToolkit toolkit)
	{
		// The caller's style bits go to the table, not to this composite, which is always created
		// with SWT.NONE.
		super(parent, SWT.NONE);
		this.configurationDescription = confDesc;
		this.configuration = conf;
		this.readOnly = readOnly;
		this.isTestConfiguration = isTestConf;
		this.editor = editor;
		this.createdFonts = new HashSet<>();
		this.toolkit = toolkit;
		setLayout(new GridLayout(2, false));

		tblConfig = toolkit.createTable(this,
				style | SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE);
		tblConfig.setHeaderVisible(true);
		tblConfig.setLinesVisible(true);

		TableColumnLayout columnLayout = new TableColumnLayout();
		tblConfig.setLayout(columnLayout);

		String[] titles = { "Name", "Datatype", "Direct value",
				"From input parameter", "From process configuration",
				"Inheritance", "Fixed" };
		// Weights line up index by index with titles and add up to 1.0 (0.14 + 0.05 + 3 × 0.22 +
		// 0.1 + 0.05). addConfigTableItem fills columns 0 to 6 in the same order.
		float[] weights = { 0.14f, 0.05f, 0.22f, 0.22f, 0.22f, 0.1f, 0.05f };
		for (int i = 0; i < titles.length; i++)
		{
			TableColumn column = new TableColumn(tblConfig, SWT.NONE);
			column.setText(titles[i]);
			columnLayout.setColumnData(column, new ColumnData(weights[i]));
		}

		GridData gd = GridDataFactory.gt();
		// The table spans four grid rows, so the up to four buttons stack in the second column
		// beside it.
		gd.verticalSpan = 4;
		gd.heightHint = 200;
		gd.widthHint = 200;

		tblConfig.setLayoutData(gd);
		tblConfig.addSelectionListener(this);

		btnAdd = toolkit.createButton(this, "Add", SWT.PUSH);
		btnAdd.setLayoutData(GridDataFactory.ft());
		btnAdd.addSelectionListener(this);
		btnAdd.setEnabled(!readOnly);

		btnDelete = toolkit.createButton(this, "Delete", SWT.PUSH);
		btnDelete.setLayoutData(GridDataFactory.ft());
		btnDelete.addSelectionListener(this);
		btnDelete.setEnabled(!readOnly);

		btnEdit = toolkit.createButton(this, "Edit", SWT.PUSH);
		btnEdit.setLayoutData(GridDataFactory.ft());
		btnEdit.addSelectionListener(this);
		btnEdit.setEnabled(!readOnly);

		// The Inherit button exists only when values can be inherited or for a test configuration.
		if (!confInheritable && !isTestConf)
		{
			btnRestore = null;
		}
		else
		{
			btnRestore = toolkit.createButton(this, "Inherit", SWT.PUSH);
			btnRestore.setLayoutData(GridDataFactory.ft());
			btnRestore.addSelectionListener(this);
			btnRestore.setEnabled(!readOnly);
		}

		// Must come after every button is assigned, because updateButtons reads all four,
		// including btnRestore possibly being null. It also requires a non-null configuration.
		setSelection(0);

		// Deferred until after construction. The layout is computed once with the longer label, so
		// the Edit button stays wide enough when updateButtons later switches its text to
		// "Overwrite".
		getDisplay().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				String editString = btnEdit.getText();
				btnEdit.setText("Overwrite_"); // need to adjust size once
				layout();
				btnEdit.setText(editString);
			}
		});
	}

	/**
	 * @return the configuration
	 */
	public T getConfiguration()
	{
		return configuration;
	}

	/**
	 * @param configuration
	 *          the configuration to set
	 */
	public void setConfiguration(T configuration)
	{
		this.configuration = configuration;
		// The table is rebuilt from the new configuration, and the first row is selected.
		setSelection(0);
	}

	/**
	 * @param newDescription
	 *          the new configuration description
	 */
	public void setConfigurationDescription(
			InheritedConfigurationDescription newDescription)
	{
		this.configurationDescription = newDescription;
		// Only button states change; existing rows keep the data type and colours computed with
		// the old description until the next setSelection.
		updateButtons();
	}

	/**
	 * Rebuilds all rows, then selects by position. For example, with 3 rows and index 5 it falls
	 * back to row 0; with no rows nothing is selected, and updateButtons disables Edit, Delete and
	 * Inherit.
	 */
	protected void setSelection(int selectionIndex)
	{
		tblConfig.removeAll();
		for (String entryName : configuration.getAllEntries())
		{
			addConfigTableItem(entryName);
		}

		if (tblConfig.getItemCount() > selectionIndex)
		{
			tblConfig.setSelection(selectionIndex);
		}
		else if (tblConfig.getItemCount() > 0)
		{
			tblConfig.setSelection(0);
		}

		updateButtons();
	}

	/**
	 * Rebuilds all rows and reselects the row whose name equals entry, so entry must not be null.
	 * If no row matches, row 0 is selected when any rows exist.
	 */
	protected void setSelection(String entry)
	{
		tblConfig.removeAll();
		TableItem selectItem = null;
		for (String entryName : configuration.getAllEntries())
		{
			TableItem item = addConfigTableItem(entryName);
			if (entry.equals(entryName))
			{
				selectItem = item;
			}
		}

		if (selectItem != null)
		{
			tblConfig.setSelection(selectItem);
		}
		else if (tblConfig.getItemCount() > 0)
		{
			tblConfig.setSelection(0);
		}

		updateButtons();
	}

	protected TableItem addConfigTableItem(String entryName)
	{
		TableItem item = new TableItem(tblConfig, SWT.NONE);

		boolean hasOwnValue = hasOwnValue(entryName);
		String parameterEntry = fromInputParameter(entryName);
		String processEntry = fromProcessConfiguration(entryName);
		boolean isRemoved = isRemoved(entryName);
		boolean isDeprecated = isDeprecated(entryName);

		String valueStr = configuration.getString(entryName);
		String fixedStr = "no";
		String inheritedStr = "not inherited";
		String datatypeStr = "";
		ProcessConstants.AdeptDataType datatype = null;

		// Deprecated entries have no description, so the data type lookup is skipped, leaving an
		// empty type label and null type data.
		if (!isDeprecated)
		{
			datatype = configurationDescription.getEntry(entryName)
					.getDataType();
			datatypeStr = datatype.toString();
		}

		// Fixed by the parent takes precedence over fixed for children when both hold.
		if (isFixedByParent(entryName))
			fixedStr = "by parent";
		else if (isFixedForChildren(entryName))
			fixedStr = "for children";

		// Precedence is deleted, then overwritten, then inherited. For example, an overriding
		// entry with no direct value, input parameter or process configuration counts as removed
		// and shows "deleted".
		if (isRemoved)
			inheritedStr = "deleted";
		else if (isOverwritten(entryName))
			inheritedStr = "overwritten";
		else if (!hasOwnValue)
			inheritedStr = "inherited";

		item.setText(0, entryName);
		item.setText(1, datatypeStr);
		item.setText(2, valueStr != null ? valueStr : "N/A");
		item.setText(3, parameterEntry != null ? parameterEntry : "N/A");
		item.setText(4, processEntry != null ? processEntry : "N/A");
		item.setText(5, inheritedStr);
		item.setText(6, fixedStr);

		// Handlers later read "entry" back from the selected item to know which entry to act on.
		item.setData("datatype", datatype);
		item.setData("entry", entryName);

		if (isRemoved)
		{
			item.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
		}

		// Applied after the gray colour, so an entry that is both removed and deprecated shows
		// red.
		if (isDeprecated)
		{
			item.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		}

		if (!hasOwnValue)
		{
			Pair<Font, Font> p = RepositoryEditor.setFontInherited(item, true);
			// A first font is disposed only when this widget recorded it earlier, so fonts it did
			// not create are left alone.
			if (createdFonts.contains(p.getFirst()))
			{
				p.getFirst().dispose();
			}
			createdFonts.add(p.getSecond());
		}

		return item;
	}

	protected void updateButtons()
	{
		int selCount = tblConfig.getSelectionCount();
		int selIndex = tblConfig.getSelectionIndex();

		// Add stays enabled only while at least one described entry has no string value (see
		// getUnusedEntryCount).
		btnAdd.setEnabled(!readOnly && getUnusedEntryCount() > 0);

		if (selCount > 0 && selIndex >= 0)
		{
			String entryName = (String) tblConfig.getItem(selIndex)
					.getData("entry");

			// Test configurations may edit entries fixed by the parent; deprecated and removed
			// entries are never editable.
			btnEdit.setEnabled(!readOnly
					&& (!isFixedByParent(entryName) || isTestConfiguration)
					&& !isDeprecated(entryName) && !isRemoved(entryName));
			// When the Inherit button exists, Delete is offered only for entries without an own
			// value; own values are removed through Inherit or edited instead.
			btnDelete.setEnabled(!readOnly
					&& (!isFixedByParent(entryName) || isTestConfiguration)
					&& !isRemoved(entryName)
					&& (!hasOwnValue(entryName) || btnRestore == null));
			if (btnRestore != null)
			{
				// Inherit is offered only for entries that override an inherited value.
				btnRestore.setEnabled(!readOnly && isOverwritten(entryName));
			}

			if (!hasOwnValue(entryName))
			{
				btnEdit.setText("Overwrite");
			}
			else
			{
				btnEdit.setText("Edit");
			}
		}
		else
		{
			btnDelete.setEnabled(false);
			btnEdit.setEnabled(false);
			btnEdit.setText("Edit");
			btnDelete.setText("Delete");
			if (btnRestore != null)
			{
				btnRestore.setEnabled(false);
			}
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
		// Double-click or Enter on a row edits it only under the same rules that enable the Edit
		// button.
		if (e.widget == tblConfig && btnEdit.isEnabled())
		{
			editConfigurationValue();
		}
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		if (e.widget == tblConfig)
			updateButtons();
		else if (e.widget == btnAdd)
			addConfigurationValue();
		else if (e.widget == btnDelete)
			deleteConfigurationValue();
		else if (e.widget == btnEdit)
			editConfigurationValue();
		else if (e.widget == btnRestore)
			restoreConfigurationValue();
	}

	protected void addConfigurationValue()
	{
		ConfigurationValueWizard<T> wizard;
		try
		{
			// The constructor's IllegalArgumentException is reported as there being no description
			// entries left to create.
			wizard = new ConfigurationValueWizard<>(configuration,
					configurationDescription, !isTestConfiguration, toolkit);
		}
		catch (IllegalArgumentException e)
		{
			MessageBox box = new MessageBox(getShell());
			box.setText("Error");
			box.setMessage("There are no configuration description entries left for creating a new configuration value!");
			box.open();
			return;
		}

		WizardDialog dialog = new WizardDialog(getParent().getShell(), wizard);
		// The wizard page is half the shell's width and 350 pixels high.
		dialog.setPageSize(getParent().getShell().getSize().x / 2, 350);
		// Cancelling leaves the configuration and the table untouched.
		if (dialog.open() != Window.OK)
			return;

		// The wizard's configuration replaces the field, and the newly created entry is selected.
		configuration = wizard.getConfiguration();
		setSelection(wizard.getEntryName());

		if (editor != null)
		{
			editor.setDirty(true);
		}
	}

	protected void deleteConfigurationValue()
	{
		int index = tblConfig.getSelectionIndex();
		if (index < 0)
			return;
		String entryName = (String) tblConfig.getItem(index).getData("entry");
		// An own value that overrides nothing is removed outright; otherwise removeInheritedValue
		// is called.
		if (hasOwnValue(entryName) && !isOverwritten(entryName))
		{
			configuration.remove(entryName);
		}
		else
		{
			configuration.removeInheritedValue(entryName);
		}
		// After deletion the selection always returns to the first row.
		setSelection(0);

		if (editor != null)
		{
			editor.setDirty(true);
		}
	}

	protected void editConfigurationValue()
	{
		int index = tblConfig.getSelectionIndex();
		if (index < 0)
			return;
		String entryName = (String) tblConfig.getItem(index).getData("entry");
		ConfigurationValueWizard<T> wizard = new ConfigurationValueWizard<>(
				entryName, configuration, configurationDescription,
				!isTestConfiguration, toolkit);

		WizardDialog dialog = new WizardDialog(getParent().getShell(), wizard);
		dialog.setPageSize(getParent().getShell().getSize().x / 2, 350);
		if (dialog.open() != Window.OK)
			return;

		configuration = wizard.getConfiguration();
		setSelection(wizard.getEntryName());

		if (editor != null)
		{
			editor.setDirty(true);
		}
	}

	protected void restoreConfigurationValue()
	{
		int index = tblConfig.getSelectionIndex();
		if (index < 0)
			return;
		String entryName = (String) tblConfig.getItem(index).getData("entry");
		// Removing the entry from this configuration drops the override. The row stays selected if
		// the entry is still listed; otherwise the first row is selected.
		configuration.remove(entryName);
		setSelection(entryName);

		if (editor != null)
		{
			editor.setDirty(true);
		}
	}

	/**
	 * Counts described entries with no string value. For example, 3 description keys of which 2
	 * have values gives 1, which keeps Add enabled.
	 */
	protected int getUnusedEntryCount()
	{
		int unusedEntries = 0;
		for (String entryName : configurationDescription.getEntries().keySet())
		{
			if (configuration.getString(entryName) == null)
			{
				unusedEntries++;
			}
		}
		return unusedEntries;
	}

	protected boolean isFixedByParent(String configurationEntry)
	{
		return configuration.isFixed(configurationEntry);
	}

	protected boolean isFixedForChildren(String configurationEntry)
	{
		return configuration.isFixedForChildren(configurationEntry);
	}

	protected boolean hasOwnValue(String configurationEntry)
	{
		// For configurations that are not activity configurations, only the direct value counts.
		boolean ret = configuration.hasOwnValue(configurationEntry);

		// activity configurations may also have own input parameter or process configuration values
		if (configuration instanceof InheritedActivityConfiguration)
		{
			InheritedActivityConfiguration iac = (InheritedActivityConfiguration) configuration;
			ret = ret || iac.hasOwnFromInputParameter(configurationEntry)
					|| iac.hasOwnFromProcessConfiguration(configurationEntry);
		}

		return ret;
	}

	protected boolean isOverwritten(String configurationEntry)
	{
		return configuration.isOverriding(configurationEntry);
	}

	protected boolean isRemoved(String configurationEntry)
	{
		// if in overriding configuration all values are null
		if (isOverwritten(configurationEntry)
				&& configuration.getString(configurationEntry) == null
				&& fromInputParameter(configurationEntry) == null
				&& fromProcessConfiguration(configurationEntry) == null)
			return true;

		return false;
	}

	/**
	 * An entry counts as deprecated when its name is missing from the description or maps to null.
	 */
	protected boolean isDeprecated(String configurationEntry)
	{
		// if definition no longer exist
		if (configurationDescription.getEntries().keySet()
				.contains(configurationEntry)
				&& configurationDescription.getEntry(configurationEntry) != null)
			return false;
		else
			return true;
	}

	/**
	 * Returns null for configurations that are not activity configurations; the table shows null
	 * as "N/A", and isRemoved treats it as empty.
	 */
	protected String fromInputParameter(String configurationEntry)
	{
		String ret = null;
		if (configuration instanceof InheritedActivityConfiguration)
		{
			ret = ((InheritedActivityConfiguration) configuration)
					.fromInputParameter(configurationEntry);
		}
		return ret;
	}

	protected String fromProcessConfiguration(String configurationEntry)
	{
		String ret = null;
		if (configuration instanceof InheritedActivityConfiguration)
		{
			ret = ((InheritedActivityConfiguration) configuration)
					.fromProcessConfiguration(configurationEntry);
		}
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose()
	{
		// Fonts are disposed after the composite, and with it the table items that used them, has
		// been disposed.
		super.dispose();
		for (Font f : createdFonts)
		{
			f.dispose();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Recomputes the button states from readOnly and the current selection after the enabled
		// state changes.
		updateButtons();
	}
}
