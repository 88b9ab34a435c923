package de.bellero.adept2.ui.loggerview.views;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogManager;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Dialog for managing the filter list
 * 
 */
class LoggerViewFilterDialog extends Dialog {
	/** Content Provider for Logger Tree. Allows model to view hierarchical structure. */
	public static class LoggerContentProvider implements ITreeContentProvider {
		public class Node {
			public Node parent = null;
			public String name;
			public List<Node> children = new ArrayList<Node>();
			public String path;
			private boolean isLogger;

			public Node(String name, Node parent) {
				this.name = name;
				this.parent = parent;
				isLogger = false;

				if (parent == null) {
					this.path = name;
				} else {
					// The constructor attaches the node to its parent's children, so creating it
					// is enough to place it in the tree.
					parent.children.add(this);
					if ("".equals(parent.path)) {
						this.path = name;
					} else {
						// The path is the dotted join of names from the top level down. Parent
						// path "a.b" and name "c" give "a.b.c", which matches the logger name.
						this.path = parent.path + "." + name;
					}
				}
			}

			/**
			 * The top node's own name (the root logger's empty name) resolves to the top node.
			 * Otherwise an existing child is reused or a new one created, so repeated logger
			 * prefixes never duplicate nodes.
			 */
			public Node getNode(String name) {
				if (this.parent == null && this.name.equals(name)) {
					return this;
				}

				for (Node child : children) {
					if (child.name.equals(name)) {
						return child;
					}
				}

				// not found => create
				Node node = new Node(name, this);
				return node;
			}

			@Override
			public String toString() {
				// " *" marks nodes that are registered loggers; nodes created only as path
				// segments have no mark. Logger "a.b.c" creates a, b and c, and only c is marked.
				return isLogger ? name + " *" : name;
			}

			public void setIsLogger(boolean isLogger) {
				this.isLogger = isLogger;
			}
		}

		/**
		 * Replaced by a node with an empty name whenever a LogManager input is set.
		 */
		Node root = new Node("root", null);

		public void dispose() {
			root = null;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			if (newInput == null) {
				root = null;
				return;
			}
			if (!(newInput instanceof LogManager)) {
				// Any input other than a LogManager or null is rejected.
				throw new RuntimeException("Input must be a LogManager. Programming error!");
			}
			LogManager manager = (LogManager) newInput;
			// The root node has an empty name and path, so top-level nodes get their own name as
			// path, e.g. "a", with no prefix. The root logger, named "", splits into a single
			// empty part, and getNode resolves that part to this root node itself.
			root = new Node("", null);
			// The tree is a snapshot of the logger names at the time the input is set. Loggers
			// created later appear only after setInput is called again.
			Enumeration<String> e = manager.getLoggerNames();
			while (e.hasMoreElements()) {
				String name = e.nextElement();
				if (!name.startsWith("")) {
					continue;
				}

				Node node = root;
				for (String part : name.split("\\.")) {
					node = node.getNode(part);
				}

				node.setIsLogger(true);

			}
		}

		public Object[] getChildren(Object parentElement) {
			Node node = (Node) parentElement;
			return node.children.toArray();
		}

		public Object getParent(Object element) {
			Node node = (Node) element;
			return node.parent;
		}

		public boolean hasChildren(Object element) {
			Node node = (Node) element;
			return !node.children.isEmpty();
		}

		public Object[] getElements(Object inputElement) {
			// The root node itself is never shown; its children are the top-level elements.
			return root.children.toArray();
		}

	}

	/**
	 * Trivial filter content provider.
	 * 
	 */
	public static class FilterContentProvider implements IStructuredContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			// The input must be a List; the table shows its elements in list order.
			return ((List<?>) inputElement).toArray();
		}
	}

	/**
	 * The shell.
	 */
	protected Shell shell;

	// radio buttons to choose the minimum log level
	private Button allLevel;
	private Button severeLevel;
	private Button warningLevel;
	private Button infoLevel;
	private Button fineLevel;
	private Button finerLevel;
	private Button finestLevel;
	/** Filter selection viewer */
	protected CheckboxTableViewer filterViewer;
	/** The area where the matching pattern can be entered */
	private Composite patternArea;
	/** Contains filter pattern */
	private Text contains;
	/** Filter Direction (inclusion or exclusion) */
	private Combo containsPositive;
	/** The area of the logger tree */
	private Composite loggerArea;
	/** Logger tree */
	protected CheckboxTreeViewer loggerTree;
	/** The list of filters */
	protected List<LoggerViewFilter> filters = null;
	/** The current selected filter. */
	private LoggerViewFilter currentFilter;
	/** Settings of the given filters as they were when set, restored on Cancel. */
	private final Map<LoggerViewFilter, Object[]> originalSettings = new IdentityHashMap<LoggerViewFilter, Object[]>();

	/** 1 means cancel, 0 means OK */
	protected int result = 1;

	/**
	 * Constructor
	 * 
	 * @param parentShell
	 *            The parent shell.
	 */
	protected LoggerViewFilterDialog(Shell parentShell) {
		super(parentShell);
		this.shell = parentShell;
	}

	/**
	 * Set the filter for the dialog.
	 * 
	 * @param filters
	 *            the filters to edit; the list is copied
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setFilter(List filters) {
		// Only the list is copied. The filter objects are shared with the caller, so setters
		// called through acceptChanges act on the caller's objects; Cancel restores the settings
		// saved here.
		this.filters = new ArrayList<LoggerViewFilter>(filters);
		this.originalSettings.clear();
		for (LoggerViewFilter f : this.filters) {
			this.originalSettings.put(f, new Object[] { f.getLevel(), f.getSubstringMatch(), f.isInclusive(),
					new HashSet<String>(f.getDisabledLoggers()) });
		}
	}

	/**
	 * Restores the settings the given filters had when they were set.
	 */
	@SuppressWarnings("unchecked")
	private void restoreOriginalSettings() {
		for (Map.Entry<LoggerViewFilter, Object[]> e : this.originalSettings.entrySet()) {
			LoggerViewFilter f = e.getKey();
			Object[] settings = e.getValue();
			f.setLevel((Level) settings[0]);
			f.setSubstringMatch((String) settings[1]);
			f.setInclusive((Boolean) settings[2]);
			for (String path : new ArrayList<String>(f.getDisabledLoggers())) {
				f.enableLogger(path);
			}
			for (String path : (Set<String>) settings[3]) {
				f.disableLogger(path);
			}
		}
	}

	/**
	 * Returns the list of filters currently displayed in the dialog.
	 * 
	 * @return the filters of the dialog
	 */
	public List<?> getFilters() {
		// Returns the dialog's own list, including filters added or removed in the dialog and any
		// DEFAULT filter added on open.
		return this.filters;
	}

	public int open() {

		Shell parent = this.getParent();

		// Create the shell as a dialog window
		this.shell = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		this.shell.setText("Configure Filters");
		this.shell.setLayout(new GridLayout());

		// Create a composite for the dialog elements
		Composite composite = new Composite(this.shell, SWT.NONE);
		createContent(composite);

		// Pack and display the dialog
		this.shell.pack();
		this.shell.open();

		// Run the event loop until the dialog is disposed
		Display display = parent.getDisplay();

		// The loop ends once OK or Cancel disposes the shell. result stays 1 unless OK was
		// pressed.
		while (!this.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Cancel, or closing with Escape, discards the edits already written into the filters.
		if (this.result != 0) {
			restoreOriginalSettings();
		}

		// Return the result
		return this.result;
	}

	/**
	 * Initializes the filter view from the filters list.
	 */
	private void updateFromFilters() {

		// Fill in data into respective table
		if (this.filters.size() == 0) {
			this.filters.add(createDefaultFilter());
		}
		this.filterViewer.setInput(this.filters);
		for (LoggerViewFilter f : filters) {
			this.filterViewer.setChecked(f, f.isActive());
		}
		// Selecting the first filter fires the selection listener, which loads that filter's
		// settings into the widgets. acceptChanges does nothing there because currentFilter is
		// still null.
		try {
			if (this.filters.size() > 0) {
				this.filterViewer.setSelection(new StructuredSelection(this.filters.get(0)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Updates the filter information available for the selected filter.
	 * 
	 * @param filter
	 *            the selected filter or <code>null</code>
	 */
	protected void updateFilterView(ViewerFilter filter) {

		// The first selected element must be a LoggerViewFilter or null.
		this.currentFilter = (LoggerViewFilter) filter;

		if (this.currentFilter != null) {
			this.patternArea.setEnabled(true);
			this.loggerArea.setEnabled(true);

			// A radio button is selected only when the level is one of these seven. Any other
			// level, such as CONFIG or OFF, leaves all of them unselected, and acceptChanges then
			// keeps the filter's existing level.
			this.allLevel.setSelection(this.currentFilter.getLevel().equals(Level.ALL));
			this.severeLevel.setSelection(this.currentFilter.getLevel().equals(Level.SEVERE));
			this.warningLevel.setSelection(this.currentFilter.getLevel().equals(Level.WARNING));
			this.infoLevel.setSelection(this.currentFilter.getLevel().equals(Level.INFO));
			this.fineLevel.setSelection(this.currentFilter.getLevel().equals(Level.FINE));
			this.finerLevel.setSelection(this.currentFilter.getLevel().equals(Level.FINER));
			this.finestLevel.setSelection(this.currentFilter.getLevel().equals(Level.FINEST));

			this.contains.setText(this.currentFilter.getSubstringMatch());
			// Index 0 is "contains" (inclusive) and index 1 is "doesn't contain", matching the
			// order the items are added in createPatternArea.
			this.containsPositive.select(this.currentFilter.isInclusive() ? 0 : 1);

			// Items whose paths are not in the disabled set are checked.
			updateLoggers(this.currentFilter.getDisabledLoggers(), this.loggerTree.getTree());

		} else {
			this.patternArea.setEnabled(false);
			this.loggerArea.setEnabled(false);

			this.contains.setText("");
			this.containsPositive.select(0);

			this.allLevel.setSelection(true);
			this.severeLevel.setSelection(false);
			this.warningLevel.setSelection(false);
			this.infoLevel.setSelection(false);
			this.fineLevel.setSelection(false);
			this.finerLevel.setSelection(false);
			this.finestLevel.setSelection(false);

			// With no filter selected, all loggers show as enabled.
			this.loggerTree.setAllChecked(true);
		}

	}

	/**
	 * Marks active loggers in the tree
	 * 
	 * @param disabledLoggers
	 *            paths of the disabled loggers
	 * @param tree
	 *            the logger tree
	 */
	private void updateLoggers(Set<String> disabledLoggers, Tree tree) {
		tree.selectAll();
		updateLoggers(disabledLoggers, tree.getItems());
	}

	/**
	 * Marks the active loggers to be shown in the dialog area.
	 * 
	 * @param disabledLoggers
	 *            paths of the disabled loggers
	 * @param items
	 *            the tree items to update recursively
	 */
	private void updateLoggers(Set<String> disabledLoggers, TreeItem[] items) {
		// all not contained are enabled
		for (TreeItem item : items) {
			// Items without data are skipped together with their children, so only nodes the
			// viewer has already created are checked or read.
			if (item.getData() != null) {
				item.setChecked(!disabledLoggers.contains(((LoggerContentProvider.Node) item.getData()).path));
				if (item.getItems().length > 0) {
					updateLoggers(disabledLoggers, item.getItems());
				}
			}
		}
	}

	/**
	 * Creates the default filter.
	 * 
	 * @return a new filter named "DEFAULT"
	 */
	protected LoggerViewFilter createDefaultFilter() {
		return new LoggerViewFilter("DEFAULT");
	}

	/**
	 * Makes changes in the current filter settings valid.
	 */
	protected void acceptChanges() {

		if (this.currentFilter != null) {

			// levels
			if (this.allLevel.getSelection()) {
				this.currentFilter.setLevel(Level.ALL);
			} else if (this.severeLevel.getSelection()) {
				this.currentFilter.setLevel(Level.SEVERE);
			} else if (this.warningLevel.getSelection()) {
				this.currentFilter.setLevel(Level.WARNING);
			} else if (this.infoLevel.getSelection()) {
				this.currentFilter.setLevel(Level.INFO);
			} else if (this.fineLevel.getSelection()) {
				this.currentFilter.setLevel(Level.FINE);
			} else if (this.finerLevel.getSelection()) {
				this.currentFilter.setLevel(Level.FINER);
			} else if (this.finestLevel.getSelection()) {
				this.currentFilter.setLevel(Level.FINEST);
			}

			// contains expr.
			this.currentFilter.setSubstringMatch(this.contains.getText());
			// Any index other than 0 stores the filter as exclusive. This includes -1, when text
			// was typed into the combo instead of picking an item.
			this.currentFilter.setInclusive(this.containsPositive.getSelectionIndex() == 0);

			acceptTreeItemChanges(this.currentFilter, this.loggerTree.getTree().getItems());

		}
	}

	/**
	 * Accepts changes in logger selection.
	 * 
	 * @param filter
	 *            the filter to update
	 * @param items
	 *            the tree items to read recursively
	 */
	private void acceptTreeItemChanges(LoggerViewFilter filter, TreeItem[] items) {
		for (TreeItem item : items) {
			if (item.getData() != null) {
				if (item.getChecked()) {
					filter.enableLogger(((LoggerContentProvider.Node) item.getData()).path);
				} else {
					filter.disableLogger(((LoggerContentProvider.Node) item.getData()).path);
				}
				// Every node path is recorded, including intermediate nodes, not just the nodes
				// marked as loggers.
				acceptTreeItemChanges(filter, item.getItems());
			}
		}
	}

	/**
	 * Creates content for dialog page
	 * 
	 * @param parent
	 *            The parent composite.
	 */
	protected void createDialogArea(Composite parent) {

		Composite dlgArea = new Composite(parent, SWT.NONE); 
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		dlgArea.setLayoutData(gridData);
		GridLayout layout = new GridLayout(3, false);
		dlgArea.setLayout(layout);

		// Creation order fixes the three grid columns: filters, pattern area, loggers.
		createFilterArea(dlgArea);
		createPatternArea(dlgArea);
		createLoggerArea(dlgArea);

		// If no filters were set before open, the filter table stays empty and no filter is
		// selected.
		if (this.filters != null) {
			updateFromFilters();
		}
	}

	/**
	 * Creates the filter area.
	 * 
	 * @param parent
	 *            the parent composite
	 */
	private void createFilterArea(Composite parent) {
		// filter selection table

		Composite sub = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(SWT.DEFAULT, SWT.FILL, true, true);
		gridData.heightHint = 400;
		gridData.widthHint = 250;
		sub.setLayoutData(gridData);
		sub.setLayout(new GridLayout(2, false));

		Label l = new Label(sub, SWT.NONE);
		l.setText("User Filters");
		// Empty filler for the second column, so the table starts a new row next to the add and
		// remove buttons.
		new Label(sub, SWT.NONE);

		Table table = new Table(sub, SWT.CHECK | SWT.BORDER);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// add and remove buttons
		createFilterAddRemoveButtons(sub);

		// select all, deselect all
		createFilterSelectionButtons(sub);

		this.filterViewer = new CheckboxTableViewer(table);

		this.filterViewer.setContentProvider(new FilterContentProvider());
		this.filterViewer.setLabelProvider(new LabelProvider());
		this.filterViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			// update view for selected filter
			public void selectionChanged(SelectionChangedEvent event) {
				// acceptChanges must run before updateFilterView. currentFilter still points at
				// the previously selected filter, so the widget values are saved into it before
				// they are overwritten with the new selection.
				try {

					// accept changes in currently selected filter
					acceptChanges();

					if (event.getSelection() instanceof IStructuredSelection) {
						updateFilterView((ViewerFilter) ((IStructuredSelection) event.getSelection()).getFirstElement());
					} else {
						updateFilterView(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Creates the Select/deselect all button area.
	 * 
	 * @param composite
	 *            the parent composite
	 */
	private void createFilterSelectionButtons(Composite composite) {
		Composite selectButtonArea = new Composite(composite, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalSpan = 2;
		gridData.grabExcessHorizontalSpace = true;
		selectButtonArea.setLayoutData(gridData);
		RowLayout selectButtonAreaLayout = new RowLayout(SWT.HORIZONTAL);
		selectButtonAreaLayout.fill = true;
		selectButtonArea.setLayout(selectButtonAreaLayout);

		Button selectAllButton = new Button(selectButtonArea, SWT.PUSH);
		selectAllButton.setText("Select All");
		selectAllButton.setLayoutData(new RowData(80, SWT.DEFAULT));
		selectAllButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				LoggerViewFilterDialog.this.filterViewer.setAllChecked(true);
			}
		});

		Button deselectAllButton = new Button(selectButtonArea, SWT.PUSH);
		deselectAllButton.setText("Deselect All");
		deselectAllButton.setLayoutData(new RowData(80, SWT.DEFAULT));
		deselectAllButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				LoggerViewFilterDialog.this.filterViewer.setAllChecked(false);
			}
		});
	}

	/**
	 * Creates add and remove filter buttons.
	 * 
	 * @param composite
	 *            the parent composite
	 */
	private void createFilterAddRemoveButtons(Composite composite) {
		// the add and remove buttons
		Composite addRemoveButtonArea = new Composite(composite, SWT.NONE);
		addRemoveButtonArea.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
		RowLayout addRemoveButtonAreaLayout = new RowLayout(SWT.VERTICAL);
		addRemoveButtonAreaLayout.fill = true;
		addRemoveButtonArea.setLayout(addRemoveButtonAreaLayout);

		Button add = new Button(addRemoveButtonArea, SWT.PUSH);
		add.setText("New");
		add.setLayoutData(new RowData(70, SWT.DEFAULT));
		add.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				InputDialog d = new InputDialog(new Shell(), "Add New Filter", "Select Filter Name", "New Filter",
						new IInputValidator() {

							public String isValid(String newText) {
								if (newText == null) {
									return "Text can't be null";
								} else if (newText.equals("")) {
									return "Please enter a Filter Name";
								} else {
									// Names are compared with equals against the current list.
									// Uniqueness is therefore case-sensitive, and a removed
									// filter's name can be reused.
									for (LoggerViewFilter f : filters) {
										if (newText.equals(f.getName())) {
											return "Filter name must be unique";
										}
									}
								}
								return null;
							}
						});
				d.setBlockOnOpen(true);

				// if ok was selected add the filter
				if (d.open() == InputDialog.OK) {
					LoggerViewFilter filter = new LoggerViewFilter(d.getValue());
					filters.add(filter);
					// A new filter goes into both the list and the viewer to keep them in step. It
					// starts checked but is not selected.
					filterViewer.add(filter);
					filterViewer.setChecked(filter, true);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		Button remove = new Button(addRemoveButtonArea, SWT.PUSH);
		remove.setText("Remove");
		remove.setLayoutData(new RowData(70, SWT.DEFAULT));
		remove.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {

				ISelection selection = LoggerViewFilterDialog.this.filterViewer.getSelection();

				if (selection instanceof IStructuredSelection) {

					ViewerFilter filter = (ViewerFilter) ((IStructuredSelection) selection).getFirstElement();

					if (filter != null) {
						// Removal also touches both the viewer and the list. Removing the last
						// filter leaves the list empty; a DEFAULT filter is added only when the
						// dialog is built again.
						LoggerViewFilterDialog.this.filterViewer.remove(filter);
						LoggerViewFilterDialog.this.filters.remove(filter);
					}
				}

			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
	}

	private void createLoggerArea(Composite parent) {
		// logger area
		this.loggerArea = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(SWT.DEFAULT, SWT.FILL, true, true);
		gridData.heightHint = 400;
		gridData.widthHint = 250;
		this.loggerArea.setLayoutData(gridData);
		this.loggerArea.setEnabled(false);
		GridLayout loggerAreaLayout = new GridLayout(2, true);
		loggerAreaLayout.makeColumnsEqualWidth = true;
		this.loggerArea.setLayout(loggerAreaLayout);

		// caption
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		Label caption = new Label(this.loggerArea, SWT.NONE);
		caption.setText("Loggers");
		caption.setLayoutData(gridData);

		// logger selection tree
		Tree tree = new Tree(this.loggerArea, SWT.CHECK | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 2;
		tree.setLayoutData(gridData);

		// the checked, unchecked button
		createLoggerSelectionButtons(this.loggerArea);

		this.loggerTree = new CheckboxTreeViewer(tree);

		this.loggerTree.setContentProvider(new LoggerContentProvider());
		this.loggerTree.setInput(LogManager.getLogManager());
		this.loggerTree.addCheckStateListener(new ICheckStateListener() {

			public void checkStateChanged(CheckStateChangedEvent event) {
				// Checking or unchecking a node applies the same state to its whole subtree.
				LoggerViewFilterDialog.this.loggerTree.setSubtreeChecked(event.getElement(), event.getChecked());
			}
		});

		// Requires at least one top-level logger node, since getItem(0) fails on an empty tree.
		// Only the first top-level node's subtree is checked here.
		this.loggerTree.setSubtreeChecked(this.loggerTree.getTree().getItem(0).getData(), true);
	}

	private void createLoggerSelectionButtons(Composite parent) {

		Composite loggerSelectionButtonArea = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalSpan = 2;
		gridData.grabExcessHorizontalSpace = true;
		loggerSelectionButtonArea.setLayoutData(gridData);
		RowLayout loggerSelectionButtonAreaLayout = new RowLayout(SWT.HORIZONTAL);
		loggerSelectionButtonAreaLayout.fill = true;
		loggerSelectionButtonArea.setLayout(loggerSelectionButtonAreaLayout);

		Button selectAllButton = new Button(loggerSelectionButtonArea, SWT.PUSH);
		selectAllButton.setLayoutData(new RowData(80, SWT.DEFAULT));
		selectAllButton.setText("Select All");
		selectAllButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				LoggerViewFilterDialog.this.loggerTree.setAllChecked(true);
			}
		});

		Button deselectAllButton = new Button(loggerSelectionButtonArea, SWT.PUSH);
		deselectAllButton.setLayoutData(new RowData(80, SWT.DEFAULT));
		deselectAllButton.setText("Deselect All");
		deselectAllButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				LoggerViewFilterDialog.this.loggerTree.setAllChecked(false);
			}
		});

	}

	/**
	 * Creates the area for matching patterns.
	 * 
	 * @param dlgArea
	 *            the parent composite
	 */
	public void createPatternArea(Composite dlgArea) {

		this.patternArea = new Composite(dlgArea, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = 400;
		gridData.widthHint = 200;
		this.patternArea.setLayoutData(gridData);
		this.patternArea.setLayout(new GridLayout(1, true));
		this.patternArea.setEnabled(false);

		Group levelGroup = new Group(this.patternArea, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		levelGroup.setLayoutData(gridData);
		RowLayout levelGroupLayout = new RowLayout(SWT.VERTICAL);
		levelGroupLayout.fill = true;
		levelGroup.setLayout(levelGroupLayout);
		levelGroup.setText("Level");

		this.allLevel = new Button(levelGroup, SWT.RADIO);
		this.allLevel.setText("All");

		this.severeLevel = new Button(levelGroup, SWT.RADIO);
		this.severeLevel.setText("Severe");

		this.warningLevel = new Button(levelGroup, SWT.RADIO);
		this.warningLevel.setText("Warning");

		this.infoLevel = new Button(levelGroup, SWT.RADIO);
		this.infoLevel.setText("Info");

		this.fineLevel = new Button(levelGroup, SWT.RADIO);
		this.fineLevel.setText("Fine");

		this.finerLevel = new Button(levelGroup, SWT.RADIO);
		this.finerLevel.setText("Finer");

		this.finestLevel = new Button(levelGroup, SWT.RADIO);
		this.finestLevel.setText("Finest");

		// other filters
		Group labelsGroup = new Group(this.patternArea, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		labelsGroup.setLayoutData(gridData);
		GridLayout labelsGroupLayout = new GridLayout(3, false);
		labelsGroup.setLayout(labelsGroupLayout);
		labelsGroup.setText("Contains:");

		Label contains = new Label(labelsGroup, SWT.NONE);
		contains.setText("Message");

		this.containsPositive = new Combo(labelsGroup, SWT.NONE);
		this.containsPositive.add("contains");
		this.containsPositive.add("doesn't contain");

		this.contains = new Text(labelsGroup, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 3;
		gridData.heightHint = 15;
		this.contains.setLayoutData(gridData);

	}

	/**
	 * Creates the dialog area.
	 * 
	 * @param parent
	 *            the composite to fill
	 */
	private void createContent(Composite parent) {

		Composite contentArea = parent;
		GridData new_gridData = new GridData(GridData.FILL_BOTH);
		contentArea.setLayoutData(new_gridData);
		GridLayout new_gridLayout = new GridLayout(1, false);
		new_gridLayout.marginWidth = 4;
		contentArea.setLayout(new_gridLayout);

		createDialogArea(contentArea);

		// 1 means cancel, 0 means OK
		this.result = 1;

		createHorizontalLine(contentArea);

		createButtonArea(contentArea);
	}

	/**
	 * Creates the ok, cancel button area.
	 * 
	 * @param dlgArea
	 *            the parent composite
	 */
	private void createButtonArea(final Composite dlgArea) {

		// create the OK and cancel button
		// the composite has an RowLayout
		Composite internButtonComposite = new Composite(dlgArea, SWT.NONE);
		internButtonComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		GridData internButtonCompositeLayout = new GridData(SWT.RIGHT, SWT.DEFAULT, true, false);

		internButtonComposite.setLayoutData(internButtonCompositeLayout);
		Button internButtonOK = new Button(internButtonComposite, SWT.PUSH);
		RowData okButtonRowData = new RowData(80, SWT.DEFAULT);
		internButtonOK.setLayoutData(okButtonRowData);
		internButtonOK.setText("Ok");
		internButtonOK.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				// accept changes in currently shown page
				acceptChanges();

				// accept changes (actives)
				for (LoggerViewFilter f : filters) {
					// The active flags are taken from the table's check marks only when OK is
					// pressed.
					f.setActive(filterViewer.getChecked(f));
				}

				// user pressed ok, so make changes valid
				result = 0;
				shell.dispose();
			}
		});

		// add a cancel button, which is disposing the dialog shell
		Button internButtonCancel = new Button(internButtonComposite, SWT.PUSH);
		RowData cancelButtonRowData = new RowData(80, SWT.DEFAULT);
		internButtonCancel.setLayoutData(cancelButtonRowData);
		internButtonCancel.setText("Cancel");
		internButtonCancel.addSelectionListener(new SelectionAdapter() {

			// no changes
			public void widgetSelected(SelectionEvent e) {
				result = 1;
				shell.dispose();
			}
		});
	}

	/**
	 * Draws a horizontal line
	 * 
	 * @param parent
	 *            parent composite
	 */
	private void createHorizontalLine(Composite parent) {
		Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		separator.setLayoutData(gd);
	}

}
