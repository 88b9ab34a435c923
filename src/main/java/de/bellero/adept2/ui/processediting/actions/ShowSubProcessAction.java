/*
 * Opens the subprocess behind a selected process node in the default template editor.
 * setActivePart records the workbench part. selectionChanged stores the selected node and enables
 * the action only when that part is set and the node's executable business process is a
 * LightWeightProcess or VariableParallelismEBP. run then turns that process into an editor input:
 * a referenced process is loaded by template ID, an embedded process opened from an Editor gets a
 * node ID path relative to that editor, and any other embedded process is opened from its own
 * template.
 */
package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processrepository.ProcessTemplateManager;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.editorinputs.EmbeddedTemplateInput;
import de.bellero.adept2.ui.processediting.editorinputs.TemplateInput;
import de.bellero.adept2.ui.processediting.editorinputs.TransientTemplateInput;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.Selection;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LoggerTools;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Action that opens the sub process of the selected node in an editor.
 * 
 */
public class ShowSubProcessAction implements IObjectActionDelegate {

	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Set only by selectionChanged and cleared whenever the action is disabled, so run relies on
	 * it being non-null while enabled.
	 */
	Node selectedNode;
	/**
	 * Must be set through setActivePart before a selection counts; while it is null,
	 * selectionChanged disables the action.
	 */
	IWorkbenchPart activePart;

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.activePart = targetPart;
	}

	@Override
	public void run(IAction action) {

		ModellingClientService mcService = Activator.getDefault().getModellingClientService();
		SessionToken session = mcService.getSessionToken();

		ExecutableBusinessProcess ebp = this.selectedNode.getExecutableBusinessProcess();

		TemplateInput templateInput = null;

		if (ebp instanceof VariableParallelismEBP) {
			// A variable-parallelism process is replaced by its lightweight process, so the checks
			// below see the wrapped process.
			ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
		}

		if (ebp instanceof ReferencedProcess) {

			UUID templateID = ((ReferencedProcess) ebp).getTemplateID();
			Template template;

			try {
				// The process repository is tried first; an IllegalArgumentException from it
				// triggers the lookup in the process manager.
				ProcessTemplateManager ptm = Activator.getDefault().getFullService().getProcessRepository().getTemplateManager();
				template = ptm.getTemplate(session, templateID);
			} catch (IllegalArgumentException e) {
				try {
					TemplateManager templateManager = mcService.getProcessManager().getTemplateManager();
					template = templateManager.getTemplate(session, templateID);
				} catch (IllegalArgumentException e1) {

					String msg = "Cannot open the subprocess with ID '%s' because it was neither found in the process repository nor in the process manager.";
					msg = String.format(msg, templateID);
					this.logger.log(Level.WARNING, msg);
					// When neither source yields the template, the user sees an error dialog and
					// nothing is opened.
					MessageDialog d = new MessageDialog(null, "Template not found", null, msg, MessageDialog.ERROR, 0, new String[] { IDialogConstants.OK_LABEL });
					d.open();
					return;
				}
			}

			templateInput = new TransientTemplateInput(template);

		}
		// TODO determine nested templates from parent Node (only? if we open an already nested editor)
		else if (this.activePart instanceof Editor && ebp instanceof EmbeddedProcess) {

			Editor editor = (Editor) this.activePart;
			int[] nodeIDPath;

			// nested twice
			if (editor.getEditorInput() instanceof EmbeddedTemplateInput) {

				EmbeddedTemplateInput parentEmbedded = (EmbeddedTemplateInput) editor.getEditorInput();
				int[] parentNodeIDPath = parentEmbedded.getNodeIDPath();

				// Appends the selected node's ID to the parent editor's path; for example, a
				// parent path {3, 7} and node 12 give {3, 7, 12}.
				nodeIDPath = new int[parentNodeIDPath.length + 1];
				for (int i = 0; i < parentNodeIDPath.length; i++) {
					nodeIDPath[i] = parentNodeIDPath[i];
				}
				nodeIDPath[nodeIDPath.length - 1] = this.selectedNode.getID();

			} else {

				// When the editor does not show an embedded template, the path holds only the
				// selected node's ID.
				nodeIDPath = new int[] { this.selectedNode.getID() };
			}
			templateInput = new EmbeddedTemplateInput(editor, nodeIDPath);
		} else if (ebp instanceof EmbeddedProcess) {

			Template template = ((EmbeddedProcess) ebp).getTemplate();
			templateInput = new TransientTemplateInput(template);
		}

		// Stays null when the process is neither referenced nor embedded, in which case run does
		// nothing.
		if (templateInput != null) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();

			IEditorRegistry editorRegistry = window.getWorkbench().getEditorRegistry();
			// The editor is the workbench default for the name "file.template", and its ID is used
			// to open the input on the active page.
			IEditorDescriptor editorDescriptor = editorRegistry.getDefaultEditor("file.template");

			try {
				page.openEditor(templateInput, editorDescriptor.getId());
			} catch (PartInitException ex) {

				String msg = "The editor could not be opened!";
				// Opening failures are logged and passed to the status handling rather than
				// thrown.
				this.logger.log(Level.SEVERE, msg, ex);
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

		// Disables the action and clears the node when no part is active, or the selection is
		// empty or of another kind.
		if (this.activePart == null || selection == null || selection.isEmpty() || !((selection instanceof StructuredSelection) || (selection instanceof Selection.SelectionList))) {
			action.setEnabled(false);
			this.selectedNode = null;
			return;
		}

		// Only the first element is used; any further selected elements are ignored.
		Object element = null;
		if (selection instanceof StructuredSelection) {
			element = ((StructuredSelection) selection).getFirstElement();
		} else {
			element = ((Selection.SelectionList) selection).getFirstElement();
		}

		// Data element parts are rejected even when they pass the node edit part test.
		if ((!(element instanceof DefaultNodeEditPart)) || (element instanceof DataElementEditPart)) {
			action.setEnabled(false);
			this.selectedNode = null;
			return;
		}

		this.selectedNode = (Node) ((DefaultNodeEditPart) element).getModel();
		// Nodes whose process is neither a LightWeightProcess nor a VariableParallelismEBP have
		// nothing to open here.
		if ((!(this.selectedNode.getExecutableBusinessProcess() instanceof LightWeightProcess))
				&& (!(this.selectedNode.getExecutableBusinessProcess() instanceof VariableParallelismEBP))) {
			action.setEnabled(false);
			this.selectedNode = null;
			return;
		}
		action.setEnabled(true);
	}
}
