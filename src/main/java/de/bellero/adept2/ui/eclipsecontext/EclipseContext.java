/*
 * Declares a GUI context that exposes the Eclipse workbench; its annotation lists Eclipse types by
 * name as shared packages, with empty shared and forbidden class entries.
 */
package de.bellero.adept2.ui.eclipsecontext;

import de.bellero.adept2.model.runtimeenvironment.guicontext.SharedGUIContextClasses;

import org.eclipse.ui.IWorkbench;

@SharedGUIContextClasses(
		sharedClasses = "",
		sharedPackages = {
				"org.eclipse.jface.operation.IRunnableWithProgress",
				"org.eclipse.ui.IWorkbench",
				"org.eclipse.swt.widgets.Display",
				"org.eclipse.ui.progress.IProgressService",
				"org.eclipse.core.runtime.IProgressMonitor"},
		forbiddenClasses = "")
public interface EclipseContext {
	public IWorkbench getWorkbench();
}
