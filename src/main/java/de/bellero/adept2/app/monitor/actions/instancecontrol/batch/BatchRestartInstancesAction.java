/*
 * Restarts process instances through RestartInstancesJob and shows the result for each instance in
 * a dialog. With one instance selected, the wizard is built for that instance and its input values
 * reach the job. With several selected, a generic wizard is used and the job gets the whole
 * selection. In both cases the version and execution status options come from the wizard.
 */
package de.bellero.adept2.app.monitor.actions.instancecontrol.batch;

import de.bellero.adept2.app.monitor.actions.instancecontrol.jobs.MessageDialogueWithTextField;
import de.bellero.adept2.app.monitor.actions.instancecontrol.jobs.RestartInstancesJob;
import de.bellero.adept2.app.monitor.wizards.RestartInstanceWizard;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.ui.util.wizard.OverviewWizardDialogue;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This action will restart instances.
 * 
 */
public class BatchRestartInstancesAction extends AbstractInstanceStatusBatchChangeAction {

	@Override
	protected boolean checkStatus(InstanceReference instRef) {
		// A null result from isRestartable, called here with a null second argument, counts as
		// restartable, and any other result rejects the instance.
		if (RestartInstancesJob.isRestartable(instRef, null) == null)
			return true;
		return false;
	}

	@Override
	public void run(IAction action) {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		RestartInstancesJob job;
		if (selection.size() == 1) {
			InstanceReference instanceRef = (InstanceReference) selection.getFirstElement();
			// The single instance is checked again here, and the action returns without feedback
			// if it cannot be restarted.
			if (!checkStatus(instanceRef)) {
				return;
			}
			RestartInstanceWizard wizard = new RestartInstanceWizard(instanceRef);
			OverviewWizardDialogue dialog = new OverviewWizardDialogue(shell, wizard);
			dialog.setPageSize(800, -1);
			if (dialog.open() == Window.OK) {
				// The values are copied into a new HashMap, so the setValue calls below replace
				// entries only in this copy and never in the wizard's map.
				Map<String, Serializable> inputValues = new HashMap<String, Serializable>(wizard.getInputValues());
				for (Map.Entry<String, Serializable> entry : inputValues.entrySet()) {
					if (entry.getValue() instanceof UDTValue) {
						// Each UDTValue entry is replaced by the result of
						// ADEPT2UDTValue.cloneUnchecked before the job gets the map.
						entry.setValue((Serializable) ADEPT2UDTValue.cloneUnchecked((UDTValue) entry.getValue(), true));
					}
				}
				job = new RestartInstancesJob(instanceRef, wizard.useLatestVersion(), wizard.getExecStatus(),
						inputValues);
			} else
				job = null;
		} else {
			RestartInstanceWizard wizard = new RestartInstanceWizard();
			OverviewWizardDialogue dialog = new OverviewWizardDialogue(shell, wizard);
			dialog.setPageSize(800, -1);
			if (dialog.open() == Window.OK) {
				job = new RestartInstancesJob(selection, wizard.useLatestVersion(), wizard.getExecStatus());
			} else
				job = null;
		}
		if (job != null) {
			// job is assigned exactly once on every branch, so it stays effectively final and the
			// listener can capture it.
			job.addJobChangeListener(new JobChangeAdapter() {

				@Override
				public void done(IJobChangeEvent event) {
					// display results
					StringBuilder sb = new StringBuilder();
					// The pair's second element maps each instance to a result message, giving a
					// line like "name (uuid): message" with the name cut to 50 characters.
					Pair<Boolean, Map<InstanceReference, String>> result = job.getRestartResult();
					for (Map.Entry<InstanceReference, String> entry : result.getSecond().entrySet()) {
						InstanceReference instanceReference = entry.getKey();
						sb.append(StringTools.trunc(instanceReference.getName(), 50)).append(" (");
						sb.append(instanceReference.getID().toString()).append("): ").append(entry.getValue());
						sb.append("\n");
					}
					// done can run on a job thread, so the dialog is opened asynchronously on the
					// SWT display thread.
					shell.getDisplay().asyncExec(() -> new MessageDialogueWithTextField(shell, "Restart Instances",
							"Restart instances result:", sb.toString(), result.getFirst()).open());
				}

			});
			// The listener is added before the job is scheduled, so done cannot fire before the
			// listener is in place.
			getProgressService().schedule(job, 0L, true);
		}
	}

}
