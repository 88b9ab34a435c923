package de.bellero.adept2.extensions.generatedforms;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.testexecutionenvironment.AbstractFormGenerator;
import de.bellero.adept2.extensions.testexecutionenvironment.ParameterValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.swtgui.SWTContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Execution environment that displays a generated form in an SWT GUI context.
 */
@SuppressWarnings("deprecation")
public class FormGeneratingEnvironment extends ExecutionEnvironment {

    /** Form generator object that creates and handles the form-GUI */
    protected FormGenerator                   formGenerator;

    /** The interface for interacting with the runtime environment. */
    protected RuntimeEnvironment runtimeEnvironment;

    /** Data context used to exchange data with the data management component */
    protected DataContext                     dataContext;

    /** Flag signalling whether this execution is resumed from a save point */
    private boolean                           resume = false;
    /** Save point to use for resuming */
    private String                            savepoint;

    public FormGeneratingEnvironment(ActivityInstance activityInstance) {
        super(activityInstance);
    }

    @Override
    public void init(SessionContext sessionContext) {
        // Must run first: it sets sessionContext, which run reads for the GUI context.
        super.init(sessionContext);
        runtimeEnvironment = sessionContext.getRuntimeEnvironment();
        dataContext = sessionContext.getDataContext();

    }

    public void initResume(String savepoint, SessionContext sessionContext) {
        // init must complete before the flag is set. run reads savepoint through restoreState only
        // when resume is true.
        init(sessionContext);
        resume = true;
        this.savepoint = savepoint;
    }

    public void run() {
        GUIContext guiContext = sessionContext.getGUIContext();
        // Fails with code -500000 before any form generator exists, so formGenerator stays null
        // and close, reset, suspend and kill do nothing.
        if (guiContext == null || !(guiContext instanceof SWTContext)) {
            String message = "This environment requires a SWT GUI context as parent GUI object. Application failed "
                    + "due to environment problems.";
            logger.severe(message);
            throw new ApplicationEnvironmentException(message, -500000L);
        }
        SWTContext swtContext = (SWTContext) guiContext;
        // Built through the overridable factory so subclasses can change buttons or layout.
        formGenerator = createFormGenerator(localisedActInst, swtContext, dataContext, runtimeEnvironment);
        if (resume) {
            // Restores before display so the saved output values fill the fields. restoreState
            // returns null when no state was stored for the save point.
            formGenerator.restoreState(restoreState());
        }
        AbstractFormGenerator.CloseAction closeAction = formGenerator.display();
        // The user/runtime split only changes FAIL and KILL messages and codes: user FAIL uses
        // 1800000, the other failures 1400000. EXECUTE, RESET and SUSPEND behave the same in both
        // branches.
        if (formGenerator.hasUserSignalled()) {
            switch (closeAction) {
            case EXECUTE:
                runtimeEnvironment.applicationClosed();
                break;
            case FAIL:
                throw new ApplicationFailedException("User signalled FAIL.",
                        "ADEPT2:FormGeneratingEnvironment:User:Failed", 1800000L);
            case RESET:
                runtimeEnvironment.applicationReset();
                break;
            case KILL:
                throw new ApplicationFailedException("User signalled KILL.",
                        "ADEPT2:FormGeneratingEnvironment:User:ApplicationKilled", 1400000L);
            case SUSPEND:
                // Order: the state is stored first, then the "SUSPENDED" save point is set, then
                // suspension is reported. A later initResume reads the state back under the save
                // point it is given.
                runtimeEnvironment.setApplicationState(saveState());
                runtimeEnvironment.setSavepoint("SUSPENDED", false);
                runtimeEnvironment.applicationSuspended();
                break;
            default:
                // Active only with assertions enabled; otherwise an unknown action returns without
                // notifying the runtime.
                assert false : closeAction;
            }
        } else {
            switch (closeAction) {
            case EXECUTE:
                runtimeEnvironment.applicationClosed();
                break;
            case FAIL:
                throw new ApplicationFailedException("Runtime signalled FAIL.",
                        "ADEPT2:FormGeneratingEnvironment:Runtime:ApplicationFailed", 1400000L);
            case RESET:
                runtimeEnvironment.applicationReset();
                break;
            case KILL:
                throw new ApplicationFailedException("Runtime signalled KILL.",
                        "ADEPT2:FormGeneratingEnvironment:Runtime:ApplicationKilled", 1400000L);
            case SUSPEND:
                runtimeEnvironment.setApplicationState(saveState());
                runtimeEnvironment.setSavepoint("SUSPENDED", false);
                runtimeEnvironment.applicationSuspended();
                break;
            default:
                assert false : closeAction;
            }
        }
    }

    /**
     * Method to create the form generator. Can be overwritten to customise the form.
     * 
     * @param activityInstance activity instance
     * @param swtContext swt context
     * @param dataContext data context
     * @param runtimeEnvironment runtime environment
     * @return form generator (or subclass)
     */
    protected FormGenerator createFormGenerator(ActivityInstance activityInstance, SWTContext swtContext,
            DataContext dataContext, RuntimeEnvironment runtimeEnvironment) {
        return new FormGenerator(activityInstance, swtContext, dataContext, runtimeEnvironment);
    }

    /*
     * --------------------------------------------------------- 
     * PRIVATE METHODS
     * ---------------------------------------------------------
     */

    /**
     * This method restores the state of the form generator.
     * 
     * @return the saved state of a form generator
     */
    private Map<String, ParameterValue> restoreState() {
        byte[] bytes = runtimeEnvironment.getApplicationState(savepoint);
        Map<String, ParameterValue> result = null;

        // No stored bytes means nothing to restore; null is returned.
        if (bytes != null) {
            try {
                ObjectInputStream state = new ObjectInputStream(new ByteArrayInputStream(bytes));
                // The stored object must be a HashMap, else a ClassCastException escapes, since it
                // is not caught.
                result = (HashMap<String, ParameterValue>) state.readObject();
            } catch (IOException e) {
                String message = String.format("IOException encountered while deserialising activity '%s'.",
                        activityInstance);
                logger.log(Level.SEVERE, message, e);
                // The cause is only logged, not attached; the thrown exception carries code 0.
                throw new ApplicationEnvironmentException(message, 0L);
            } catch (ClassNotFoundException e) {
                String message = String.format("ClassNotFoundException encountered while deserialising activity '%s'.",
                        activityInstance);
                logger.log(Level.SEVERE, message, e);
                throw new ApplicationEnvironmentException(message, 0L);
            }
        }
        return result;
    }

    /**
     * This method saves the values of the form generator at the moment of suspension.
     * 
     * @return the form generator values to be saved
     */
    private byte[] saveState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream state = new ObjectOutputStream(bytes);
            Map<String, ParameterValue> savedState = formGenerator.saveState();
            state.writeObject(savedState);
            state.flush();
        } catch (IOException e) {
            // Logged and rethrown, so no partial state is stored and suspension is not reported.
            String message = "Problems writing to the output stream when saving the application state.";
            logger.log(Level.SEVERE, message, e);
            throw new ApplicationEnvironmentException(message, 0L);
        }
        return bytes.toByteArray();
    }

    /**
     * This method is invoked whenever the application is to be closed. Closes the form generator if there is one.
     * 
     * @return true, if the application has successfully terminated, false else
     */
    public boolean close() {
        // Before run created a generator there is nothing to close, so this counts as success.
        if (formGenerator != null) {
            return formGenerator.close();
        }
        return true;
    }

    public boolean reset() {
        if (formGenerator != null) {
            formGenerator.reset();
        }
        return true;
    }

    public boolean signal(int signal) {
        // Dereferences formGenerator without a check, so this may only be called after run created
        // it.
        return formGenerator.signal(signal);
    }

    public boolean suspend() {
        // Returns true whether or not a generator exists.
        if (formGenerator != null) {
            formGenerator.suspend();
        }
        return true;
    }

    public boolean kill() {
        // Returns true whether or not a generator exists.
        if (formGenerator != null) {
            formGenerator.kill();
        }
        return true;
    }

}
