package de.bellero.adept2.ui.activityrepositorybrowser.views;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.dnd.Transfer;

/**
 * Controller of the activity repository browser. It provides the working
 * revision or branch, decides if and how elements may be dragged and handles
 * the opening of elements.
 */
public interface RepositoryBrowser extends ISelectionProvider {
	
	/**
	 * The working revision is null while a branch is the working context, and the working branch
	 * is null while a revision is; callers must check which one is set.
	 */
	public Long getWorkingRevision();
	public boolean latestRevisionSelected();
	public Long getWorkingBranch();
	
	/**
	 * Switching to a revision clears the working branch, and switching to a branch clears the
	 * working revision.
	 */
	public void setWorkingRevision(long revision);
	public void setLatestRevisionSelected(boolean latest);
	public void setWorkingBranch(long branch);

	/**
	 * Get the available drag operations.
	 * 
	 * @return The available drag operations.
	 * @see DND
	 */
	public int getDragOperations();

	/**
	 * Get the supported transfer types for the drag and drop visualization.
	 * 
	 * @return The supported transfer types.
	 */
	public Transfer[] getTransferTypes();

	/**
	 * Get the data from the drag that will be provided during drop.
	 * 
	 * @param modalElement Selected element in master browser.
	 * @return The data from the drag.
	 */
	public Object getDragData(Object modalElement);

	/**
	 * Should the operation being considered be allowed?
	 * 
	 * @param operation The operation.
	 * @return <code>true</code> if and only if the operation should be allowed.
	 */
	public boolean grantDragStart(Object operation);

	/**
	 * Called when an element should be opened.
	 * 
	 * @param element The element to open.
	 */
	public void openItem(Object element);
	
	/**
	 * Reloads every browser and the revision/branch header label.
	 */
	public void refreshFromRepository();
}
