/*
 * Aborts the editor's instance after StopInstanceWizard has collected the abort options: whether
 * to propagate to running activities, plus an error code, state and message. The server call
 * stopAndAbortInstance runs on a separate named thread so the UI stays responsive. The editor
 * reload is posted back to the display thread with asyncExec. The action is enabled for running,
 * suspended and softly suspended instances.
 */
package de.bellero.adept2.app.monitor.actions.instancecontrol;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.app.monitor.wizards.StopInstanceWizard;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.statushandling.StatusTools;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * This action stops and aborts an instance.
 * 
 */
public class StopInstanceAction extends AbstractInstanceControlAction {

	/**
	 * @param instanceWatchEditor
	 *            the instance editor
	 */
	public StopInstanceAction(InstanceWatchEditor instanceWatchEditor) {
		super("Abort Instance", Actions.getDescriptor("/images/actions/kill-old.png"), instanceWatchEditor);
	}

	@Override
	public void run() {
		// create and open the wizard
		StopInstanceWizard wizard = new StopInstanceWizard(editor.getInstance());
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// Cancelling the wizard leaves the instance untouched.
		if (dialog.open() == WizardDialog.OK) {
			// get the data from the wizard
			AdministrationService admService = Activator.getDefault().getAdministrationService();
			final SessionToken session = admService.getSessionToken();

			// Wizard values are copied into final locals before the thread starts, so the worker
			// never reads the wizard after the dialog has closed.
			final boolean propagateToRunningActs = wizard.propagateToRunningActs();
			final long errorCode = wizard.getErrorCode();
			final String errorState = wizard.getErrorState();
			final String errorMessage = wizard.getErrorMessage();

			// run the actual instance stopping in a Thread
			// to avoid blocking the UI
			final Instance instance = editor.getInstance();

			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						InstanceControl instanceControl = admService.getInstanceControl();
						// The argument order is message, state, then code, which differs from the
						// order in which the values were read above.
						instanceControl.stopAndAbortInstance(session, instance.getID(), propagateToRunningActs, errorMessage, errorState, errorCode);

						// reload the editor in the UI thread
						editor.getSite().getShell().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								editor.reloadCompleteInstance();
							}
						});
					} catch (InvalidInstanceStateException e) {
						// After a refusal the editor is not reloaded, and the error is reported
						// from the worker thread.
						String msg = "Could not stop the instance %s, its parent does not allow for stopping.";
						msg = String.format(msg, instance.getName());
						StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
					}
				}
			}, new StringBuilder("Abort instance: ").append(instance.getName()).toString()).start();
		}
	}

	@Override
	public void instanceStateChanged(InstanceExecutionStatus status) {
		// Soft abort is not included, so an IE_SOFTLY_ABORTED instance disables the action.
		setEnabled(status == InstanceExecutionStatus.IE_RUNNING || status == InstanceExecutionStatus.IE_SUSPENDED || status == InstanceExecutionStatus.IE_SOFTLY_SUSPENDED);
	}
}
