/*
 * Starts a new process instance from the template selected in the process list, either on a
 * double-click or through run. start builds a progress runnable that creates and starts the
 * instance through the worklist client service's instance control. The runnable then fetches the
 * instance reference and registers it with the local instance manager. The runnable is executed
 * under the workbench progress service with a busy cursor. Checked service failures inside it are
 * reported through StatusTools instead of being thrown.
 */
package de.bellero.adept2.app.editorclient.actions;

import de.bellero.adept2.app.editorclient.Activator;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.loadedinstancesview.managers.LocalInstanceManager;
import de.bellero.adept2.ui.processlistview.extensions.TemplateManagerDoubleClickAction;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;

import nl.ClientMessagesLoader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

public class StartNewInstance extends TemplateManagerDoubleClickAction {
    final Logger logger = LoggerTools.getLogger( this );
    final Messages messages;


    /**
     * default constructor
     */
    public StartNewInstance() {
        // The label text is taken from the active agent's locale at construction time.
        Locale loc = Activator.getDefault().getWorklistClientService().getActiveAgent().getLocale();
        this.messages = ClientMessagesLoader.forLocale( loc );
        this.setText( messages.getString( "Action.Title.StartInst" ) );
    }


    @Override
    public void doubleClick( DoubleClickEvent event ) {
        // A double-click carries its own selection, which is cast on the assumption that it is
        // structured.
        start( (IStructuredSelection) event.getSelection() );
    }


    @Override
    public void run() {
        // Invoking the action from a menu or toolbar uses the view's current selection instead.
        start( this.getView().getSelection() );
    }


    protected void start( final IStructuredSelection selection ) {
        // An empty selection starts nothing and shows no progress feedback.
        if(selection.isEmpty() )
            return;
        IRunnableWithProgress progress = new IRunnableWithProgress() {

            @Override
            public void run( final IProgressMonitor monitor ) throws InvocationTargetException {
                // The task has five units, and one is ticked after each step below. For example,
                // the fifth tick comes after registration even when no reference was found.
                monitor.beginTask( messages.getString( "Action.Msg.StartInst" ), 5 );
                WorklistClientService worklistClientService = Activator.getDefault().getWorklistClientService();
                SessionToken startSession = worklistClientService.getSessionToken();
                // Stays null unless the service is a LocalExecutionClientService; that service
                // supplies the auto-start runtime managers passed to instance creation.
                URI[] rtMgr = null;
                if(worklistClientService instanceof LocalExecutionClientService) {
                    rtMgr = ((LocalExecutionClientService) worklistClientService).getAutoStartRuntimeManager();
                }

                // Only the first selected element is used, and it must be a TemplateReference or
                // the cast fails.
                TemplateReference entry = (TemplateReference) selection.getFirstElement();
                InstanceControl instanceControl = worklistClientService.getInstanceControl();
                monitor.worked( 1 );
                try {
                    UUID instanceID = instanceControl.createAndStartInstance( startSession, entry.getID(), rtMgr, null );
                    monitor.worked( 1 );
                    SessionToken session = worklistClientService.getSessionToken();
                    // The process manager is resolved for the new instance ID, so this step has to
                    // come after creation.
                    InstanceManager instanceManager = worklistClientService.getProcessManager( instanceID ).getInstanceManager();
                    monitor.worked( 1 );
                    InstanceReference instanceRef = instanceManager
                        .getInstanceReference( session, instanceID );
                    monitor.worked( 1 );
                    // A null reference skips both registration and the completion message, but the
                    // remaining tick still runs.
                    if( instanceRef != null ) {
                        LocalInstanceManager.getInstanceManager().addInstanceRef( instanceRef );
                    }
                    monitor.worked( 1 );
                    if( instanceRef != null ) {
                        monitor.setTaskName( "Instance '" + instanceRef.getName() + "' " + messages.getString( "Action.Msg.StartInstDone" ) );
                    }
                    // Keeps the completion task name on screen for three seconds before done()
                    // ends the task.
                    Thread.sleep( 3000 );
                }
                catch( InvalidTemplateStateException ex ) {
                    StatusTools.handleErrorStatus( Activator.getDefault().getPluginID(), 
                        messages.getString( "Action.Msg.StartInstFailed" ), ex );
                }
                catch( InvalidDataContainerException ex ) {
                    StatusTools.handleErrorStatus( Activator.getDefault().getPluginID(), 
                        messages.getString( "Action.Msg.StartInstFailed" ), ex );
                }
                catch( ServiceAccessControlException ex ) {
                    StatusTools.handleErrorStatus( Activator.getDefault().getPluginID(), 
                        messages.getString( "Action.Msg.StartInstFailed" ), ex );
                } catch( InterruptedException e ) {
                    // Only the sleep can be interrupted, and by then the instance has already been
                    // started, so the interruption is just logged.
                    logger.severe( e.getMessage() );
                }
                finally {
                    // done() runs on every exit path, including the handled failures above.
                    monitor.done();
                }
            }
        };

        IWorkbench wb = PlatformUI.getWorkbench();
        IProgressService ps = wb.getProgressService();
        try {
            // busyCursorWhile shows a busy cursor and may switch to a progress dialog for long
            // work. Runtime exceptions thrown in the runnable arrive wrapped in
            // InvocationTargetException and are only logged.
            ps.busyCursorWhile( progress );
        }
        catch( InvocationTargetException e ) {
            logger.severe( e.getMessage() );
        }
        catch( InterruptedException e ) {
            logger.severe( e.getMessage() );
        }
    }

}
