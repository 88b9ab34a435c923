/*
 * Asks the server to check the editor's instance for inconsistencies and fix them, then reloads
 * the editor. The action stays enabled in every instance state because instanceStateChanged
 * ignores the status. A DataConsistencyException and any RuntimeException are both reported
 * through StatusTools with the instance name and id. After either failure the editor is not
 * reloaded.
 */
package de.bellero.adept2.app.monitor.actions.instancecontrol;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.statushandling.StatusTools;

/**
 * This action tells an Instance to check for and fix inconsistencies. 
 * 
 */
public class CheckConsistencyAction extends AbstractInstanceControlAction {

	/**
	 * @param instanceWatchEditor
	 *            the instance editor
	 */
	public CheckConsistencyAction(InstanceWatchEditor instanceWatchEditor) {
		super("Check Consistency", Actions.getDescriptor("/images/actions/checknfix-24.png"), instanceWatchEditor);
	}

	/**
	 * Left empty on purpose, so no state change ever disables this action.
	 */
	@Override
	public void instanceStateChanged(InstanceExecutionStatus status) {
		// do nothing
	}

	@Override
	public void run() {
		SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
		Instance instance = editor.getInstance();
		
		InstanceControl instanceControl = Activator.getDefault().getAdministrationService().getInstanceControl();
		try {
			// The call runs synchronously on the calling thread, so the reload on the next line
			// sees the result of the check and its fixes.
			instanceControl.checkForAndFixInconsistencies(session, instance.getID(), true);
			editor.reloadCompleteInstance();
		} catch (DataConsistencyException dce) {
			// This exception means the server could not repair the instance; the message names the
			// instance and its id.
			String msg = "Could not fix inconsistencies of instance '%s' (%s) since there are too many and/or they are too critical.";
			msg = String.format(msg, instance.getName(), instance.getID());
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, dce);
		} catch (RuntimeException re) {
			// Runtime failures are caught as well, so they are shown to the user instead of
			// escaping the action.
			String msg = "An unexpected exception occurred while fixing inconsistencies of instance '%s' (%s).";
			msg = String.format(msg, instance.getName(), instance.getID());
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, re);
		}
	}
}
