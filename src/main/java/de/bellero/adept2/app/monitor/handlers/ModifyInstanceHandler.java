/*
 * Opens the first selected instance reference in the default editor registered for the name
 * "file.instance", then switches the page to the instance change perspective. Only the first
 * element counts, and if it is not an instance reference nothing happens. Any exception while
 * opening the editor or switching perspective is rethrown as an ExecutionException.
 */
package de.bellero.adept2.app.monitor.handlers;

import de.bellero.adept2.app.monitor.perspectives.InstanceChangePerspective;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.ui.processediting.editorinputs.InstanceChangingInput;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/** Handles modifying a selected instance reference.
 */
public class ModifyInstanceHandler extends AbstractHandler
{
	/** Opens an editor for editing the selected instance.
	 */
	@Override
	public Object execute(ExecutionEvent evt) throws ExecutionException
	{
		ISelection selection = HandlerUtil.getCurrentSelection(evt);

		// if an instance is selected
		if (selection instanceof IStructuredSelection)
		{
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;

			// With several elements selected, only the first is used and the rest are ignored.
			Object element = structuredSelection.getFirstElement();
			if (element instanceof InstanceReference)
			{
				InstanceReference instanceReference = (InstanceReference) element;

				// The editor input carries only the instance ID, not the reference itself.
				InstanceChangingInput instanceInput = new InstanceChangingInput(instanceReference.getID());

				//open editor for selected instance
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				IEditorRegistry editorRegistry = window.getWorkbench().getEditorRegistry();
				// The editor is found through the registry by the file name "file.instance", not
				// by a fixed editor ID.
				IEditorDescriptor editorDescriptor = editorRegistry.getDefaultEditor("file.instance");

				try
				{
					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					// The editor opens before the perspective changes, and both happen on the same
					// page.
					page.openEditor(instanceInput, editorDescriptor.getId());
					//change to proper perspective
					page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(InstanceChangePerspective.ID));
				}
				catch (Exception ex)
				{
					// Every exception raised in the block, including runtime ones, is wrapped with
					// this message.
					String msg = "Could not open editor for the instance!";
					throw new ExecutionException(msg, ex);
				}

			}
		}
		return null;
	}
}
