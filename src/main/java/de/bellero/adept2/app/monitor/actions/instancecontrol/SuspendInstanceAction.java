/*
 * Lets the user suspend the instance shown in an InstanceWatchEditor. The action is enabled only
 * while that instance is running. Running it asks for options in a wizard, sends the suspend
 * request on a separate thread, and then reloads the editor on the UI thread once the server call
 * returns. The editor supplies both the instance and the shell used for the reload.
 */
package de.bellero.adept2.app.monitor.actions.instancecontrol;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.app.monitor.wizards.SuspendInstanceWizard;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.statushandling.StatusTools;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Action class to suspend a selected instance.
 *
 */
public class SuspendInstanceAction extends AbstractInstanceControlAction {

	/**
	 * Constructor
	 * 
	 * @param editor
	 *            the editor which is associated with the action
	 */
	public SuspendInstanceAction(InstanceWatchEditor editor) {
		super("Suspend Instance", Actions.getDescriptor("/images/actions/suspend-old.png"), editor);
	}

	@Override
	public void instanceStateChanged(InstanceExecutionStatus status) {
		// Any status other than IE_RUNNING, including null, disables the action.
		this.setEnabled(status == InstanceExecutionStatus.IE_RUNNING);
	}

	@Override
	public void run() {
		final Instance instance = editor.getInstance();

		SuspendInstanceWizard wizard = new SuspendInstanceWizard(instance);

		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);

		if (dialog.open() == Window.OK) {

			// The choice is read on the UI thread before the worker starts, so the background
			// thread only uses this final copy and never touches the wizard.
			final boolean propagateToRunningActs = wizard.propagateToRunningActs();
			Thread suspend = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						AdministrationService as = Activator.getDefault().getAdministrationService();
						SessionToken token = as.getSessionToken();
						as.getInstanceControl().suspendInstance(token, instance.getID(), propagateToRunningActs);
						// The server call runs off the UI thread, so widget updates have to go
						// back through the display. The reload happens only if suspendInstance did
						// not throw.
						editor.getSite().getShell().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								editor.reloadCompleteInstance();
							}
						});
					} catch (InvalidInstanceStateException e) {
						// The error is reported from the worker thread, and no reload follows.
						String msg = String.format("Could not suspend the instance %s, its does not allow for suspension.", instance.getName());
						StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
					}
				}
			}, "Suspend instance: " + instance.getName());
			suspend.start();
		}
	}

}
