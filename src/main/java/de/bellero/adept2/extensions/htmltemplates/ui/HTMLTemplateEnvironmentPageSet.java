/*
 * Builds a plug-and-play wizard for an activity driven by an HTML form template: a page with a
 * single button, then a generic activity configuration page. Choosing an HTML file records its
 * name in the activity configuration, can embed the whole file as Base64 under the key "Form", and
 * parses the file for input and output parameters. The activity's READ parameters are then synced
 * to the form's inputs and its WRITE parameters to its outputs. Missing or retyped parameters are
 * recreated, and parameters the form no longer names are removed.
 */
package de.bellero.adept2.extensions.htmltemplates.ui;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.extensions.htmltemplates.HTMLTemplateTools;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.GenericActivityConfigurationPage;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

public class HTMLTemplateEnvironmentPageSet extends ExecutableComponentWizard
{

    boolean pagesAdded = false;


    /**
     * The HTML page is added before the generic configuration page, so it is shown first; the
     * generic page receives the same data object.
     */
    @Override
    public void init( ActivityPnPWizardData data )
    {
        super.init(data);
        addPage(new HTMLTemplateEnvironmentPage());
        addPage(new GenericActivityConfigurationPage(data, null, getLocale()));
    }

    /**
     * Declared as an inner, non-static class so that createControl can call the enclosing wizard's
     * getData.
     */
    public class HTMLTemplateEnvironmentPage extends WizardPage
    {

        protected HTMLTemplateEnvironmentPage()
        {
            super("HTMLTemplateEnvironmentPage");
            setTitle("HTML Template");
            setDescription("Set the HTML form template.");
        }

        @Override
        public void createControl( Composite parent )
        {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayout(new GridLayout(1, false));
            // The data object is fetched once, when the control is built, and handed to the
            // listener, which changes it on every file selection.
            ActivityPnPWizardData data = getData();
            Button btnSetTemplate = new Button(composite, SWT.PUSH);
            btnSetTemplate.setText("Choose HTML file ...");
            btnSetTemplate.addSelectionListener(new SelectHTMLListener(btnSetTemplate, data));
            setControl(composite);
        }

        private final class SelectHTMLListener extends SelectionAdapter
        {

            /**
             * The button is kept only to supply the parent shell for the file and question
             * dialogs.
             */
            private final Button	   btnSetTemplate;
            private final ActivityPnPWizardData data;



            SelectHTMLListener( Button btnSetTemplate, ActivityPnPWizardData data )
            {
                this.btnSetTemplate = btnSetTemplate;
                this.data = data;
            }



            @Override
            public void widgetSelected( SelectionEvent e )
            {
                FileDialog fileDialog = new FileDialog(btnSetTemplate.getShell(), SWT.OPEN);
                String fileName = fileDialog.open();
                // FileDialog.open returns null when the user cancels, in which case the
                // configuration and parameters stay untouched.
                if (fileName != null)
                {
                    boolean storeInTemplate = MessageDialog.openQuestion(btnSetTemplate.getShell(), "Store in activity?",
                        "Store the form within the activity? If not, the HTML file is expected to be in the data directory of the HTML template environment");
                    // Only the base name is stored, so a choice of /forms/order.html stores
                    // order.html; this runs whether or not the form is embedded, so the file can
                    // also be looked up in the data directory.
                    data.getConfiguration().setString("FormFile", new File(fileName).getName());
                    try
                    {
                        // The file is read and encoded even when it is not embedded, because the
                        // parameters are parsed from its content below.
                        String formBase64 = Base64.encodeFromFile(fileName);
                        if (storeInTemplate)
                        {
                            data.getConfiguration().setString("Form", formBase64);
                        }
                        else
                        {
                            // Removing the key drops a form embedded by an earlier selection, so
                            // it cannot go stale.
                            data.getConfiguration().remove("Form");
                        }
                        // Decoding back to text uses the platform default charset.
                        String form = new String(Base64.decode(formBase64));
                        Map<String, AdeptDataType> outParams = HTMLTemplateTools.parseOutputParameters(form);
                        Map<String, AdeptDataType> inParams = HTMLTemplateTools.parseInputParameters(form);

                        // Output fields become WRITE parameters and input fields become READ
                        // parameters, each created or retyped as needed.
                        for( Entry<String, AdeptDataType> entry : outParams.entrySet() )
                        {
                            fixParameterInData(data, entry, AccessType.WRITE);
                        }
                        for( Entry<String, AdeptDataType> entry : inParams.entrySet() )
                        {
                            fixParameterInData(data, entry, AccessType.READ);
                        }

                        // Pruning pass: names are collected first and removed in a second loop, so
                        // nothing is removed while iterating the parameters returned by data.
                        Set<String> toBeRemoved = new HashSet<String>();
                        for( ProcessModelParameter p : data.getParameters(AccessType.READ) )
                        {
                            if (!inParams.containsKey(p.getName()))
                            {
                                toBeRemoved.add(p.getName());
                            }
                        }
                        for( String name : toBeRemoved )
                        {
                            data.removeParameter(name, AccessType.READ);
                        }
                        // The set is cleared before reuse so names gathered in the READ pass are
                        // not removed from the WRITE parameters.
                        toBeRemoved.clear();
                        for( ProcessModelParameter p : data.getParameters(AccessType.WRITE) )
                        {
                            if (!outParams.containsKey(p.getName()))
                            {
                                toBeRemoved.add(p.getName());
                            }
                        }
                        for( String name : toBeRemoved )
                        {
                            data.removeParameter(name, AccessType.WRITE);
                        }


                    } catch (IOException ioe)
                    {
                        // The IOException is wrapped unchecked because widgetSelected cannot throw
                        // checked exceptions; by this point FormFile has already been set.
                        String msg = "There have been problems with encoding file '%s' as Base64.";
                        throw new RuntimeException(String.format(msg, fileName), ioe);
                    }
                }
            }



            /**
             * Ensures the parameter exists with the data type found in the form,
             * recreating it if it is missing or has a different data type.
             */
            private void fixParameterInData( ActivityPnPWizardData data, Entry<String, AdeptDataType> entry, AccessType accesType )
            {
                // If the parameter exists with the same data type, neither branch runs and it is
                // left as is. The old reference is still held after removal so its properties can
                // be copied into the replacement.
                ProcessModelParameter parameter = data.getParameter(entry.getKey(), accesType);
                if (parameter != null && parameter.getDataType() != entry.getValue())
                {
                    data.removeParameter(entry.getKey(), accesType);
                }
                if (parameter == null || parameter.getDataType() != entry.getValue())
                {
                    ProcessModelFactory pmf;
                    // Failing to obtain the factory is rethrown unchecked, leaving the old
                    // parameter removed if it had a different type.
                    try
                    {
                        pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory("FIXME");
                    } catch (ServiceNotKnownException e)
                    {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                    // A replacement keeps the old parameter's identifier, optional flag,
                    // description and configuration; a brand-new one gets the universal
                    // identifier, is not optional, and has an empty description and no
                    // configuration.
                    UUID identifierID = parameter != null ? parameter.getIdentifierID() : ProcessConstants.UNIVERSAL_IDENTIFIER_ID;
                    boolean optional = parameter != null ? parameter.isOptional() : false;
                    String pDescription = parameter != null ? parameter.getDescription() : "";
                    ActivityConfiguration pconf = parameter == null ? null : parameter.getConfiguration();
                    // The form fixes only the name and data type; the remaining arguments are
                    // passed as constant null or false values.
                    ProcessModelParameter p = pmf.createProcessModelParameter(entry.getKey(), pDescription, entry.getValue(), null,
                        identifierID, optional, false, false, null, pconf, null, null);

                    data.addParameter(p, accesType);
                }
            }
        }
    }

}
