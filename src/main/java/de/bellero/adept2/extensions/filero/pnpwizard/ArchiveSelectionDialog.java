/*
 * Resizable JFace dialog that shows the catalog's archive nodes as a tree with a quick-search
 * filter. Choosing a row stores both the node's id and a dotted path of node names, and enables
 * two buttons. Select ID (also triggered by double-click) keeps the id and clears the path, while
 * Select Name keeps the path and resets the id to -1. After the dialog closes with OK, callers
 * read whichever of the two getters holds a value.
 */
package de.bellero.adept2.extensions.filero.pnpwizard;

import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.filero.datasource.FileroArchiveNode;
import de.bellero.filero.datasource.FileroCatalog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

/**
 * Dialog for selecting a FILERO archive node.
 * 
 */
public class ArchiveSelectionDialog extends Dialog {
	
	/**
	 * Negative ids keep these custom buttons clear of the standard IDialogConstants button ids.
	 */
	private static final int BUTTON_ID_SET_NAME = -99;
	
	private static final int BUTTON_ID_SET_ID = -100;
	
	private FilteredListUIComponent archiveNodeList;
		
	private FileroCatalog catalog;
	
	/**
	 * -1 means no id was chosen; it is also reset to -1 when Select Name confirms the dialog.
	 */
	private long selectedArchiveNodeID = -1;
	/**
	 * Dotted path of node names from the root, e.g. root "A" with child "B" gives ".A.B"; null
	 * when Select ID confirms the dialog.
	 */
	private String selectedArchiveNode;

	public ArchiveSelectionDialog(Shell parentShell, FileroCatalog catalog) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.catalog = catalog;
	}

	/**
	 * Configure shell.
	 * 
	 * {@inheritDoc}
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Archive Node Selection");
	}

	/**
	 * Create dialog area.
	 * 
	 * {@inheritDoc}
	 */
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		
		Label lblSelectTheFilero = new Label(container, SWT.NONE);
		lblSelectTheFilero.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblSelectTheFilero.setText("Select the FILERO archive node");
		
		FilterProvider quickSearch = new FilterProvider() {

			// Remembers the show/hide result per node for the current search string, so each
			// subtree is evaluated once per search.
			private Map<FileroArchiveNode, Boolean> cache = new HashMap<FileroArchiveNode, Boolean>();
			
			private String currentSearchString;
			
			@Override
			public ViewerFilter getFilter(final String searchString, String searchKey) {

				return new ViewerFilter() {

					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element) {
						
						// Clear cache if search string changed
						String newSearchString = searchString.toLowerCase();
						// The cache belongs to the provider, not to each new filter, so results
						// for an older search string must be dropped here. Because
						// currentSearchString starts as null, the first call always clears the
						// cache and records the string.
						if (!newSearchString.equals(currentSearchString)) {
							cache.clear();
							currentSearchString = newSearchString;
						}
						
						FileroArchiveNode archiveNode = (FileroArchiveNode) element;
						ITreeContentProvider cp = (ITreeContentProvider) ((ContentViewer) viewer).getContentProvider();
						return isShown(cp, archiveNode);
					}

					// A node is shown if its name or caption (en, then de) contains the
					// lower-cased search string, or if any descendant is shown. This keeps
					// ancestors of matches visible; e.g. searching "inv" keeps a non-matching
					// "Finance" whose child "Invoices" matches. An empty search string matches
					// every node.
					private boolean isShown(ITreeContentProvider cp, FileroArchiveNode archive) {
						Boolean show = cache.get(archive);
						if (show == null) {
							// Is directly accepted?
							if (archive.getName().toLowerCase().contains(currentSearchString)) {
								show = true;
							}
							else if (archive.getCaption(new String[] {"en", "de"}).toLowerCase().contains(currentSearchString)) {
								show = true;
							}
							else {
								show = false;
							}
							// Is a child of an accepted object?
							if (!show && cp.hasChildren(archive)) {
								for (Object child : cp.getChildren(archive)) {
									FileroArchiveNode childArchive = (FileroArchiveNode) child;
									if (isShown(cp, childArchive)) {
										show = true;
										break;
									}
								} // for each child
							}  // contains children
							cache.put(archive, show);
						} // if not in cache
						
						return show;
					}
						
				};
			}
		};
		
		// The cast to TreeViewer further down depends on the component building a tree viewer when
		// given Tree.class.
		archiveNodeList = new FilteredListUIComponent(Tree.class, container, SWT.BORDER | SWT.FULL_SELECTION, quickSearch) {
			
			@Override
			protected void registerColumns() {
				registerColumn("name", "Name", SWT.LEFT, new ColumnData(2.0f), new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						FileroArchiveNode archive = (FileroArchiveNode) element;
						return archive.getName();
					}
				}, null);
				
				registerColumn("caption", "Caption", SWT.LEFT, new ColumnData(1.0f), new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						FileroArchiveNode archive = (FileroArchiveNode) element;
						// Only the English caption is displayed, although the filter also searches
						// the German one.
						return archive.getCaption(new String[] {"en"});	
					}

				}, null);
				
			}
			
		};
		
		archiveNodeList.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The provider queries the catalog on every call and ignores the viewer input. Roots come
		// from getArchives(), and children come from getChildArchiveNodes(id).
		archiveNodeList.getColumnViewer().setContentProvider(new ITreeContentProvider() {


			@Override
			public Object[] getElements(Object inputElement) {
				return catalog.getArchives().toArray();
			}

			@Override
			public boolean hasChildren(Object element) {
				FileroArchiveNode node = (FileroArchiveNode) element;
				List<FileroArchiveNode> children = catalog.getChildArchiveNodes(node.getId());
				// The full child list is fetched just to test whether it is empty.
				if (children.size() > 0) {
					return true;
				}
				return false;
			}

			@Override
			public Object[] getChildren(Object element) {
				FileroArchiveNode node = (FileroArchiveNode) element;
				return catalog.getChildArchiveNodes(node.getId()).toArray();
			}

			@Override
			public Object getParent(Object element) {
				FileroArchiveNode node = (FileroArchiveNode) element;
				return catalog.getArchiveNode(node.getParentId());
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			@Override
			public void dispose() {
			}
			
		});
		((TreeViewer) archiveNodeList.getColumnViewer()).setAutoExpandLevel(2);	

		
		// Set after the content provider, which fills the tree when input arrives.
		archiveNodeList.setInput(catalog);

		archiveNodeList.getColumnViewer().addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (!event.getSelection().isEmpty()) {
					// Only the first selected path is used; its last segment is the chosen node.
					TreePath path = ((ITreeSelection)event.getSelection()).getPaths()[0];
					selectedArchiveNodeID = ((FileroArchiveNode)path.getLastSegment()).getId();
					
					StringBuilder nodePath = new StringBuilder();
					// Every segment, the root included, is prefixed with a dot.
					for (int i = 0; i < path.getSegmentCount(); i++) {
						nodePath.append(".");
						nodePath.append(((FileroArchiveNode) path.getSegment(i)).getName());
					}
					
					selectedArchiveNode = nodePath.toString();
					
					// The buttons exist by now, because the bar is created after the dialog area
					// and selection events only come from the user.
					getButton(BUTTON_ID_SET_ID).setEnabled(true);
					getButton(BUTTON_ID_SET_NAME).setEnabled(true);
				}
				else {
					selectedArchiveNode = null;
					getButton(BUTTON_ID_SET_ID).setEnabled(false);
					getButton(BUTTON_ID_SET_NAME).setEnabled(false);
				}
			}
		});

		archiveNodeList.getColumnViewer().addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Double-click behaves like pressing Select ID.
				buttonPressed(BUTTON_ID_SET_ID);			
			}
		});
		
		return container;
	}
	
	/**
	 * Create buttons for button bar.
	 * 
	 * {@inheritDoc}
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// Select ID is the default button; both choice buttons stay disabled until a node is
		// selected.
		createButton(parent, BUTTON_ID_SET_ID, "Select ID", true);
		createButton(parent, BUTTON_ID_SET_NAME, "Select Name", false);
		
		getButton(BUTTON_ID_SET_ID).setEnabled(false);
		getButton(BUTTON_ID_SET_NAME).setEnabled(false);
		
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	/**
	 * Return the initial size of the dialog.
	 * {@inheritDoc}
	 */
	 @Override 
	 protected Point getInitialSize() { return new Point(550, 400); }
	 

	@Override
	protected void buttonPressed(int buttonId) {
		// The base class still handles Cancel; the custom ids are handled below.
		super.buttonPressed(buttonId);
		if (buttonId == BUTTON_ID_SET_ID) {
			// Clearing the value that was not chosen means the caller gets exactly one of the two:
			// an id with a null path, or a path with id -1.
			selectedArchiveNode = null;
			okPressed();
		}
		else if (buttonId == BUTTON_ID_SET_NAME) {
			selectedArchiveNodeID = -1;
			okPressed();
		}
	}
	
	public String getSelectedArchiveNodePath() {
		return selectedArchiveNode;
	}
	
	public long getSelectedArchiveNodeID() {
		return selectedArchiveNodeID;
	}

}
