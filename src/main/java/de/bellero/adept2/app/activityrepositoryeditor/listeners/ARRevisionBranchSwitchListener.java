package de.bellero.adept2.app.activityrepositoryeditor.listeners;

import de.bellero.adept2.ui.activityrepositorybrowser.views.RevisionBranchSwitchListener;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * A simple implementation of a '{@link RevisionBranchSwitchListener}' which closes all open editors.
 */
public class ARRevisionBranchSwitchListener implements RevisionBranchSwitchListener
{

	/**
	 * @see RevisionBranchSwitchListener#afterSwitch(java.lang.Long, java.lang.Long, java.lang.Long, java.lang.Long)
	 */
	@Override
	public void afterSwitch(Long oldRevision, Long oldBranch, Long newRevision, Long newBranch) {
		// do nothing
	}

	/**
	 * @see RevisionBranchSwitchListener#beforeSwitch(java.lang.Long, java.lang.Long, java.lang.Long, java.lang.Long)
	 */
	@Override
	public boolean beforeSwitch(Long oldRevision, Long oldBranch, Long newRevision, Long newBranch) {
		// Needs an active workbench window and page when the switch starts; both calls are chained
		// without a null check.
		IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Passing true prompts to save dirty editors, so cancelling that prompt leaves editors
		// open and makes this return false.
		return workbenchPage.closeAllEditors(true);
	}

	/**
	 * @see RevisionBranchSwitchListener#cancelLastSwitch()
	 */
	@Override
	public void cancelLastSwitch() {
		// do nothing
	}
}
