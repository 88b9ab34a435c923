/*
 * A dialog that edits one parameter's name, description, data type, user-defined type name,
 * identifier, optional and virtual flags and activity configuration, working on fields it inherits
 * (name, dataType, identifierID, parameterTemplate, editedParameter, data and others).
 * createDialogArea builds the basic, misc and configuration areas in that order. updateFromValues
 * copies the inherited field values into the widgets, and commitToValues copies the widget state
 * back. Both skip any widget that is still null, so they can run before or after the controls
 * exist. The activity configuration editor gets its description from the parameter template, the
 * parameter it originates from, or the first matching default template.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfigurationDescription;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.ui.dialogues.SelectIdentifierDialogue;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.EBPPnPWizardData;
import de.bellero.adept2.util.UnknownEntityException;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog to edit a parameter. This includes:
 * <ul>
 * <li>Name of the parameter
 * <li>Description of the parameter
 * <li>Data type of the parameter
 * <li>User defined data type (UDT) of the parameter
 * <li>Logical identifier
 * <li>Optional
 * <li>Virtual
 * <li>Activity configuration
 * </ul>
 * 
 */
public class DefaultParameterConfigurationDialog extends ParameterConfigurationDialog
{
    /**
     * Edits the name; its modify listener enables OK only while the text is non-empty.
     */
    protected Text nameInput;
    protected Text descriptionInput;
    /**
     * Holds the AdeptDataType constants themselves, so a selection's first element is the enum
     * value.
     */
    protected ComboViewer dataTypeInput;
    /**
     * Enabled together with its label only while USERDEFINED is selected in dataTypeInput.
     */
    protected Text udtNameInput;
    /**
     * Read-only and showing the identifier's name, while the inherited identifierID holds its ID.
     */
    protected Text identifierText;
    /**
     * The "..." button that opens the identifier selection dialogue.
     */
    protected Button identifierInput;
    protected Button isOptionalInput;
    protected Button isVirtualInput;
    /**
     * Table editing the parameter configuration, with columns "Name" and "Value", sorted with
     * collator.
     */
    protected ConfigurationEditingTable activityConfigEditor;
    
    /** The Collator for the activity configuration editor. */
    protected final Collator collator;

    /**
     * The collator is kept for the configuration table, which is created later in
     * createParameterConfigurationInputArea.
     */
    public DefaultParameterConfigurationDialog(Shell parent, EBPPnPWizardData data, AccessType accessType, Collator collator)
    {
        super(parent, data, accessType);
        this.collator = collator;
    }

    protected Control createDialogArea(Composite parent)
    {
        Composite dialogArea = new Composite(parent, SWT.NONE);
        // Asks for a width of 400 horizontal dialog units; -1 leaves the height to the default
        // computed size.
        GridDataFactory.fillDefaults().hint(convertHorizontalDLUsToPixels(400), -1).grab(true, true).applyTo(dialogArea);

        GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).applyTo(dialogArea);

        createBasicInputArea(dialogArea);
        createMiscInputArea(dialogArea);

        // The configuration area fills its cell but does not grab extra space, unlike dialogArea
        // itself.
        Composite actTypeConfInputArea = createParameterConfigurationInputArea(dialogArea);
        GridDataFactory.fillDefaults().applyTo(actTypeConfInputArea);

        return dialogArea;
    }

    protected Composite createBasicInputArea(Composite parent)
    {
        Composite basicInputArea = new Composite(parent, SWT.NONE);

        // three columns
        GridLayoutFactory.fillDefaults().numColumns(3).applyTo(basicInputArea);
        // Columns are used as label plus a text spanning two cells, or, for the identifier row,
        // label, read-only text and button.
        GridDataFactory.fillDefaults().grab(true, false).applyTo(basicInputArea);

        createNameInput(basicInputArea);
        createDescriptionInput(basicInputArea);
        createDataTypeInput(basicInputArea);

        return basicInputArea;
    }

    protected void createNameInput(Composite parent)
    {
        new Label(parent, SWT.NONE).setText("Name:");

        nameInput = new Text(parent, SWT.BORDER);
        GridDataFactory.fillDefaults().span(2, 1).applyTo(nameInput);

        nameInput.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                Text text = (Text) e.getSource();
                // This also fires when updateFromValues sets the name, so an empty initial name
                // starts with OK disabled.
                if (text.getText().length() > 0)
                {
                    getButton(IDialogConstants.OK_ID).setEnabled(true);
                }
                else
                {
                    getButton(IDialogConstants.OK_ID).setEnabled(false);
                }
            }
        });
    }

    protected void createDescriptionInput(Composite parent)
    {
        new Label(parent, SWT.NONE).setText("Description:");

        descriptionInput = new Text(parent, SWT.BORDER);
        GridDataFactory.fillDefaults().span(2, 1).applyTo(descriptionInput);
    }

    protected void createDataTypeInput(Composite parent)
    {
        new Label(parent, SWT.NONE).setText("Data type:");

        dataTypeInput = new ComboViewer(parent, SWT.BORDER | SWT.READ_ONLY);
        
        GridDataFactory.fillDefaults().span(2, 1).applyTo(dataTypeInput.getControl());

        // Every AdeptDataType constant is offered.
        dataTypeInput.add(AdeptDataType.values());
        // Setting the visible count to the item count shows the whole list at once, without
        // scrolling.
        dataTypeInput.getCombo().setVisibleItemCount(dataTypeInput.getCombo().getItemCount());
        
        final Label udtLabelInput = new Label(parent, SWT.NONE);
        udtLabelInput.setText("User defined type:");

        udtNameInput = new Text(parent, SWT.BORDER);
        GridDataFactory.fillDefaults().span(2, 1).applyTo(udtNameInput);
        // The UDT controls start disabled; the selection listener below turns them on for
        // USERDEFINED.
        udtNameInput.setEnabled(false);
        udtLabelInput.setEnabled(false);

        dataTypeInput.addSelectionChangedListener(new ISelectionChangedListener()
        {
            public void selectionChanged(SelectionChangedEvent event)
            {
                // enable/disable UDT name input control
                Object selection = ((IStructuredSelection) event.getSelection()).getFirstElement();
                // Any other type, or no selection, disables the UDT input; its text is kept and
                // only dropped later by commitToValues.
                boolean enableUDT = selection != null && selection == AdeptDataType.USERDEFINED;
                udtLabelInput.setEnabled(enableUDT);
                udtNameInput.setEnabled(enableUDT);
            }
        });

        new Label(parent, SWT.NONE).setText("Identifier:");

        identifierText = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(identifierText);

        identifierInput = new Button(parent, SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.END, SWT.FILL).applyTo(identifierInput);
        identifierInput.setText("...");
        identifierInput.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Loads the latest identifiers from the activity repository each time the button
                // is pressed.
                ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
                SessionToken session = amService.getSessionToken();
                Collection<Identifier> identifiers = amService.getActivityRepository().getIdentifierManager()
                        .getLatestIdentifiers(amService.getSessionToken(), true);
                // The current identifierID is handed to the selection dialogue along with the
                // loaded identifiers.
                SelectIdentifierDialogue dia = new SelectIdentifierDialogue(session, getShell(), Activator.getDefault()
                        .getPluginID(), identifiers, amService.getFilterFactory(), identifierID, false, null);

                // On OK both the ID and the displayed name are replaced; on cancel the previous
                // identifier stays.
                if (dia.open() == Dialog.OK)
                {
                    identifierID = dia.getIdentifier().getID();
                    identifierText.setText(dia.getIdentifier().getName());
                }
            }
        });
    }

    protected Composite createMiscInputArea(Composite parent)
    {
        Composite miscInputArea = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(miscInputArea);

        createOptionalInput(miscInputArea);
        createVirtualInput(miscInputArea);

        return miscInputArea;
    }

    protected void createOptionalInput(Composite parent)
    {
        isOptionalInput = new Button(parent, SWT.CHECK);
        isOptionalInput.setText("Optional");
        isOptionalInput.setToolTipText("If an input parameter is optional the process step uses the input data if it is available, but can also handle null values. An optional output parameter may be written by a process step, the step is not required to do.");
    }

    protected void createVirtualInput(Composite parent)
    {
        isVirtualInput = new Button(parent, SWT.CHECK);
        isVirtualInput.setText("Virtual");
        isVirtualInput.setToolTipText("If a parameter is virtual, the data of this parameter is not part of the data flow of the process, ie. the parameter does not read or write data from or to the process. Virtual parameters are used to model data flows which use e.g. data bases or other backends not controlled by the process management system but require process steps to be executedin a distinct order.");
    }

    protected Composite createParameterConfigurationInputArea(Composite parent)
    {
        Composite area = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(area);
        
        Label atcLabel = new Label(area, SWT.NONE);
        atcLabel.setText("Activity configuration:");

        // The two true flags are passed through to ConfigurationEditingTable as they stand.
        activityConfigEditor = new ConfigurationEditingTable(area, "Name", "Value", true,
        true, collator);
        
        GridDataFactory.fillDefaults().grab(true, false).applyTo(activityConfigEditor.getToplevelControl());
        
        // Resolves the description in this order: the parameter template's own; else, for an
        // edited parameter with an activity template, either the parameter named by its
        // "fromParameter" attribute or the first parameter template found by name; else an empty
        // default.
        Object configDesc = null;
        if (parameterTemplate != null)
        {
            configDesc = parameterTemplate.getConfigurationDescription();
        }
        else if (editedParameter != null && data.getActivityTemplate() != null)
        {
            List<String> templateNames = getDefaultParameterTemplateOrigins();
            String paramOrigin = editedParameter.getUserAttributeValue("fromParameter");
            // Without a "fromParameter" attribute the description comes from a parameter template;
            // with one, from the activity template's parameter of that name and the current access
            // type.
            if (paramOrigin == null)
            {
                String paramTemplateOrigin = editedParameter.getUserAttributeValue("fromParameterTemplate");
                if (paramTemplateOrigin != null)
                {
                    // Inserting at index 0 makes an explicit "fromParameterTemplate" origin win
                    // over every default name.
                    templateNames.add(0, paramTemplateOrigin);
                }
                ATParameterTemplate template = null;
                // Stops at the first name the activity template knows; if none matches, template
                // stays null.
                for (String paramTemplateName: templateNames)
                {
                    template = data.getActivityTemplate().getParameterTemplates().get(paramTemplateName);
                    if (template != null)
                    {
                        break;
                    }
                }
                if (template != null)
                {
                    configDesc = template.getConfigurationDescription();
                }
            }
            else
            {
                ATParameter parameter = data.getActivityTemplate().getParameter(paramOrigin, accessType);
                if (parameter != null)
                {
                    configDesc = parameter.getConfigurationDescription();
                }
            }
        }

        // An empty DefaultConfigurationDescription stands in when no source provided one.
        if (configDesc == null)
        {
            configDesc = new DefaultConfigurationDescription();
        }
        
        // The description reaches the editor only when an activity template exists, so a
        // parameterTemplate's description is not applied without one.
        if (data.getActivityTemplate() != null)
        {
            activityConfigEditor.setConfigurationDescription((ConfigurationDescription)configDesc);
        }

        return area;
    }

    /**
     * Builds candidate template names from most to least specific.
     */
    private List<String> getDefaultParameterTemplateOrigins()
    {
        List<String> result = new ArrayList<String>(4);
        // Only READ maps to "Input"; every other access type maps to "Output".
        String accessType = this.accessType == AccessType.READ ? "Input" : "Output";
        // dataType must be set here, since calling toString on null throws a NullPointerException.
        String dataType = this.dataType.toString();
        // For READ, the order is Default.Input.T, Default.Input, Default.T, Default, where T is
        // dataType's toString text.
        result.add(String.format("Default.%s.%s", accessType, dataType));
        result.add(String.format("Default.%s", accessType));
        result.add(String.format("Default.%s", dataType));
        result.add("Default");
        return result;
    }

    @Override
    protected void updateFromValues()
    {
        // A null check guards each widget, so the method may run before the controls are created.
        if (nameInput != null)
        {
            nameInput.setText(name);
        }

        if (descriptionInput != null)
        {
            descriptionInput.setText(description);
        }

        if (dataTypeInput != null)
        {
            // Selecting the type also fires the selection listener, which enables or disables the
            // UDT controls to match.
            dataTypeInput.setSelection(new StructuredSelection(dataType));
            // A null udtName is shown as an empty field.
            udtNameInput.setText(udtName == null ? "" : udtName);
            String identifierName;
            try
            {
                ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
                // Looks up the identifier's current name in the repository.
                identifierName = amService.getActivityRepository().getIdentifierManager()
                        .getLatestIdentifier(amService.getSessionToken(), identifierID).getName();
            }
            catch (UnknownEntityException e)
            {
                // An identifier the repository does not know is shown by its ID's string form.
                identifierName = identifierID.toString();
            }
            identifierText.setText(identifierName);
        }

        if (isOptionalInput != null)
        {
            isOptionalInput.setSelection(isOptional);
        }

        if (isVirtualInput != null)
        {
            isVirtualInput.setSelection(isVirtual);
        }

        if (activityConfigEditor != null)
        {
            // The editor is given the inherited parameterConfiguration object to edit.
            activityConfigEditor.setConfiguration(parameterConfiguration);
        }
    }

    @Override
    protected void commitToValues()
    {
        if (nameInput != null)
        {
            name = nameInput.getText();
        }

        if (descriptionInput != null)
        {
            description = descriptionInput.getText();
        }

        if (dataTypeInput != null)
        {
            // If nothing is selected, getFirstElement returns null and dataType becomes null.
            dataType =
                    (AdeptDataType) ((IStructuredSelection) dataTypeInput.getSelection()).getFirstElement();
            // The UDT name is stored only for USERDEFINED; for any other type it is cleared, so
            // text left in the disabled field is discarded.
            if (dataType == AdeptDataType.USERDEFINED)
            {
                udtName = udtNameInput.getText();
            }
            else
            {
                udtName = null;
            }
        }

        if (isOptionalInput != null)
        {
            isOptional = isOptionalInput.getSelection();
        }

        if (isVirtualInput != null)
        {
            isVirtual = isVirtualInput.getSelection();
        }

        if (activityConfigEditor != null)
        {
            // Unlike the other blocks, no field is reassigned; pending table edits are committed
            // through the table itself.
            activityConfigEditor.commitEdits();
        }
    }

}
