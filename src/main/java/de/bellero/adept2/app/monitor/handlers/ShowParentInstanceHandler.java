/*
 * Opens an instance watch editor for the parent of each selected instance reference, building each
 * input from the reference's parent instance ID. Non-instance elements are skipped. The first
 * failed open ends the loop and is rethrown as an ExecutionException, so the parents of later
 * selected instances are not opened.
 */
package de.bellero.adept2.app.monitor.handlers;

import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.app.monitor.editors.InstanceWatchInput;
import de.bellero.adept2.model.processmodel.InstanceReference;

import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/** Handler for the show parent instance request.
 */
public class ShowParentInstanceHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent evt) throws ExecutionException
	{
		ISelection selection = HandlerUtil.getCurrentSelection(evt);

		// if an instance is selected
		if (selection instanceof IStructuredSelection)
		{
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			for (@SuppressWarnings("rawtypes") Iterator it = structuredSelection.iterator(); it.hasNext();)
			{
				Object element = it.next();
				if (element instanceof InstanceReference)
				{
					// open editor for the parent of the selected instance
					InstanceReference instanceReference = (InstanceReference) element;
					// Only the parent ID is used here. InstanceReferencePropertyTester's
					// hasParentInstance property tests this same value against null.
					InstanceWatchInput input = new InstanceWatchInput(instanceReference.getParentInstanceID());
					try
					{
						// The page comes from the workbench's active window, and the editor is
						// picked by InstanceWatchEditor's ID.
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(input, InstanceWatchEditor.ID);
					}
					catch (PartInitException ex)
					{
						String msg = "Could not show the instance!";
						throw new ExecutionException(msg, ex);
					}
				}
			}
		}

		return null;
	}
}
