package de.bellero.adept2.extensions.generatedforms;

import de.bellero.adept2.extensions.testexecutionenvironment.AbstractFormGenerator;
import de.bellero.adept2.extensions.testexecutionenvironment.InputParameterController;
import de.bellero.adept2.extensions.testexecutionenvironment.OutputParameterController;
import de.bellero.adept2.extensions.testexecutionenvironment.ParameterValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.ui.swtgui.SWTContext;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

/**
 * This class generates default forms for the activities. It offers a simple user
 * interface to interact with the generated forms.
 * 
 * 
 *
 * @see de.bellero.adept2.extensions.testexecutionenvironment.AbstractFormGenerator
 * 
 */
public class FormGenerator extends AbstractFormGenerator {

    /**
     * Constructor for a form generator.
     * 
     * @param activityInstance
     *            activity to be executed
     * @param swtContext
     *            SWT context of environment for rendering widgets
     * @param dataContext
     *            data context for transfer of input and output parameters
     * @param runtimeEnvironment
     *            runtime environment for interaction with runtime component
     */
    public FormGenerator(ActivityInstance activityInstance, SWTContext swtContext, DataContext dataContext,
            RuntimeEnvironment runtimeEnvironment) {
        super(activityInstance, swtContext, dataContext, runtimeEnvironment, false);
    }

    /**
     * Displays the form for the activity. This method does not return until the form is closed by the user or the
     * runtime.
     */
    public CloseAction display() {
        // Shows input and output parameters.
        return display(false);
    }

    @Override
    public CloseAction display(boolean inputOnly) {
        // construct the form in the SWT UI thread
        final Composite parentForm = swtContext.getParentComposite();
        // syncExec returns only after FormConstructor ran on the UI thread. That is why the
        // controllers below can be created right after.
        parentForm.getDisplay().syncExec(
                new FormConstructor(parentForm, activityInstance.getName(), activityInstance.getDescription()));

        // Initialise output controller
        controller = new OutputParameterController(form);
        // Initialise input controller and map of input parameter to values
        final InputParameterController inputController = new InputParameterController(form);
        // Sized to the number of read parameters, which are added next.
        final Map<String, ParameterValue> parameterValues = new HashMap<>(activityInstance
                .getParameters(ActivityConstants.AccessType.READ).size());
        // set default close action
        closeAction = CloseAction.EXECUTE;

        // set and add input parameters - works via side effects on passed object references
        setAndAddInputParameters(activityInstance.getParameters(ActivityConstants.AccessType.READ), form,
                inputController, parameterValues, null, false);

        // Action buttons
        setControlButtons();

        // set and add output parameters and restores values to output fields
        setAndAddOutputParameters(activityInstance.getParameters(ActivityConstants.AccessType.WRITE), form, controller,
                parameterValues, restoredValues);

        // layouting
        parentForm.getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                parentForm.layout();
            }
        });

        // Loops until shutdownRequested is set. A wake-up that does not set it, or an interrupt,
        // just waits again. A close requested before the first wait is not waited for.
        do {
            /*
             * ---------------------------------------------------------
             * Wait for user interaction
             * ---------------------------------------------------------
             */
            synchronized (this) {
                try {
                    // Whoever ends the form must notify this object while holding its monitor.
                    if (!shutdownRequested) {
                        this.wait();
                    }
                } catch (InterruptedException e) {
                    // ignored
                }
            }

            // forward runtime requests to the runtime, user requests otherwise
            if (!userSignalled) {
                // Only runtime wake-ups are dispatched. A user action must set shutdownRequested
                // itself to leave the loop.
                shutdownRequested = runtimeEnvironment.dispatch();
            }
        } while (!shutdownRequested);


        // disable the parameter fields of the form
        form.disableParameters();

        try {
            // copy form values to backup and put them onto the output parameters.
            if (closeAction == CloseAction.EXECUTE) {
                // User-triggered EXECUTE stores the outputs without the consistency check below.
                if (userSignalled) {
                    storeOutputParameters(activityInstance.getParameters(ActivityConstants.AccessType.WRITE),
                            controller, false);
                } else {
                    // A runtime-triggered EXECUTE with inconsistent outputs turns into FAIL, and
                    // nothing is stored.
                    if (controller.checkConsistency()) {
                        storeOutputParameters(activityInstance.getParameters(ActivityConstants.AccessType.WRITE),
                                controller, false);
                    } else {
                        closeAction = CloseAction.FAIL;
                    }
                }
            }
        } finally {
            // In finally so the form is disposed even if storing fails. asyncExec avoids waiting
            // on the UI thread here.
            parentForm.getDisplay().asyncExec(new FormDisposer(form));
        }
        return closeAction;
    }

    /**
     * Set up control buttons (execute, fail, suspend) for this form (called by Superclass).
     */
    protected void setControlButtons() {
        // In a read-only data context only the execute action is offered.
        form.addCloseAction(new ActionButtonListener(CloseAction.EXECUTE), true, dataContext.isReadOnly());
        if (!dataContext.isReadOnly()) {
            form.addSuspendAction(new ActionButtonListener(CloseAction.SUSPEND), true);
            form.addFailAction(new ActionButtonListener(CloseAction.FAIL), true);
        }
    }

    /**
     * Saves all output parameters values, such that if an application is suspended, the values will not be lost.
     */
    public Map<String, ParameterValue> saveState() {
        // Covers only write parameters; input values are not part of the saved state.
        return saveState(activityInstance.getParameters(ActivityConstants.AccessType.WRITE), controller);
    }

    /* ---------------------------------------------------------
     * USER INTERACTION METHODS
     * --------------------------------------------------------- */
    
    public boolean signal(int signal) {
        // Always false; no signal is handled by the form itself.
        return false;
    }

}
