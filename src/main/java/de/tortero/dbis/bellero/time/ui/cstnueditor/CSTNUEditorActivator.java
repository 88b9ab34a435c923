package de.tortero.dbis.bellero.time.ui.cstnueditor;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.timemanager.TimeManager;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The activator class controls the plug-in life cycle
 */
public class CSTNUEditorActivator extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "de.tortero.dbis.bellero.time.ui.cstnueditor";

    // The shared instance
    private static CSTNUEditorActivator plugin;

    /**
     * The constructor
     */
    public CSTNUEditorActivator() {
        super();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        // The shared instance is set before super.start, so code running during start-up can
        // already reach it through getDefault.
        plugin = this;
        super.start(context);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        // Cleared only after super.stop. From then on getDefault returns null, and the static
        // service getters below throw a NullPointerException.
        plugin = null;
    }

    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static CSTNUEditorActivator getDefault() {
        return plugin;
    }

    /**
     * Get the <code>ModellingClientService</code> that corresponds to the connections established
     * by the ProcessEditor.
     * 
     * It's a silent contract with the other parts of arisflow.
     * 
     * 
     * @return The <code>ModellingClientService</code> corresponding to the client running the
     *         plugin.
     */
    public static ModellingClientService getModellingClientService() {
        // No reference is cached. Each call looks the service up again in the bundle's registry.
        BundleContext bC = getDefault().getBundle().getBundleContext();
        ServiceReference ref = bC.getServiceReference(ModellingClientService.class.getName());
        return (ModellingClientService) bC.getService(ref);
    }

    /**
     * Get the <code>ADEPT2ClientService</code> that corresponds to the connections established by
     * the ProcessEditor.
     * 
     * It's a silent contract with the other parts of arisflow.
     * 
     * 
     * @return The <code>ADEPT2ClientService</code> corresponding to the client running the plugin.
     */
    public static ADEPT2ClientService getFullService() {
        BundleContext bC = getDefault().getBundle().getBundleContext();
        ServiceReference serviceRef = bC.getServiceReference(ADEPT2ClientService.class.getName());
        return (ADEPT2ClientService) bC.getService(serviceRef);
    }

    /**
     * Get the <code>TimeManager</code> that corresponds to the connections established by the
     * ProcessEditor.
     * 
     * It's a silent contract with the other parts of arisflow.
     * 
     * 
     * @return The <code>TimeManager</code> corresponding to the client running the plugin.
     */
    public static TimeManager getTimeManager() {
        // Returns null when the server knows no service named "TimeManager", so callers must check
        // the result.
        ADEPT2ClientService fullService = getFullService();
        SessionToken sessionToken = fullService.getSessionToken();

        try {
            TimeManager timeManager =
                                      fullService.getServiceOfType(sessionToken,
                                                                                 "TimeManager",
                                                                                 TimeManager.class);
            return timeManager;
        } catch (ServiceNotKnownException e) {
            // TODO Add error handling
            return null;
        }
    }

    /**
     * Display an Error dialog box and write an error to the logfile of the plugin
     * 
     * @param shell
     *            The current shell
     * @param title
     *            The message that will be associated with the error in the log file
     * @param message
     *            A user-readable message associated with the error
     * @param status
     *            The cause status of the error. BelleRo comes with a number of pre-defined
     *            helper methods allowing to create common types of errors-statuses
     */
    public static void handleError(final Shell shell, final String title, final String message,
    		final IStatus status) {
        // The status is logged first. The dialog then runs through syncExec, so this can be called
        // from a non-UI thread, and the caller waits until the dialog is closed.
        getDefault().getLog().log(status);
        shell.getDisplay().syncExec(new Runnable() {
            public void run() {
                ErrorDialog.openError(shell, title, message, status);
            }
        });
    }

    /**
     * The throwable must not be null. Its message, which may itself be null, becomes both the
     * dialog text and the status message.
     */
    public static void handleError(Shell shell, Throwable e) {
        Assert.isNotNull(e);
        IStatus errorStatus = getErrorStatus(e);
        handleError(shell, "An error occurred", e.getMessage(), errorStatus);
    }

    public static IStatus getErrorStatus(Throwable e) {
        // The throwable's own message is reused and the throwable is attached to the status.
        IStatus errorStatus = getErrorStatus(e.getMessage(), e);
        return errorStatus;
    }

    public static IStatus getErrorStatus(String msg) {
        IStatus errorStatus = new Status(IStatus.ERROR, PLUGIN_ID, msg);
        return errorStatus;
    }

    public static IStatus getErrorStatus(String msg, Throwable e) {
        IStatus errorStatus = new Status(IStatus.ERROR, PLUGIN_ID, msg, e);
        return errorStatus;
    }
}
