/*
 * Restarts the instance shown in the editor through a wizard and a job, then reports the result
 * for each instance. RestartInstancesJob.isRestartable returns null when a restart is possible and
 * a reason otherwise, and it drives both enabling and run. run builds a TemplateReference and an
 * InstanceReference from the loaded instance and lets RestartInstanceWizard collect options and
 * input values. It then schedules the job, waits for it, and shows the outcome in a text dialog
 * before reloading the editor.
 */
package de.bellero.adept2.app.monitor.actions.instancecontrol;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.actions.instancecontrol.jobs.MessageDialogueWithTextField;
import de.bellero.adept2.app.monitor.actions.instancecontrol.jobs.RestartInstancesJob;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.app.monitor.wizards.RestartInstanceWizard;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.wizard.OverviewWizardDialogue;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * An action for restarting an instance.
 * 
 */
public class RestartInstanceAction extends AbstractInstanceControlAction {

	/**
	 * @param instanceWatchEditor
	 *            the instance editor
	 */
	public RestartInstanceAction(InstanceWatchEditor instanceWatchEditor) {
		super("Restart Instance", Actions.getDescriptor("/images/actions/restart.png"), instanceWatchEditor);
	}

	@Override
	public void instanceStateChanged(InstanceExecutionStatus status) {
		// The status argument is ignored; restartability is recomputed from the editor's instance,
		// with null as the second argument.
		setEnabled(RestartInstancesJob.isRestartable(editor.getInstance(), null) == null);
	}

	@Override
	public void run() {
		final Instance instance = editor.getInstance();

		// check whether the instance is restartable
		String reason = RestartInstancesJob.isRestartable(instance, null);
		// A non-null reason makes run do nothing, and the reason is not shown to the user.
		if (reason == null) {
			try {
				// get InstanceReference for the instance
				ProcessModelFactory pmf = Activator.getDefault().getAdministrationService().getProcessModelFactory();
				Template template = instance.getTemplate();
				// Only the id, process type, version, name, description, supervisor and read and
				// write parameters come from the template; the remaining flags and nulls are fixed
				// literals.
				TemplateReference templateRef = pmf.createTemplateReference(template.getID(), template.getProcessType(), template.getVersion(), template
				        .getName(), template.getDescription(), template.getSupervisorAgent(), template.getParameters(AccessType.READ), template.getParameters(
				        AccessType.WRITE), null, null, null, true, null, null, false, false, false, true, true, false, false, false, false);
				// The instance reference wraps the template reference built above, so the wizard
				// and the job see the same template data.
				InstanceReference instanceRef = pmf.createInstanceReference(instance.getID(), instance.getLogID(), instance.getName(), instance.isModified(),
				        templateRef, instance.getSupervisorAgent(), instance.getInitiatorAgent(), instance.getCreationTime(), null, null, null, null, null);

				// create and open the wizard
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				RestartInstanceWizard wizard = new RestartInstanceWizard(instanceRef);
				OverviewWizardDialogue dialog = new OverviewWizardDialogue(shell, wizard);
				dialog.setPageSize(800, -1);

				// open the dialog
				if (dialog.open() == WizardDialog.OK) {

					// get the data from the wizard
					Map<String, Serializable> inputValues = wizard.getInputValues();

					// create and run the restart job
					RestartInstancesJob job = new RestartInstancesJob(instanceRef, wizard.useLatestVersion(), wizard.getExecStatus(), inputValues);
					// join blocks the calling thread until the job ends, so the dialog waits for
					// the restart; an interrupt is handled by the catch below.
					job.schedule();
					job.join();

					// show the restart result for each instance
					StringBuilder sb = new StringBuilder();
					// Each map entry becomes one line. For example, an instance named Order with
					// id u and value done gives "Order (u): done". Names are shortened by
					// StringTools.trunc with limit 50, and the pair's first value is passed to the
					// dialog.
					Pair<Boolean, Map<InstanceReference, String>> result = job.getRestartResult();
					for (Entry<InstanceReference, String> entry : result.getSecond().entrySet()) {
						InstanceReference instanceReference = entry.getKey();
						sb.append(StringTools.trunc(instanceReference.getName(), 50)).append(" (");
						sb.append(instanceReference.getID().toString()).append("): ").append(entry.getValue());
						sb.append("\n");
					}

					// run the MessageDialogueWithTextField in the UI thread
					shell.getDisplay().asyncExec(() -> new MessageDialogueWithTextField(shell, "Restart Instances", "Restart instances result:", sb.toString(),
					        result.getFirst()).open());

					// finally reload this editor
					editor.reloadCompleteInstance();
				}
			} catch (InterruptedException | RuntimeException ex) {
				// An InterruptedException from join or any runtime failure ends here, and the
				// editor is then not reloaded.
				String msg = "Failed to restart process instance '%s' (%s).";
				msg = String.format(msg, instance.getName(), instance.getID());
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
			}
		}
	}
}
