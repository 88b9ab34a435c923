/*
 * Base dialog for adding or editing one process model parameter. Subclasses supply the widgets and
 * move values between them and the protected fields through updateFromValues and commitToValues.
 * createParameter seeds the fields from defaults and an optional parameter template, while
 * editParameter copies them from an existing parameter. Both then call create, updateFromValues
 * and open in that order and return result, which only okPressed assigns. okPressed checks the
 * name, its uniqueness per access type, the user-defined type name and the configuration keys,
 * then builds the parameter through the modelling client's process model factory.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.EBPPnPWizardData;

import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public abstract class ParameterConfigurationDialog extends Dialog
{

    /**
     * Working values of the parameter being built. They are filled by createParameter or
     * editParameter and overwritten from the widgets by commitToValues before okPressed validates
     * them.
     */
    protected String name;
    protected String description;
    protected ProcessConstants.AdeptDataType dataType;
    protected String udtName;
    protected UUID identifierID;
    protected boolean isOptional;
    protected boolean isVirtual;
    protected boolean isFailure;
    protected String defaultValue;
    protected DefaultChangeableActivityConfiguration parameterConfiguration;

    /**
     * Wizard data used to look up existing parameters when checking that the name is unique.
     */
    protected EBPPnPWizardData data;
    protected ActivityConstants.AccessType accessType;
    /**
     * Non-null only in edit mode; it lets an unchanged name pass the uniqueness check and becomes
     * the plugin data source.
     */
    protected ProcessModelParameter editedParameter;
    /**
     * Non-null only when creating from a template; it supplies the plugin data and receives the
     * "fromParameterTemplate" marker.
     */
    protected ATParameterTemplate parameterTemplate;

    protected ProcessModelParameter result;

    protected ParameterConfigurationDialog(Shell parentShell, EBPPnPWizardData data, ActivityConstants.AccessType accessType)
    {
        super(parentShell);
        this.data = data;
        this.accessType = accessType;

        // RESIZE is added to the default style here, before create() builds the shell, so the
        // style takes effect.
        int shellStyle = getShellStyle();
        shellStyle |= SWT.RESIZE;
        setShellStyle(shellStyle);
    }

    @Override
    protected void configureShell(Shell newShell)
    {
        newShell.setText("Add/Edit Parameter");
        super.configureShell(newShell);
    }

    @Override
    protected void okPressed()
    {
        // Widget values are copied into the fields first, because every check below reads the
        // fields.
        commitToValues();

        // Cleared first, so after a rejected OK the result stays null if the user then cancels.
        result = null;
        // Only an exactly empty name is rejected; a name made of spaces passes. commitToValues
        // must leave name non-null.
        if (name.equals(""))
        {
            String msg = "You have to enter a name for the parameter!";
            MessageDialog.openError(getShell(), getShell().getText(), msg);
            return;
        }
        // The name passes when it equals the edited parameter's name or no parameter with the same
        // access type has it. For example, renaming input "a" to an existing input "b" falls
        // through to the duplicate error at the end.
        if ((editedParameter != null && name.equals(editedParameter.getName())) || data.getParameter(name, accessType) == null)
        {
            // Only USERDEFINED needs a type name; other data types accept an empty udtName.
            if (dataType == ProcessConstants.AdeptDataType.USERDEFINED && (udtName == null || udtName.equals("")))
            {
                String msg = "Please enter a type name for the userdefined type!";
                MessageDialog.openError(getShell(), getShell().getText(), msg);
                return;
            }
            // An empty string among the configuration's entries blocks OK until it is filled in or
            // removed.
            if (parameterConfiguration.getAllEntries().contains(""))
            {
                String msg = "Please enter a key for the configuration or remove the entry!";
                MessageDialog.openError(getShell(), getShell().getText(), msg);
                return;
            }

            // This local shadows the wizard-data field. It is the plugin data source passed to the
            // factory: the edited parameter, otherwise the template, otherwise null.
            PluginDataContainer data = null;
            Map<String, String> userAttributes = null;
            if (editedParameter != null)
            {
                data = editedParameter;
                userAttributes = editedParameter.getUserAttributes();
            }
            else if (parameterTemplate != null)
            {
                data = parameterTemplate;
                userAttributes = parameterTemplate.getUserAttributes();
                // The marker goes into the map returned by the template's getUserAttributes, and
                // that same map is passed to the factory.
                userAttributes.put("fromParameterTemplate", parameterTemplate.getTemplateName());
            }

            result = Activator.getDefault().getModellingClientService().getProcessModelFactory()
                .createProcessModelParameter(name, description, dataType, udtName, identifierID, isOptional, isVirtual, isFailure,
                    defaultValue, parameterConfiguration, data, userAttributes);
            // Reached only when every check passed; the superclass then closes the dialog with the
            // OK return code.
            super.okPressed();
            return;
        }
        // Reached when the name is already used by another parameter with the same access type.
        String msg = "A parameter with the name '%s' already exists!";
        msg = String.format(msg, name);
        MessageDialog.openError(getShell(), getShell().getText(), msg);
    }

    /**
     * Opens the dialog for a new parameter and returns result once open returns, which is null
     * unless OK passed validation.
     */
    public ProcessModelParameter createParameter(ATParameterTemplate template)
    {
        editedParameter = null;
        this.parameterTemplate = template;
        initDefaultValues();
        // A null template keeps every default. Otherwise only non-null template attributes
        // override them; for example, a template with only a name keeps the STRING type and the
        // universal identifier.
        if (template != null)
        {
            if (template.getName() != null)
            {
                name = template.getName();
            }
            if (template.getDescription() != null)
            {
                description = template.getDescription();
            }
            if (template.getDataType() != null)
            {
                dataType = template.getDataType();
            }
            if (template.getUDTName() != null)
            {
                udtName = template.getUDTName();
            }
            if (template.getIdentifierID() != null)
            {
                identifierID = template.getIdentifierID();
            }
            if (template.isOptional() != null)
            {
                isOptional = template.isOptional();
            }
            if (template.isVirtual() != null)
            {
                isVirtual = template.isVirtual();
            }
            if (template.isFailure() != null)
            {
                isFailure = template.isFailure();
            }
            if (template.getDefaultValue() != null)
            {
                defaultValue = template.getDefaultValue();
            }
            parameterConfiguration = new DefaultChangeableActivityConfiguration(template.getConfiguration());
        }

        // create() builds the widgets so that updateFromValues can fill them before open() shows
        // the dialog.
        create();
        updateFromValues();
        open();
        return result;
    }

    /**
     * Copies every attribute from the parameter unconditionally, so param must be non-null.
     */
    public ProcessModelParameter editParameter(ProcessModelParameter param)
    {
        editedParameter = param;
        parameterTemplate = null;
        name = param.getName();
        description = param.getDescription();
        dataType = param.getDataType();
        udtName = param.getUDTName();
        identifierID = param.getIdentifierID();
        isOptional = param.isOptional();
        isVirtual = param.isVirtual();
        isFailure = param.isFailure();
        defaultValue = param.getDefaultValue();
        parameterConfiguration = new DefaultChangeableActivityConfiguration(param.getConfiguration());
        create();
        updateFromValues();
        open();
        return result;
    }

    /**
     * Starting values for a new parameter: empty name and description, STRING type, universal
     * identifier, all flags false, no default value and an empty configuration.
     */
    protected void initDefaultValues()
    {
        name = "";
        description = "";
        dataType = ProcessConstants.AdeptDataType.STRING;
        udtName = "";
        identifierID = ProcessConstants.UNIVERSAL_IDENTIFIER_ID;
        isOptional = false;
        isVirtual = false;
        isFailure = false;
        defaultValue = null;
        parameterConfiguration = new DefaultChangeableActivityConfiguration();
    }

    /**
     * Must push every field into its widget; called after create() and before open().
     */
    protected abstract void updateFromValues();

    /**
     * Must copy the widget values back into the fields; okPressed calls it before any check.
     */
    protected abstract void commitToValues();
}
