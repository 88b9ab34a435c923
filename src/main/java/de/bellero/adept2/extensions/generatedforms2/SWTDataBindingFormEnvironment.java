package de.bellero.adept2.extensions.generatedforms2;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.generatedforms2.controller.DisplayRealm;
import de.bellero.adept2.extensions.generatedforms2.controller.ReadOnlyParameterController;
import de.bellero.adept2.extensions.generatedforms2.controller.WritableParameterController;
import de.bellero.adept2.extensions.generatedforms2.model.ADEPTValue;
import de.bellero.adept2.extensions.generatedforms2.model.DefaultParameterFactory;
import de.bellero.adept2.extensions.generatedforms2.model.ParameterFactory;
import de.bellero.adept2.extensions.generatedforms2.view.ConsistentGeneratedSWTForm;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameterToolkit;
import de.bellero.adept2.extensions.generatedforms2.view.SimpleSWTForm;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.dialogues.MessageDialog;
import de.bellero.adept2.ui.swtgui.SWTContext;
import de.bellero.adept2.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * The component thread blocks in run() until signal() stores a signal and notifies it. Afterwards
 * it stores the values and reports the outcome to the runtime environment. Signals used: 7 close,
 * 14 suspend, 28 reset, 7168 fail, 14336 kill.
 */
public class SWTDataBindingFormEnvironment extends ExecutionEnvironment implements InteractiveForm {

    /**
     * Activity template string configuration key for information about the image.
     */
    public static final String ATC_IMAGE = "Image";

    /**
     * The runtime environment of the BelleRo ADEPT2 system
     */
    protected RuntimeEnvironment runtimeEnvironment;

    /**
     * The environment-persistent data context of this activity, in case of WorkQueue-Application
     * this is only the current version of the data context.
     */
    protected DataContext dataContext;

    /**
     * The realm for all interactions with SWT objects in the component thread.
     */
    protected DisplayRealm displayRealm;

    /**
     * The generated form.
     */
    protected ConsistentGeneratedSWTForm generatedForm;

    /**
     * The controller for the input parameters.
     */
    protected ReadOnlyParameterController inputController;

    /**
     * The controller for the output parameters.
     */
    protected ReadOnlyParameterController roOutputController;

    /**
     * The controller for the output parameters.
     */
    protected WritableParameterController outputController;

    /**
     * Contains the signal received by {@link #signal(int)}.
     */
    protected int signal = Integer.MIN_VALUE;

    /**
     * Flag indicating whether the user signalled a termination via {@link #userSignal(int)}.
     */
    protected boolean userSignalledShutdown;

    /**
     * Potential failure message provided via the failure dialogue.
     */
    protected String failureMessage;

    /**
     * Flag indicating whether this is an information or auditing view.
     */
    protected boolean viewOnly;

    /**
     * Flag indicating whether this environment is enquired.
     */
    protected boolean enquired;

    /**
     * Holds the values re-read from the application state in a continuation, or null if nothing
     * could be read.
     */
    protected Map<String, ADEPTValue<? extends Serializable>> restoredValues = null;

    /**
     * The image read from the configuration.
     */
    protected Image image;

    /**
     * This session ID.
     */
    protected String sessionID;

    // -----------------------
    // Constructors
    // -----------------------

    /**
     * Create a new environment instance.
     * 
     * @param activityInstance
     *            the activity instances
     */
    public SWTDataBindingFormEnvironment(ActivityInstance activityInstance) {
        super(activityInstance);
    }

    // -----------------------
    // Methods
    // -----------------------

    /**
     * Create a form.
     * 
     * @param name
     *            the name of the form
     * @param description
     *            the description of the form
     * @param image
     *            the image for the form
     * @param sessionContext
     *            the sessionContext
     * @return the created not-yet-initialised form
     */
    protected ConsistentGeneratedSWTForm createForm(String name, String description, Image image, SessionContext sessionContext) {
        // Both init paths call this, so an existing form is reused instead of being drawn twice.
        if (generatedForm != null) {
            // Already created: Return pre-created form
            return generatedForm;
        }

        // Try to get a GUI context
        final GUIContext guiContext = sessionContext.getGUIContext();
        if (guiContext != null && guiContext instanceof SWTContext) {
            // If there is one, create the form on the SWT display thread, the composite is on
            final Composite parent = ((SWTContext) guiContext).getParentComposite();
            displayRealm = new DisplayRealm(parent.getDisplay());
            final ConsistentGeneratedSWTForm[] generatedForm = new ConsistentGeneratedSWTForm[1];
            // syncExec blocks until drawing finishes, so generatedForm[0] is filled before it is
            // read.
            parent.getDisplay().syncExec(new Runnable() {

                @Override
                public void run() {
                    SimpleSWTForm ret = new SimpleSWTForm(logger);
                    ret.drawForm(name, description, image, parent, SWTDataBindingFormEnvironment.this);
                    generatedForm[0] = ret;
                }
            });

            this.generatedForm = generatedForm[0];
            this.generatedForm.initComponentThread(sessionContext);
            return this.generatedForm;
        }

        // If there is none, fail
        String message =
            "This environment requires a SWT GUI context as parent GUI object. Application failed due to environment problems.";
        logger.severe(message);
        throw new ApplicationEnvironmentException(message, -500000L);
    }

    /**
     * Filter and sort the parameters.
     * 
     * @param activity
     *            the activity whose parameters shall be sorted
     * @param accessType
     *            the access type for filtering
     * @return the filtered and sorted parameters
     */
    protected Set<ProcessModelParameter> filterAndOrderParameters(ActivityInstance activity, ActivityConstants.AccessType accessType) {
        // Parameters the comparator ranks as equal are dropped by the TreeSet. The identifier
        // tie-break keeps that to parameters with equal position, name and ID.
        Comparator<ProcessModelParameter> parameterComparator = createParameterComparator();
        Set<ProcessModelParameter> ret = new TreeSet<>(parameterComparator);

        ret.addAll(activity.getParameters(accessType));

        return ret;
    }

    /**
     * Create the parameter comparator for displaying the parameters.
     * 
     * @return the parameter comparator for displaying the parameters
     */
    protected Comparator<ProcessModelParameter> createParameterComparator() {
        return new Comparator<ProcessModelParameter>() {

            @Override
            public int compare(ProcessModelParameter o1, ProcessModelParameter o2) {
                // This is a tie-break on the identifier UUID: high bits first, then low bits.
                int identifierCompare = Long.compare(o1.getIdentifierID().getMostSignificantBits(), o2.getIdentifierID().getMostSignificantBits());

                if (identifierCompare == 0) {
                    identifierCompare =
                        Long.compare(o1.getIdentifierID().getLeastSignificantBits(), o2.getIdentifierID().getLeastSignificantBits());
                }

                int nameCompare = o1.getName().compareTo(o2.getName());
                // "Position" must parse as a decimal integer, otherwise parseInt throws
                // NumberFormatException. For positions 3 and 10 the result is -7, so 3 sorts
                // first.
                String o1Pos = o1.getConfiguration().getString("Position");
                String o2Pos = o2.getConfiguration().getString("Position");
                int positionCompare = 0; // Positions are only compared if both are set

                if (o1Pos != null && o2Pos != null) {
                    positionCompare = Integer.parseInt(o1Pos) - Integer.parseInt(o2Pos);
                }

                // Ranking order is position (only when both are set), then name, then identifier.
                if (positionCompare != 0) {
                    return positionCompare;
                }

                if (nameCompare != 0) {
                    return nameCompare;
                }

                return identifierCompare;
            }
        };
    }

    /**
     * Create the {@link ParameterFactory} for this instance.
     * 
     * @return the {@link ParameterFactory} for this instance
     */
    protected ParameterFactory createParameterFactory() {
        return new DefaultParameterFactory(displayRealm, logger);
    }

    /**
     * Create the {@link GraphicalParameterToolkit} for this instance.
     * 
     * @return the {@link GraphicalParameterToolkit} for this instance
     */
    protected GraphicalParameterToolkit createGraphicalParameterToolkit() {
        return generatedForm;
    }

    /**
     * Initialise the controllers for the parameters.
     */
    protected void initialiseControllers() {
        // Finding either controller already set means this environment was initialised before, so
        // they are kept rather than replaced.
        if (inputController != null || (!sessionContext.isViewOnly() && outputController != null)
            || (sessionContext.isViewOnly() && roOutputController != null)) {
            // Controllers already exist
            return;
        }

        // The toolkit is the generated form itself, so createForm must run before this. initForm
        // keeps that order.
        GraphicalParameterToolkit graphicalToolkit = createGraphicalParameterToolkit();
        ParameterFactory parameterFactory = createParameterFactory();

        // Create controller
        if (!sessionContext.isViewOnly()) {
            // Only one output controller exists per session, chosen by view-only mode. Code
            // touching outputController must rule out view-only first.
            outputController = new WritableParameterController(parameterFactory, graphicalToolkit, logger, displayRealm);
        } else {
            roOutputController = new ReadOnlyParameterController(parameterFactory, graphicalToolkit, logger, true);
        }
        inputController = new ReadOnlyParameterController(parameterFactory, graphicalToolkit, logger, false);
    }

    @Override
    public void init(SessionContext sessionContext) {
        // super.init runs first. initForm and everything after it read the inherited
        // sessionContext, not this parameter.
        super.init(sessionContext);

        ConsistentGeneratedSWTForm form = initForm();
        prepareAndDisplayForm(form);
    }

    /**
     * Same as init, but in edit mode the suspended values are read first and handed to the output
     * controller when the form is filled.
     */
    public void initResume(String savepoint, SessionContext sessionContext) {
        super.init(sessionContext);

        ConsistentGeneratedSWTForm form = initForm();

        // Only when not in audit or information mode
        if (!sessionContext.isViewOnly()) {
            // Retrieve the state of the application
            try {
                // "SUSPENDED" is the savepoint name run() sets on suspend, so this finds the state
                // saved there.
                byte[] state = sessionContext.getRuntimeEnvironment().getApplicationState("SUSPENDED");
                if (state == null) {
                    // Fall back to the state stored under the default key
                    state = sessionContext.getRuntimeEnvironment().getApplicationState("1");
                }
                // Restore: Get the inherited values from the application state
                restoredValues = outputController.retrieveCurrentValues(state, displayRealm);
                logger.finer(String.format("Restored values for session ID '%s'.", sessionID));
            } catch (IOException ioe) {
                String message = String.format("IOException encountered while deserialising the state of activity '%1$s'.", activityInstance);
                logger.log(Level.SEVERE, message, ioe);
                // Deserialisation failures abort the start with error code 0 instead of showing a
                // form without the saved values.
                throw new ApplicationEnvironmentException(message, 0L);
            } catch (ClassNotFoundException cnfe) {
                String message =
                    String.format("ClassNotFoundException encountered while deserialising the state of activity '%1$s'.", activityInstance);
                logger.log(Level.SEVERE, message, cnfe);
                throw new ApplicationEnvironmentException(message, 0L);
            }
        }

        prepareAndDisplayForm(form);
    }

    /**
     * Initialise form and controllers.
     * 
     * @return the initialised form
     */
    private ConsistentGeneratedSWTForm initForm() {
        // Get runtime environment and data context
        runtimeEnvironment = sessionContext.getRuntimeEnvironment();
        dataContext = sessionContext.getDataContext();
        viewOnly = sessionContext.isViewOnly();
        // An enquired session may not close or reset. See signal() and
        // getUserInteractions().
        enquired = sessionContext.getCurrentEnquiry() != null;
        sessionID = sessionContext.getSessionID();

        logger.fine(String.format("Initialising / resuming form environment for session ID '%s'.", sessionID));

        // Try to get an image
        if (image == null) {
            image = loadImage();
            logger.finer(String.format("Loaded image for session ID '%s'.", sessionID));
        }

        // Get the form
        ConsistentGeneratedSWTForm form =
            createForm(localisedActInst.getName(), localisedActInst.getDescription(), image, sessionContext);
        logger.finer(String.format("Created form for session ID '%s'.", sessionID));

        initialiseControllers();
        logger.finer(String.format("Initialised controllers for session ID '%s'.", sessionID));

        return form;
    }

    /**
     * Prepare the form by adding and setting parameter values and display it.
     * 
     * @param form
     *            the form to prepare
     */
    private void prepareAndDisplayForm(ConsistentGeneratedSWTForm form) {
        // Get the display
        Display display = ((SWTContext) sessionContext.getGUIContext()).getParentComposite().getDisplay();

        // Get the input parameters
        Set<ProcessModelParameter> sortedInParameters = filterAndOrderParameters(activityInstance, ActivityConstants.AccessType.READ);

        long start = System.nanoTime();
        inputController.addAndSetParameters(sortedInParameters, form, dataContext, display);
        // The nanosecond difference is divided by 1,000,000 to give milliseconds, truncated:
        // 2,500,000 ns logs as 2 ms.
        logger.finer(String.format("Added input parameters for session ID '%s' in %,d ms.", sessionID, (System.nanoTime() - start) / 1000000L));

        // Write parameters are fetched in both modes. In view-only mode they are still shown,
        // read-only.
        Set<ProcessModelParameter> sortedOutParameters = filterAndOrderParameters(activityInstance, ActivityConstants.AccessType.WRITE);

        if (!sessionContext.isViewOnly()) {
            // Get the output parameters
            start = System.nanoTime();
            outputController.addAndSetParameters(sortedOutParameters, form, dataContext, restoredValues, display);
            logger.finer(
                String.format("Added output parameters for session ID '%s' in %,d ms.", sessionID, (System.nanoTime() - start) / 1000000L));
        } else {
            // Get the output parameters in read-only form
            start = System.nanoTime();
            // The view-only path reads output values through WrittenDataContextWrapper instead of
            // the plain data context.
            roOutputController.addAndSetParameters(sortedOutParameters, form, new WrittenDataContextWrapper(dataContext), display);
            logger.finer(String.format("Added output parameters (view only) for session ID '%s' in %,d ms.", sessionID,
                (System.nanoTime() - start) / 1000000L));
        }

        // Display form
        form.display();
        logger.fine(String.format("Initialisation completed for session ID '%s'.", sessionID));
    }

    /**
     * Runs on the component thread until a shutdown is requested, then acts on the stored signal.
     * The form and image are always released.
     */
    public void run() {
        try {
            boolean shutdownRequested = false;

            // Wait for user interaction
            while (!shutdownRequested) {
                synchronized (this) {
                    try {
                        logger.finer(String.format("Waiting for user input for session ID '%s'.", sessionID));
                        // wait() releases the monitor, so the synchronized signal() can store a
                        // signal and call notifyAll.
                        this.wait();
                    } catch (InterruptedException ie) {
                        // Do nothing (interrupts are allowed)
                    }
                }

                // Dispatch and check whether a shutdown is requested
                shutdownRequested = userSignalledShutdown || runtimeEnvironment.dispatch();
            }

            // Convert the output data values defined in the form into the corresponding data
            // values in the datacontext
            if (!sessionContext.isViewOnly() && signal == 7) {
                // Disabling comes first so user edits cannot change values while they are being
                // stored.
                outputController.setEnabled(false); // Do NOT modify the data anymore

                if (userSignalledShutdown) {
                    // A user close has already passed the consistency check in signal(), so the
                    // values are stored without checking again.
                    outputController.storeParameterValues(dataContext, false);
                    logger.finer(String.format("Stored parameter values (user signalled termination) for session ID '%s'.", sessionID));
                } else {
                    // Normal close
                    if (outputController.isConsistent()) {
                        outputController.storeParameterValues(dataContext, false);
                        logger.finer(String.format("Stored parameter values for session ID '%s'.", sessionID));
                    } else {
                        // This may be the case if we somehow manage to get past
                        // the checks in #userSignal(int)
                        signal = 7168;
                        logger.finer(
                            String.format("Closed signal received but inconsistent data. Aborting session ID '%s'.", sessionID));
                    }
                }
            }

            // Close, reset and suspend are reported to the runtime environment. Kill and fail are
            // reported by throwing instead.
            switch (signal) {
                case 7: // close
                    runtimeEnvironment.applicationClosed();
                    break;
                case 28: // reset
                    runtimeEnvironment.applicationReset();
                    break;
                // The message depends on who signalled. Both variants use code 1400000.
                case 14336: // kill
                    ApplicationFailedException failedException;
                    if (userSignalledShutdown) {
                        failedException =
                            new ApplicationFailedException("User signalled KILL.", "ADEPT2:FormGeneratingEnvironment:User:ApplicationKilled",
                                1400000L);
                    } else {
                        failedException =
                            new ApplicationFailedException("Runtime signalled KILL.", "ADEPT2:FormGeneratingEnvironment:Runtime:ApplicationKilled",
                                1400000L);
                    }
                    throw failedException;
                case 7168: // fail
                    throw new ApplicationFailedException("User signalled FAIL.", failureMessage, 1800000L);
                case 14: // suspend
                    try {
                        // saveState yields null in view-only mode, and that null is passed on as
                        // the state.
                        byte[] state = saveState();
                        runtimeEnvironment.setApplicationState(state);
                        // The savepoint name matches the key initResume reads first.
                        runtimeEnvironment.setSavepoint("SUSPENDED", false);
                        logger.finer(String.format("Stored application state for session ID '%s'.", sessionID));
                    } catch (IOException ioe) {
                        // The environment-level "failure" exception is thrown instead of suspending
                        String message =
                            String.format("IOException encountered while deserialising the state of activity '%1$s'.", activityInstance);
                        logger.log(Level.SEVERE, message, ioe);
                        throw new ApplicationEnvironmentException(message, 0L);
                    }

                    runtimeEnvironment.applicationSuspended();
                    break;
                default:
                    // Any other signal goes to the subclass hook. The base hook asserts.
                    furtherSignalHandling();
                    break;
            }
        } finally {
            // The nested finally disposes the form even if disposing the image throws.
            try {
                // Release the image and the form
                if (image != null) {
                    image.dispose();
                }
            } finally {
                generatedForm.dispose();
            }
        }

    }

    /**
     * Send a suspend signal to the form.
     * 
     * @see de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment#suspend()
     */
    public boolean suspend() {
        // Suspending is refused in view-only mode, since there is no state to keep.
        boolean ret = false;
        if (!sessionContext.isViewOnly()) {
            ret = signal(14);
        }
        return ret;
    }

    /**
     * Send a close signal to the form.
     * 
     * @see de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment#close()
     */
    public boolean close() {
        return signal(7);
    }

    /**
     * Send a reset signal to the form.
     * 
     * @see de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment#reset()
     */
    public boolean reset() {
        return signal(28);
    }

    /**
     * Send a kill signal to the form.
     * 
     * @see de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment#kill()
     */
    public boolean kill() {
        return signal(14336);
    }

    /**
     * Send a signal to this environment.
     * 
     * @param origSignal
     *            a signal to send to this environment
     * @return whether the signal has been accepted
     */
    public synchronized boolean signal(int origSignal) {
        // This method is synchronized with the wait in run(). Integer.MIN_VALUE is the "no signal"
        // value and is always rejected.
        logger.finer(String.format("Signalled '%s' for session ID '%s'.", origSignal, sessionID));

        int signal = origSignal;
        boolean ret;

        if (signal != Integer.MIN_VALUE) {
            switch (signal) {
                // Suspend and kill are accepted without any consistency, dialogue or enquiry
                // check.
                case 14: // suspend
                case 14336: // kill
                    // Directly forward
                    this.signal = signal;
                    ret = true;
                    this.notifyAll();
                    break;
                case 7: // close
                    // An inconsistent close is always refused. The dialogue only informs the user,
                    // and a result below 0 means no dispatching display was available.
                    if (!viewOnly && !outputController.isConsistent()) {
                        // If the data is not consistent yet, let the user retry
                        int wdRet = showWarningDialogue("Form contains inconsistent values",
                            "The values in the form are not consistent yet (mandatory values are missing and/or values are of wrong type).",
                            new String[] {"Return to the form"}, 0);
                        // The dialogue result has no effect on the outcome: the close is refused
                        // below in every case.
                        if (wdRet < 0) {
                            logger.warning(
                                "Received close signal but the form contains inconsistent values and no display is available for showing a warning dialogue. Refusing to close. This may lead to a forced termination in case the system is shutting down now.");
                        }
                        return false;
                    }
                // Fall-through is intended. A close skips the failure dialogue through the signal
                // check, then reaches the enquiry check under the reset case.
                case 7168: // fail
                    if (signal == 7168) {
                        // get the failure message
                        String failureMessage = showFailureDialogue("Are you sure to fail the form?", "Please provide a meaningful reason:",
                            "ADEPT2:FormGeneratingEnvironment:User:Failed");
                        // Null means the dialogue was cancelled or no display was dispatching. The
                        // fail is refused in both cases.
                        if (failureMessage == null) {
                            return false;
                        } else {
                            this.failureMessage = failureMessage;
                        }
                    }
                case 28: // reset
                    // Enquired instances may not be reset or closed
                    if (enquired && signal != 7168) {
                        return false;
                    }

                    this.signal = signal;
                    ret = true;
                    this.notifyAll();
                    break;
                default:
                    // Unknown signals go to the subclass hook, which by default refuses them.
                    ret = furtherSignalling(signal);
                    break;

            }
        } else {
            ret = false;
        }

        logger.finer(String.format("Signalling '%s' for session ID '%s' %ssuccessful.", origSignal, sessionID, (ret ? "" : "un")));

        return ret;
    }

    /**
     * Send a signal directly from the user, for example the user interacting in the form.
     * 
     * @param signal
     *            the signal the user has chosen, one of the signals of {@link #getUserInteractions()}
     */
    @Override
    public synchronized void userSignal(int signal) {
        logger.finer(String.format("User signalled '%s' for session ID '%s'.", signal, sessionID));

        // This flag is sticky: any accepted user signal sets it, and a later rejected one never
        // clears it. It lets run() leave its loop without waiting for dispatch to request it.
        userSignalledShutdown = signal(signal) || userSignalledShutdown; // since we do not reset this we only need to set
                                                                         // it to true and do not have to check
    }

    /**
     * Get the valid user interactions.
     * 
     * @return the valid user interactions
     */
    @Override
    public UserInteraction[] getUserInteractions() {
        // There are three cases: view-only only closes, enquired may suspend or fail, and editing
        // offers all four actions. Only Confirm requires consistent values.
        UserInteraction[] ret;
        // View only and not enquired: only closing is possible
        if (viewOnly && !enquired) {
            ret = new UserInteraction[] {new UserInteraction("Close", "Close the form", 7, false)};
        } else if (enquired) {
            ret = new UserInteraction[] {

                new UserInteraction("Suspend", "Suspend the form and store the current values intermediately.", 14,
                    false),

                new UserInteraction("Fail and discard", "Discard the values and fail this activity.", 7168, false)};
        } else {
            ret = new UserInteraction[] {

                new UserInteraction("Confirm", "Close the form and store its values.", 7, true),

                new UserInteraction("Suspend", "Suspend the form and store the current values intermediately.", 14,
                    false),

                new UserInteraction("Reset", "Reset the process step and make it available again.", 28, false),

                new UserInteraction("Fail and discard", "Discard the values and fail this activity.", 7168, false)};
        }

        return ret;
    }

    /**
     * Save the state of this instance.
     * 
     * @return the generated bytes
     * @throws IOException
     *             in case of an I/O failure
     */
    private byte[] saveState() throws IOException {
        // Null is returned in view-only mode, because no output controller holds values there.
        byte[] ret = null;
        if (!sessionContext.isViewOnly()) {
            // In view only, there is nothing to save
            ByteArrayOutputStream state = new ByteArrayOutputStream();
            // initResume reads these bytes back through outputController.retrieveCurrentValues, so
            // that controller defines the format.
            outputController.storeCurrentValues(state);
            state.close(); // Does nothing, just for good measure
            ret = state.toByteArray();
        }
        return ret;
    }

    // -----------------------
    // Hooks for further signal handling
    // -----------------------

    /**
     * Handle further signals.
     */
    protected void furtherSignalHandling() {
        // Since apparently all signals should be handled in here, throw an assertion error in here
        assert false : signal;
    }

    /**
     * Handle further signalling.
     * 
     * @param signal
     *            the signal
     * @return the signalling result
     */
    protected boolean furtherSignalling(int signal) {
        // Unknown signals are refused by default. Subclasses override this to accept more.
        return false;
    }

    // -----------------------
    // Methods to show dialogues
    // -----------------------

    /**
     * Show a warning dialogue.
     * 
     * @param title
     *            the title
     * @param message
     *            the message
     * @param dialogButtonLabels
     *            the button labels
     * @param defaultIndex
     *            the default button
     * @return the index of the selected button
     */
    protected int showWarningDialogue(final String title, final String message, final String[] dialogButtonLabels, final int defaultIndex) {
        final int[] returnValue = new int[1];
        // Dialogues open only while the display thread is dispatching. Otherwise -1 is returned,
        // as if cancelled. The caller, signal(), keeps this object's monitor while the dialogue is
        // open.
        if (displayRealm.isDisplayThreadDispatching()) {
            displayRealm.getDisplay().syncExec(new Runnable() {

                @Override
                public void run() {
                    // 4: warning dialogue
                    MessageDialog messageDialog = new MessageDialog(displayRealm.getDisplay().getActiveShell(), title, null, message,
                        4, defaultIndex, dialogButtonLabels);

                    returnValue[0] = messageDialog.open();
                }
            });
        } else {
            returnValue[0] = -1; // Like dialog was canceled
        }

        return returnValue[0];
    }

    /**
     * Show a failure dialogue.
     * 
     * @param title
     *            the title
     * @param message
     *            the message
     * @param initialValue
     *            the initial value
     * @return the user's choice.
     */
    protected String showFailureDialogue(final String title, final String message, final String initialValue) {
        final String[] returnValue = new String[1];
        returnValue[0] = null; // already initialized, but that doesn't hurt
        // Stays null when no display is dispatching or the user cancels. signal() treats both as a
        // refused fail.
        if (displayRealm.isDisplayThreadDispatching()) {
            displayRealm.getDisplay().syncExec(new Runnable() {

                @Override
                public void run() {
                    InputDialog inputDialog =
                        new InputDialog(displayRealm.getDisplay().getActiveShell(), title, message, initialValue, null);

                    if (inputDialog.open() == Window.OK) {
                        returnValue[0] = inputDialog.getValue();
                    }
                }
            });
        }
        return returnValue[0];

    }

    // -----------------------
    // Image loading
    // -----------------------

    /**
     * Load an image stored in a Base64-encoded configuration item of the current activity.
     * 
     * @return the image, or null in case there is no image to load or it could not be loaded.
     */
    protected Image loadImage() {
        // The "Image" configuration value holds the image bytes in Base64.
        String imageString = actData.getConfString(ATC_IMAGE);
        if (imageString == null) {
            // This activity has no image
            return null;
        }

        GUIContext guiContext;
        guiContext = sessionContext.getGUIContext();

        // A null context also fails this check, so it throws as well.
        if (guiContext instanceof SWTContext == false) {
            String message =
                "This environment requires a SWT GUI context as parent GUI object. Application failed due to environment problems.";
            logger.severe(message);
            throw new ApplicationEnvironmentException(message, -500000L);
        }

        Display display = ((SWTContext) guiContext).getParentComposite().getDisplay();

        try {
            return new Image(display, new ByteArrayInputStream(Base64.decode(imageString)));
        } catch (IOException e) {
            // An undecodable image is dropped, and the form is shown without it.
            return null;
        } catch (SWTException e) {
            // Most likely the display is already disposed.
            // We cannot progress anyway - return "null"
            return null;
        }

    }

    // -----------------------
    // Classes
    // -----------------------

    /**
     * Signals for the {@link SWTDataBindingFormEnvironment}.
     */
    protected interface FormSignals extends ExecutableComponent.Signals {
        // Marker interface
    }
}
