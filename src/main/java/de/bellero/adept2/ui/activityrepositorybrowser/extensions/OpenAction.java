package de.bellero.adept2.ui.activityrepositorybrowser.extensions;

import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPart;

/**
 * This class is responsible for opening selected items in the Activity
 * Repository Browser.
 */
public abstract class OpenAction extends Action {

	
	/**
	 * Sets the repository browser from which this action is initiated.
	 * 
	 * @param repositoryBrowser The repository browser.
	 * @param part The part.
	 */
	public abstract void setRepositoryBrowser(RepositoryBrowser repositoryBrowser, IWorkbenchPart part);
	
	/**
	 * Set the element which should be opened.
	 * 
	 * @param element The element.
	 */
	public abstract void setElement(Object element);
}
