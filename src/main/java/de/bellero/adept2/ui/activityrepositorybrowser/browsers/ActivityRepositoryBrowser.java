/*
 * Contract for one panel of the repository browser: it is given a controller, builds its controls
 * in a workbench part and exposes its top control, title, selection provider and focus. It also
 * extends DragSourceListener, so the panel itself receives drag events from its viewer.
 */
package de.bellero.adept2.ui.activityrepositorybrowser.browsers;

import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;

import java.util.Collection;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPartSite;

public interface ActivityRepositoryBrowser extends DragSourceListener {

	public void setController(RepositoryBrowser controller);

	public void createPartControl(Composite parent, IWorkbenchPartSite partSite);

	public Control getTopMostControl();

	/**
	 * @return a human readable name
	 */
	public String getTitle();

	public void refresh();

	public ISelectionProvider getSelectionProvider();

	/**
	 * Classes of the repository objects this panel displays.
	 */
	public Collection<? extends Class<?>> getControlledObjects();

	public void setFocus();

}
