package de.bellero.adept2.app.activityrepositoryeditor.wizards;

import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A wizard to create a new {@link ConfigurationEntry}.
 */
public class ConfigurationEntryWizard extends Wizard
{
	/**
	 * Null for a new entry until finish. When editing it holds the original until performFinish
	 * replaces it, so Cancel leaves the original.
	 */
	private ConfigurationEntry entry;

	final boolean isInherited;

	final boolean isNew;

	private GeneralPage generalPage;

	private final ActivityModelFactory amf;

	private final FormToolkit toolkit;

	final List<String> namesInUse;

	/**
	 * Constructor for new entries.
	 * 
	 * @param namesInUse
	 * @param amf
	 * @param toolkit
	 */
	public ConfigurationEntryWizard(List<String> namesInUse, ActivityModelFactory amf, FormToolkit toolkit)
	{
		isNew = true;
		isInherited = false;
		entry = null;

		this.amf = amf;
		this.toolkit = toolkit;
		this.namesInUse = namesInUse;
	}

	/**
	 * Constructor for editing/configuring an existing entry. For an inherited entry the data type cannot be
	 * changed and a mandatory entry cannot be made optional.
	 * 
	 * @param entry
	 * @param isInherited
	 *            defines if the entry is inherited.
	 * @param amf
	 * @param toolkit
	 */
	public ConfigurationEntryWizard(ConfigurationEntry entry, boolean isInherited, ActivityModelFactory amf, FormToolkit toolkit)
	{
		isNew = false;
		this.isInherited = isInherited;
		this.entry = entry;
		this.amf = amf;
		this.toolkit = toolkit;
		// Editing checks no name clashes; the name field is disabled for existing entries.
		namesInUse = new ArrayList<String>();
	}

	/**
	 * @return the current state of the {@link ConfigurationEntry}.
	 */
	public ConfigurationEntry getEntry()
	{
		return entry;
	}

	protected boolean validate()
	{
		// Checks run in order and the first failure's message is shown; only the first disallowed
		// character is named.
		if (namesInUse.contains(generalPage.getEntryName()))
		{
			generalPage.setErrorMessage("The choosen entry name is already in use.");
			return false;
		}

		for (char disallowedChar : ActivityConstants.DISALLOWED_NAME_CHARACTERS)
		{
			if (generalPage.getEntryName().indexOf(disallowedChar) != -1)
			{
				generalPage.setErrorMessage(String.format("Character '%s' not allowed in name.", disallowedChar));
				return false;
			}
		}

		// Rejects making an inherited mandatory entry optional, even though the checkbox is
		// already disabled for that case.
		if (isInherited && !entry.isOptional() && generalPage.btnOptional.getSelection())
		{
			generalPage.setErrorMessage("Entry is mandatory. It can't be optional anymore");
			return false;
		}

		// Reached only when all checks pass, so a stale message is cleared.
		generalPage.setErrorMessage(null);
		return true;
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	@Override
	public void addPages()
	{
		if (isNew)
			generalPage = new GeneralPage();
		else
			generalPage = new GeneralPage(entry.getName(), entry.getDescription(), entry.getDataType(), entry.isOptional());
		addPage(generalPage);
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#createPageControls(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPageControls(Composite pageContainer)
	{
		Color bgColor = toolkit.getColors().getBackground();
		pageContainer.getParent().setBackground(bgColor);

		String title = "Configuration Entry wizard - ";
		if (isNew)
			title += "new entry";
		else
			if (isInherited)
				title += "overwrite entry";
			else
				title += "edit entry";

		setWindowTitle(title);
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#canFinish()
	 */
	@Override
	public boolean canFinish()
	{
		// Runs on every button update, so validate also refreshes the page's error message.
		if (super.canFinish() && validate())
			return true;
		return false;
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	@Override
	public boolean performFinish()
	{
		// Always builds a new entry from the page fields rather than changing the original; a new
		// entry's values, plugin data and extra settings start empty, an edited entry keeps its own.
		if (isNew)
			entry = amf.createConfigurationEntry(generalPage.getEntryName(), generalPage.getEntryDescription(), generalPage.getEntryDatatype(), generalPage.isEntryOptional(), new String[] {}, new DefaultPluginDataContainer(), new HashMap<String, String>());
		else
			entry = amf.createConfigurationEntry(generalPage.getEntryName(), generalPage.getEntryDescription(), generalPage.getEntryDatatype(), generalPage.isEntryOptional(), entry.getRestrictions(), entry, entry.getUserAttributes());
		return true;
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#performCancel()
	 */
	@Override
	public boolean performCancel()
	{
		return super.performCancel();
	}

	/**
	 * WizardPage to define the general information of a configuration Entry.
	 */
	class GeneralPage extends WizardPage implements ModifyListener, SelectionListener
	{
		String entryName, entryDescription;

		AdeptDataType entryDatatype;

		boolean isOptional;

		Text txtName;

		Text txtDescription;

		Table tblDatatype;

		Button btnOptional;

		/**
		 * Constructor. Uses default values for name and description.
		 */
		protected GeneralPage()
		{
			// Defaults for a new entry: a placeholder name, empty description, STRING and
			// mandatory.
			this("new configuration entry", "", AdeptDataType.STRING, false);
		}

		/**
		 * Constructor to define the name, description and the data type of the configuration's entry.
		 * 
		 * @param name
		 * @param description
		 * @param datatype
		 * @param isOptional
		 */
		protected GeneralPage(String name, String description, AdeptDataType datatype, boolean isOptional)
		{
			super("general");
			this.setTitle("General Information");
			this.setDescription("Enter the general information of the entry");
			entryName = name;
			entryDescription = description;
			entryDatatype = datatype;
			this.isOptional = isOptional;
		}

		/**
		 * @return the current entry's name.
		 */
		public String getEntryName()
		{
			return entryName;
		}

		/**
		 * @return the current entry's description.
		 */
		public String getEntryDescription()
		{
			return entryDescription;
		}

		/**
		 * @return the current entry's datatype.
		 */
		public AdeptDataType getEntryDatatype()
		{
			return entryDatatype;
		}

		/**
		 * @return the {@link #isOptional} flag.
		 */
		public boolean isEntryOptional()
		{
			return isOptional;
		}

		public boolean canFlipToNextPage()
		{
			return checkValid();
		}

		@Override
		public boolean isPageComplete()
		{
			if (super.isPageComplete() && checkValid())
				return true;
			return false;
		}

		@Override
		public void createControl(Composite parent)
		{
			// use FormToolkit with Composite
			toolkit.adapt(parent);
			Composite container = toolkit.createComposite(parent);

			// use GridLayout to even the whole wizard page
			GridLayout layout = new GridLayout(2, false);
			container.setLayout(layout);

			Label label;

			// name
			label = toolkit.createLabel(container, "Name");
			label.setLayoutData(GridDataFactory.lt());
			txtName = toolkit.createText(container, "", SWT.SINGLE);
			txtName.setLayoutData(GridDataFactory.gt());
			txtName.addModifyListener(this);

			// Only new entries may be renamed.
			txtName.setEnabled(isNew);

			// description
			label = toolkit.createLabel(container, "Description");
			label.setLayoutData(GridDataFactory.lt());
			txtDescription = toolkit.createText(container, "", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
			GridData gd = GridDataFactory.gt();
			gd.heightHint = 60;
			txtDescription.setLayoutData(gd);
			txtDescription.addModifyListener(this);

			// datatype
			label = toolkit.createLabel(container, "Datatype");
			label.setLayoutData(GridDataFactory.lt());
			tblDatatype = toolkit.createTable(container, SWT.SINGLE | SWT.FULL_SELECTION);
			gd = GridDataFactory.gt();
			gd.heightHint = 60;
			tblDatatype.setLayoutData(gd);
			tblDatatype.addSelectionListener(this);
			// Rows follow enum declaration order, so row index equals ordinal; showData relies on
			// this.
			for (AdeptDataType datatype : AdeptDataType.values())
			{
				TableItem item = new TableItem(tblDatatype, 0);
				item.setText(datatype.name());
				item.setData("datatype", datatype);
			}
			// Replaced in showData by the row for entryDatatype.
			tblDatatype.setSelection(0);
			tblDatatype.setEnabled(!isInherited);

			label = toolkit.createLabel(container, "");
			label.setLayoutData(GridDataFactory.lc());

			// is optional
			btnOptional = toolkit.createButton(container, "is optional", SWT.CHECK);
			btnOptional.setLayoutData(GridDataFactory.lt());
			btnOptional.setSelection(isOptional);
			btnOptional.addSelectionListener(this);

			// An inherited entry can change only if it is currently optional: it may become
			// mandatory, never the reverse.
			btnOptional.setEnabled(!isInherited || isOptional);

			// set layout to ensure borders
			toolkit.paintBordersFor(container);

			// show data
			showData();

			// set current control
			setControl(container);

			// select name for rename
			if (txtName.isEnabled())
				txtName.selectAll();
		}

		/**
		 * Shows the (current) data to the user.
		 */
		protected void showData()
		{
			// setText fires modifyText, which writes the same values back into the fields and
			// updates the buttons.
			txtName.setText(entryName);
			txtDescription.setText(entryDescription);
			tblDatatype.setSelection(entryDatatype.ordinal());
			btnOptional.setSelection(isOptional);
			updateButtons();
		}

		/**
		 * Update the wizard's buttons.
		 */
		protected void updateButtons()
		{
			getWizard().getContainer().updateButtons();
		}

		/**
		 * @return true if the entry's name has a length greater than 0.
		 */
		protected boolean checkValid()
		{
			// Checks only for a non-empty name; clashes, characters and the optional rule are
			// checked in validate.
			if (entryName.length() > 0)
				return true;
			return false;
		}

		/**
		 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
		 */
		@Override
		public void modifyText(ModifyEvent e)
		{
			// Page fields, not widgets, feed performFinish, so every edit is copied here.
			if (e.widget == txtName)
			{
				entryName = txtName.getText();
			}
			else
				if (e.widget == txtDescription)
				{
					entryDescription = txtDescription.getText();
				}
			updateButtons();
		}

		/**
		 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetDefaultSelected(SelectionEvent e)
		{
			// do nothing
		}

		/**
		 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			if (e.widget == tblDatatype)
			{
				// The table is SINGLE, so index 0 is the one chosen row; this assumes a row is
				// selected when the event fires.
				entryDatatype = (AdeptDataType) tblDatatype.getSelection()[0].getData("datatype");
			}
			if (e.widget == btnOptional)
			{
				isOptional = btnOptional.getSelection();
			}

			updateButtons();
		}
	}
}
