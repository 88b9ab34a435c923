/*
 * Opens the instance search editor for the template references in the current selection. The
 * references are gathered into a list. An empty list gives an input with no templates; otherwise
 * the input is limited to the listed templates. Nothing happens unless the selection is
 * structured.
 */
package de.bellero.adept2.app.monitor.handlers;

import de.bellero.adept2.app.monitor.editors.InstanceSearchEditor;
import de.bellero.adept2.app.monitor.editors.InstanceSearchInput;
import de.bellero.adept2.model.processmodel.TemplateReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/** Handler to open the instance search.
 */
public class OpenInstanceSearchHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent evt) throws ExecutionException
	{
		ISelection selection = HandlerUtil.getCurrentSelection(evt);

		// if templates are selected
		if (selection instanceof IStructuredSelection)
		{
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;

			// Holds whole template references in selection order, as the input constructor takes
			// them.
			List<TemplateReference> templateIDs = new ArrayList<TemplateReference>();
			for (@SuppressWarnings("rawtypes") Iterator it = structuredSelection.iterator(); it.hasNext();)
			{
				Object element = it.next();
				// Non-template elements are dropped, so a mixed selection searches only its
				// templates.
				if (element instanceof TemplateReference)
				{
					templateIDs.add((TemplateReference) element);
				}
			}

			IEditorInput input;
			// A structured selection with no templates, such as an empty one, falls back to the
			// unrestricted search.
			if (templateIDs.size() == 0)
			{
				// search all applicable instances
				input = new InstanceSearchInput();
			}
			else
			{
				// search only instances of the selected templates
				input = new InstanceSearchInput(templateIDs);
			}

			try
			{
				// The editor is picked by InstanceSearchEditor's ID. A failure to open it is
				// wrapped in an ExecutionException.
				HandlerUtil.getActiveSiteChecked(evt).getWorkbenchWindow().getActivePage().openEditor(input, InstanceSearchEditor.ID);
			}
			catch (PartInitException ex)
			{
				String msg = "The instance search could not be opened!";
				throw new ExecutionException(msg, ex);
			}
		}
		return null;
	}
}
