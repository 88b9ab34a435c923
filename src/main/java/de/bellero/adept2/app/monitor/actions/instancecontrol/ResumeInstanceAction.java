/*
 * Resumes the editor's instance through the server's InstanceControl, then reloads the editor. The
 * action is enabled for both soft and hard suspension. The call runs on the calling thread. An
 * InvalidInstanceStateException is reported with the instance name, and the reload happens whether
 * or not resuming succeeded.
 */
package de.bellero.adept2.app.monitor.actions.instancecontrol;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.statushandling.StatusTools;

/**
 * This action resumes a suspended instance.
 * 
 */
public class ResumeInstanceAction extends AbstractInstanceControlAction {

	/**
	 * @param instanceWatchEditor
	 *            the instance editor
	 */
	public ResumeInstanceAction(InstanceWatchEditor instanceWatchEditor) {
		super("Resume Instance", Actions.getDescriptor("/images/actions/start-old.png"), instanceWatchEditor);
	}

	@Override
	public void instanceStateChanged(InstanceExecutionStatus status) {
		// For example, IE_SUSPENDED and IE_SOFTLY_SUSPENDED enable the action, while IE_RUNNING
		// disables it.
		setEnabled(status == InstanceExecutionStatus.IE_SOFTLY_SUSPENDED || status == InstanceExecutionStatus.IE_SUSPENDED);
	}

	@Override
	public void run() {
		AdministrationService admService = Activator.getDefault().getAdministrationService();
		SessionToken session = admService.getSessionToken();
		final Instance instance = editor.getInstance();
		try {
			InstanceControl instanceControl = Activator.getDefault().getAdministrationService().getInstanceControl();
			instanceControl.resumeInstance(session, instance.getID());
		} catch (InvalidInstanceStateException e) {
			// Only this exception is caught, so any runtime failure propagates and skips the
			// reload.
			String msg = String.format("Could not resume the instance %s, its parent does not allow for resuming.", instance.getName());
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
		}
		// The reload sits after the try block so the editor shows the current state even after a
		// refused resume.
		editor.reloadCompleteInstance();
	}
}
