/*
 * Base for context menu actions on template proxies in the repository browser tree.
 * selectionChanged reduces the tree selection to its first element, remembers it when it is a
 * TemplateProxy and hands it, or null, to the subclass hook, which usually enables or disables the
 * action. run implementations then read it back through getSelection. getSubprocessTemplates
 * collects the templates a template reaches through references in its nodes.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.processrepositorybrowser.views.ProcessRepositoryBrowserView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractTemplateProxyAction implements IObjectActionDelegate {

    private TemplateProxy selection = null;
    protected ProcessRepositoryBrowserView view;

    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {

        // Assumes the target part is the browser view; any other part makes this cast throw
        // ClassCastException.
        view = (ProcessRepositoryBrowserView) targetPart;
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {

        // Null, empty or non-tree selections return early, leaving the remembered selection and
        // the action's state as they were.
        if (selection == null || selection.isEmpty() || !(selection instanceof ITreeSelection))
            return;

        ITreeSelection treeSelection = (ITreeSelection) selection;
        Object element = treeSelection.getFirstElement();

        if (element instanceof TemplateProxy) {
            this.selection = (TemplateProxy) element;
            selectionChanged(action, (TemplateProxy) element);
        } else {
            // Any element that is not a TemplateProxy clears the selection, and the hook receives
            // null.
            this.selection = null;
            selectionChanged(action, (TemplateProxy) null);
        }
    }

    protected abstract void selectionChanged(IAction action, TemplateProxy selection);

    protected TemplateProxy getSelection() {
        return selection;
    }

    protected ProcessRepository getRepository() {
        return Activator.getDefault().getAdministrationService().getProcessRepository();
    }

    /**
     * Determines all process templates (and its nested subprocesses), that are
     * referenced (directly or indirectly) by the given process template.
     *
     * @param session the current session.
     * @param pr the process repository.
     * @param rootTemplateID the id of the template to start with.
     */
    public static List<UUID> getSubprocessTemplates(SessionToken session, ProcessRepository pr, UUID rootTemplateID) {

        // Depth-first walk with an explicit stack; each found template is added before the
        // templates it references are visited.
        List<UUID> subprocessTemplateIDs = new ArrayList<>();
        Stack<UUID> stack = new Stack<>();
        stack.push(rootTemplateID);
        while (!stack.isEmpty()) {
            UUID templateID = stack.pop();
            Template template = pr.getTemplateManager().getTemplate(session, templateID);

            // IDs for which the manager returns no template are skipped, together with anything
            // they would have referenced.
            if (template != null) {
                subprocessTemplateIDs.add(templateID);

                for (Node node : template.getNodes()) {
                    Object executableBusinessProcess = node.getExecutableBusinessProcess();
                    // A variable parallelism node wraps its process, so the lightweight process
                    // inside is checked for a reference instead.
                    if (executableBusinessProcess instanceof VariableParallelismEBP) {
                        executableBusinessProcess = ((VariableParallelismEBP) executableBusinessProcess).getLightWeightProcess();
                    }

                    if (executableBusinessProcess instanceof ReferencedProcess)
                        stack.push(((ReferencedProcess) executableBusinessProcess).getTemplateID());
                }
            }
        }
        // Reversing puts referenced templates ahead of those that reference them, and the root,
        // which was added first, ends up last and is removed. Example: root R references A and B,
        // and A references C; the walk adds R, B, A, C, which reversed is C, A, B, R, so the
        // result is C, A, B. A template referenced from several nodes appears once per reference.
        Collections.reverse(subprocessTemplateIDs);
        subprocessTemplateIDs.remove(subprocessTemplateIDs.size() - 1);
        return subprocessTemplateIDs;
    }
}
