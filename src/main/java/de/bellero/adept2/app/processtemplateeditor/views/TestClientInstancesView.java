/*
 * Eclipse view listing the instances the test client has started. It is backed by two static maps
 * keyed by instance log ID, one holding the InstanceReference and one holding the Editor that
 * started it. Because the maps are static, they outlive the view and are shared by every view of
 * this class, so a reopened view shows the same rows. instanceStarted, instanceStateChanged and
 * testClientExited update the maps and refresh the viewer on the display thread. A workbench part
 * listener drops editor entries when their editor closes, and the view supplies a tabbed property
 * sheet for its selection.
 */
package de.bellero.adept2.app.processtemplateeditor.views;

import de.bellero.adept2.app.processtemplateeditor.Activator;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.ui.processediting.Editor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * View showing the instances started in the test client.
 */
public class TestClientInstancesView
		extends ViewPart
		implements ITabbedPropertySheetPageContributor {

	/**
	 * Evaluated once when the class is initialised, combining the plugin ID with a fixed suffix.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".TestInstances";

	public InstanceListUIComponent instanceList;

	private static Map<UUID, InstanceReference> instances = new HashMap<>();
	private static Map<UUID, Editor> editors = new HashMap<>();

	private IPartListener2 partListener = new IPartListener2() {

		@Override
		public void partActivated(IWorkbenchPartReference partRef) {}


		@Override
		public void partBroughtToTop(IWorkbenchPartReference partRef) {}


		@Override
		public void partClosed(IWorkbenchPartReference partRef) {
			// Passing false asks for the part without restoring it; a part that was never created
			// yields null, which fails the instanceof check below.
			IWorkbenchPart closedPart = partRef.getPart(false);

			// forget the closed editor for all instances it was registered for
			if (closedPart instanceof Editor) {
				Iterator<Map.Entry<UUID, Editor>> iter = editors.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<UUID, Editor> entry = iter.next();

					// Uses an identity comparison, so an editor registered for several instances
					// is removed from every such entry; removing through the iterator avoids a
					// ConcurrentModificationException.
					if (entry.getValue() == closedPart) {
						iter.remove();
					}
				}
			}
		}

		@Override
		public void partDeactivated(IWorkbenchPartReference partRef) {}


		@Override
		public void partHidden(IWorkbenchPartReference partRef) {}


		@Override
		public void partInputChanged(IWorkbenchPartReference partRef) {}


		@Override
		public void partOpened(IWorkbenchPartReference partRef) {}


		@Override
		public void partVisible(IWorkbenchPartReference partRef) {}

	};

	@Override
	public void createPartControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new FillLayout());

		this.instanceList = new InstanceListUIComponent(container);
		this.instanceList.registerFilter("hideTerminated", "Hide Terminated Instances", new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				final Map.Entry<UUID, InstanceReference> e = (Map.Entry<UUID, InstanceReference>) element;
				final ProcessConstants.InstanceExecutionStatus execStatus = e.getValue().getExecutionStatus();
				// Terminated means aborted, softly aborted or finished; any other status keeps the
				// row visible.
				return !(execStatus == ProcessConstants.InstanceExecutionStatus.IE_ABORTED ||
						execStatus == ProcessConstants.InstanceExecutionStatus.IE_SOFTLY_ABORTED ||
						execStatus == ProcessConstants.InstanceExecutionStatus.IE_FINISHED);
			}
		});
		// The filter is active from the start, so terminated instances stay hidden until it is
		// deactivated.
		instanceList.activateFilter("hideTerminated");
		// Publishing the viewer as the selection provider lets the property sheet follow the
		// selected row.
		getViewSite().setSelectionProvider(this.instanceList.getColumnViewer());
		// Binds the viewer to the static maps, so instances recorded before this view was created
		// appear at once.
		this.instanceList.setInput(instances, editors);

		// Removed again in dispose; otherwise the page would keep calling the listener after the
		// view is gone.
		getSite().getPage().addPartListener(this.partListener);

	}

	@Override
	public void setFocus() {
		this.instanceList.getColumnControl().setFocus();
	}

	@Override
	public void dispose() {
		getSite().getPage().removePartListener(this.partListener);

		super.dispose();
	}

	public void instanceStarted(final Editor editor, final InstanceReference instance) {
		// The maps are updated together with the refresh on the display thread, because SWT widgets
		// may only be touched there and the viewer iterates the maps there.
		this.instanceList.getColumnControl().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				instances.put(instance.getLogID(), instance);
				editors.put(instance.getLogID(), editor);
				instanceList.getColumnViewer().refresh();
			}
		});
	}


	public void instanceStateChanged(final InstanceReference instance) {
		// Replaces the stored reference under the same log ID and leaves the editor map unchanged;
		// an ID not seen before becomes a new row with no editor.
		this.instanceList.getColumnControl().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				instances.put(instance.getLogID(), instance);
				instanceList.getColumnViewer().refresh();
			}
		});
	}

	public void testClientExited() {
		this.instanceList.getColumnControl().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				// Both maps are cleared so that no row or editor link from the exited client
				// remains.
				instances.clear();
				editors.clear();
				instanceList.getColumnViewer().refresh();
			}
		});
	}

	public Map<UUID, Editor> getEditors() {
		// Callers get a read-only view that still follows later changes made by the update
		// methods.
		return Collections.unmodifiableMap(editors);
	}


	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#getAdapter(java.lang.Class)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class type) {
		if (type == IPropertySheetPage.class) {
			// A new page is created on each request, with this view as its contributor.
			return new TabbedPropertySheetPage(this);
		}
		return super.getAdapter(type);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor#getContributorId()
	 */
	@Override
	public String getContributorId() {
		// Returns a fixed contributor ID, so the property tabs registered under that ID are shown
		// for this view's selection.
		return "de.bellero.adept2.ui.processvisualisation.ProcessVisualiser";
	}

}
