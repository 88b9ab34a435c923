/*
 * Starts a new process instance from the single template selected in the workbench and opens an
 * editor to watch it. A wizard built from the template's input parameters collects values, which
 * are copied into a fresh instance data container. The container then backs an execution context,
 * and the instance is started with it. The container is closed once the start attempts finish, and
 * only then does the watch editor open. Errors along the way are reported through StatusTools, and
 * each handled failure except a failed close ends the command before the editor opens.
 */
package de.bellero.adept2.app.monitor.handlers;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.app.monitor.editors.InstanceWatchInput;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.wizard.OverviewWizardDialogue;
import de.bellero.adept2.ui.wizards.StartInstanceWizard;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.UUID;

import lombok.SneakyThrows;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

public class StartIntanceHandler extends AbstractHandler
{

	@Override
	@SneakyThrows
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
		// An empty or multiple selection ends the command with no effect.
		if (selection.size() != 1)
			return null;
		// The instanceof test also rejects a null first element.
		if (!(selection.getFirstElement() instanceof TemplateReference))
			return null;
		TemplateReference templateRef = (TemplateReference) selection.getFirstElement();
		// The same parameter list is passed again when the wizard copies its values into the
		// container, so the wizard's values and the container's parameters are matched against one
		// list.
		StartInstanceWizard wizard = new StartInstanceWizard(templateRef.getInputParameters());
		OverviewWizardDialogue dialog = new OverviewWizardDialogue(HandlerUtil.getActiveShellChecked(event), wizard);
		dialog.setPageSize(800, 300);
		// A cancelled dialog returns before any service call, so nothing is created on the server
		// side.
		if (dialog.open() != Window.OK)
			return null;

		// Define some common variables 
		SessionToken token = Activator.getDefault().getAdministrationService().getSessionToken();
		InstanceControl ic = Activator.getDefault().getAdministrationService().getInstanceControl();

		UUID instanceId = null;
		// The try-with-resources closes the container after both start attempts, and a failing
		// close lands in the IOException catch below.
		try (InstanceDataContainer idc = ic.createInstanceDataContainer(token, templateRef.getID()))
		{
			// Copy the data from the started input page, to the instance data container
			try
			{
				// Either exception means the wizard's values did not match the container's
				// parameters; the container is still closed on return.
				wizard.writeInputValuesTo(templateRef.getInputParameters(), idc);
			} catch (NoSuchParameterException | InvalidDataTypeException e)
			{
				// This should never happen				
				String msg = "An error occured while copying data for the new process instance.";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
				return null;
			}
			// Start the new instance
			ExecutionFactory emf = Activator.getDefault().getWorklistClientService().getExecutionFactory();
			// Only the data container is supplied to the context; all other arguments are null.
			ExecutionContext executionContext = emf.getExecutionContext(null, idc, null, null, null);
			// The outer catches cover both start attempts; each reports an error and returns
			// before the editor is opened.
			try
			{
				// UndeclaredThrowableException is what a dynamic proxy throws when the called
				// method raises an undeclared checked exception; on it, createAndStartInstance is
				// tried with the same arguments.
				try
				{
					// first try to start the instance without creating it first,
					// might be successful
					instanceId = ic.startInstance(token, templateRef.getID(), executionContext, null, null)
							.getFirst();
				} catch (UndeclaredThrowableException e)
				{
					// in case the starting fails, try to start a new instance
					instanceId = ic.createAndStartInstance(token, templateRef.getID(), executionContext, null,
							null);
				}
			} catch (InvalidTemplateStateException e)
			{
				// Invalid template state
				String msg = "Template state does not allow for top-level execution";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
				return null;
			} catch (InvalidDataContainerException e)
			{
				// Data container doesn't fit to the template version
				String msg = "Data container doesn't fit to the template version";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
				return null;
			} catch (ServiceAccessControlException e)
			{
				// You are not authorized to execute the process instance							
				String msg = "You are not allowed to start instances of the template";
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
				return null;
			}
		} catch (IOException e)
		{
			// Should never happen
			String msg = "Problems closing the data container of the instance '%1$s'. However, the instance has been started. Some resources (temporary files) may remain.";
			// A failed close does not return, so the editor still opens for the started instance.
			msg = String.format(msg, instanceId);
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
		}

		// Open the instance watch editor to let the user monitor the instance
		InstanceWatchInput input = new InstanceWatchInput(instanceId);
		try
		{
			// The editor is looked up by InstanceWatchEditor.ID and is given the new instance's
			// id.
			HandlerUtil.getActiveWorkbenchWindow(event).getActivePage().openEditor(input, InstanceWatchEditor.ID);
		} catch (PartInitException e)
		{
			// Could not open the editor for this instance
			String msg = "The editor for the instance with ID '%s' could not be opened.";
			msg = String.format(msg, instanceId);
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
			return null;
		}
		// The command has no result value, so every path returns null.
		return null;
	}

}
