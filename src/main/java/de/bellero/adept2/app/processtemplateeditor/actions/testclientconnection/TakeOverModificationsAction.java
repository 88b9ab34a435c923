/*
 * Command handler that copies the ad-hoc changes made to a test-client instance back into the
 * editor holding its template. It is enabled only when exactly one instance is selected and its
 * reference reports it as modified. When run, it loads the instance and clones its template
 * through the modelling client's factory, switched to create changeable objects. The target editor
 * is found in the connection view's editor map by the instance's log ID. The clone is set into
 * that editor, which is then marked dirty. An error status is raised if the editor is gone or if
 * setting the template throws.
 */
package de.bellero.adept2.app.processtemplateeditor.actions.testclientconnection;

import de.bellero.adept2.app.processtemplateeditor.Activator;
import de.bellero.adept2.app.processtemplateeditor.testclientconnection.TestClientConnection;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.editorinputs.TemplateInput;
import de.bellero.adept2.ui.statushandling.StatusTools;

import java.util.Map;
import java.util.UUID;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISources;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Takes over the modifications of an instance to its template.
 *
 *
 */
public class TakeOverModificationsAction extends AbstractHandler {

    /**
     * The connection to the test client.
     */
    protected final TestClientConnection tcConnection;


    /**
     * Instantiates a new action to take over the modifications of an instance to its template.
     *
     */
    public TakeOverModificationsAction() {
        // The connection is resolved once, when the handler is created.
        this.tcConnection = Activator.getSpecificDefault().getTestClientConnection();
    }

    @Override
    public void setEnabled(Object context) {
        boolean enabled = false;

        if (context instanceof IEvaluationContext) {
            IEvaluationContext ec = (IEvaluationContext) context;

            Object o = ec.getVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME);
            if (o instanceof IStructuredSelection) {
                IStructuredSelection sel = (IStructuredSelection) o;
                // For example, a single selected instance whose reference is not modified leaves
                // the handler disabled, as do empty and multiple selections.
                if (!sel.isEmpty() && 1 == sel.size()) {
                    @SuppressWarnings("unchecked")
                    Map.Entry<UUID, InstanceReference> entry = (Map.Entry<UUID, InstanceReference>) sel.getFirstElement();
                    enabled = entry.getValue().isModified();
                }
            }
        }
        setBaseEnabled(enabled);
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        ISelection sel = HandlerUtil.getCurrentSelection(event);
        if (sel instanceof IStructuredSelection) {
            IStructuredSelection iss = (IStructuredSelection) sel;
            @SuppressWarnings("unchecked")
            Map.Entry<UUID, InstanceReference> element = (Map.Entry<UUID, InstanceReference>) iss.getFirstElement();
            UUID instId = element.getValue().getID();
            // This session belongs to the test-client connection and is used only to fetch the
            // instance.
            SessionToken tcSession = tcConnection.getSession();

            Instance inst =
                    tcConnection.getProcessManager().getInstanceManager().getInstance(tcSession, instId);
            ModellingClientService mcService = Activator.getDefault().getModellingClientService();
            ProcessModelFactory pmf = mcService.getProcessModelFactory();
            // The factory is set to produce changeable objects before cloning, so the copied
            // template can be edited; the flag is not reset here.
            pmf.setCreateChangeable(true);
            // A clone is used so that the editor receives its own template object rather than the
            // instance's template.
            Template templ = ProcessModelTools.cloneTemplate(inst.getTemplate(), pmf);

            // Editors are keyed by the instance's log ID; a null result means the matching editor
            // has been closed, and the handler reports an error and changes nothing.
            Editor editor = tcConnection.getView().getEditors().get(element.getValue().getLogID());
            if (editor == null) {
                String msg =
                        "The editor has already been closed, so the ad-hoc changes could not be applied to the template.";
                StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, null);
                return null;
            }
            // The new template is paired with the editor's current template status.
            TemplateInput.Holder holder = new TemplateInput.Holder(templ, editor.getTemplateStatus());
            
            // Any exception from setTemplate is held and reported only after the editor has been
            // marked dirty.
            Exception e = null;
            try {
                editor.setTemplate(holder);
            } catch (Exception excp) {
                e = excp;
            }
            // This runs whether or not setTemplate threw, so the editor always shows unsaved
            // changes after this point.
            editor.markDirty();
            
            if (e != null) {
                String msg = "The process checks failed. Either the changes are invalid or there is a problem with the process check. Please rework your changes.";
                // The caught exception is passed as the cause of the error status so its details
                // are kept with the message.
                StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
            }
            
        }
        return null;
    }

}
