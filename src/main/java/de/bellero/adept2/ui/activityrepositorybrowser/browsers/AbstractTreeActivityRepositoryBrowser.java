/*
 * Base for browser panels shown as a tree. Subclasses supply the list component, say whether
 * dragging is needed and give a popup menu id. createPartControl puts the component into a filling
 * container and wires drag support, double-click and the context menu. Each event reads the
 * viewer's first selected element and hands it to the controller. setController must come before
 * createPartControl, because drag support asks the controller for its operations and transfer
 * types.
 */
package de.bellero.adept2.ui.activityrepositorybrowser.browsers;

import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;
import de.bellero.adept2.ui.util.list.ListUIComponent;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * A part of the repository browser that needs to be displayed in a tree fashion. It contains an extension of a
 * {@link ListUIComponent} as the basis (and requires such a component to be supplied in the subclasses) and takes care
 * of dragging, double clicks and the context menu.
 * 
 * @see ActivityRepositoryBrowser
 */
public abstract class AbstractTreeActivityRepositoryBrowser implements ActivityRepositoryBrowser, IDoubleClickListener {

	/**
	 * Shared with subclasses, whose content providers read the working branch and revision from
	 * it.
	 */
	protected RepositoryBrowser controller;
	protected ListUIComponent treeWidget;
	protected IWorkbenchPartSite site;
	private Composite container;

	protected abstract boolean needDragSupport();

	protected abstract ListUIComponent getListUIComponent(Composite parent);

	protected abstract String getPopupMenuID();

	public void setController(RepositoryBrowser controller) {
		this.controller = controller;
		// Each browser that is attached switches the controller to "latest revision selected".
		controller.setLatestRevisionSelected(true);
	}

	public void dragFinished(DragSourceEvent event) {
		// Do nothing
	}

	@SuppressWarnings("hiding")
	public void dragSetData(DragSourceEvent event) {
		IStructuredSelection sel = (IStructuredSelection) treeWidget.getColumnViewer().getSelection();
		// Only the first selected element is turned into drag data, even when several are
		// selected.
		event.data = controller.getDragData(sel.getFirstElement());
	}

	/**
	 * @see org.eclipse.swt.dnd.DragSourceListener#dragStart(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	@SuppressWarnings("hiding")
	public void dragStart(DragSourceEvent event) {
		IStructuredSelection sel = (IStructuredSelection) treeWidget.getColumnViewer().getSelection();
		// The controller decides on the whole selection; false cancels the drag.
		event.doit = controller.grantDragStart(sel);
	}

	/**
	 * @see org.eclipse.jface.viewers.IDoubleClickListener#doubleClick(org.eclipse.jface.viewers.DoubleClickEvent)
	 */
	public void doubleClick(DoubleClickEvent event) {
		IStructuredSelection sel = (IStructuredSelection) treeWidget.getColumnViewer().getSelection();
		controller.openItem(sel.getFirstElement());
	}

	public void createPartControl(Composite parent, IWorkbenchPartSite partSite) {
		this.site = partSite;

		container = new Composite(parent, SWT.NONE);
		// FillLayout makes the single list component take all of the container's space.
		container.setLayout(new FillLayout());

		treeWidget = getListUIComponent(container);

		if (needDragSupport()) {
			treeWidget.getColumnViewer().addDragSupport(controller.getDragOperations(), controller.getTransferTypes(), this);
		}

		treeWidget.getColumnViewer().addDoubleClickListener(this);

		// A null menu id means no context menu is registered with the part site.
		if (getPopupMenuID() != null) {
			partSite.registerContextMenu(getPopupMenuID(), treeWidget.getContextMenu(), treeWidget.getColumnViewer());
		}
	}

	public void refresh() {
		// Re-reads content through the viewer's content provider, then lays out the control again
		// so its size follows the new rows.
		treeWidget.getColumnViewer().refresh();
		treeWidget.getColumnControl().layout();
	}

	public ISelectionProvider getSelectionProvider() {
		return treeWidget.getColumnViewer();
	}

	public void setFocus() {
		treeWidget.setFocus();
	}

	@Override
	public Control getTopMostControl() {
		return container;
	}

}
