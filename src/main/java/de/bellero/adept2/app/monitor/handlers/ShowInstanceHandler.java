/*
 * Opens an instance watch editor for each instance reference in the current selection, with an
 * input built from that instance's ID. Other elements are skipped. The first editor that fails to
 * open ends the loop and is rethrown as an ExecutionException, so instances later in the selection
 * are not opened.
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

/** Handles the show instances action on an instance reference.
 */
public class ShowInstanceHandler extends AbstractHandler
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
					// open editor for selected instance
					InstanceReference instanceReference = (InstanceReference) element;
					// The input carries only the instance ID, not the reference.
					InstanceWatchInput input = new InstanceWatchInput(instanceReference.getID());
					try
					{
						// The page comes from the workbench's active window, not from the event's
						// site as in the search handlers.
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
