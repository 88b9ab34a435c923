/*
 * Shows the repository's identifiers as a tree under one fixed root node. The inner list is also
 * its own tree content provider. The first time it is asked for children it loads identifiers for
 * the controller's working branch, or for the working revision when no branch is set, and caches
 * them. refresh clears that cache before refreshing the viewer, so the next expansion loads again
 * from the repository.
 */
package de.bellero.adept2.ui.activityrepositorybrowser.browsers;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.ui.activityrepositorybrowser.Activator;
import de.bellero.adept2.ui.activityrepositorybrowser.Images;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.list.ListUIComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchActionConstants;

public class IdentifierActivityRepositoryBrowser extends AbstractTreeActivityRepositoryBrowser {

	/**
	 * Id under which the context menu is registered; the group names below become separators that
	 * menu contributions can target.
	 */
	public static final String popupMenuID = Activator.getDefault().getPluginID() + ".browsers.identifiers.popupmenu";

	public static final String popupGroupCreate = "create";
	public static final String popupGroupRemove = "remove";
	public static final String popupGroupImportExport = "importExport";
	public static final String popupGroupAdditional = "additional";

	@Override
	protected ListUIComponent getListUIComponent(Composite parent) {
		return new IdentifierActivityBrowserList(parent);
	}

	@Override
	protected boolean needDragSupport() {
		return false;
	}

	@Override
	protected String getPopupMenuID() {
		return popupMenuID;
	}

	@Override
	public Collection<? extends Class<?>> getControlledObjects() {
		List<Class<?>> res = new ArrayList<Class<?>>();

		res.add(Identifier.class);

		return res;
	}

	@Override
	public String getTitle() {
		return "Identifier";
	}

	@Override
	public void refresh() {
		((IdentifierActivityBrowserList) treeWidget.getColumnViewer().getContentProvider()).clearCache();
		super.refresh();
	}

	/**
	 * A list for the identifier repository within the activity repository.
	 */
	private class IdentifierActivityBrowserList extends ListUIComponent implements ITreeContentProvider {

		private static final String COL_NAME = "colName";

		private ActivityRepository repository;

		/**
		 * The only String element in the tree, so "instanceof String" identifies the root in the
		 * provider and label methods.
		 */
		private final static String rootNode = "Identifier Repository";

		// cached identifiers - do *not* query the server every time
		private Collection<Identifier> cachedIdentifiers = new ArrayList<Identifier>();

		public IdentifierActivityBrowserList(Composite parent) {
			super(Tree.class, parent, SWT.NONE);
			repository = Activator.getDefault().getActivityManagerService().getActivityRepository();

			// the default column comparator
			setDefaultColumnComparator(new LabelColumnComparator());

			// initial column configuration
			initColumns(new String[] { COL_NAME }, null, COL_NAME, true);

			((TreeViewer) getColumnViewer()).setAutoExpandLevel(2);

			getColumnViewer().setContentProvider(this);
			// The input is just any String; getElements ignores it and always returns rootNode.
			setInput("");
		}

		@Override
		protected void registerColumns() {
			super.registerColumns();

			// column Name
			registerColumn(COL_NAME, "Name", SWT.LEFT,
					new ColumnData(1f), new ColumnLabelProvider() {
						@Override
						public Image getImage(Object element) {
							// Identifiers and the root get different base icons; OUTDATED wins
							// over IN_DEVELOPMENT when the overlay state is chosen.
							String imageName = null;
							if (element instanceof Identifier) {
								imageName = "/images/activity_template_definition.gif";
							} else {
								imageName = "/images/repository.gif";
							}
							Images.EntityState state;
							if (isOutdated(element)) {
								state = Images.EntityState.OUTDATED;
							} else if (isDirty(element))
								state = Images.EntityState.DIRTY;
							else
								state = Images.EntityState.NORMAL;

							return Images.getOverlayedImage(imageName, state);
						}

						@Override
						public String getText(Object element) {
							if (element instanceof String)
								return (String) element;
							if (element instanceof Identifier) {
								return ((Identifier) element).getName();
							}
							return "";
						}

						private boolean isOutdated(Object o) {
							if (o instanceof Identifier) {
								if (((Identifier) o).getState() == State.OUTDATED)
									return true;
								else
									return false;
							}
							return false;
						}

						private boolean isDirty(Object o) {
							if (o instanceof Identifier) {
								if (((Identifier) o).getState() == State.IN_DEVELOPMENT)
									return true;
								else
									return false;
							}
							return false;
						}
					}, null);

		}

		/**
		 * Synchronized together with hasChildren and clearCache because all three share the cache.
		 * On an empty cache, the root's children are loaded: development identifiers when a
		 * working branch is set, else identifiers at the working revision. An empty result leaves
		 * the cache empty, so each later call queries again. Non-root elements have no children.
		 */
		public synchronized Object[] getChildren(Object parentElement) {
			SessionToken session = Activator.getDefault().getActivityManagerService().getSessionToken();
			if (parentElement instanceof String) {
				if (cachedIdentifiers.size() == 0) {
					// fill the cache
					if (controller.getWorkingBranch() != null) {
						// work with the developed branch
						cachedIdentifiers = repository.getIdentifierManager().getDevelopmentIdentifiers(session,
								controller.getWorkingBranch());
					} else {
						// work with a specific revision -> read only
						cachedIdentifiers = repository.getIdentifierManager().getIdentifiersRevision(session,
								controller.getWorkingRevision());
					}
				}

				return cachedIdentifiers.toArray();
			} else
				return null;
		}

		/**
		 * Every identifier hangs directly under the root; the root itself has no parent.
		 */
		public Object getParent(Object element) {
			if (element instanceof Identifier) {
				return rootNode;
			} else
				return null;
		}

		/**
		 * Fills the cache the same way as getChildren, so the viewer's expand check alone can
		 * trigger the repository query; true only if at least one identifier came back.
		 */
		public synchronized boolean hasChildren(Object element) {
			if (element instanceof String) {
				if (cachedIdentifiers.size() == 0) {
					SessionToken session = Activator.getDefault().getActivityManagerService().getSessionToken();
					// fill the cache
					if (controller.getWorkingBranch() != null) {
						// work with the developed branch
						cachedIdentifiers = repository.getIdentifierManager().getDevelopmentIdentifiers(session,
								controller.getWorkingBranch());
					} else {
						// work with a specific revision -> read only
						cachedIdentifiers = repository.getIdentifierManager().getIdentifiersRevision(session,
								controller.getWorkingRevision());
					}
				}

				if (cachedIdentifiers.size() > 0)
					return true;
				else
					return false;
			} else
				return false;
		}

		public Object[] getElements(Object inputElement) {
			// Always exactly one top-level element.
			return new Object[] { rootNode };
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// do nothing
		}

		@Override
		protected void fillContextMenu(MenuManager contextMenuToFill) {
			// create groups
			contextMenuToFill.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));

			contextMenuToFill.add(new Separator(popupGroupCreate));
			contextMenuToFill.add(new Separator(popupGroupRemove));
			contextMenuToFill.add(new Separator(popupGroupImportExport));
			contextMenuToFill.add(new Separator(popupGroupAdditional));
		}

		@Override
		public void dispose() {
			// nothing to do
		}

		/**
		 * Empties the shared cache so the next getChildren or hasChildren call reloads from the
		 * repository.
		 */
		public synchronized void clearCache() {
			cachedIdentifiers.clear();
		}
	}

}
