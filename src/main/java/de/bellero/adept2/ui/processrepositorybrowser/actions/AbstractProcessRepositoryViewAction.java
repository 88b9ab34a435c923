/*
 * Base for toolbar actions of the process repository browser view: init binds the action to that
 * view, and selectionChanged applies an image that subclasses supply through setImage.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.processrepositorybrowser.views.ProcessRepositoryBrowserView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public abstract class AbstractProcessRepositoryViewAction implements IViewActionDelegate {

	protected ProcessRepositoryBrowserView view;
	private ImageDescriptor image;

	public void init(IViewPart view) {

		// Any other view part is rejected with an unchecked exception, so once init returns, view
		// is non-null and of the browser type.
		if (!(view instanceof ProcessRepositoryBrowserView)) {
			throw new RuntimeException();
		}

		this.view = (ProcessRepositoryBrowserView) view;
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// A null image leaves the action's current image unchanged.
		if (image != null)
			action.setImageDescriptor(image);
	}

	protected ProcessRepository getRepository() {
		return Activator.getDefault().getAdministrationService().getProcessRepository();
	}

	public void setImage(ImageDescriptor image) {
		this.image = image;
	}
	
}
