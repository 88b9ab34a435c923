/*
 * Drives a two-page wizard that turns a Template into a TemplateTimeModel and opens the result in
 * the CSTNU editor. On Finish, both pages write their settings into one new Configuration on the
 * UI thread, and the main page's time model type picks the factory. The factory then runs in a
 * forked, non-cancelable operation. Any failure is shown in an error dialog and keeps the wizard
 * open. The editor is opened later on the UI thread through Display.asyncExec.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.wizards;

import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.timemodel.TemplateTimeModel;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.model.timemodel.tcn.cstnImpl.CSTNTimeModelFactory;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.CSTNUTimeModelFactory;
import de.bellero.adept2.ui.processvisualisation.preferences.TimeModelPreferences.TimeModelType;
import de.tortero.dbis.bellero.time.ui.cstnueditor.EclipseTools;
import de.tortero.dbis.bellero.time.ui.cstnueditor.editorinputs.TemplateTimeModelEditorInput;
import de.tortero.dbis.bellero.time.ui.cstnueditor.editors.CSTNUEditor;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;

/**
 * Wizard that transforms a template into a time model of the selected type and opens it in the CSTNU editor.
 */
public class AdvancedTransformationWizard extends Wizard
{
    /**
     * The main page that supplies the time model type and the timing values. It is set in
     * addPages, so it is null until the framework calls that method.
     */
    private AdvancedTransformationWizardPage basePage;
    private Template template;
    private AdvancedTransformationAdvancedWizardPage advancedPage;

    public AdvancedTransformationWizard(Template template)
    {
        this.template = template;

        // Without a progress monitor part, the getContainer().run call in performFinish would have
        // no progress area to report to.
        setNeedsProgressMonitor(true);
    }

    @Override
    public void addPages()
    {
        // The page order sets the Next sequence: type and timing values first, then the event
        // options.
        basePage = new AdvancedTransformationWizardPage();
        addPage(basePage);

        advancedPage = new AdvancedTransformationAdvancedWizardPage();
        addPage(advancedPage);
    }

    /**
     * This method is called when 'Finish' button is pressed in the wizard. We will create an operation and run it using wizard as execution context.
     */
    @Override
    public boolean performFinish()
    {
        // A new configuration is built on each Finish, so values from an earlier attempt don't
        // carry over.
        final Configuration configuration = new BaseConfiguration();

        // The type and the page values are read here, on the UI thread, because SWT widgets can't
        // be read from the forked worker thread below.
        final TimeModelType type = basePage.getTimeModelType();

        basePage.getConfiguration(configuration);
        // The advanced page writes second; its keys differ from the main page's keys, so neither
        // page overwrites the other.
        advancedPage.getConfiguration(configuration);

        IRunnableWithProgress op = new IRunnableWithProgress()
        {

            public void run(IProgressMonitor monitor) throws InvocationTargetException
            {
                try
                {

                    // Runs on the worker thread, because fork is true below. A RuntimeException
                    // thrown here reaches the InvocationTargetException handler below through the
                    // JFace modal context.
                    final TemplateTimeModel templateTimeModel = createTimeModelForTemplate(type, configuration, template);

                    final IEditorInput editorInput = new TemplateTimeModelEditorInput(template.getName(), templateTimeModel);
                    // Opening an editor touches the workbench UI, so it is posted to the display
                    // thread. The call returns at once, and the editor opens after the operation
                    // ends.
                    Display.getDefault().asyncExec(new Runnable()
                    {

                        public void run()
                        {
                            EclipseTools.openEditor(CSTNUEditor.ID, editorInput);
                        }
                    });

                }
                finally
                {
                    // Runs even when the transformation throws, so the progress part is always
                    // reset.
                    monitor.done();
                }
            }
        };
        try
        {
            // fork=true runs the operation off the UI thread, and cancelable=false means the user
            // can't stop it.
            getContainer().run(true, false, op);
        }
        catch (InterruptedException e)
        {
            return false;
        }
        catch (InvocationTargetException e)
        {
            // The exception's message is shown, not the wrapper's, because the wrapper only
            // carries the cause.
            Throwable realException = e.getTargetException();
            MessageDialog.openError(getShell(), "Error", realException.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Two-step build: the factory first wraps the template as a TemporalTemplate, then derives the
     * time model from that wrapper.
     */
    private TemplateTimeModel createTimeModelForTemplate(TimeModelType timeModelType, Configuration configuration, Template template)
    {
        TimeModelFactory timeModelFactory = createTimeModelFactory(timeModelType, configuration);
        TemporalTemplate temporalTemplate = timeModelFactory.createTemporalTemplate(template);
        TemplateTimeModel timeModel = timeModelFactory.createTimeModelForTemplate(temporalTemplate);
        return timeModel;
    }

    /**
     * The CSTNU branches write TCNTransformation.AdvancedActivityTransformation with setProperty
     * before building the factory, so the factory sees the value. Example: CSTNU gives 0 and
     * CSTNU_EXTENDED gives 1. The CSTN branch leaves the key unset.
     */
    public TimeModelFactory createTimeModelFactory(TimeModelType type, Configuration configuration)
    {
        TimeModelFactory timeModelFactory = null;
        switch (type)
        {
            case CSTN:
                timeModelFactory = new CSTNTimeModelFactory(configuration);
                break;
            case CSTNU:
                // 0: simple activity transformation
                configuration.setProperty("TCNTransformation.AdvancedActivityTransformation", 0);
                timeModelFactory = new CSTNUTimeModelFactory(configuration);
                break;
            // Any type not listed above also falls through to the extended CSTNU transformation.
            case CSTNU_EXTENDED:
            default:
                // 1: advanced activity transformation
                configuration.setProperty("TCNTransformation.AdvancedActivityTransformation", 1);
                timeModelFactory = new CSTNUTimeModelFactory(configuration);
                break;
        }
        return timeModelFactory;
    }

    @Override
    public boolean canFinish()
    {
        return super.canFinish();
    }

}
