/*
 * Deletes the process instance shown in the editor after the user confirms, then closes that
 * editor. The request goes to the execution manager's archiveInstance on a separate named thread
 * so the UI does not wait. Closing the editor is posted back to the display thread with asyncExec.
 * The action is enabled only for finished or aborted instances.
 */
package de.bellero.adept2.app.monitor.actions.instancecontrol;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.statushandling.StatusTools;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * This action deletes the current process instance.
 * 
 */
public class DeleteInstanceAction extends AbstractInstanceControlAction {

	/**
	 * @param instanceWatchEditor
	 *            the instance editor
	 */
	public DeleteInstanceAction(InstanceWatchEditor instanceWatchEditor) {
		super("Delete Instance", Actions.getDescriptor("/images/actions/delete-16.gif"), instanceWatchEditor);
	}

	@Override
	public void instanceStateChanged(InstanceExecutionStatus status) {
		// Only these two states enable the action; for example, IE_ABORTED enables it and
		// IE_RUNNING disables it.
		setEnabled(status == InstanceExecutionStatus.IE_FINISHED || status == InstanceExecutionStatus.IE_ABORTED);
	}

	@Override
	public void run() {
		final Instance instance = editor.getInstance();
		String title = "Delete this instance";
		String description = "Do you really want to delete the instance?";
		Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// openConfirm returns true only for OK, so cancelling leaves the instance untouched.
		if (MessageDialog.openConfirm(parentShell, title, description)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					AdministrationService service = Activator.getDefault().getAdministrationService();
					SessionToken session = service.getSessionToken();
					try {
						// Deletion is done by archiving; if this call throws, the asyncExec below
						// is skipped and the editor stays open.
						service.getExecutionManager().archiveInstance(session, instance.getID());
						editor.getSite().getShell().getDisplay().asyncExec(new Runnable() {

							@Override
							public void run() {
								IWorkbenchPage activePage = editor.getEditorSite().getPage();
								// false closes the editor without a save prompt.
								activePage.closeEditor(editor, false);
							}
						});
					} catch (InvalidInstanceStateException iise) {
						// Raised when the server finds the instance in another state, for example
						// if it changed after the action was enabled; the reported state comes
						// from the exception.
						String msg = "Could not delete the instance %s, since it was not  in state IE_FINISHED or IE_ABORTED but in state %s.";
						msg = String.format(msg, instance.getName(), iise.getInstanceExecutionStatus());
						StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, iise);
					} catch (DataConsistencyException dce) {
						String msg = "Could not delete the instace %s due to a  DataConsistencyException.";
						msg = String.format(msg, instance.getName());
						// Errors are reported from the worker thread, not from the display thread.
						StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, dce);
					}
				}
			}, new StringBuilder("Delete instance: ").append(instance.getName()).toString()).start();

		}
	}

}
