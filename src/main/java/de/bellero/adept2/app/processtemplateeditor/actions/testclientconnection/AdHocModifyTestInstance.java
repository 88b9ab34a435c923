/*
 * Command handler that opens an editor in which a running test-client instance can be changed. It
 * is enabled only while exactly one element is selected. When run, it reads the first selected
 * element as a map entry whose value is the instance reference. It then builds an
 * InstanceChangingInput from the shared connection's session, locale, instance manager and
 * instance-changing service. That input is opened in the default editor registered for
 * "file.instance", and an error dialog is shown if the editor cannot be initialised.
 */
package de.bellero.adept2.app.processtemplateeditor.actions.testclientconnection;

import de.bellero.adept2.app.processtemplateeditor.Activator;
import de.bellero.adept2.app.processtemplateeditor.testclientconnection.TestClientConnection;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.ui.processediting.editorinputs.InstanceChangingInput;

import java.util.Map;
import java.util.UUID;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens a new tab for the selected instance in order to modify the instance.
 * 
 */
public class AdHocModifyTestInstance extends AbstractHandler {

    /**
     * The connection to the test client.
     */
    protected final TestClientConnection tcConnection;


    /**
     * Instantiates a new action to modify the selected test instance.
     * 
     */
    public AdHocModifyTestInstance() {
        // The connection is looked up once, when the handler is created, and reused for every
        // execution, so the activator must already hold it at that point.
        this.tcConnection = Activator.getSpecificDefault().getTestClientConnection();
    }

    @Override
    public void setEnabled(Object context) {
        boolean enabled = false;

        // A context that is not an evaluation context, or a selection that is not structured,
        // leaves the handler disabled.
        if (context instanceof IEvaluationContext) {
            IEvaluationContext ec = (IEvaluationContext) context;

            Object o = ec.getVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME);
            if (o instanceof IStructuredSelection) {
                IStructuredSelection sel = (IStructuredSelection) o;
                // True only for exactly one selected element: an empty selection (size 0) or two
                // selected rows both give false.
                enabled = !sel.isEmpty() && 1 == sel.size();
            }
        }
        setBaseEnabled(enabled);
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchSite site = HandlerUtil.getActiveSite(event);
        ISelection sel = HandlerUtil.getCurrentSelection(event);
        if (sel instanceof IStructuredSelection) {
            IStructuredSelection iss = (IStructuredSelection) sel;
            // Selection elements are expected to be entries from UUID to instance reference; only
            // the value's ID is used, not the entry key.
            @SuppressWarnings("unchecked")
            Map.Entry<UUID, InstanceReference> element = (Map.Entry<UUID, InstanceReference>) iss.getFirstElement();
            UUID instId = element.getValue().getID();
            // The session is read from the connection at execution time rather than cached in the
            // handler.
            SessionToken session = tcConnection.getSession();

            // The input carries everything the editor needs to load and change the instance:
            // session, locale, instance ID, and the instance and instance-changing managers.
            InstanceChangingInput instanceInput =
                    new InstanceChangingInput(session, tcConnection.getLocale(), instId,
                            tcConnection.getProcessManager().getInstanceManager(),
                            tcConnection.getExecutionManager().getInstanceChanging());
            // The editor registry is taken from the workbench's active window, while the page the
            // editor opens in comes from the event's active site.
            final IWorkbenchWindow window =
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            final IEditorRegistry editorRegistry = window.getWorkbench()
                    .getEditorRegistry();
            // Looks up the default editor registered for the file name "file.instance"; its ID
            // selects which editor opens the input.
            IEditorDescriptor editorDescriptor =
                    editorRegistry.getDefaultEditor("file.instance");
            try {
                site.getWorkbenchWindow().getActivePage()
                        .openEditor(instanceInput, editorDescriptor.getId());
            } catch (PartInitException ex) {
                // The dialog has no parent shell and a single OK button, which is also the default
                // button (index 0).
                MessageDialog d = new MessageDialog(null, "Can not open instance",
                        null, "Error while loading the editor for the instance",
                        MessageDialog.ERROR, 0, new String[] { IDialogConstants.OK_LABEL });
                d.open();
            }
        }
        return null;
    }
}
