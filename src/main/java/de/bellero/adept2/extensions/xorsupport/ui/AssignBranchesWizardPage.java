/*
 * A wizard page on which the user builds a list of decision labels and assigns one to each
 * predicate combination of a branch tree held by a BranchTreeManager. createControl lays out a
 * read-only tab pair on top, showing the selected path's conjunction and the selected label's DNF
 * statement. Below it sit the tree viewer on the left and the label text field, label list and
 * buttons on the right. Tree selection, the text field and the list all lead into setDecisionID,
 * which writes the label to one leaf or a whole subtree and then redraws only the affected rows. A
 * listener registered on the tree manager keeps the viewer in sync, and checkPageComplete
 * recomputes the error message, the list markers and page completion after every change.
 */
package de.bellero.adept2.extensions.xorsupport.ui;

import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultDecisionID;
import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.RootTreeNode;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeNode;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.DecisionID;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.TreeChangeListener;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.ui.i18n.TranslationDialogue;
import de.bellero.adept2.ui.images.Localisation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Wizard page that allows the user to enter decision labels and assign them to the predicate
 * combinations of the branch tree.
 */
public class AssignBranchesWizardPage extends WizardPage {
	
	/**
	 * Passed to the WizardPage constructor as the page name.
	 */
	public static final String PAGE_NAME = "de.bellero.rules.XOR#branches";
	
	/**
	 * Input of decisionIDList: DecisionID.UNASSIGNED followed by the manager's available IDs. New
	 * and deleted IDs must be applied both here and to the viewer, because ArrayContentProvider
	 * only reads this list on refresh.
	 */
	protected List<DecisionID> listModel = new ArrayList<DecisionID>();

	protected BranchTreeManager treeManager;

	protected TreeViewer branchTree;
	
	protected SashForm container;
	
	protected SashForm bottomContainer;
	
	protected Composite leftPanel;

	protected Composite rightPanel;

	protected TabFolder selectedCombinationTab;

	protected Text selectedPath;

	protected Text selectedDisjunction;

	protected org.eclipse.jface.viewers.ListViewer decisionIDList;

	protected MarkerLabelProvider<DecisionID> decisionIDListLabelProvider;

	protected Text decisionIDText;

	protected Button delDecisionID;

	protected Button setDecisionID;

	protected Button localiseDecision;

	protected Button addAutoDecisionID;

	protected Button saveButton;

	protected Button reorderButton;

	protected Button jumpNextButton;

	/**
	 * Subtree decision ID of the selected predicate node, or null. It is reset on every tree
	 * selection and replaced when setDecisionID assigns a label.
	 */
	protected DecisionID selectedDecisionID;

	/**
	 * IDs whose list rows need relabelling. setDecisionID and checkPageComplete add to it, and
	 * checkPageComplete redraws and clears it at its end.
	 */
	protected Set<DecisionID> updatedIDs = new HashSet<DecisionID>();
	
	protected static final String DNF_SELECTED_DECISION_ID = "Decision statement (DNF) for selected decision label";
	
	protected static final String SELECTED_PATH = "Conjunction for selected predicate combination";
	
	protected static final String SELECTED_DECISION_ID = "Selected decision label:";
	
	protected static final String NO_PATH_SELECTED = "(no predicate selected)";
	
	protected static final String NO_DECISION_ID_SELECTED = "(no decision label selected)";
	
	protected static final String ADD = "Add";
	
	protected static final String SET = "Set";
	
	protected static final String ADD_AUTO = "Add Auto";
	
	protected static final String ADD_AUTO_TOOLTIP = "Adds a decision whose label is automatically set to show the decision statement.";
	
	protected static final String DELETE = "Delete";
	
	protected static final String LOCALISE = "Localise";
	
	protected static final String LOCALISE_TOOLTIP = "Adds a localisation to the chosen decision label.";
	
	protected static final String TITLE = "Decision Labels";
	
	protected static final String CONFIRM_SUBTREESET_MSG = "This will overwrite the decision labels of all items in this subtree.";
	
	protected static final String CONFIRM_DEL_BRANCHID = "Delete the selected decision label?";
	
	protected static final String COLUMN0_TEXT = "Description";
	
	protected static final String COLUMN1_TEXT = "Decision Label";
	
	protected static final String REORDER_EXPRESSIONS = "Reorder dimensions...";

	protected static final String JUMP_NEXT_UNASSIGNED = "Find node with unassigned label";

	protected static final String E_NOT_ALL_BRANCHES_ASSIGNED = "There is still 1 tree node with an unassigned decision label left!";

	protected static final String E_NOT_ALL_BRANCHES_ASSIGNED_PLURAL = "There are still %s tree nodes with unassigned decision labels left!";

	protected static final String E_DECISION_ID_WITHOUT_PREDICATE = "1 decision label is not assigned to any predicate combination.";

	protected static final String E_DECISION_IDS_WITHOUT_PREDICATE = "%s decision labels are not assigned to any predicate combination.";

	protected static final String DESCRIPTION = "Please assign decision labels to all of the predicate combinations here. The decision labels will be mapped to actual edges in the next step.";
	
	/**
	 * Prefix that MarkerLabelProvider puts before list entries that no tree node uses.
	 */
	protected static final String UNASSIGNED_MARKER = "<unassigned> ";

	/**
	 * Shown in the text field for an ID without a label; isDecisionIDPresent counts it as present,
	 * so Set never creates a new ID named like this.
	 */
	protected static final String AUTO = "<auto>";
	
	/**
	 * Property names handed to TreeViewer.update, so that only the label column counts as changed.
	 */
	protected static final String[] decisionIDProps = new String[]{"decisionID"};

	/**
	 * Set while the page is hidden and a tree change arrives; the SWT.Show handler does the full
	 * refresh and resets it.
	 */
	protected boolean needTreeRefresh = false;

	/**
	 * Only stores the manager; no widgets exist until createControl runs.
	 */
	public AssignBranchesWizardPage(BranchTreeManager treeManager) {
		super(PAGE_NAME, TITLE, null);
		this.treeManager = treeManager;
	}

	/**
	 * Builds every widget and wires the listeners. The list viewer and its label provider must
	 * exist before loadTree, because selecting the tree root fires the selection listener, which
	 * reads them.
	 */
	public void createControl(Composite parent) {
		container = new SashForm(parent, SWT.VERTICAL);
		
		setControl(container);

		// Top pane: two read-only tabs, index 0 for the path conjunction and index 1 for the DNF
		// statement; other code switches between them by these indices.
		selectedCombinationTab = new TabFolder(container, SWT.BORDER);
		selectedPath = new Text(selectedCombinationTab, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		selectedPath.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		selectedPath.setEditable(false);
		selectedPath.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// selectedDisjunction
		selectedDisjunction = new Text(selectedCombinationTab, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
		selectedDisjunction.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		selectedDisjunction.setEditable(false);

		TabItem tabItem = new TabItem(selectedCombinationTab, SWT.NONE);
		tabItem.setText(SELECTED_PATH);
		tabItem.setControl(selectedPath);

		tabItem = new TabItem(selectedCombinationTab, SWT.NONE);
		tabItem.setText(DNF_SELECTED_DECISION_ID);
		tabItem.setControl(selectedDisjunction);

		
		bottomContainer = new SashForm(container, SWT.HORIZONTAL);
		// SashForm weights need one entry per child, so they can only be set once both panes
		// exist; this gives a 1:5 split between the tabs and the bottom area.
		container.setWeights(new int[]{1, 5});
		
		leftPanel = new Composite(bottomContainer, SWT.NONE);
		leftPanel.setLayout(new GridLayout(2, false));
		// tree viewer:
		Tree branchTreeTree = new Tree(leftPanel, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		branchTreeTree.setHeaderVisible(true);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		branchTreeTree.setLayoutData(gd);
		TreeColumn col = new TreeColumn(branchTreeTree, SWT.LEFT);
		col.setText(COLUMN0_TEXT);
		col.setWidth(300);
		col = new TreeColumn(branchTreeTree, SWT.LEFT);
		col.setText(COLUMN1_TEXT);
		col.setWidth(60);
		branchTree = new TreeViewer(branchTreeTree);
		branchTree.setColumnProperties(new String[]{"description", "decisionID"});
		
		// button area: "reorder expressions" and "jump to next"
		reorderButton = new Button(leftPanel, SWT.PUSH);
		reorderButton.setText(REORDER_EXPRESSIONS);
		reorderButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing
			}

			public void widgetSelected(SelectionEvent e) {
				// Constructing the window with the shell and manager is all this handler does.
				new ExpressionOrderWindow(getWizard().getContainer().getShell(), treeManager);
			}
		});
		jumpNextButton = new Button(leftPanel, SWT.PUSH);
		jumpNextButton.setText(JUMP_NEXT_UNASSIGNED);
		jumpNextButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing
			}

			public void widgetSelected(SelectionEvent e) {
				// Reveal is true, so the tree scrolls to the found node; the tree's selection
				// listener then fills the text field and tabs.
				BranchTreeNode nextNode = treeManager.getOverallRoot().nextUnassignedDecisionID();
				branchTree.setSelection(new StructuredSelection(nextNode), true);
			}
		});
		
		rightPanel = new Composite(bottomContainer, SWT.NONE);
		// Set only after rightPanel exists, for the same reason as the outer weights; gives a 3:2
		// split between tree and controls.
		bottomContainer.setWeights(new int[]{3, 2});
		rightPanel.setLayout(new GridLayout(2, false));
		
		Label tmpLabel = new Label(rightPanel, SWT.NONE);
		tmpLabel.setText(SELECTED_DECISION_ID);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalSpan = 2;
		tmpLabel.setLayoutData(gd);
		
		decisionIDText = new Text(rightPanel, SWT.SINGLE | SWT.BORDER);
		decisionIDText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// One listener object serves focus, modification, Return traversal and default selection
		// (Enter) of the text field.
		DecisionIDTextListener decisionIDTextLnr = new DecisionIDTextListener();
		decisionIDText.addFocusListener(decisionIDTextLnr);
		decisionIDText.addModifyListener(decisionIDTextLnr);
		decisionIDText.addTraverseListener(decisionIDTextLnr);
		decisionIDText.addSelectionListener(decisionIDTextLnr);
		
		setDecisionID = new Button(rightPanel, SWT.PUSH);
		setDecisionID.setText(SET);
		setDecisionID.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		setDecisionID.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				decideSetOrAddDecisionID();
			}
			
		});
		
		decisionIDList = new org.eclipse.jface.viewers.ListViewer(rightPanel,
				SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.verticalSpan = 3;
		decisionIDList.setSorter(ComparableViewerSorter.sharedInstance);
		decisionIDList.getList().setLayoutData(gd);
		// A single click loads the chosen ID into the text field and switches to the DNF tab. A
		// double click or Enter assigns it to the selected tree node straight away.
		decisionIDList.getList().addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				DecisionID selItem = (DecisionID)((IStructuredSelection)decisionIDList.getSelection()).getFirstElement();
				setDecisionIDTextToID(selItem);
				updateInputWidgets();
				selectedCombinationTab.setSelection(1); // select DNF tab
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
				doSetDecisionID();
			}
			
		});
		decisionIDListLabelProvider = new MarkerLabelProvider<DecisionID>();
		decisionIDList.setLabelProvider(decisionIDListLabelProvider);
		decisionIDList.setContentProvider(new ArrayContentProvider());
		decisionIDList.setInput(listModel);
		
		addAutoDecisionID = new Button(rightPanel, SWT.PUSH);
		addAutoDecisionID.setText(ADD_AUTO);
		addAutoDecisionID.setToolTipText(ADD_AUTO_TOOLTIP);
		addAutoDecisionID.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		addAutoDecisionID.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				// A null label creates an auto ID, whose text comes from its decision statement.
				doAddDecisionID(null);
			}
			
		});
		
		delDecisionID = new Button(rightPanel, SWT.PUSH);
		delDecisionID.setText(DELETE);
		delDecisionID.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		delDecisionID.addSelectionListener(new SelectionAdapter() {

			
			public void widgetSelected(SelectionEvent e) {
				doDelDecisionID();
			}
			
		});
		
		localiseDecision = new Button(rightPanel, SWT.PUSH);
		localiseDecision.setText(LOCALISE);
		localiseDecision.setImage(de.bellero.adept2.extensions.xorsupport.ui.Activator.
				getDefault().getImage(Localisation.class, "/images/i18n/translation_edit.gif"));
		localiseDecision.setToolTipText(LOCALISE_TOOLTIP);
		localiseDecision.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
		localiseDecision.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				doLocaliseDecisionLabel();
			}
			
		});

		
		// Must be set before loadTree assigns the input.
		branchTree.setContentProvider(new BranchTreeContentProvider(treeManager));
		
		// keeps the tree viewer in sync with changes of the branch tree model
		treeManager.getChangeListeners().add(new TreeChangeListener() {

			// Ancestors whose subtree-label column must be redrawn, gathered during one event and
			// flushed and cleared at its end.
			private final List<BranchTreeNode> updateList = new ArrayList<BranchTreeNode>();

			public void treeChanged(TreeChangeKind changeKind, List<BranchTreeNode> affectedNode) {
				// When the page is hidden, the change is only recorded; the Show handler rebuilds
				// the view later.
				if (!isCurrentPage()) {
					needTreeRefresh = true;
					return;
				}
				
				switch (changeKind) {
				
				// Refreshes each parent once when successive nodes share it. Refreshing collapses
				// the tree, so everything is expanded again afterwards.
				case SUBTREE_ADDED:
				case SUBTREE_REMOVED:
					// one by one refresh, collapses
					BranchTreeNode lastParent = null;
					for (BranchTreeNode node : affectedNode) {
				    	BranchTreeNode parent = node.getParent();
				    	if (parent != lastParent) {
				    		branchTree.refresh(parent);
							needsUpdateParentDecisionIDs(parent);
							lastParent = parent;
						}
					}
					branchTree.expandAll();
					break;
					
				case SUBTREE_UPDATED:
					for (BranchTreeNode node : affectedNode) {
						// The true argument also updates the labels of existing descendant items.
						branchTree.refresh(node, true);
						needsUpdateParentDecisionIDs(node);
					}
					break;
					
				case NODE_UPDATED:
					for (BranchTreeNode node : affectedNode) {
						// A null property list makes the viewer redraw the whole row of this node
						// only.
						branchTree.update(node, null);
						needsUpdateParentDecisionIDs(node);
					}
					break;
					
				case TREE_REBUILT:
					// The root object may have changed, so the input is set again.
					loadTree();
					break;
					
				default:
					break;
				}
				// Runs for every change kind, so ancestors' subtree labels and the error state
				// never lag behind the model.
				updateParentDecisionIDs();
				checkPageComplete();
			}
			
			private void updateParentDecisionIDs() {
				if (updateList.size() > 0) {
					branchTree.update(updateList.toArray(), decisionIDProps);
					updateList.clear();
				}
			}

			// Walks up from the node's parent and stops at null, at a RootTreeNode, or at an
			// ancestor already queued, whose own ancestors were queued with it. For a leaf C under
			// B under A under the root, it queues B and then A.
			private void needsUpdateParentDecisionIDs(BranchTreeNode node) {
				BranchTreeNode parent = node.getParent();
				while (parent != null && !(parent instanceof RootTreeNode) && !updateList.contains(parent)) {
					updateList.add(parent);
					parent = parent.getParent();
				}
			}

		});
		branchTree.setLabelProvider(new DecisionIDLabelProvider());
		branchTree.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				ITreeSelection sel = (ITreeSelection)event.getSelection();
				selectedDecisionID = null;
				TreePath[] selPaths = sel.getPaths();
				if (selPaths.length > 0) {
					TreePath path = selPaths[0];
					selectedPath.setText(pathToString(path));
					// Only predicate nodes carry a label; for other nodes, such as the root,
					// selectedDecisionID stays null and the input widgets get disabled.
					if (selectsPredicateNode(path)) {
						selectedDecisionID = ((BranchTreeNode)path.getLastSegment()).getSubtreeDecisionID();					
					}
				} else {
					selectedPath.setText(NO_PATH_SELECTED);
				}
				if (selectedDecisionID != null) {
					setDecisionIDTextToID(selectedDecisionID); // redundant if from DecisionIDList selection
				} else {
					decisionIDText.setText(""); // also redundant
					// Without this, a stale list selection would keep the Set button enabled for a
					// node without a label.
					decisionIDList.getList().deselectAll();
				}
				updateInputWidgets();
				selectedCombinationTab.setSelection(0); // select path tab
			}
			
		});
		
		// The save button spans both grid columns at the bottom of the right panel.
		saveButton = SaveLoadHelper.createSaveButton(rightPanel, this, treeManager);
		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.horizontalSpan = 2;
		saveButton.setLayoutData(gd);
		
		// List first, then tree: loadTree's selection triggers updateInputWidgets, which reads the
		// list.
		loadDecisionIDList();
		loadTree();
		
		// The page stays incomplete until checkPageComplete runs, on show or after a change.
		setPageComplete(false);
		setDescription(DESCRIPTION);

		// Each time the page is shown, the list is reloaded from the manager and the tree is
		// refreshed and expanded, so changes made while it was hidden appear.
		container.addListener(SWT.Show, new Listener() {
			public void handleEvent(Event event) {
				loadDecisionIDList();
				branchTree.refresh();
				branchTree.expandAll();
				checkPageComplete();
				needTreeRefresh = false;
			}
		});

	}
	
	/**
	 * True when the path ends at a node with a non-null predicate, which is the only kind of node
	 * that may take a label.
	 */
	protected boolean selectsPredicateNode(TreePath path) {
		if (((BranchTreeNode)path.getLastSegment()).getPredicate() != null) {
			return true;
		} else {
			return false;
		}
	}
	
	protected boolean isDecisionIDPresent(String id) {
		if (id.length() <= 0 || !(id.equals("<none>") || id.equals(AUTO) || findIDWithLabel(id) != null)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * All inputs are enabled only while a predicate node is selected. Set is enabled when a list
	 * entry is selected whose label differs from the field or from the node's current label, or
	 * when the field holds a label not yet present. Empty text also enables it, but
	 * doAddDecisionID ignores that case.
	 */
	protected void updateInputWidgets() {
		boolean enableAdd = false;
		boolean enableSet = false;
		boolean labelChosen = false;
		boolean enable = false;
		
		TreePath[] selPaths = ((ITreeSelection)branchTree.getSelection()).getPaths();
		if (selPaths.length > 0) {
			enable = selectsPredicateNode(selPaths[0]);
		}
		if (enable) {
			String enteredID = decisionIDText.getText();
			enableSet = decisionIDList.getList().getSelectionIndex() >= 0
					&& (selectedDecisionID == null || selectedDecisionID.getLabel() == null || !selectedDecisionID.getLabel().equals(enteredID));
			enableAdd = !isDecisionIDPresent(enteredID);
			// Index 0 of the list does not enable Delete or Localise; only rows after it do.
			labelChosen = decisionIDList.getList().getSelectionIndex() > 0;
		}
		
		// The DNF tab shows the selected entry's computed statement, or the placeholder when
		// nothing, the unassigned entry, or a null statement results.
		DecisionID selection = (DecisionID)((IStructuredSelection)decisionIDList.getSelection()).getFirstElement();
		if (selection != null && !selection.equals(DecisionID.UNASSIGNED)) {
			String statement;
			if (selection.equals(DecisionID.UNASSIGNED)) {
				statement = NO_DECISION_ID_SELECTED;
			} else {
				statement = selection.calculateStatement();
				if (statement == null) {
					statement = NO_DECISION_ID_SELECTED;
				}
			}
			selectedDisjunction.setText(statement);
		} else {
			selectedDisjunction.setText(NO_DECISION_ID_SELECTED);
		}
		decisionIDList.getList().setEnabled(enable);
		decisionIDText.setEnabled(enable);
		setDecisionID.setEnabled(enableSet || enableAdd);
		delDecisionID.setEnabled(labelChosen);
		addAutoDecisionID.setEnabled(enable);
		localiseDecision.setEnabled(labelChosen);
	}

	
	/**
	 * Skips segment 0 (the overall root) and wraps each other segment in braces joined by " && ".
	 * For [root, A, B], a leaf B gives "{A} && {B}", while a B with children gives "{A} && {B} &&
	 * ...". A path holding only the root leaves the builder empty and yields NO_PATH_SELECTED.
	 */
	protected static String pathToString(TreePath path) {
		StringBuilder selText = new StringBuilder();
		
		for (int i = 1; i < path.getSegmentCount(); i++) {
			selText.append('{').append(path.getSegment(i)).append('}').append(" && ");
		}
		
		if (selText.length() > " && ".length()) {
			if (((BranchTreeNode)path.getLastSegment()).getChildren().size() > 0) {
				selText.append("...");
			} else {
				selText.delete(selText.length() - " && ".length(), selText.length());
			}
			return selText.toString();
		} else {
			return NO_PATH_SELECTED;
		}
	}

	
	/**
	 * Null means an auto ID and empty text is ignored. The new ID takes the manager's next index,
	 * is registered with the manager, the model and the viewer, gets selected, and is assigned to
	 * the selected node.
	 */
	protected void doAddDecisionID(String enteredID) {
		if (enteredID != null && enteredID.length() == 0) return;
		
			DecisionID newID = new DefaultDecisionID(treeManager, treeManager.getNextDecisionIDIndex(), enteredID);
			treeManager.getAvailableDecisionIDs().add(newID);
			listModel.add(newID);
			decisionIDList.add(newID);
			decisionIDList.setSelection(new StructuredSelection(newID));
			setDecisionID(newID);
	}
	
	protected void doSetDecisionID() {
		DecisionID selID = (DecisionID)((IStructuredSelection)decisionIDList.getSelection()).getFirstElement();
		if (selID != null) {
			setDecisionID(selID);
		}
	}
	
	protected void decideSetOrAddDecisionID() {
		if (isDecisionIDPresent(decisionIDText.getText())) {
			doSetDecisionID();
		} else {
			doAddDecisionID(decisionIDText.getText());
		}
	}
	
	/**
	 * The unassigned entry can't be deleted and the user must confirm. checkPageComplete then
	 * recounts, since nodes that used the ID may now be unassigned.
	 */
	protected void doDelDecisionID() {
		DecisionID selID = (DecisionID)((IStructuredSelection)decisionIDList.getSelection()).getFirstElement();
		if (selID != null && !selID.equals(DecisionID.UNASSIGNED) &&
				MessageDialog.openQuestion(getShell(), TITLE, CONFIRM_DEL_BRANCHID)) {
			treeManager.removeDecisionID(selID);
			listModel.remove(selID);
			decisionIDList.remove(selID);
			selectedDisjunction.setText(NO_DECISION_ID_SELECTED);
			checkPageComplete();
		}
	}
	
	/**
	 * Opens a TranslationDialogue seeded with the ID's plugin data. Only on OK is the
	 * "ProcessLocalisation" entry written back to the ID.
	 */
	protected void doLocaliseDecisionLabel() {
		
		DecisionID selID = (DecisionID)((IStructuredSelection)decisionIDList.getSelection()).getFirstElement();
		if (selID != null && !selID.equals(DecisionID.UNASSIGNED)) {

			TranslationDialogue td =
					new TranslationDialogue(getShell(), 
							(ModelViewerProvider)Activator.getDefault().getActivityManagerService(),
							DecisionID.class);
			
			Map<String, PluginData> pluginDatas = selID.getPluginDatas();
			td.setPluginDatas(pluginDatas.values());
			
			if (td.open() == Window.OK) { // updates the plugindata
				selID.setLocalisation(td.getPluginDatas().get("ProcessLocalisation"));
			}
		}
	}
	
	/**
	 * On an inner predicate node, the label goes to every leaf below it. The user must confirm
	 * unless the subtree already has one common ID, and the leaves' old IDs are collected so rows
	 * showing them get redrawn. On a leaf, the old and the new ID are collected. If the user
	 * cancels, nothing in the tree changes.
	 */
	protected void setDecisionID(DecisionID selection) {
		if (selection == null) return;
		
		ITreeSelection sel = (ITreeSelection)branchTree.getSelection();

		TreePath[] selPaths = sel.getPaths();
		Set<DecisionID> treeUpdateIDs = new HashSet<DecisionID>(); // stores the IDs that were changed, to find the affected nodes in the tree
		if (selPaths.length > 0) {
			TreePath path = selPaths[0];
			if (selectsPredicateNode(path)) {
				BranchTreeNode selectedNode = (BranchTreeNode)path.getLastSegment(); 
				if (selectedNode.getChildren().size() > 0) {
					// recurse set on each leaf-descendant
					if (selectedNode.getSubtreeDecisionID() != null || // all leaves assigned -> no warning
							MessageDialog.openConfirm(getShell(), TITLE, CONFIRM_SUBTREESET_MSG)) {
						// collect leaf-DecisionIDs for updating everything that they touched:
						collectLeafIDs(selectedNode, treeUpdateIDs);
						updatedIDs.addAll(treeUpdateIDs);
						selectedNode.setDecisionID(selection, true);
						selectedDecisionID = selection;
					}
				} else { // only one involved -> gather two IDs (old and changed) for updating
					updatedIDs.add(selectedNode.getDecisionID());
					treeUpdateIDs.add(selectedNode.getDecisionID());
					selectedNode.setDecisionID(selection, false);
					selectedDecisionID = selection;
				}
			}
		}
		// These steps run even without a predicate selection or after a cancel, so the field and
		// the list rows always reflect the chosen ID.
		setDecisionIDTextToID(selection); // redundant if from decision ID list
		updatedIDs.add(selection);
		treeUpdateIDs.add(selection);

		updateInputWidgets();

		// retrieve the nodes and update them in the tree:
		List<BranchTreeNode> updatedNodes = new ArrayList<BranchTreeNode>();
		// Finds every node whose subtree ID is among the collected IDs and redraws only their
		// label column, instead of refreshing the whole tree.
		collectNodesWithID(treeManager.getOverallRoot(), treeUpdateIDs, updatedNodes);
		
		branchTree.update(updatedNodes.toArray(), decisionIDProps);
		checkPageComplete();
	}
	
	/**
	 * Adds the ID of every leaf below node, null included, since a HashSet allows null; a
	 * childless node adds its own ID.
	 */
	protected void collectLeafIDs(BranchTreeNode node, Set<DecisionID> result) {
		if (node.getChildren().size() != 0) {
			for (BranchTreeNode child : node.getChildren()) {
				collectLeafIDs(child, result);
			}
		} else {
			result.add(node.getDecisionID());
		}
	}
	
	/**
	 * Depth-first pre-order walk that adds every node, inner or leaf, whose subtree ID is in ids.
	 */
	protected void collectNodesWithID(BranchTreeNode node, Set<DecisionID> ids, List<BranchTreeNode> result) {
		if (ids.contains(node.getSubtreeDecisionID())) {
			result.add(node);
		}
		for (BranchTreeNode child : node.getChildren()) {
			collectNodesWithID(child, ids, result);				
		}
	}

	 
	/**
	 * numberOfUnassignedDecisionIDs counts unlabelled nodes and fills assignedIDs with the IDs in
	 * use. Old markers are queued for redraw and cleared, then set again only for IDs no node
	 * uses. For example, with 5 available IDs and 3 in use, the message reads "2 decision
	 * labels..." and both unused IDs get the marker.
	 */
	protected void checkPageComplete() {
		// check every node for decisionID
		Set<DecisionID> assignedIDs = new HashSet<DecisionID>();
		int numUnassigned = treeManager.getOverallRoot().numberOfUnassignedDecisionIDs(assignedIDs);
		updatedIDs.addAll(decisionIDListLabelProvider.markers.keySet());
		decisionIDListLabelProvider.markers.clear();
		if (numUnassigned > 0) {
			jumpNextButton.setEnabled(true);
			if (numUnassigned == 1) {
				setErrorMessage(E_NOT_ALL_BRANCHES_ASSIGNED);
			} else {
				setErrorMessage(String.format(E_NOT_ALL_BRANCHES_ASSIGNED_PLURAL, numUnassigned));
			}
			setPageComplete(false);
		} else {
			jumpNextButton.setEnabled(false);
			if (assignedIDs.size() < treeManager.getAvailableDecisionIDs().size()) {
				numUnassigned = treeManager.getAvailableDecisionIDs().size() - assignedIDs.size();
				if (numUnassigned == 1) {
					setErrorMessage(E_DECISION_ID_WITHOUT_PREDICATE);
				} else {
					setErrorMessage(String.format(E_DECISION_IDS_WITHOUT_PREDICATE, numUnassigned));						
				}
				for (DecisionID id : treeManager.getAvailableDecisionIDs()) {
					if (!assignedIDs.contains(id)) {
						decisionIDListLabelProvider.markers.put(id, UNASSIGNED_MARKER);
						updatedIDs.add(id);
					}
				}
				setPageComplete(false);
			} else {
				setErrorMessage(null);
				setPageComplete(true);
			}
		}
		// Redraws the rows whose marker was added or removed, plus those queued by setDecisionID,
		// and empties the queue.
		decisionIDList.update(updatedIDs.toArray(), null);
		updatedIDs.clear();
	}

	/**
	 * Selecting the branch tree root fires the selection listener, which resets the path text, the
	 * label field and the button states.
	 */
	public void loadTree() {
		branchTree.setInput(treeManager.getOverallRoot());
		branchTree.expandAll();
		branchTree.setSelection(new TreeSelection(new TreePath(new Object[]{treeManager.getBranchTreeRoot()})));
	}
	
	/**
	 * Rebuilds the list model from the manager, with the unassigned entry always first.
	 */
	public void loadDecisionIDList() {
		listModel.clear();
		listModel.add(DecisionID.UNASSIGNED);
		listModel.addAll(treeManager.getAvailableDecisionIDs());
		decisionIDList.refresh();
	}
	
	/**
	 * Null gives empty text, an ID without a label gives AUTO, and any other ID gives its
	 * toString. Setting the text fires modifyText, which syncs the list selection.
	 */
	protected void setDecisionIDTextToID(DecisionID selItem) {
		String selText = "";
		if (selItem != null) {
			if (selItem.getLabel() != null) {
				selText = selItem.toString();
			} else {
				selText = AUTO;
			}
		}
		decisionIDText.setText(selText);
	}
	
	/**
	 * Returns the first ID whose label equals the text exactly; auto IDs, having no label, never
	 * match.
	 */
	protected DecisionID findIDWithLabel(String label) {
		for (DecisionID id : treeManager.getAvailableDecisionIDs()) {
			if (id.getLabel() != null && id.getLabel().equals(label)) {
				return id;
			}
		}
		return null;
	}
	
	protected class DecisionIDTextListener implements ModifyListener, TraverseListener, SelectionListener, FocusListener {

		public void focusGained(FocusEvent e) {
			if (decisionIDText.getText().equals("<none>")) {
				// clear on the next focus, if only <none> is in there
				// otherwise just selects the text
				decisionIDText.setText("");
			} else {
				decisionIDText.selectAll();
			}
		}

		public void focusLost(FocusEvent e) {
			// nothing
		}

		public void modifyText(ModifyEvent e) {
			String selText = decisionIDText.getText();
			if (selText.equals(AUTO) || selText.equals("<none>")) {
				return;
			}
			DecisionID selID = findIDWithLabel(selText);
			if (selID != null) {
				decisionIDList.setSelection(new StructuredSelection(selID), true);
			} else {
				decisionIDList.getList().deselectAll();
			}
			updateInputWidgets();
		}

		/**
		 * Return is kept from traversing, so it doesn't trigger the wizard's default button; it
		 * reaches widgetDefaultSelected instead.
		 */
		public void keyTraversed(TraverseEvent e) {
			if (e.detail == SWT.TRAVERSE_RETURN) {
				e.doit = false;
				e.detail = SWT.TRAVERSE_NONE;
			}
		}

		public void widgetDefaultSelected(SelectionEvent e) {
			decideSetOrAddDecisionID();
		}

		public void widgetSelected(SelectionEvent e) {
			// nothing
		}
		
	}
	
	/**
	 * Prefixes an element's text with its entry in markers, if it has one; checkPageComplete fills
	 * and clears the map.
	 */
	protected static class MarkerLabelProvider<T> extends LabelProvider {
		
		public final Map<T, String> markers = new HashMap<T, String>();

		public String getText(Object element) {
			String marker = markers.get(element);
			if (marker != null) {
				return marker + element.toString();
			} else {
				return element.toString();
			}
		}
		
	}
	
	/**
	 * Column 0 shows the node's own text and column 1 its subtree decision ID. RootTreeNode and
	 * nodes without a common subtree ID show a blank label.
	 */
	protected static class DecisionIDLabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			BranchTreeNode node = (BranchTreeNode)element;
			switch (columnIndex) {
			case 0:
				return node.toString();
			case 1:
				if (node instanceof RootTreeNode) {
					return "";
				} else {
					DecisionID id = node.getSubtreeDecisionID();
					return id != null ? id.toString() : "";
				}
			default:
				return null;
			}
		}

		public void addListener(ILabelProviderListener listener) {
			// nothing
		}

		public void dispose() {
			// nothing
		}

		/**
		 * Every property change redraws the row, so update calls with decisionIDProps always
		 * relabel.
		 */
		public boolean isLabelProperty(Object element, String property) {
			return true; // we always update anyway
		}

		public void removeListener(ILabelProviderListener listener) {
			// nothing
		}
		
	}

}
