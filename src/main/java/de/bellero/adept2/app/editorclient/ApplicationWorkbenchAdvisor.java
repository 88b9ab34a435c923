/*
 * Drives the client's workbench lifecycle. On startup it forces the default perspective, adds a
 * tray icon that replaces the minimized window, and keeps the window title in step with the active
 * agent through the worklist service listener. Shutdown is refused while any activity is
 * registered, initialising or running. Otherwise the tray icon and listener are removed and
 * instance views are hidden, and after shutdown each cleanup step is guarded so one failure does
 * not skip the rest. As a perspective listener it hides the instance view when the default
 * perspective is left, reshows it on return, and opens and closes the instance editor around the
 * instance change perspective, with instanceID, wasShown and instancePart carrying that state
 * between callbacks.
 */
package de.bellero.adept2.app.editorclient;

import de.bellero.adept2.app.editorclient.perspectives.DefaultPerspective;
import de.bellero.adept2.app.monitor.perspectives.InstanceChangePerspective;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.ui.instanceview.InstanceView;
import de.bellero.adept2.ui.processediting.editorinputs.InstanceChangingInput;
import de.bellero.adept2.ui.statushandling.ADEPT2WorkbenchAdvisor;
import de.bellero.adept2.util.LockException;

import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener4;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends ADEPT2WorkbenchAdvisor implements IPerspectiveListener4, ClientService.ActiveAgentChangedListener {

    /**
     * Null before createTrayIcon and after disposeTrayIcon; disposeTrayIcon checks for null, so
     * both preShutdown and postShutdown can call it.
     */
    TrayItem trayIcon;
    /**
     * Main window shell, set by createTrayIcon; activeAgentChanged writes the title through it, so
     * createTrayIcon must run before any agent change is handled.
     */
    Shell shell;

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
        // Layout is saved and restored across sessions, which is why postStartup may find a
        // perspective other than the default.
        configurer.setSaveAndRestore(true);
    }

    @Override
    public void postStartup() {
        // Runs first because it sets shell, which the activeAgentChanged call below uses.
        createTrayIcon();

        IPerspectiveDescriptor perspective = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective();
        if (!perspective.getId().equals(DefaultPerspective.ID)) {
            // Switch to default perspective

            IPerspectiveRegistry reg = PlatformUI.getWorkbench().getPerspectiveRegistry();
            IPerspectiveDescriptor pers = reg.findPerspectiveWithId(DefaultPerspective.ID);
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().setPerspective(pers);
            perspective = pers;
        }

        // Added after the forced switch, so that switch does not reach this advisor's perspective
        // callbacks.
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().addPerspectiveListener(this);

        WorklistClientService wcs = Activator.getDefault().getWorklistClientService();
        // Sets the title for the current agent now, because the listener only reports later
        // changes.
        this.activeAgentChanged(null, null, wcs.getActiveAgent(), wcs.getSessionToken());
        wcs.addActiveAgentListener(this);

        super.postStartup();
    }

    @Override
    public boolean preShutdown() {
        WorklistClientService wcs = Activator.getDefault().getWorklistClientService();

        SessionToken session = wcs.getSessionToken();
        RuntimeManager runtimeManager = wcs.getRuntimeManager();
        // States treated as running for the shutdown check.
        ActivityState.State[] runningStates = { ActivityState.State.REGISTERED, ActivityState.State.INITIALISING, ActivityState.State.RUNNING };
        Set<EBPInstanceReference> runningActivities = runtimeManager.getExecutionControlManager().getActivities(session, runningStates).keySet();

        // Any such activity in the session vetoes shutdown; returning false keeps the workbench
        // open after the warning.
        if (runningActivities.size() > 0) {
            logger.warning("Refusing shutdown, there are running activities.");

            Shell shell = this.getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow().getShell();
            MessageDialog dialog = new MessageDialog(shell, "Cannot shut down", null,
                    "There are running activities. Please suspend / quit all activities before closing.", MessageDialog.WARNING, 0,
                    new String[] { IDialogConstants.OK_LABEL });
            dialog.open();

            return false;
        }

        // Removed only once shutdown is not refused, so a refused shutdown keeps the tray icon
        // and the title updates.
        disposeTrayIcon();
        wcs.removeActiveAgentListener(this);

        // close the instance viewer
        IWorkbenchPage page = this.getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IViewReference[] views = page.getViewReferences();
        for (IViewReference view : views) {
            // Hides every view with the instance view ID, whatever its secondary ID, before the
            // workbench closes.
            if (view.getId().equals("de.bellero.adept2.ui.instanceview.InstanceView"))
                page.hideView(view);
        }

        return super.preShutdown();
    }

    @Override
    public void postShutdown() {

        // Each of the three steps has its own try, so a RuntimeException in one still lets the
        // later ones run.
        try {
            // After a normal preShutdown the icon is already gone and the null check makes this do
            // nothing.
            disposeTrayIcon();
        } catch (RuntimeException e) {
            // do not stop the shutdown procedure
            String msg = "A RuntimeException occurred while disposing the tray icon. Ignoring!";
            logger.log(Level.WARNING, msg, e);
        }

        try {
            super.postShutdown();
        } catch (RuntimeException e) {
            // do not stop the shutdown procedure
            String msg = "A RuntimeException occurred while shutting down the workbench advisor. Ignoring!";
            logger.log(Level.WARNING, msg, e);
        }

        try {
            // Runs last, after the tray icon and the base advisor have been shut down.
            Activator.getDefault().terminatePlatform();
        } catch (RuntimeException e) {
            // do not stop the shutdown procedure
            String msg = "A RuntimeException occurred while shutting down the client. Ignoring!";
            logger.log(Level.WARNING, msg, e);
        }
    }

    @Override
    protected String getPluginID() {
        return Activator.getDefault().getPluginID();
    }

    private void createTrayIcon() {

        Tray tray = PlatformUI.getWorkbench().getDisplay().getSystemTray();
        trayIcon = new TrayItem(tray, SWT.NONE);
        Image icon = Activator.getDefault().getImage(Images.class, "/images/trayicon.gif");
        trayIcon.setImage(icon);

        // Try to react at shell iconify
        shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        // On minimize the window is hidden completely, leaving the tray icon as the way back to
        // it.
        shell.addShellListener(new ShellAdapter() {
            @Override
            public void shellIconified(ShellEvent e) {
                shell.setVisible(false);
                trayIcon.setVisible(true);
            }

        });

        trayIcon.addSelectionListener(new SelectionListener() {
            // A plain selection does nothing; only default selection restores the window.
            public void widgetSelected(SelectionEvent e) {
            }

            public void widgetDefaultSelected(SelectionEvent e) {
                shell.setVisible(true);
                shell.setMinimized(false);
                shell.forceActive();
            }

        });

        trayIcon.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                // If the tray icon is disposed while the window is hidden, the window is restored
                // so it is not left unreachable.
                if (!shell.getVisible()) {
                    shell.setVisible(true);
                    shell.setMinimized(false);
                    shell.forceActive();
                }
            }

        });

    }

    private void disposeTrayIcon() {
        if (trayIcon != null) {
            trayIcon.dispose();
            trayIcon = null;
        }
    }

    // Listening to opening and closing of the instance change perspective

    private UUID instanceID = null;
    /**
     * Set when an instance view was hidden on leaving the default perspective; it tells
     * perspectiveActivated to show one again on return.
     */
    boolean wasShown = false;
    /**
     * Editor opened in the instance change perspective; it also supplies the instance for the view
     * that is shown again.
     */
    IEditorPart instancePart = null;

    public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
        if (perspective.getId().equals(DefaultPerspective.ID)) {
            // opened view should be shown again
            if (wasShown && instancePart != null) {

                // The instance to show comes from the editor through getAdapter; if the editor
                // gives none, nothing is reopened.
                Instance instance = instancePart.getAdapter(Instance.class);
                if (instance != null) {
                    try {
                        // The instance ID is the secondary ID, giving each instance its own view;
                        // VIEW_VISIBLE shows it without activating it.
                        InstanceView instanceView = (InstanceView) (Object) page.showView("de.bellero.adept2.ui.instanceview.InstanceView",
                                instance.getID().toString(), IWorkbenchPage.VIEW_VISIBLE);

                        instanceView.setInstance(instance);
                        logger.info(String.format("Open the instance view for instance '%s (%s)'.", instance.getName(), instanceID));
                    } catch (PartInitException e) {
                        String message = String
                                .format("Cannot open instance view for instance '%s (ID: %s)'. An PartInitException occurred.", instance.getName(),
                                        instanceID);
                        logger.log(Level.SEVERE, message, e);
                    }
                }
            }
        } else if (perspective.getId().equals(InstanceChangePerspective.ID)) {
            // The editor is opened only while instanceID is set; instanceID is cleared when this
            // perspective is left.
            if (instanceID != null) {
                InstanceChangingInput instanceInput = new InstanceChangingInput(instanceID);
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                IEditorRegistry editorRegistry = window.getWorkbench().getEditorRegistry();
                // Uses the editor registered as default for the name "file.instance".
                IEditorDescriptor editorDescriptor = editorRegistry.getDefaultEditor("file.instance");
                try {
                    instancePart = page.openEditor(instanceInput, editorDescriptor.getId());
                } catch (PartInitException e) {
                    logger.log(Level.SEVERE, "Could not instantiate editor for the instance.", e);

                    MessageDialog d = new MessageDialog(null, "Can not open instance", null, "Error while loading the editor for the instance",
                            MessageDialog.ERROR, 0, new String[] { IDialogConstants.OK_LABEL });
                    d.open();
                }
            }

        }
    }

    public void perspectivePreDeactivate(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
        if (perspective.getId().equals(DefaultPerspective.ID)) {

            if (instanceID != null) {
                // Looks up the view by the same secondary ID used when it is shown.
                IViewReference viewRef = page.findViewReference("de.bellero.adept2.ui.instanceview.InstanceView", instanceID.toString());
                if (viewRef != null) {
                    // if an instance view is opened then hide it when switching perspective
                    wasShown = true;
                    page.hideView(viewRef);
                }
            }
        }

        // leaving InstanceChangePerspective
        // checks if the changes to the instance were confirmed

        if (perspective.getId().equals(InstanceChangePerspective.ID)) {
            // Closing with save true lets the user save or cancel; a cancelled close returns false
            // and clears wasShown, so no view is shown again.
            if (!page.closeEditor(instancePart, true)) {
                wasShown = false;
            }
            // reset to null
            instanceID = null;
        }
    }

    // not used
    public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {

    }

    /**
     * This and the other empty callbacks satisfy IPerspectiveListener4 and do nothing.
     */
    public void perspectiveClosed(IWorkbenchPage page, IPerspectiveDescriptor perspective) {

    }

    public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {

    }

    public void perspectiveOpened(IWorkbenchPage page, IPerspectiveDescriptor perspective) {

    }

    public void perspectiveSavedAs(IWorkbenchPage page, IPerspectiveDescriptor oldPerspective, IPerspectiveDescriptor newPerspective) {

    }

    public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, IWorkbenchPartReference partRef, String changeId) {

    }

    /**
     * Reports whether any node of the instance's template is in NS_RUNNING. The instance is locked
     * for execution, its node states are read, and it is unlocked in finally, even on early
     * return. A lock or unlock failure is logged and rethrown as RuntimeException, and an unlock
     * failure replaces any earlier exception.
     */
    private boolean startedActivities(UUID instanceID) {
        WorklistClientService wcs = Activator.getDefault().getWorklistClientService();
        SessionToken session = wcs.getSessionToken();

        InstanceManager instanceManager = wcs.getProcessManager(instanceID).getInstanceManager();
        ExecutableInstance instance = null;

        try {
            instance = instanceManager.getAndLockInstanceForExecution(session, instanceID);
        } catch (LockException lockException) {
            String warningMessage = String.format("Cannot lock instance with ID '%s' for execution, a LockException was thrown!", instanceID,
                    session.getChildSessionID());
            logger.log(Level.WARNING, warningMessage, lockException);
            throw new RuntimeException(warningMessage, lockException);
        }

        try {
            boolean isRunning = false;
            for (Node node : instance.getTemplate().getNodes()) {
                if (instance.getNodeState(node.getID()) == ProcessConstants.NodeState.NS_RUNNING) {
                    isRunning = true;
                    // The first running node settles the answer, so the remaining nodes are
                    // skipped.
                    break;
                }
            }
            return isRunning;
        } finally {
            try {
                instanceManager.unlockExecutableInstance(session, instanceID);

            } catch (LockException lockException) {
                String errorMessage = String.format("Cannot unlock instance with ID '%s' for execution, even having the lock!", instanceID,
                        session.getChildSessionID());
                logger.log(Level.SEVERE, errorMessage, lockException);
                throw new RuntimeException(errorMessage, lockException);
            }
        }
    }

    /**
     * A null new agent means logged off. For example, user "u1" with position "P" gives
     * "BelleRo Editor-Client - u1 (P)"; logged off gives "BelleRo Editor-Client - <Logged
     * off>".
     */
    public void activeAgentChanged(RichAgent oldAgent, SessionToken oldSession, RichAgent newAgent, SessionToken newSession) {
        final String username;
        final String orgPosition;

        // A null agent is the logged-off case: the title then shows a placeholder with no position
        // suffix.
        if (newAgent != null) {
            username = newAgent.getQualifiedAgent().getAgentUserName();
            // Parenthesized with a leading space so it can be appended directly after the user
            // name.
            orgPosition = String.format(" (%s)", newAgent.getQualifiedAgent().getOrgPositionName());
        } else {
            username = "<Logged off>";
            orgPosition = "";
        }

        // syncExec sets the title on the display thread, whichever thread reports the change, and
        // the caller waits until it is done.
        shell.getDisplay().syncExec(new Runnable() {

            @Override
            public void run() {

                shell.setText(String.format("%s - %s%s", ClientConstants.CLIENT_WINDOW_TITLE, username, orgPosition));
            }
        });
    }
}
