/*
 * Opens the instance search editor with an input that holds no template IDs, whatever the current
 * selection is. If the editor cannot be created, the PartInitException is rethrown as an
 * ExecutionException.
 */
package de.bellero.adept2.app.monitor.handlers;

import de.bellero.adept2.app.monitor.editors.InstanceSearchEditor;
import de.bellero.adept2.app.monitor.editors.InstanceSearchInput;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/** Handler to open the instance search editor for all templates. 
 */
public class OpenAllTemplatesInstanceSearchHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent evt) throws ExecutionException
	{
		// create search input without template IDs
		IEditorInput input = new InstanceSearchInput();

		try
		{
			// getActiveSiteChecked throws an ExecutionException when the event has no active site,
			// so this call never works on a null site.
			HandlerUtil.getActiveSiteChecked(evt).getWorkbenchWindow().getActivePage().openEditor(input, InstanceSearchEditor.ID);
		}
		catch (PartInitException ex)
		{
			String msg = "The instance search could not be opened!";
			throw new ExecutionException(msg, ex);
		}

		return null;
	}

}
