/*
 * Shows the activity repository as a tree under one fixed string root, with ECD references below
 * it, their operations below those, and ATD references as leaves. The inner list is its own tree
 * content provider. Each expansion asks the repository for the children, using the controller's
 * working branch when one is set and its working revision otherwise. Each fetch also fills
 * name-keyed caches, and getParent walks back up through them. refresh and input changes empty
 * those caches, and the column's label provider picks the icon, overlay, font and colour from each
 * reference's State.
 */
package de.bellero.adept2.ui.activityrepositorybrowser.browsers;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.ui.activityrepositorybrowser.Activator;
import de.bellero.adept2.ui.activityrepositorybrowser.Images;
import de.bellero.adept2.ui.util.ColumnViewerWrapToolTip;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.list.ListUIComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

/**
 * Plugs the inner list in as the tree, turns on drag support, and reports the three reference
 * classes it shows as the objects it controls.
 */
public class MainActivityRepositoryBrowser extends AbstractTreeActivityRepositoryBrowser {

	/**
	 * The menu ID is the plugin ID plus a fixed suffix. The group names below are the separator
	 * IDs that fillContextMenu adds, so menu contributions must use these exact strings to land in
	 * a group.
	 */
	public final static String								popupMenuID						= Activator
																										.getDefault()
																										.getPluginID()
																										+ ".browsers.main.popupmenu";

	public final static String								popupGroupCreate					= "create";

	public final static String								popupGroupRemove					= "remove";

	public final static String								popupGroupECImportExport			= "ecImportExport";

	public final static String								popupGroupOtherImportExport		= "otherImportExport";

	public final static String								popupGroupAdditional				= "additional";

	@Override
	protected ListUIComponent getListUIComponent(Composite parent) {
		return new MainARBrowserList(parent);
	}

	@Override
	protected boolean needDragSupport() {
		return true;
	}

	/**
	 * The cast relies on the constructor of MainARBrowserList setting itself as content provider.
	 * Clearing before super.refresh means any getChildren calls during the refresh refill the
	 * caches with current references rather than having them emptied afterwards.
	 */
	@Override
	public void refresh() {
		((MainARBrowserList)treeWidget.getColumnViewer().getContentProvider()).clearCache();
		super.refresh();
	}

	@Override
	protected String getPopupMenuID() {
		return popupMenuID;
	}

	/**
	 * Supplies both the single name column and the tree content, identifying each level by the
	 * element's runtime type.
	 */
	protected class MainARBrowserList extends ListUIComponent implements ITreeContentProvider {

		/**
		 * Looked up once at construction and used by every later getChildren call.
		 */
		private ActivityRepository						repository;

		private final static String						COL_NAME			= "colName";

		/**
		 * The only String element in the tree. getChildren, getParent and the label provider treat
		 * any String as this root.
		 */
		private final static String					rootNode			= "Activity Repository";

		/**
		 * Maps an ECD name to its reference. Filled when the root is expanded and read by
		 * getParent to find an operation's parent.
		 */
		private Map<String, ECDReference>				cachedECDs;

		/**
		 * Maps an ECD name, then an operation name, to the operation reference. getParent reads it
		 * to find an ATD's parent.
		 */
		private Map<String, Map<String, OperationReference>>	cachedOperations;

		/**
		 * Maps an ECD name, then an operation name, then an ATD name, to the ATD reference.
		 */
		private Map<String, Map<String, Map<String, ATDReference>>>	cachedATDs;

		public MainARBrowserList(Composite parent) {
			super(Tree.class, parent, SWT.NONE);

			ColumnViewerWrapToolTip.enableFor(getColumnViewer());

			this.repository = Activator.getDefault().getActivityManagerService().getActivityRepository();
			// The caches are created before setInput at the end of the constructor, because an
			// input change calls clearCache, which dereferences all three maps.
			this.cachedATDs = new HashMap<String, Map<String, Map<String, ATDReference>>>();
			this.cachedECDs = new HashMap<String, ECDReference>();
			this.cachedOperations = new HashMap<String, Map<String, OperationReference>>();

			setDefaultColumnComparator(new LabelColumnComparator());

			initColumns(new String[] {
					COL_NAME
			}, null, COL_NAME, true);

			((TreeViewer)getColumnViewer()).setAutoExpandLevel(2);
			((TreeViewer)getColumnViewer()).addTreeListener(new ITreeViewerListener() {

				public void treeCollapsed(TreeExpansionEvent event) {
					getColumnControl().getDisplay().asyncExec(new Runnable() {

						public void run() {
							getColumnControl().layout();
						}
					});
				}

				public void treeExpanded(TreeExpansionEvent event) {
					getColumnControl().getDisplay().asyncExec(new Runnable() {

						public void run() {
							getColumnControl().layout();
						}
					});
				}
			});

			getColumnViewer().setContentProvider(this);
			// getElements ignores the input, so this value only has to start the viewer. The
			// single root always comes from rootNode.
			setInput("");
		}

		@Override
		protected void registerColumns() {
			super.registerColumns();

			// A single column with weight 1.0 takes the full width.
			registerColumn(COL_NAME, "Name", SWT.LEFT, new ColumnData(1.0F), new ColumnLabelProvider() {

				@Override
				public Image getImage(Object element) {
					// The icon is chosen by element type. The root string, and anything not
					// matched, gets the repository icon.
					String imageName = null;
					if (element instanceof ECDReference) {
						imageName = "/images/component_production.gif";
					}
					else if (element instanceof OperationReference) {
						imageName = "/images/operation.gif";
					}
					else if (element instanceof ATDReference) {
						imageName = "/images/activity_template_definition.gif";
					}
					else {
						imageName = "/images/repository.gif";
					}

					// A State of OUTDATED gives the outdated overlay, IN_DEVELOPMENT gives the
					// dirty overlay, and every other state is shown normally.
					Images.EntityState state;
					if (isOutdated(element)) {
						state = Images.EntityState.OUTDATED;
					}
					else if (isDirty(element)) {
						state = Images.EntityState.DIRTY;
					}
					else {
						state = Images.EntityState.NORMAL;
					}
					return Images.getOverlayedImage(imageName, state);
				}

				@Override
				public String getText(Object element) {
					if (element instanceof ECDReference) {
						return ((ECDReference)element).getName();
					}
					else if (element instanceof OperationReference) {
						return ((OperationReference)element).getName();
					}
					else if (element instanceof ATDReference) {
						return ((ATDReference)element).getName();
					}
					else if (element instanceof String) {
						return (String)element;
					}
					return ""; //$NON-NLS-1$
				}

				@Override
				public String getToolTipText(Object element) {
					// ECDs fall back from developer description to name. Operations and ATDs try
					// developer description, then description, then name. For example, an
					// operation with an empty developer description and description "x" shows "x".
					// The length() calls require these getters to return non-null strings.
					String toolTip;

					if (element instanceof ECDReference) {
						if (((ECDReference)element).getDeveloperDescription().length() > 0) {
							toolTip = ((ECDReference)element).getDeveloperDescription();
						}
						else {
							toolTip = ((ECDReference)element).getName();
						}
					}
					else if (element instanceof OperationReference) {
						if (((OperationReference)element).getDeveloperDescription().length() > 0) {
							toolTip = ((OperationReference)element).getDeveloperDescription();
						}
						else if (((OperationReference)element).getDescription().length() > 0) {
							toolTip = ((OperationReference)element).getDescription();
						}
						else {
							toolTip = ((OperationReference)element).getName();
						}
					}
					else if (element instanceof ATDReference) {
						if (((ATDReference)element).getDeveloperDescription().length() > 0) {
							toolTip = ((ATDReference)element).getDeveloperDescription();
						}
						else if (((ATDReference)element).getDescription().length() > 0) {
							toolTip = ((ATDReference)element).getDescription();
						}
						else {
							toolTip = ((ATDReference)element).getName();
						}
					}
					else if (element instanceof String) {
						toolTip = (String)element;
					}
					else {
						toolTip = super.getToolTipText(element);
					}
					return toolTip;
				}

				@Override
				public Font getFont(Object element) {
					// Only outdated references change style: they get an italic variant of the
					// cell font, or of the system font when the cell sets none.
					Font font = super.getFont(element);

					if (isOutdated(element)) {
						if (font == null) {
							font = getControl().getDisplay().getSystemFont();
						}
						font = FontTools.deriveFontStyle(font, SWT.ITALIC);
						return font;
					} else {
						return font;
					}
				}

				// A dark grey created on first use for outdated entries and kept for reuse until
				// dispose releases it.
				private Color outdatedColor;

				@Override
				public Color getForeground(Object element) {
					if (isOutdated(element)) {
						if (outdatedColor == null) {
							outdatedColor = new Color(null, 64, 64, 64);
						}
						return outdatedColor;
					}
					return super.getForeground(element);
				}

				@Override
				public void dispose() {
					if (outdatedColor != null) {
						outdatedColor.dispose();
						outdatedColor = null;
					}
					super.dispose();
				}

				// Returns true only for the three reference types whose State is OUTDATED; the
				// root and other objects give false.
				private boolean isOutdated(Object element) {
					if (element instanceof ECDReference) {
						if (((ECDReference)element).getState() == State.OUTDATED) {
							return true;
						}
						else {
							return false;
						}
					}
					else if (element instanceof OperationReference) {
						if (((OperationReference)element).getState() == State.OUTDATED) {
							return true;
						}
						else {
							return false;
						}
					}
					else if (element instanceof ATDReference) {
						if (((ATDReference)element).getState() == State.OUTDATED) {
							return true;
						}
						else {
							return false;
						}
					}
					return false;
				}

				// Marks a reference as dirty when its State is IN_DEVELOPMENT; non-reference
				// elements give false.
				private boolean isDirty(Object element) {
					if (element instanceof ECDReference) {
						if (((ECDReference)element).getState() == State.IN_DEVELOPMENT) {
							return true;
						}
						else {
							return false;
						}
					}
					else if (element instanceof OperationReference) {
						if (((OperationReference)element).getState() == State.IN_DEVELOPMENT) {
							return true;
						}
						else {
							return false;
						}
					}
					else if (element instanceof ATDReference) {
						if (((ATDReference)element).getState() == State.IN_DEVELOPMENT) {
							return true;
						}
						else {
							return false;
						}
					}
					return false;
				}
			}, null);
		}

		// ======================================================
		// TreeContentProvider methods
		// ======================================================

		public Object[] getChildren(Object parentElement) {
			// Fetched on every call, so each level query uses the session token that is current at
			// that moment.
			SessionToken session = Activator.getDefault().getActivityManagerService().getSessionToken();

			if (parentElement instanceof String) {
				Collection<ECDReference> ecds;
				// A non-null working branch takes precedence: the tree shows development
				// references of that branch, otherwise the references at the working revision.
				if (controller.getWorkingBranch() != null) {
					ecds = repository.getECDManager().getDevelopmentECDReferences(session,
							controller.getWorkingBranch());
				}
				else {
					ecds = repository.getECDManager().getECDReferencesRevision(session,
							controller.getWorkingRevision());
				}
				cacheECDs(ecds);
				return ecds.toArray();
			}
			else if (parentElement instanceof ECDReference) {
				String ecName = ((ECDReference)parentElement).getName();
				Collection<OperationReference> ops;
				if (controller.getWorkingBranch() != null) {
					ops = repository.getOperationManager().getDevelopmentOperationReferencesOfECD(session, ecName,
							controller.getWorkingBranch());
				}
				else {
					ops = repository.getOperationManager().getOperationReferencesRevisionOfECD(session, ecName,
							controller.getWorkingRevision());
				}

				cacheOperations(ecName, ops);
				return ops.toArray();
			}
			else if (parentElement instanceof OperationReference) {
				// Operations are looked up per ECD, so both the component name and the operation
				// name are needed to fetch an operation's ATDs.
				String ecName = ((OperationReference)parentElement).getExecutableComponentName();
				String operationName = ((OperationReference)parentElement).getName();
				Collection<ATDReference> atds;
				if (controller.getWorkingBranch() != null) {
					atds = repository.getATDManager().getDevelopmentATDReferencesOfOperation(session, ecName,
							operationName, controller.getWorkingBranch());
				}
				else {
					atds = repository.getATDManager().getATDReferencesRevisionOfOperation(session, ecName,
							operationName, controller.getWorkingRevision());
				}
				cacheATDs(ecName, operationName, atds);
				return atds.toArray();
			}

			// ATDs and unknown elements are leaves, signalled by null rather than an empty array.
			return null;
		}

		/**
		 * Parents are resolved only from the caches. An operation's parent is found only after its
		 * ECD was loaded through the root, and after clearCache the result is null until the level
		 * above is fetched again.
		 */
		public Object getParent(Object element) {
			if (element instanceof String) {
				return null;
			}
			else if (element instanceof ECDReference) {
				return rootNode;
			}
			else if (element instanceof OperationReference) {
				String ecName = ((OperationReference)element).getExecutableComponentName();
				return cachedECDs.get(ecName);
			}
			else if (element instanceof ATDReference) {
				String ecName = ((ATDReference)element).getExecutableComponentName();
				String operationName = ((ATDReference)element).getOperationName();
				if (cachedOperations.containsKey(ecName)) {
					return cachedOperations.get(ecName).get(operationName);
				}
				return null;
			}
			return null;
		}

		/**
		 * Decides by fetching the children, so every query hits the repository. A null result, as
		 * for ATDs, or an empty collection both give false.
		 */
		public boolean hasChildren(Object element) {
			Object[] children = getChildren(element);
			if (children != null && children.length > 0) {
				return true;
			}
			return false;
		}

		/**
		 * Always returns the single root, whatever the input.
		 */
		public Object[] getElements(Object inputElement) {
			return new Object[] {
					rootNode
			};
		}

		/**
		 * Any new input empties the caches so that getParent cannot return references fetched
		 * under the previous input.
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			clearCache();
		}

		/**
		 * Also called by the outer refresh before the viewer reloads.
		 */
		public void clearCache() {
			cachedECDs.clear();
			cachedOperations.clear();
			cachedATDs.clear();
		}

		// ======================================================
		// Caching
		// ======================================================

		private void cacheATDs(String ecName, String operationName, Collection<ATDReference> atds) {

			// The nested maps are created on first use for each ECD name and operation name.
			// Entries are only added or overwritten by name, so a reference that disappears from
			// the repository stays cached until clearCache.
			Map<String, Map<String, ATDReference>> opMap;
			if (cachedATDs.containsKey(ecName)) {
				opMap = cachedATDs.get(ecName);
			}
			else {
				opMap = new HashMap<String, Map<String, ATDReference>>();
				cachedATDs.put(ecName, opMap);
			}

			Map<String, ATDReference> atdMap;
			if (opMap.containsKey(operationName)) {
				atdMap = opMap.get(operationName);
			}
			else {
				atdMap = new HashMap<String, ATDReference>();
				opMap.put(operationName, atdMap);
			}

			for (ATDReference atd : atds) {
				atdMap.put(atd.getName(), atd);
			}
		}

		/**
		 * Same pattern one level up: the per-ECD operation map is created once and then updated by
		 * operation name.
		 */
		private void cacheOperations(String ecName, Collection<OperationReference> ops) {
			Map<String, OperationReference> opMap;
			if (cachedOperations.containsKey(ecName)) {
				opMap = cachedOperations.get(ecName);
			}
			else {
				opMap = new HashMap<String, OperationReference>();
				cachedOperations.put(ecName, opMap);
			}
			for (OperationReference op : ops) {
				opMap.put(op.getName(), op);
			}
		}

		/**
		 * A later fetch replaces any existing entry that has the same ECD name.
		 */
		private void cacheECDs(Collection<ECDReference> ecds) {
			for (ECDReference ecd : ecds) {
				cachedECDs.put(ecd.getName(), ecd);
			}
		}

		@Override
		protected void fillContextMenu(MenuManager contextMenuToFill) {
			// Separators appear in the order they are added, so contributions to "additions"
			// appear above those to create, remove, the two import/export groups and additional.
			contextMenuToFill.add(new Separator("additions"));
			contextMenuToFill.add(new Separator(popupGroupCreate));
			contextMenuToFill.add(new Separator(popupGroupRemove));
			contextMenuToFill.add(new Separator(popupGroupECImportExport));
			contextMenuToFill.add(new Separator(popupGroupOtherImportExport));
			contextMenuToFill.add(new Separator(popupGroupAdditional));
		}

		/**
		 * The label provider's colour is disposed by the label provider itself, so this content
		 * provider holds nothing to release.
		 */
		public void dispose() {
			// Nothing to do here
		}
	}

	@Override
	public Collection<? extends Class<?>> getControlledObjects() {
		// Builds a new list on each call listing the ECD, operation and ATD reference classes.
		List<Class<?>> res = new ArrayList<Class<?>>();
		res.add(ECDReference.class);
		res.add(OperationReference.class);
		res.add(ATDReference.class);

		return res;
	}

	@Override
	public String getTitle() {
		// The fixed title under which this browser is presented.
		return "Main";
	}
}
