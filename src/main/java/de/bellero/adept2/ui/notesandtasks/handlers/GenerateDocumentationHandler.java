/*
 * Command handler that starts documentation generation for the active process editor. It does
 * nothing when the active editor is not an Editor; otherwise it wraps that editor in a
 * GenerateDocumentationJob and schedules it through the site's progress service, so execute
 * returns at once while the job runs.
 */
package de.bellero.adept2.ui.notesandtasks.handlers;

import de.bellero.adept2.ui.processediting.Editor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.progress.IWorkbenchSiteProgressService;

public class GenerateDocumentationHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		if (!(HandlerUtil.getActiveEditor(event) instanceof Editor)) {
			return null;
		}
		
		Editor currentEditor = (Editor) HandlerUtil.getActiveEditor(event); 
		GenerateDocumentationJob job = new GenerateDocumentationJob(currentEditor);
		
		
		IWorkbenchSite site = HandlerUtil.getActiveSiteChecked(event);
		IWorkbenchSiteProgressService progressService = site.getService(IWorkbenchSiteProgressService.class);
		// Delay 0 starts the job at once; true shows the half-busy cursor while it runs.
		progressService.schedule(job, 0, true);
		
		// no return value
		return null;
	}

}
