package de.bellero.adept2.ui.processediting.wizards;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.UpdateDataElement;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.ui.dialogues.SelectIdentifierDialogue;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.UnknownEntityException;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A wizard to create or modify a {@link DataElement DataElement}.
 */
public class DataElementWizard extends Wizard
{

	/**
	 * The page reads dataElement, template and instance from the enclosing wizard, so it must only
	 * be created after the wizard's constructor has set them.
	 */
	protected class DataElementWizardPage extends WizardPage
	{
		protected Text txtName;

		protected Text txtDesc;

		protected Text txtUDT;

		protected Combo cmbType;

		protected Text txtIdentifier;

		/**
		 * Holds IDENTIFIER_NOT_SET rather than null when no identifier is chosen, because
		 * getIdentifierName and storeChangedProperties call equals on it.
		 */
		protected UUID currentIdentifierID;

		protected Button chkVirtual;

		protected Button chkPublic;

		/**
		 * Creates the page.
		 */
		protected DataElementWizardPage()
		{
			super("DataElementWizardPage");
			String myTitle = DataElementWizard.this.getTitle();
			String myDescription = null;
			// An ID of Integer.MIN_VALUE marks a data element that does not exist yet; the
			// no-argument wizard constructor creates such a placeholder.
			if (dataElement.getID() == Integer.MIN_VALUE)
				myDescription = "Create a new Data Element for the Process.";
			else
				myDescription = String.format("Change Data Element '%s' for the Process.", dataElement.getName());
			setTitle(myTitle);
			setDescription(myDescription);
			this.currentIdentifierID = dataElement.getIdentifierID();
		}

		/**
		 * Creates the controls.
		 */
		@Override
		public void createControl(Composite parent)
		{
			Composite container = new Composite(parent, SWT.NULL);
			container.setLayout(new GridLayout(2, false));

			Label lblName = new Label(container, SWT.NONE);
			lblName.setText("Name");

			this.txtName = new Text(container, SWT.BORDER);
			this.txtName.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
			this.txtName.setText(DataElementWizard.this.dataElement.getName());
			ModifyListener defaultModifyListener = new ModifyListener()
			{
				@Override
				public void modifyText(ModifyEvent e)
				{
					DataElementWizardPage.this.updateComplete();
				}
			};
			this.txtName.addModifyListener(defaultModifyListener);
			this.txtName.setEnabled(isPossible(ProcessConstants.DataElementProperty.NAME));

			Label lblDesc = new Label(container, SWT.NONE);
			lblDesc.setLayoutData(new GridData(SWT.DEFAULT, SWT.TOP, false, false));
			lblDesc.setText("Description");

			this.txtDesc = new Text(container, SWT.BORDER | SWT.WRAP);
			GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
			gridData.heightHint = 100;
			this.txtDesc.setLayoutData(gridData);
			this.txtDesc.setText(DataElementWizard.this.dataElement.getDescription());
			this.txtDesc.setEnabled(isPossible(ProcessConstants.DataElementProperty.DESCRIPTION));

			Label lblType = new Label(container, SWT.NONE);
			lblType.setText("Data Type");

			this.cmbType = new Combo(container, SWT.READ_ONLY);
			ProcessConstants.AdeptDataType[] typeValues = ProcessConstants.AdeptDataType.values();
			String[] types = new String[typeValues.length];
			// Stays -1 when the current type matches no enum value, and select(-1) then leaves the
			// combo without a selection.
			int selected = -1;
			for (int i = 0; i < types.length; i++)
			{
				types[i] = typeValues[i].name();
				if (typeValues[i] == DataElementWizard.this.dataElement.getDataType())
					selected = i;
			}
			// Shows every data type without scrolling.
			this.cmbType.setVisibleItemCount(typeValues.length);
			this.cmbType.setItems(types);
			this.cmbType.select(selected);
			this.cmbType.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					DataElementWizardPage.this.updateComplete();
				}
			});
			this.cmbType.setEnabled(isPossible(ProcessConstants.DataElementProperty.TYPE));

			Label lblUDT = new Label(container, SWT.NONE);
			lblUDT.setText("UDT Name");

			this.txtUDT = new Text(container, SWT.BORDER);
			// The UDT name may be null, and Text.setText does not accept null.
			if (DataElementWizard.this.dataElement.getUDTName() != null)
				this.txtUDT.setText(DataElementWizard.this.dataElement.getUDTName());
			this.txtUDT.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
			this.txtUDT.addModifyListener(defaultModifyListener);
			this.txtUDT.setEnabled(isPossible(ProcessConstants.DataElementProperty.USER_DEFINED_TYPE));

			Label lblIdentifier = new Label(container, SWT.NONE);
			lblIdentifier.setText("Identifier");

			Composite identifierContainer = new Composite(container, SWT.NONE);
			identifierContainer.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
			GridLayout layout = new GridLayout(2, false);
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			identifierContainer.setLayout(layout);

			this.txtIdentifier = new Text(identifierContainer, SWT.BORDER);
			this.txtIdentifier.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
			this.txtIdentifier.setText(getIdentifierName(this.currentIdentifierID));
			// Not editable, so the name shown can only change through the dialogue, which keeps it
			// in step with currentIdentifierID.
			this.txtIdentifier.setEditable(false);

			Button btnIdentifier = new Button(identifierContainer, SWT.PUSH);
			btnIdentifier.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false));
			btnIdentifier.setText("...");
			btnIdentifier.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					ActivityManagerService service = Activator.getDefault().getActivityManagerService();
					Collection<Identifier> identifiers = service.getActivityRepository().getIdentifierManager().getLatestIdentifiers(service.getSessionToken(), true);

					SelectIdentifierDialogue dialogue = new SelectIdentifierDialogue(service.getSessionToken(), DataElementWizardPage.this.txtIdentifier.getShell(), Activator.getDefault().getPluginID(), identifiers, service.getFilterFactory(), DataElementWizardPage.this.currentIdentifierID, true, null);

					if (dialogue.open() == Window.OK)
					{
						// An empty choice in the dialogue is stored as the IDENTIFIER_NOT_SET
						// sentinel, never as null.
						if (dialogue.getIdentifier() == null || dialogue.getIdentifier().getID() == null)
							DataElementWizardPage.this.currentIdentifierID = ProcessConstants.IDENTIFIER_NOT_SET;
						else
							DataElementWizardPage.this.currentIdentifierID = dialogue.getIdentifier().getID();
						DataElementWizardPage.this.txtIdentifier.setText(getIdentifierName(DataElementWizardPage.this.currentIdentifierID));
					}
				}
			});
			btnIdentifier.setEnabled(isPossible(ProcessConstants.DataElementProperty.IDENTIFIER));

			Label lblPublic = new Label(container, SWT.NONE);
			lblPublic.setText("Public");

			this.chkPublic = new Button(container, SWT.CHECK);
			this.chkPublic.setSelection(DataElementWizard.this.dataElement.isPublic());
			this.chkPublic.setEnabled(isPossible(ProcessConstants.DataElementProperty.PUBLIC));

			// The Virtual row is added after setControl. It still appears because it belongs to
			// the same container.
			setControl(container);

			Label lblVirtual = new Label(container, SWT.NONE);
			lblVirtual.setText("Virtual");

			this.chkVirtual = new Button(container, SWT.CHECK);
			this.chkVirtual.setSelection(DataElementWizard.this.dataElement.isVirtual());
			this.chkVirtual.setEnabled(isPossible(ProcessConstants.DataElementProperty.VIRTUAL));

			// Runs once on the initial values, so the Finish state and the UDT field match the
			// loaded type right away.
			updateComplete();
		}

		/**
		 * Returns the name of the <tt>Identifier</tt> with the given ID.
		 * 
		 * @param identifierID
		 *            The ID of the <tt>Identifier</tt> the name shall be returned.
		 * @return The name of the <tt>Identifier</tt> back.
		 */
		protected String getIdentifierName(UUID identifierID)
		{
			// identifierID must not be null here.
			if (identifierID.equals(ProcessConstants.IDENTIFIER_NOT_SET))
				return "(not set)";
			else
			{
				try
				{
					ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
					Identifier identifier = amService.getActivityRepository().getIdentifierManager().getLatestIdentifier(amService.getSessionToken(), identifierID);
					return identifier.getName();
				}
				catch (UnknownEntityException e)
				{
					// An identifier unknown to the repository is shown by its UUID string instead
					// of a name.
					return identifierID.toString();
				}
			}
		}

		/**
		 * Checks wheter it is possible to change a property or not.
		 * 
		 * @param prop
		 *            The property that shall be checked.
		 * @return True if the property can be changed, false otherwise.
		 */
		protected boolean isPossible(ProcessConstants.DataElementProperty prop)
		{
			// The instance takes precedence over the template. With neither, as for a new data
			// element, every property is editable.
			if (DataElementWizard.this.instance != null)
				return UpdateDataElement.isPossible(DataElementWizard.this.instance, DataElementWizard.this.dataElement, prop);
			if (DataElementWizard.this.template != null)
				return UpdateDataElement.isPossible(DataElementWizard.this.template, DataElementWizard.this.dataElement, prop);
			return true;
		}

		/**
		 * Does some checks whether the page is completed or not. The setPageComplete method will be immediately called
		 * with the result of thes operation.
		 */
		protected void updateComplete()
		{
			// Starts from complete and returns at the first failing check, so an empty name is
			// reported before a missing UDT name.
			setPageComplete(true);
			setErrorMessage(null);
			if (this.txtName.getText().equals(""))
			{
				setErrorMessage("The name must not be empty.");
				setPageComplete(false);
				return;
			}
			if (this.cmbType.getText().equals(ProcessConstants.AdeptDataType.USERDEFINED.name()))
			{
				// Enables the UDT field for the USERDEFINED type only if isPossible allows
				// changing the UDT name.
				this.txtUDT.setEnabled(isPossible(ProcessConstants.DataElementProperty.USER_DEFINED_TYPE));
				if (this.txtUDT.getText().equals(""))
				{
					setErrorMessage("The UDT Name must be set.");
					setPageComplete(false);
					return;
				}
			}
			else
			{
				// setText fires the modify listener, which calls this method again. The length
				// check stops that nested call from setting the text once more.
				if (this.txtUDT.getText().length() > 0)
					this.txtUDT.setText("");
				this.txtUDT.setEnabled(false);
			}
		}

	}

	private DataElementWizardPage page;

	/**
	 * The data element as it was when the wizard opened; it is never replaced and serves as the
	 * baseline for getChangedProperties.
	 */
	protected final DataElement dataElement;

	/**
	 * Stays null until performFinish runs.
	 */
	protected DataElement newDataElement;

	protected final ChangeableTemplate template;

	protected final ChangeableInstance instance;

	private ProcessConstants.DataElementProperty[] changedProperties;

	/**
	 * Constructor.
	 */
	public DataElementWizard(ChangeableInstance instance, DataElement dataElement)
	{
		// Exactly one of instance and template is set by each constructor; the no-argument
		// constructor leaves both null.
		super();
		this.instance = instance;
		this.template = null;
		this.dataElement = dataElement;
		setWindowTitle(getTitle());
	}

	/**
	 * Constructor.
	 */
	public DataElementWizard(ChangeableTemplate template, DataElement dataElement)
	{
		super();
		this.template = template;
		this.instance = null;
		this.dataElement = dataElement;
		setWindowTitle(getTitle());
	}

	/**
	 * Constructor for a wizard to create a new <tt>DataElement</tt>.
	 */
	public DataElementWizard()
	{
		// The cast selects the template constructor. The placeholder with ID Integer.MIN_VALUE
		// makes the page and title treat the element as new.
		this((ChangeableTemplate) null, // template
				Activator.getDefault().getModellingClientService().getProcessModelFactory().createDataElement(Integer.MIN_VALUE, // id
						"", // name
						ProcessConstants.AdeptDataType.STRING, // type
						"", // desc
						"", // udt
						null, // cdOverride
						ProcessConstants.IDENTIFIER_NOT_SET, // identifierID
						false, // isPublic
						false, // isVirtual
						new HashMap<>(), // supportedPlugins
						new HashMap<>(), // pluginDatas
						new HashMap<>())); // userAttributes
	}

	@Override
	public void addPages()
	{
		super.addPages();
		this.page = this.new DataElementWizardPage();
		addPage(this.page);
	}

	/**
	 * Create the new Data Element for the Process. The new Data Element will be stored and all the changes will be applied via
	 * the {@link #openForChanging(Shell, ChangeableTemplate, ChangeableInstance, UpdateManager, DataElement, SessionToken)}
	 * method (if successful).
	 * 
	 * @return True if finished successfully, false otherwise.
	 */
	@Override
	public boolean performFinish()
	{
		// Keeps the original ID and carries supported plugins, plugin data and user attributes
		// over unchanged, since the page does not edit them.
		this.newDataElement = Activator.getDefault().getActivityManagerService().getProcessModelFactory().createDataElement(this.dataElement.getID(), this.page.txtName.getText(), ProcessConstants.AdeptDataType.valueOf(this.page.cmbType.getText()), this.page.txtDesc.getText(), this.page.txtUDT.getText(), null, this.page.currentIdentifierID, this.page.chkPublic.getSelection(), this.page.chkVirtual.getSelection(), this.dataElement.getSupportedPlugins(), this.dataElement.getPluginDatas(), this.dataElement.getUserAttributes());
		this.storeChangedProperties();
		return true;
	}

	/**
	 * Returns the Data Element, created in this wizard.
	 * 
	 * @return The created Data Element or null if the wizard has not finished.
	 */
	public DataElement getDataElement()
	{
		// The page exists once addPages has run, but newDataElement stays null if the wizard was
		// cancelled.
		if (this.page != null)
			return this.newDataElement;
		return null;
	}

	private void storeChangedProperties()
	{
		if (this.page == null)
			this.changedProperties = new ProcessConstants.DataElementProperty[0];
		Set<ProcessConstants.DataElementProperty> res = new HashSet<ProcessConstants.DataElementProperty>();
		// Each edited field is compared with the original data element, and only the differing
		// properties are recorded.
		if (!this.page.txtName.getText().equals(this.dataElement.getName()))
			res.add(ProcessConstants.DataElementProperty.NAME);
		ProcessConstants.AdeptDataType newType = ProcessConstants.AdeptDataType.valueOf(this.page.cmbType.getText());
		if (newType != this.dataElement.getDataType())
			res.add(ProcessConstants.DataElementProperty.TYPE);
		if (!this.page.txtDesc.getText().equals(this.dataElement.getDescription()))
			res.add(ProcessConstants.DataElementProperty.DESCRIPTION);
		// An empty UDT text against a null original name counts as unchanged: "" differs from
		// null, but the inner check drops that case.
		if (!this.page.txtUDT.getText().equals(this.dataElement.getUDTName()))
			if (this.page.txtUDT.getText().length() != 0 || this.dataElement.getUDTName() != null)
				res.add(ProcessConstants.DataElementProperty.USER_DEFINED_TYPE);
		if (!this.page.currentIdentifierID.equals(this.dataElement.getIdentifierID()))
			res.add(ProcessConstants.DataElementProperty.IDENTIFIER);
		if (this.page.chkPublic.getSelection() != this.dataElement.isPublic())
			res.add(ProcessConstants.DataElementProperty.PUBLIC);
		if (this.page.chkVirtual.getSelection() != this.dataElement.isVirtual())
			res.add(ProcessConstants.DataElementProperty.VIRTUAL);
		// The order of the array follows the HashSet and carries no meaning.
		this.changedProperties = res.toArray(new ProcessConstants.DataElementProperty[res.size()]);
	}

	/**
	 * Returns an array of {@link de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty DataElementProperties},
	 * containing the information <tt>DataElementProperties</tt> were changed by this wizard.
	 * 
	 * @return the modified <tt>DataElementProperties</tt>.
	 */
	public ProcessConstants.DataElementProperty[] getChangedProperties()
	{
		// Null until performFinish has run.
		return this.changedProperties;
	}

	/**
	 * Returns the title for this wizard.
	 * 
	 * @return The title.
	 */
	protected String getTitle()
	{
		if (dataElement.getID() == Integer.MIN_VALUE)
			return "Create new Data Element";
		else
			return "Change Data Element";
	}

	/**
	 * Opens this wizard to change an existing <tt>DataElement</tt>; uses given <tt>ChangeableInstance</tt> or <tt>Template</tt>
	 * for wizard-execution and <tt>UpdateManager</tt> for the ChangeOperation.
	 * 
	 * @param parentShell
	 *            The parent shell to be used by the newly created dialog.
	 * @param template
	 *            The template to apply to. Either an instance or a template must be provided. Leave the other one out.
	 * @param instance
	 *            The instance to apply to. Either an instance or a template must be provided. Leave the other one out.
	 * @param updateManager
	 *            The update manager to create the ChangeOperations.
	 * @param session
	 *            The session to modify the <tt>DataElement</t>.
	 * @param dataElement
	 *            The <tt>DataElement</tt> to be changed.
	 */
	public static void openForChanging(Shell parentShell, ChangeableTemplate template, ChangeableInstance instance, UpdateManager updateManager, DataElement dataElement, SessionToken session)
	{
		// Exactly one of instance and template is accepted, because the operation is applied to
		// that one target.
		if (instance == null && template == null || instance != null && template != null)
			throw new IllegalArgumentException("Either an instance xor a template must be provided!");

		DataElementWizard dataElementWizard = null;
		if (instance != null)
			dataElementWizard = new DataElementWizard(instance, dataElement);
		else
			dataElementWizard = new DataElementWizard(template, dataElement);

		WizardDialog wizardDialog = new WizardDialog(parentShell, dataElementWizard);
		// Changes are applied only on OK. If UpdateDataElement.isPossible rejects them, nothing is
		// applied and no message is shown.
		if (wizardDialog.open() == Window.OK)
		{
			DataElement newDataElement = dataElementWizard.getDataElement();
			ProcessConstants.DataElementProperty[] changedProps = dataElementWizard.getChangedProperties();

			// The report collects the reasons why isPossible rejects a change, localised for the
			// active agent.
			CheckReport checkReport = getCheckReport(template, instance);
			String transactionLabel = String.format("Change Data Element '%s'", newDataElement.getName());

			// perform the operation
			if (instance != null && UpdateDataElement.isPossible(instance, newDataElement, checkReport, changedProps))
			{
				// StartTransaction and EndTransaction bracket the update, so it is recorded as one
				// change with transactionLabel.
				StartTransaction.performOperation(instance, updateManager);
				UpdateDataElement.performOperation(session, instance, newDataElement, updateManager, changedProps);
				EndTransaction.performOperation(instance, updateManager, transactionLabel);
			}
			else if (template != null && UpdateDataElement.isPossible(template, newDataElement, checkReport, changedProps))
			{
				StartTransaction.performOperation(template, updateManager);
				UpdateDataElement.performOperation(session, template, newDataElement, updateManager, changedProps);
				EndTransaction.performOperation(template, updateManager, transactionLabel);
			}
		}
	}

	/**
	 * Opens this wizard to create a new <tt>DataElement</tt>; uses given <tt>ChangeableInstance</tt> or <tt>Template</tt>
	 * for wizard-execution and <tt>UpdateManager</tt> for the ChangeOperation.
	 * 
	 * @param parentShell
	 *            The parent shell to be used by the newly created dialog.
	 * @param template
	 *            The template to apply to. Either an instance or a template must be provided. Leave the other one out.
	 * @param instance
	 *            The instance to apply to. Either an instance or a template must be provided. Leave the other one out.
	 * @param updateManager
	 *            The update manager to create the ChangeOperations
	 * @param session
	 *            The session to create the new <tt>DataElement</tt>.
	 * @return The new Data Element, or null if no Data Element was created.
	 */
	public static DataElement openForNew(Shell parentShell, ChangeableTemplate template, ChangeableInstance instance, UpdateManager updateManager, SessionToken session)
	{
		if (instance == null && template == null || instance != null && template != null)
			throw new IllegalArgumentException("Either an instance xor a template must be provided!");

		DataElement newDataElement = null;

		// This wizard is bound to neither template nor instance, so every property is editable on
		// the page. The target is checked only afterwards by InsertDataElement.isPossible.
		DataElementWizard dataElementWizard = new DataElementWizard();

		WizardDialog wizardDialog = new WizardDialog(parentShell, dataElementWizard);
		if (wizardDialog.open() == Window.OK)
		{
			DataElement tempDataElement = dataElementWizard.getDataElement();

			CheckReport checkReport = getCheckReport(template, instance);
			String transactionLabel = String.format("Adding Data Element '%s'", tempDataElement.getName());

			// perform the operation
			if (instance != null && InsertDataElement.isPossible(instance, tempDataElement, checkReport))
			{
				StartTransaction.performOperation(instance, updateManager);
				// Returns the inserted element, which is returned instead of tempDataElement.
				newDataElement = InsertDataElement.performOperation(session, instance, tempDataElement, updateManager);
				EndTransaction.performOperation(instance, updateManager, transactionLabel);
			}
			else if (template != null && InsertDataElement.isPossible(template, tempDataElement, checkReport))
			{
				StartTransaction.performOperation(template, updateManager);
				newDataElement = InsertDataElement.performOperation(session, template, tempDataElement, updateManager);
				EndTransaction.performOperation(template, updateManager, transactionLabel);
			}
		}
		// Null if the wizard was cancelled or the insert was not possible.
		return newDataElement;
	}

	private static LocalisedCheckReport getCheckReport(ChangeableTemplate template, ChangeableInstance instance)
	{
		// The report's base URI identifies the instance or template, built with the host name
		// "localhost".
		URI base = null;
		if (instance != null)
			base = ProcessElementIdentifierTools.getInstanceIdentifier("localhost", instance);
		else
			base = ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost");

		ModellingClientService mcService = Activator.getDefault().getModellingClientService();
		LocalisationFactory locFac = mcService.getLocalisationFactory();
		Locale locale = mcService.getActiveAgent().getLocale();

		// The messages are localised for the active agent's locale only.
		return new LocalisedCheckReport(base, locFac, new Locale[] { locale });
	}
}
