/*
 * Runs an office application inside an activity whose GUI context is an EclipseAwareAWTContext.
 * init first runs the base initialisation and configuration, then starts the office application on
 * the Eclipse display thread, builds the office frame inside the parent AWT frame and sets up the
 * environment. run starts the operation, loads the document and then blocks until the closed count
 * reaches zero, dispatching runtime events whenever it is interrupted. close and kill both go
 * through internalClose, while reset, signal and suspend are refused.
 */
package de.bellero.adept2.extensions.openofficesupport;

import ag.ion.bion.officelayer.desktop.DesktopException;
import ag.ion.bion.officelayer.desktop.IDesktopService;
import ag.ion.bion.officelayer.desktop.IFrame;
import ag.ion.bion.officelayer.runtime.IOfficeProgressMonitor;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.awtgui.EclipseAwareAWTContext;

import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.progress.IProgressService;

/**
 * Encapsulates the integration of OpenOffice into a node's activity instance with the
 * ADEPT2 process engine.
 */
public class OpenOfficeIntegrator extends AbstractOpenOfficeIntegrator {

    /**
     * Assigned only in init, and only when the session's GUI context is an EclipseAwareAWTContext;
     * initOOGUI reads it, so it must not run before init has set it.
     */
    EclipseAwareAWTContext guiContext;

    public OpenOfficeIntegrator(ActivityInstance activityInstance) {
        super(activityInstance);
    }

    @Override
    protected void initOOGUI() {
        
        // get context
        Frame aFrame = guiContext.getParentFrame();
        // The parent frame goes into the shared awtFrame holder so that later code can reach the
        // frame the office frame is embedded in.
        awtFrame.setValue(aFrame);

        // create Open Office frame
        final IFrame oFrame;
        try {
            // Needs the desktop service started by initOOApp; a DesktopException is turned into an
            // ApplicationFailedException that keeps the cause.
            oFrame = desktopService.getValue().constructNewOfficeFrame(aFrame);
            officeFrame.setValue(oFrame);
        } catch (DesktopException e) {
            String message = "Frame for Open Office cannot be constructed. " + e;
            logger.severe(message);
            throw new ApplicationFailedException(message, "", 0, e);
        }

        // disable closing the document, quitting and "save as" in the office frame
        oFrame.disableDispatch(".uno:CloseDoc");
        oFrame.disableDispatch(".uno:Quit");
        oFrame.disableDispatch(".uno:SaveAs");
        oFrame.updateDispatches();
    }

    @Override
    public void init(SessionContext sessionContext) {
        super.init(sessionContext);
        initConfiguration();

        final GUIContext assignedGUIContext = sessionContext.getGUIContext();
        if (assignedGUIContext != null &&
                assignedGUIContext instanceof EclipseAwareAWTContext) {
            // eclipse aware GUI context available, set up the office app
            guiContext = (EclipseAwareAWTContext) assignedGUIContext;

            // initialise the OpenOffice application within the eclipse application GUI thread
            Runnable initialisationCommands = new Runnable() {
                @Override
                public void run() {
                    // init OO application
                    IProgressService progressService = guiContext.getWorkbench().getProgressService();
                    try {
                        // Runs the office start under a busy cursor; the Eclipse monitor is
                        // wrapped so progress reported by the office start shows up in the
                        // workbench.
                        progressService.busyCursorWhile(new IRunnableWithProgress() {
                            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                                IOfficeProgressMonitor officeProgressMonitor = createOfficeProgressMonitor(monitor);
                                initOOApp(officeProgressMonitor);
                            }
                        });
                    } catch (InvocationTargetException e) {
                        String message = "Invocation target exception while initialising the OO application: "
                                + e.getMessage() + ", cause: " + e.getCause();
                        logger.log(Level.SEVERE, message, e);
                        throw new ApplicationFailedException(message, "", 0, e);
                    } catch (InterruptedException e) {
                        String message = "Interrupted exception while initialising the OO application: "
                                + e.getMessage() + ", cause: " + e.getCause();
                        logger.log(Level.SEVERE, message, e);
                        throw new ApplicationFailedException(message, "", 0, e);
                    }
                }
            };

            // init OO application, then the OO GUI
            guiContext.getWorkbench().getDisplay().syncExec(initialisationCommands);
            // syncExec blocks until the office application has started, so the frame is only built
            // once the desktop service exists.
            initOOGUI();

            // setting up the environment for OO
            initEnvironment();

        } else { // no ADEPT2 Eclipse GUI
            String message = "This environment requires an eclipse aware AWT GUI context as parent GUI object.";
            logger.severe(message);
            throw new ApplicationEnvironmentException(message, -500000);
        }
    }

    public void run() {

        // init and start the operation
        initAndStartOperation();

        // init or load the document from the environment setting
        initDocument();

        // Thread.interrupted() clears the flag, so an interrupt that arrives between waits ends
        // the loop instead of causing a dispatch.
        while (!Thread.interrupted() && closed.getCount() != 0) {

            try {

                // An interrupt during the wait is the signal to dispatch pending runtime events;
                // afterwards the loop waits again until the count reaches zero.
                closed.await();

            } catch (InterruptedException ie) {

                // an interrupt signals incoming events to be dispatched
                sessionContext.getRuntimeEnvironment().dispatch();
            }
        }

        // notify the runtime environment
        sessionContext.getRuntimeEnvironment().applicationClosed();
    }

    /**
     * Always reports success once internalClose returns.
     */
    public boolean close() {
        internalClose();
        return true;
    }

    /**
     * Returning false tells the caller that reset is not supported; signal and suspend below do
     * the same.
     */
    public boolean reset() {
        return false;
    }

    public boolean signal(int signal) {
        return false;
    }

    public boolean suspend() {
        return false;
    }

    /**
     * Killing is treated exactly like a normal close.
     */
    public boolean kill() {
        return close();
    }

    /**
     * Adapts the Eclipse monitor to the office progress interface; protected so that a subclass
     * can supply a different adapter.
     */
    protected IOfficeProgressMonitor createOfficeProgressMonitor(IProgressMonitor monitor) {
        return new OOEclipseProgressMonitor(monitor);
    }

}
