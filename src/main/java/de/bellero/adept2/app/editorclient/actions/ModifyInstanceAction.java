/*
 * Lets the user change a running process instance that is picked through the current selection in
 * the modelling client. The constructor registers the action as a GUI listener.
 * guiSelectionChanged stores the selected instance ID and switches the enabled state and tooltip,
 * and run works only on that stored ID. Run refuses instances that are finished, aborted or have a
 * running node; it shows an info message and disables itself. Otherwise it switches to the
 * instance-change perspective and opens the default instance editor for that ID.
 */
package de.bellero.adept2.app.editorclient.actions;

import de.bellero.adept2.app.editorclient.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.client.SelectedGUIElementChangedEvent;
import de.bellero.adept2.core.client.SelectedGUIElementChangedListener;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.processediting.editorinputs.InstanceChangingInput;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.ClientMessagesLoader;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ModifyInstanceAction extends Action implements SelectedGUIElementChangedListener {

    /**
     * Localized strings for tooltips and info dialogs, loaded once in the constructor for the
     * active agent's locale.
     */
    private Messages messages;

    public static final String ID = Activator.getDefault().getPluginID() + "ModifyInstanceAction";

    protected final Logger logger = LoggerTools.getLogger( this );
    /**
     * Last usable selection; null means nothing usable is selected. It is written by
     * guiSelectionChanged and cleared by run whenever the instance cannot be changed.
     */
    private UUID instanceID;

    public ModifyInstanceAction() {
        // The label is looked up inline because the super call must come first, before the
        // messages field can be assigned.
        super( ClientMessagesLoader.forLocale(
            Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale() ).getString( "ModInstanceTitle" ),
            AS_PUSH_BUTTON );
        Locale loc = Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale();
        this.messages = ClientMessagesLoader.forLocale( loc );
        // Registration ties the action's state to selection events for as long as the modelling
        // client service keeps the listener.
        Activator.getDefault().getModellingClientService().addGUIListener( this );
        // The action starts disabled until a selection event supplies an instance ID.
        this.setEnabled( false );
        this.setToolTipText( messages.getString( "ModDisableToolTip" ) );
    }

    @Override
    public void run() {
        // Finished and aborted instances are rejected here, before startedActivities takes any
        // lock.
        if(getInstanceExecutionStatus( instanceID ) .equals(ProcessConstants.InstanceExecutionStatus.IE_ABORTED)||
                getInstanceExecutionStatus( instanceID ) .equals(ProcessConstants.InstanceExecutionStatus.IE_FINISHED)) {
            setEnabled( false );
            // Clearing the ID as well as disabling the action keeps it inert until the next
            // selection event re-enables it.
            instanceID = null;
            String msg = messages.getString("ModInstWrongState");
            MessageDialog dialog = new MessageDialog(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Info", null, msg,
                MessageDialog.INFORMATION, 0, new String[] { IDialogConstants.OK_LABEL } );
            dialog.open();
        } else {
            // startedActivities locks the instance while it scans node states. A lock failure
            // escapes from run as a RuntimeException instead of showing a dialog.
            if(startedActivities(instanceID) ) {                
                setEnabled( false );
                instanceID = null;
                String msg = messages.getString("ModRunningActs");
                MessageDialog dialog = new MessageDialog(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Info", null, msg,
                    MessageDialog.INFORMATION, 0, new String[] { IDialogConstants.OK_LABEL } );
                dialog.open();
            } else {
                // The instance-change perspective is activated before the editor is opened, so the
                // editor appears in that layout.
                IPerspectiveRegistry reg = PlatformUI.getWorkbench().getPerspectiveRegistry();
                IPerspectiveDescriptor pers = reg
                    .findPerspectiveWithId( "de.bellero.adept2.app.monitor.InstanceChangePerspective" );
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                page.setPerspective( pers );
                InstanceChangingInput instanceInput = new InstanceChangingInput( instanceID );
                IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                IWorkbench workbench = window.getWorkbench();
                IEditorRegistry editorRegistry = workbench.getEditorRegistry();
                // The editor registry resolves editors by file name, so this selects the default
                // editor registered for the instance extension.
                IEditorDescriptor editorDescriptor = editorRegistry.getDefaultEditor( "file.instance" );
                
                try {
                    page.openEditor( instanceInput, editorDescriptor.getId() );
                } catch (PartInitException e) {
                    // Editor failures are logged and reported in an error dialog that has no
                    // parent shell. The perspective switch made above stays in effect.
                    logger.log( Level.SEVERE, "Could not instantiate editor for the instance.", e );
                    MessageDialog d = new MessageDialog( null, "Can not open instance", null,
                        "Error while loading the editor for the instance", MessageDialog.ERROR, 0,
                        new String[] { IDialogConstants.OK_LABEL } );
                    d.open();
                    
                }
            }
        }
    }

    /**
     * Queries the process manager's instance manager with the modelling client session and returns
     * only the execution part of the instance status.
     */
    private ProcessConstants.InstanceExecutionStatus getInstanceExecutionStatus( UUID instanceID ) {
        ModellingClientService mcService = Activator.getDefault().getModellingClientService();
        SessionToken session = mcService.getSessionToken();
        ProcessConstants.InstanceExecutionStatus execStatus = mcService.getProcessManager().getInstanceManager()
            .getInstanceStatus( session, instanceID ).getExecutionStatus();
        return execStatus;
    }
                
    @Override
    public ImageDescriptor getImageDescriptor() {
        return Misc.getDescriptor( "/images/misc/adhoc.gif" );
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public void guiSelectionChanged( SelectedGUIElementChangedEvent selectionChangeEvent ) {
        System.out.println();
        // The selected element decides the ID: an activity reference yields its instance ID, and a
        // UUID is used directly.
        Object e = selectionChangeEvent.getElement();
        if (e instanceof ADEPT2ActivityReference) {
            // A bare UUID is taken as the instance ID itself, so the check below decides from the
            // current selection.
            instanceID = ((ADEPT2ActivityReference) e).getInstanceID();
        } else if(e instanceof UUID) {
            instanceID = (UUID) e;
            this.setEnabled( true );
        }
        else {
            // Any other element, including a null one, fails both instanceof tests and clears the
            // ID.
            instanceID = null;
        }
        // The enabled state and tooltip follow only the stored ID, so an activity reference whose
        // instance ID is null also disables the action.
        if (instanceID != null) {
            this.setEnabled( true );
            this.setToolTipText( messages.getString( "ModInstanceTitle" ) );
        } else {
            this.setEnabled( false );
            this.setToolTipText( messages.getString( "ModDisableToolTip" ) );
        }
    }
    
    /**
     * Reports whether any node of the instance's template is in the NS_RUNNING state. Once the
     * lock is held, the finally block unlocks the instance on every exit, including the early true
     * return. Lock and unlock failures are logged and rethrown as RuntimeException.
     */
    private boolean startedActivities(UUID instanceID) {
        ModellingClientService mcService = Activator.getDefault().getModellingClientService();
        SessionToken session = mcService.getSessionToken();
        InstanceManager instanceManager = mcService.getProcessManager().getInstanceManager();
        ExecutableInstance instance = null;
        try {
            instance = instanceManager.getAndLockInstanceForExecution( session, instanceID );
        } catch( LockException e1 ) {
            String warningMessage = String.format(
                "Cannot lock instance with ID '%s' for execution, a LockException was thrown!", instanceID,
                session.getChildSessionID() );
            logger.log( Level.WARNING, warningMessage, e1 );
            throw new RuntimeException( warningMessage, e1 );
        }
        try {
            Collection<Node> nodes = instance.getTemplate()
                .getNodes();
            
            // The loop stops at the first running node. For example, with three nodes where the
            // second is running, the third is never checked.
            for(Node n : nodes ) {
                ProcessConstants.NodeState ns = instance.getNodeState( n.getID() );
                if(ns == ProcessConstants.NodeState.NS_RUNNING)
                    return true;
            }
        } finally {
            // Make sure to unlock the instance in any case!
            try {
                // An exception thrown here replaces both the method's pending result and any
                // exception already leaving the try block.
                instanceManager.unlockExecutableInstance( session, instanceID );
            } catch( LockException e1 ) {
                String errorMessage = String.format(
                    "Cannot unlock instance with ID '%s' for execution, even having the lock!", instanceID,
                    session.getChildSessionID() );
                logger.log( Level.SEVERE, errorMessage, e1 );
                throw new RuntimeException( errorMessage, e1 );
            }
        }
        return false;
    }
                            
}
