/*
 * Base editor part that edits one activity node of a process shown in a parent process editor,
 * which it finds through a ChildActivityEditorInput holding that editor and a node id. init checks
 * the input and that the node's executable business process is an Activity, then names the part
 * and registers with the parent; dispose unregisters it. Subclasses supply the edited state
 * through saveToActivity. doSave assigns that activity to the node inside a transaction, on the
 * process instance or, when there is none, on the template. Editors whose instance and template
 * are both unchangeable are marked read only and offer only a discard-or-cancel prompt on close.
 */
package de.bellero.adept2.ui.processediting;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.AssignExecutableBusinessProcess;
import de.bellero.adept2.core.changeoperations.ChangeOperationTools;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.ui.dialogues.CheckReportDialogue;
import de.bellero.adept2.ui.processediting.editorinputs.ChildActivityEditorInput;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.part.EditorPart;

/**
 * An AbstractChildActivityEditor is the base for all activity editors that can
 * be opened as child editors in another editor.
 *
 */
public abstract class AbstractChildActivityEditor extends EditorPart implements ISaveablePart2 {

	/**
	 * Tracks unsaved changes; change it only through setDirty so the workbench is notified.
	 */
	private boolean isDirty = false;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Checked before setSite and setInput, so a rejected input leaves the part without input
		// and dispose skips unregistering.
		if (!(input instanceof ChildActivityEditorInput)) {
			throw new PartInitException("only ChildActivityEditorInput supported");
		}
		setSite(site);
		setInput(input);

		ChildActivityEditorInput editorInput = getEditorInput();
		Editor editor = editorInput.getSourceProcessEditor();
		int nodeId = editorInput.getSourceNodeId();
		// The node id is resolved against the parent's current template; getActivityFromInput
		// relies on this Activity check having passed.
		ExecutableBusinessProcess ebp = editor.getTemplate().getNode(nodeId).getExecutableBusinessProcess();
		if (ebp instanceof Activity == false) {
			throw new PartInitException("only Activity EBPs supported");
		}

		String partName = editorInput.getName();
		// Read-only editors get a suffix on their tab name, matching the custom prompt in
		// promptToSaveOnClose.
		if (!isEditable(editor)) {
			partName += " (read only)";
		}
		setPartName(partName);

		// Undone in dispose through unregisterChildEditor.
		editor.registerChildEditor(this, nodeId);
	}

	@Override
	public ChildActivityEditorInput getEditorInput() {
		return (ChildActivityEditorInput) super.getEditorInput();
	}

	/**
	 * @return The activity that this editor edits.
	 */
	protected Activity getActivityFromInput() {
		// Looks the node up again on every call instead of caching it, so it reflects the parent
		// template at call time; the cast holds because init rejected nodes whose EBP is not an
		// Activity.
		return (Activity) getEditorInput().getSourceProcessEditor().getTemplate()
				.getNode(getEditorInput().getSourceNodeId()).getExecutableBusinessProcess();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		Editor processEditor = getEditorInput().getSourceProcessEditor();
		// A null instance means the parent edits a template, which selects the template branch
		// below.
		ChangeableInstance instance = (ChangeableInstance) processEditor.getInstance();

		Template template = processEditor.getTemplate();
		Node node = template.getNode(getEditorInput().getSourceNodeId());

		AdministrationService service = Activator.getDefault().getAdministrationService();
		SessionToken session = service.getSessionToken();
		UpdateManager updateManager = service.getUpdateManager();

		// The node's existing parameter mappings are read from the template and passed unchanged
		// to the subclass, to the check and to the assignment.
		Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWoExDe = ChangeOperationTools
				.getParameterSystemValueMappingForAlreadyAssignedEBP(template, node.getID());
		Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWExDe = ChangeOperationTools
				.getParameterDataElementMappingForAlreadyAssignedEBP(template, node.getID());

		Activity activity = saveToActivity(paramsWoExDe, paramsWExDe);

		if (instance != null) {
			// The report is labelled with the instance identifier and is the one shown in the
			// dialogue when the check fails.
			CheckReport checkReport = new CheckReport(
					ProcessElementIdentifierTools.getInstanceIdentifier("localhost", instance));
			if (AssignExecutableBusinessProcess.isPossibleId(instance, node, activity, paramsWoExDe, paramsWExDe, checkReport)) {
				// StartTransaction and EndTransaction bracket the assignment; the finally block
				// ends the transaction even if the assignment throws.
				StartTransaction.performOperation(instance, updateManager);
				try {
					AssignExecutableBusinessProcess.performOperation(session, instance, node, activity, paramsWoExDe,
							paramsWExDe, updateManager);
				} finally {
					EndTransaction.performOperation(instance, updateManager);
				}
			} else {
				new CheckReportDialogue(getEditorSite().getShell(), checkReport,
						"Internal Error: Unable to save activity", 1, ResultType.WARNING).open();
				// Returning here skips setDirty(false), so the editor stays dirty and the edits
				// remain pending.
				return;
			}
		} else {
			// Same steps as the instance branch, run on the template cast to ChangeableTemplate.
			ChangeableTemplate changeableTemplate = (ChangeableTemplate) template;
			CheckReport checkReport = new CheckReport(
					ProcessElementIdentifierTools.getTemplateIdentifier(changeableTemplate, "localhost"));
			if (AssignExecutableBusinessProcess.isPossibleId(changeableTemplate, node, activity, paramsWoExDe,
					paramsWExDe, checkReport)) {
				StartTransaction.performOperation(changeableTemplate, updateManager);
				try {
					AssignExecutableBusinessProcess.performOperation(session, changeableTemplate, node, activity,
							paramsWoExDe, paramsWExDe, updateManager);
				} finally {
					EndTransaction.performOperation(changeableTemplate, updateManager);
				}
			} else {
				new CheckReportDialogue(getEditorSite().getShell(), checkReport,
						"Internal Error: Unable to save activity", 1, ResultType.WARNING).open();
				return;
			}
		}
		// Reached only after a successful assignment on either branch.
		setDirty(false);
	}

	/**
	 * @param systemValueMappings
	 *            Mappings of parameters to system values (per
	 *            {@link AccessType}).
	 * @param dataElementMappings
	 *            Mappings of parameters to data elements (per
	 *            {@link AccessType}).
	 * @return An {@link Activity} which represents the saved state of the
	 *         editor.
	 */
	protected abstract Activity saveToActivity(
			Map<AccessType, Map<ProcessModelParameter, DataMappingType>> systemValueMappings,
			Map<AccessType, Map<ProcessModelParameter, Integer>> dataElementMappings);

	@Override
	public boolean isDirty() {
		return isDirty;
	}

	/**
	 * Fires PROP_DIRTY only when the value actually changes, so repeated calls with the same value
	 * send no notification.
	 */
	protected void setDirty(boolean dirty) {
		if (isDirty != dirty) {
			isDirty = dirty;
			firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
		}
	}

	@Override
	public boolean isSaveAsAllowed() {
		// Save As is not offered, which is why doSaveAs does nothing.
		return false;
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public int promptToSaveOnClose() {
		// Only read-only editors get a custom prompt; otherwise DEFAULT lets the workbench show
		// its standard save prompt.
		if (!isEditable(getEditorInput().getSourceProcessEditor())) {
			String message = "The editor was opened in read only mode, saving in the process template is not possible. "
					+ "Either cancel and export the data for further usage or close the designer without saving.";
			// The anonymous subclass overrides the shell style so the dialog is application modal
			// and shown as a sheet.
			@SuppressWarnings("serial")
			MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					WorkbenchMessages.Save_Resource, null, message, MessageDialog.QUESTION,
					new String[] { "Do&n't Save", "Cancel" }, 0 /* don't save is the default */) {
				@Override
				protected int getShellStyle() {
					return SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.SHEET | getDefaultOrientation();
				}
			};

			// Button index 0 is Don't Save and maps to NO; index 1 and any other result, such as
			// closing the dialog without pressing a button, map to CANCEL and abort the close.
			switch (dialog.open()) {
			case 0: // don't save
				return ISaveablePart2.NO;
			default: // cancel
				return ISaveablePart2.CANCEL;
			}
		}
		return ISaveablePart2.DEFAULT;
	}

	/**
	 * @param editor
	 *            The editor to check.
	 * @return <code>true</code>, if the given editor has changeable instance or
	 *         template.
	 */
	protected boolean isEditable(Editor editor) {
		// True when either the instance or the template can be changed; a null instance fails the
		// first instanceof, so the template alone then decides.
		if ((editor.getInstance() instanceof ChangeableInstance) || (editor.getTemplate() instanceof ChangeableTemplate)) {
			return true;
		}
		return false;
	}

	@Override
	public void dispose() {
		// The input is null when init rejected it before setInput.
		if (getEditorInput() != null) {
			getEditorInput().getSourceProcessEditor().unregisterChildEditor(this);
		}
		super.dispose();
	}

}
