/*
 * Configures the test client's workbench: which window advisor and start perspective to use,
 * save-and-restore of the layout, and shutdown handling. preShutdown asks the worklist client's
 * runtime manager for activities that are still active and refuses to close while any exist;
 * otherwise it hides the instance views and defers to the superclass. postShutdown runs the
 * superclass teardown and then terminates the platform, logging and swallowing a RuntimeException
 * from either step.
 */
package de.bellero.adept2.app.testclient;

import de.bellero.adept2.app.testclient.perspectives.DefaultPerspective;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.ui.statushandling.ADEPT2WorkbenchAdvisor;

import java.util.Set;
import java.util.logging.Level;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends ADEPT2WorkbenchAdvisor {

    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }

    @Override
    public String getInitialWindowPerspectiveId() {
        return DefaultPerspective.ID;
    }

    @Override
    public void initialize(IWorkbenchConfigurer configurer) {

        super.initialize(configurer);
        // Set after super.initialize so the base setup runs first; the workbench then saves its
        // window and perspective state on exit and restores it on the next start.
        configurer.setSaveAndRestore(true);

    }

    @Override
    public boolean preShutdown() {

        // verify whether activities executed by instances of the ADEPT2 engine
        // registered in this client are running
        WorklistClientService wcs = Activator.getDefault().getWorklistClientService();
        SessionToken session = wcs.getSessionToken();
        RuntimeManager runtimeManager = wcs.getRuntimeManager();

        // Activities in any of these three states count as still active; a single RUNNING activity
        // makes the key set non-empty and vetoes the shutdown.
        ActivityState.State[] runningStates = { ActivityState.State.REGISTERED, ActivityState.State.INITIALISING,
                ActivityState.State.RUNNING };
        // get all activities running for the ADEPT2 workflow engine registered
        // at the local worklist client
        Set<EBPInstanceReference> runningActivities = runtimeManager.getExecutionControlManager()
                .getActivities(session, runningStates).keySet();

        // Returning false cancels the workbench shutdown; the dialog offers only OK, so the user
        // cannot force the close from here.
        if (runningActivities.size() > 0) {
            // there are running activities, so the shutdown cannot be performed
            logger.warning("Refusing shutdown, there are running activities.");

            // show a message dialog to the user
            Shell shell = getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow().getShell();
            MessageDialog dialog = new MessageDialog(shell, "Cannot shut down", null,
                    "There are running activities. Please suspend / quit all activities before closing.",
                    MessageDialog.WARNING, 0, new String[] { IDialogConstants.OK_LABEL });
            dialog.open();

            // return that the shutdown is not possible
            return false;
        }

        /*
         * Closes all open InstanceViews in this perspective.
         */
        IWorkbenchPage page = this.getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // Each open view whose ID matches the instance view is hidden before super.preShutdown
        // runs, so none of them stay open into the restored session.
        IViewReference[] views = page.getViewReferences();
        for (IViewReference view : views) {
            if (view.getId().equals("de.bellero.adept2.ui.instanceview.InstanceView")) {
                page.hideView(view);
            }
        }

        // otherwise, call the superclass implementation
        return super.preShutdown();
    }

    @Override
    public void postShutdown() {

        // Kept in its own try block so a failure in the superclass teardown still lets
        // terminatePlatform run below.
        try {
            super.postShutdown();
        } catch (RuntimeException e) {
            final String msg = "A RuntimeException occurred while shutting down the workbench advisor. Ignoring!";
            logger.log(Level.WARNING, msg, e);
        }

        try {
            // Runs last, after the workbench advisor has shut down; an exception here is only
            // logged, so shutdown still completes.
            Activator.getDefault().terminatePlatform();
        } catch (RuntimeException e) {
            final String msg = "A RuntimeException occurred while shutting down the client. Ignoring!";
            logger.log(Level.WARNING, msg, e);
        }

    }

    @Override
    protected String getPluginID() {
        return Activator.getDefault().getPluginID();
    }

}
