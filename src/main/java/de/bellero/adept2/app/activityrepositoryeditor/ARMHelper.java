package de.bellero.adept2.app.activityrepositoryeditor;

import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;

/**
 * Helper object used for easier access to the data of the
 * repository browser view.
 * 
 */
public class ARMHelper {

	/**
	 * Returns the revision number of the loaded selected revision
	 * 
	 * @return the revision number of the loaded selected revision
	 */	
	public static Long getRevision() {
		// Null when no repository browser view is open in the active page, so callers must handle
		// a missing revision or branch.
		RepositoryBrowser browser = getRepositoryBrowser();

		if (browser != null) {
			return browser.getWorkingRevision();
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns the branch id of the loaded selected branch
	 * 
	 * @return the branch id of the loaded selected branch
	 */		
	public static Long getBranch() {
		RepositoryBrowser browser = getRepositoryBrowser();

		if (browser != null) {
			return browser.getWorkingBranch();
		}
		else {
			return null;
		}
	}	
	
	/**
	 * Refresh the current repository browser view from the repostory.
	 * */
	public static void refreshRepositoryBrowserView() {
		RepositoryBrowser browser = getRepositoryBrowser();
		
		if (browser != null) {
			browser.refreshFromRepository();
		}
	}
	
	/**
	 * Returns the current active repository browser view
	 * 
	 * @return the current active repository browser view
	 */	
	public static RepositoryBrowser getRepositoryBrowser() {
		// Only views that have already been created are found, because getView(false) does not
		// restore a view. The first RepositoryBrowser in the page is returned.
		RepositoryBrowser repositoryBrowser = null;
		// Without an active page there are no views to search.
		if (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage() == null) {
			return repositoryBrowser;
		}
		IViewReference[] viewRefs =
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getViewReferences();
		for (IViewReference viewRef:viewRefs) {
			IViewPart view = viewRef.getView(false);
			if ((view != null)) {
				if (view instanceof RepositoryBrowser) {
					repositoryBrowser = (RepositoryBrowser) view;
					break;
				} 	
			}
		}
		return repositoryBrowser;
	}	
}
