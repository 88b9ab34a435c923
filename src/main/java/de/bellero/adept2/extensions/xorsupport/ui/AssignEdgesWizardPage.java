/*
 * Provides a wizard page where the user assigns decision statements to the outgoing control and
 * loop edges of a node, plus one extra entry with a null edge for failing the step. The
 * constructor and handlePageChanging rebuild edgeList from the wizard data, and loadDecisionIDList
 * fills the left list with every statement that no entry holds. moveRight and moveLeft shift
 * statements between that list and the tree, and checkButtonsEnabled refreshes the statement texts
 * and button states after each change. isPageComplete checks that nothing is left unassigned, and
 * getNextPage writes the result back through saveChanges. createControl must run before
 * handlePageChanging, isPageComplete or the move methods can use the viewers.
 */
package de.bellero.adept2.extensions.xorsupport.ui;

import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultEdgeAssignment;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.EdgeAssignment;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.util.StringTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class AssignEdgesWizardPage extends WizardPage implements IPageChangingListener {
	
	/**
	 * Passed to the superclass as the page name.
	 */
	public static final String PAGE_NAME = "de.bellero.rules.XOR#edges";
	protected static final String S_PLEASE_SELECT_ONLY_A_SINGLE_EDGE_IN_THE_TREE = "Please select only a single edge in the tree on the left.";
	protected static final String S_PLEASE_SELECT_A_DECISION_ID_IN_THE_LIST = "Please select a decision label in the list on the right.";
	protected static final String S_PLEASE_SELECT_AN_ITEM_IN_THE_TREE = "Please select an item in the tree on the left.";
	protected static final String NO_EDGE_SELECTED = "(no edge selected)";
	protected static final String DNF_SELECTED_EDGE = "Decision statement (DNF) for selected edge";
	protected static final String S_EXPLANATION = "Select a decision label in the list of unassigned decision labels and an edge in the assignment tree and click \">\" to assign a decision label to an edge. \nSelect a decision label in the assignment tree and click \"<\" to undo an assignment.";
	protected static final String S_UNASSIGNED_DECISION_IDS = "Unassigned decision labels";
	protected static final String S_DECISION_ID_ASSIGNMENTS = "Assignments of decision labels to edges";
	protected static final String TITLE = "Assign Edges";
	protected static final String S_ASSIGN = "Assign";
	protected static final String S_UNASSIGN = "Unassign";
	protected static final String S_STATEMENT_FOR = "Statement for";
	protected static final String S_DESCRIPTION = "Please assign the decision labels to the actual edges of the XOR decision node.";
	/**
	 * Format strings whose %d is filled by String.format in isPageComplete with the count of open
	 * items.
	 */
	protected static final String E_NOT_ALL_BRANCHES_ASSIGNED_PLURAL = "There are still %d unassigned decision labels left";
	protected static final String E_NOT_ALL_BRANCHES_ASSIGNED = "There is still 1 unassigned decision label left";
	protected static final String E_NOT_ALL_EDGES_ASSIGNED_PLURAL = "There are still %d edges that are not associated with a decision label";
	protected static final String E_NOT_ALL_EDGES_ASSIGNED = "There is still 1 edge that is not associated with a decision label";
	protected static final String DNF_SELECTED_DECISION_IDS = "Decision statement (DNF) for selected decision labels";
	
	/**
	 * Pixel width and height hint shared by both arrow buttons.
	 */
	private static final int LEFT_RIGHT_BUTTON_SIZE = 25;

	// model
	protected List<EdgeAssignment> edgeList;
	/**
	 * Every decision statement available; those that no entry in edgeList contains are shown in
	 * the left list.
	 */
	protected Collection<DecisionStatement> decisionIDList;

	// UI
	protected SashForm container;
	protected Composite bottomContainer;
	protected TreeViewer tree;
	protected Button moveRight;
	protected Button moveLeft;
	protected ListViewer decisionIDs;
	protected TabFolder selectedCombinationTab;
	protected Text selectedEdgeDisjunction;
	protected Text selectedDecisionIDDisjunction;

	protected ActivityPnPWizardData wizardData;

	protected static final Comparator<EdgeAssignment> edgeAssignmentComparator = new Comparator<EdgeAssignment>() {
		@Override
		public int compare(EdgeAssignment o1, EdgeAssignment o2) {
			// Subtracts the long edge codes and keeps only the sign, e.g. codes 7 and 3 give
			// signum(4) = 1, so code 3 sorts first.
			return Long.signum(o1.getEdge().getEdgeCode() - o2.getEdge().getEdgeCode());
		}
	};

	/**
	 * Creates a new wizard page for assigning edges.
	 * 
	 * @param wizardData
	 * 		the wizard data
	 */
	public AssignEdgesWizardPage(ActivityPnPWizardData wizardData) {
		// No image descriptor is given for the page.
		super(PAGE_NAME, TITLE, null);
		this.wizardData = wizardData;
		edgeList = new ArrayList<EdgeAssignment>();
		// Runs before createControl so edgeList is already filled when the tree receives it;
		// wizardData is dereferenced here without a null check.
		loadAssignmentsFromWizardData();
	}

	/**
	 * Creates the control structure of the page.
	 * 
	 * @param parent
	 * 		the parent composite
	 */
	@Override
	public void createControl(Composite parent) {
		// Vertical sash with the read-only statement tabs on top and the list, arrow buttons and
		// tree below.
		container = new SashForm(parent, SWT.VERTICAL);
		setControl(container);

		// text views for the decision statements
		selectedCombinationTab = new TabFolder(container, SWT.BORDER);
		selectedEdgeDisjunction = new Text(selectedCombinationTab, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		selectedEdgeDisjunction.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		selectedEdgeDisjunction.setEditable(false);
		selectedDecisionIDDisjunction = new Text(selectedCombinationTab, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		selectedDecisionIDDisjunction.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		selectedDecisionIDDisjunction.setEditable(false);
		TabItem tabItem = new TabItem(selectedCombinationTab, SWT.NONE);
		tabItem.setText(DNF_SELECTED_EDGE);
		tabItem.setControl(selectedEdgeDisjunction);
		tabItem = new TabItem(selectedCombinationTab, SWT.NONE);
		tabItem.setText(DNF_SELECTED_DECISION_IDS);
		tabItem.setControl(selectedDecisionIDDisjunction);

		// trees etc.
		bottomContainer = new Composite(container, SWT.NONE);
		// Gives the statement tabs one sixth of the height and the assignment area five sixths.
		container.setWeights(new int[] { 1, 5 });

		// Three columns: unassigned list, arrow buttons, assignment tree.
		bottomContainer.setLayout(new GridLayout(3, false));

		Label caption = new Label(bottomContainer, SWT.NONE);
		caption.setText(S_UNASSIGNED_DECISION_IDS);
		GridData gd = new GridData();
		// The first caption spans the list and button columns so the second caption lands above
		// the tree.
		gd.horizontalSpan = 2;
		caption.setLayoutData(gd);

		caption = new Label(bottomContainer, SWT.NONE);
		caption.setText(S_DECISION_ID_ASSIGNMENTS);

		decisionIDs = new ListViewer(bottomContainer, SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		// The list spans two rows so moveRight (row one, bottom aligned) and moveLeft (row two,
		// top aligned) stack beside it in the middle column.
		gd.verticalSpan = 2;
		decisionIDs.getList().setLayoutData(gd);

		decisionIDs.setSorter(ComparableViewerSorter.sharedInstance);
		decisionIDs.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// A list selection shows the second tab and builds its text from the list
				// selection rather than from the tree.
				selectedCombinationTab.setSelection(1);
				checkButtonsEnabled(true, false);
			}
		});
		decisionIDs.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Double-click assigns only when the arrow button is enabled, so it keeps the same
				// preconditions as a click.
				if (moveRight.isEnabled()) moveRight();
			}
		});

		moveRight = new Button(bottomContainer, SWT.ARROW | SWT.RIGHT);
		moveRight.setToolTipText(S_ASSIGN);
		// Bottom alignment plus vertical grab pushes this button against moveLeft, which is top
		// aligned in the row below.
		gd = new GridData(SWT.FILL, SWT.BOTTOM, false, true);
		gd.heightHint = LEFT_RIGHT_BUTTON_SIZE;
		gd.widthHint = LEFT_RIGHT_BUTTON_SIZE;
		moveRight.setLayoutData(gd);
		moveRight.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				moveRight();
			}
		});

		tree = new TreeViewer(bottomContainer, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		// The content provider receives the same list object that is later set as input.
		tree.setContentProvider(new EdgeTreeContentProvider(edgeList));

		tree.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				TreePath[] selPaths = ((ITreeSelection) event.getSelection()).getPaths();
				// Shows the edge statement tab when the first selected row is an edge entry,
				// otherwise the tab for the selected labels.
				if (selPaths.length > 0 && selPaths[0].getLastSegment() instanceof EdgeAssignment) {
					selectedCombinationTab.setSelection(0);
				} else {
					selectedCombinationTab.setSelection(1);
				}
				checkButtonsEnabled(true, true);
			}
		});
		tree.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				if (moveLeft.isEnabled()) moveLeft();
			}
		});

		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.verticalSpan = 2;
		tree.getTree().setLayoutData(gd);
		tree.setInput(edgeList);
		tree.expandAll();

		moveLeft = new Button(bottomContainer, SWT.ARROW | SWT.LEFT);
		moveLeft.setToolTipText(S_UNASSIGN);
		gd = new GridData(SWT.FILL, SWT.TOP, false, true);
		gd.heightHint = LEFT_RIGHT_BUTTON_SIZE;
		gd.widthHint = LEFT_RIGHT_BUTTON_SIZE;
		moveLeft.setLayoutData(gd);
		moveLeft.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				moveLeft();
			}
		});

		// Initial state with nothing selected: both arrows disabled, and the wizard container is
		// not asked to update its buttons.
		checkButtonsEnabled(false, false);

		Label description = new Label(bottomContainer, SWT.WRAP);
		description.setText(S_EXPLANATION);
		gd = new GridData();
		gd.horizontalSpan = 3;
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		description.setLayoutData(gd);

		setDescription(S_DESCRIPTION);
	}

	/**
	 * Reloads from the wizard data on every page change, so edits not yet saved to wizardData are
	 * dropped. The list is rebuilt before the tree refresh, and the tree must already exist.
	 */
	@Override
	public void handlePageChanging(PageChangingEvent event) {
		// load data
		if (wizardData != null)
			loadAssignmentsFromWizardData();
		// call loadDecisionIDList before refreshing the tree
		loadDecisionIDList();
		tree.refresh();
		tree.expandAll();
	}
	
	/**
	 * Updates the statement views and enables or disables the assign and unassign buttons
	 * depending on the current selections.
	 * 
	 * @param updateWizardButtons
	 * 		whether wizard buttons should be updated
	 * @param useTreeIDs
	 * 		true if the selection indicating IDs of the tree should be computed instead of the selection in the list
	 */
	protected void checkButtonsEnabled(boolean updateWizardButtons, boolean useTreeIDs) {
		// The top text always describes the root entry of the first selected path, so a selected
		// label shows the statements of the edge it belongs to.
		ITreeSelection treeSel = (ITreeSelection) tree.getSelection();
		IStructuredSelection listSel = (IStructuredSelection) decisionIDs.getSelection();

		TreePath[] selPaths = treeSel.getPaths();
		
		boolean haveSingleAssignmentSelection = false;
		if (selPaths.length > 0) {
			// The first segment of a tree path is treated as the EdgeAssignment that owns the row.
			EdgeAssignment ea = (EdgeAssignment) selPaths[0].getFirstSegment();
			StringBuilder res = new StringBuilder();
			if (ea.getEdge() == null) {
				res.append("Statement to fail the step:\n");
			} else {
				res.append(S_STATEMENT_FOR).append(" [");
				res.append(ea.getEdge().getEdgeCode()).append(", ");
				// Replaces the trailing ", " to close the bracket, e.g. "Statement for [7, "
				// becomes "Statement for [7]:\n".
				res.replace(res.length() - 2, res.length(), "]:\n");
			}
			for (DecisionStatement ds : ea.getAssociatedDecisionIDs())
				res.append(ds.getDecisionStatement()).append('\n');
			selectedEdgeDisjunction.setText(res.toString());
			// Set for any tree selection, even several rows; moveRight then uses only the first
			// path.
			haveSingleAssignmentSelection = true;
		} else {
			selectedEdgeDisjunction.setText(NO_EDGE_SELECTED);
		}

		List<DecisionStatement> selectedIDs = new ArrayList<DecisionStatement>();
		// In tree mode only paths ending in a DecisionStatement count, so selected edge rows add
		// no labels.
		if (useTreeIDs) {
			for (TreePath tp : selPaths)
				if (tp.getLastSegment() instanceof DecisionStatement)
					selectedIDs.add((DecisionStatement) tp.getLastSegment());
		} else if (listSel.getFirstElement() != null) {
			Iterator<?> i = listSel.iterator();
			while (i.hasNext()) {
				DecisionStatement id = (DecisionStatement) i.next();
				selectedIDs.add(id);
			}
		}

		if (selectedIDs.size() > 0) {
			// The size check keeps getDisjunctionFromDecisionIDs from being called with an empty
			// list.
			selectedDecisionIDDisjunction.setText(getDisjunctionFromDecisionIDs(selectedIDs, true));
		} else {
			selectedDecisionIDDisjunction.setText("(no decision label selected)");
		}

		// Unassigning works for any tree selection, whether edge rows or label rows.
		if (treeSel.getFirstElement() != null) {
			moveLeft.setEnabled(true);
			moveLeft.setToolTipText(S_UNASSIGN);
		} else {
			moveLeft.setEnabled(false);
			moveLeft.setToolTipText(S_PLEASE_SELECT_AN_ITEM_IN_THE_TREE);
		}

		// Assigning needs both a tree row to pick the target entry and at least one label selected
		// in the list.
		if (haveSingleAssignmentSelection) {
			if (listSel.getFirstElement() != null) {
				moveRight.setEnabled(true);
				moveRight.setToolTipText(S_ASSIGN);
			} else {
				moveRight.setEnabled(false);
				moveRight.setToolTipText(S_PLEASE_SELECT_A_DECISION_ID_IN_THE_LIST);
			}
		} else {
			moveRight.setEnabled(false);
			moveRight.setToolTipText(treeSel.getFirstElement() == null ? S_PLEASE_SELECT_AN_ITEM_IN_THE_TREE : S_PLEASE_SELECT_ONLY_A_SINGLE_EDGE_IN_THE_TREE);
		}

		if (updateWizardButtons) {
			// Requires the page to be attached to a wizard; pass false when it may not be.
			getWizard().getContainer().updateButtons();
		}
	}

	/**
	 * Loads the assignments from the wizard data.
	 */
	protected void loadAssignmentsFromWizardData() {
		// Replaces any list set through setDecisionStatements with the statements held by the
		// wizard data.
		decisionIDList = wizardData.getDecisionStatements();

		// Cleared rather than reassigned because the tree content provider holds this list
		// instance.
		edgeList.clear();
		int nodeID = wizardData.getNodeData().getNode().getID();
		// Maps each edge code to the decision IDs stored for that edge.
		Map<Long, long[]> idsForEdges = wizardData.getDecisionIDsForEdgeCode();
		for (int succ : wizardData.getNodeData().getProcessTemplate().getSuccByEdgeType(nodeID, new ProcessConstants.EdgeType[] { ProcessConstants.EdgeType.ET_CONTROL })) {
			Edge edge = wizardData.getNodeData().getProcessTemplate().getEdge(nodeID, succ, ProcessConstants.EdgeType.ET_CONTROL);
			Node successor = wizardData.getNodeData().getProcessTemplate().getNode(succ);
			EdgeAssignment edgeAssignment = new DefaultEdgeAssignment(edge, successor);
			// load decision ids
			long[] decisionIDs = idsForEdges.get(edge.getEdgeCode());
			if (decisionIDs != null) {
				for (long id : decisionIDs) {
					for (DecisionStatement ds : decisionIDList) {
						if (ds.getDecisionID() == id) {
							edgeAssignment.getAssociatedDecisionIDs().add(ds);
							break;
						}
					}
				}
			}
			edgeList.add(edgeAssignment);
		}
		// Loop successors are handled exactly like control successors and share the same sorted
		// list.
		for (int succ : wizardData.getNodeData().getProcessTemplate().getSuccByEdgeType(nodeID, new ProcessConstants.EdgeType[] { ProcessConstants.EdgeType.ET_LOOP })) {
			Edge edge = wizardData.getNodeData().getProcessTemplate().getEdge(nodeID, succ, ProcessConstants.EdgeType.ET_LOOP);
			Node successor = wizardData.getNodeData().getProcessTemplate().getNode(succ);
			EdgeAssignment edgeAssignment = new DefaultEdgeAssignment(edge, successor);
			// load decision ids
			long[] decisionIDs = idsForEdges.get(edge.getEdgeCode());
			if (decisionIDs != null) {
				for (long id : decisionIDs) {
					for (DecisionStatement ds : decisionIDList) {
						if (ds.getDecisionID() == id) {
							edgeAssignment.getAssociatedDecisionIDs().add(ds);
							break;
						}
					}
				}
			}
			edgeList.add(edgeAssignment);
		}
		// Sorting happens before the fail entry is appended, so that entry stays last and the
		// comparator never sees a null edge.
		Collections.sort(edgeList, edgeAssignmentComparator);

		// add one special entry for "fail" edge which has an "null" edge pointer
		EdgeAssignment failEdgeAssignment = new DefaultEdgeAssignment(null, null);
		edgeList.add(failEdgeAssignment);
		// Comma-separated IDs, trimmed, e.g. " 4, 9" yields 4 and 9; a non-numeric token makes
		// Long.parseLong throw NumberFormatException and ends the load.
		String failDecisionIDsString = wizardData.getConfiguration().getString("FAIL_DECISION_IDS");
		if (failDecisionIDsString != null) {
			String[] tokens = failDecisionIDsString.split(",");
			for (int i = 0; i < tokens.length; ++i) {
				long decisionID = Long.parseLong(tokens[i].trim());
				for (DecisionStatement ds : decisionIDList) {
					if (ds.getDecisionID() == decisionID) {
						failEdgeAssignment.getAssociatedDecisionIDs().add(ds);
						break;
					}
				}
			}
		}
	}

	/**
	 * Generates a disjunction of the specified decision statements.
	 * 
	 * @param decisionIDs
	 * 		the collection of decision statements that should be used
	 * @param printIDs
	 * 		true if the IDs of the expression should be printed
	 * @return
	 * 		the DNF for the specified IDs
	 */
	protected String getDisjunctionFromDecisionIDs(List<DecisionStatement> decisionIDs, boolean printIDs) {
		// With printIDs the header lists each statement's toString value, and each statement line
		// then ends with " || " and a newline before the end is trimmed.
		StringBuilder s = new StringBuilder();

		if (printIDs) {
			s.append(S_STATEMENT_FOR).append(" [");
			for (DecisionStatement id : decisionIDs) {
				s.append(id);
				s.append(", ");
			}
			s.replace(s.length() - 2, s.length(), "]:\n");
		}

		for (DecisionStatement id : decisionIDs) {
			s.append(id.getDecisionStatement());
			s.append(" || ");
			s.append("\n");
		}
		if (s.length() > 0) {
			return s.substring(0, s.length() - " || ".length());
		} else {
			return "";
		}
	}

	/**
	 * Loads the decision id list and adds all entries which are not assigned to the UI list element.
	 */
	public void loadDecisionIDList() {
		// Clears the underlying SWT list directly, then re-adds only statements held by no entry,
		// compared with contains.
		decisionIDs.getList().removeAll();

		for (DecisionStatement id : decisionIDList) {
			boolean isAssigned = false;

			for (EdgeAssignment e : edgeList) {
				if (e.getAssociatedDecisionIDs().contains(id)) {
					isAssigned = true;
					break;
				}
			}

			if (!isAssigned) decisionIDs.add(id);
		}
	}

	/**
	 * Sets the decision IDs to use when editing.
	 * 
	 * @param decisionIDList
	 * 		the decision statements to use
	 */
	public void setDecisionStatements(Collection<DecisionStatement> decisionIDList) {
		// The value is overwritten by the next loadAssignmentsFromWizardData call.
		this.decisionIDList = decisionIDList;
	}

	@Override
	public IWizardPage getNextPage() {
		// JFace's WizardPage.canFlipToNextPage also calls getNextPage, so changes are written back
		// whenever the container updates its buttons, not only when Next is pressed.
		saveChanges();
		return super.getNextPage();
	}

	/**
	 * Saves changes to the wizard data.
	 */
	public void saveChanges() {
		// With no wizard data nothing is stored.
		if (wizardData != null) {
			wizardData.setDecisionIDsForEdgeCode(generateEdgeCodeForDecisionID());
			// Removing the key first means a fail entry with no labels leaves no key behind.
			wizardData.getConfiguration().remove("FAIL_DECISION_IDS");
			for (EdgeAssignment ea : edgeList) {
				// Only the fail entry, whose edge is null, contributes to the configuration
				// string.
				if (ea.getEdge() == null) {
					List<Long> failDecisionIDs = new ArrayList<Long>();
					for (DecisionStatement ds : ea.getAssociatedDecisionIDs()) {
						failDecisionIDs.add(ds.getDecisionID());
					}
					if (failDecisionIDs.size() > 0) {
						// IDs 4 and 9 are joined as "4,9", the format
						// loadAssignmentsFromWizardData splits on commas.
						wizardData.getConfiguration().setString("FAIL_DECISION_IDS", StringTools.join(",", failDecisionIDs.toArray()));
					}
				}
			}
		}
	}

	/**
	 * Generates a map which contains the decision label IDs for the edge codes.
	 * 
	 * @return
	 * 		map containing decision label IDs for edge codes
	 */
	public Map<Long, long[]> generateEdgeCodeForDecisionID() {
		// Every entry produces an array, empty when it has no labels; the fail entry is keyed by
		// Long.MIN_VALUE, and an edge code seen twice keeps the later array.
		Map<Long, long[]> result = new HashMap<Long, long[]>();

		for (EdgeAssignment ea : edgeList) {
			long[] decisionIDs = new long[ea.getAssociatedDecisionIDs().size()];
			for (int i = 0; i < decisionIDs.length; ++i) {
				decisionIDs[i] = ea.getAssociatedDecisionIDs().get(i).getDecisionID();
			}
			if (ea.getEdge() != null) {
				result.put(ea.getEdge().getEdgeCode(), decisionIDs);				
			} else {
				// failEdge
				result.put(Long.MIN_VALUE, decisionIDs);
			}
		}

		return result;
	}

	@Override
	public boolean isPageComplete() {
		// Incomplete until createControl has built the list viewer.
		if (decisionIDs == null) return false;
		String msg = "";

		// ensure that all decision ids are assigned to an edge
		int numEl = decisionIDs.getList().getItemCount();
		if (numEl != 0) {
			if (numEl > 1) {
				msg = String.format(E_NOT_ALL_BRANCHES_ASSIGNED_PLURAL, numEl);
			} else {
				msg = E_NOT_ALL_BRANCHES_ASSIGNED;
			}
		}

		// ensure that all edges are assigned a decision label
		int numUnassignedEdges = 0;
		for (EdgeAssignment e : edgeList)
			if (e.getEdge() != null && e.getAssociatedDecisionIDs().size() == 0) {
				++numUnassignedEdges;
			}

		if (numUnassignedEdges != 0) {
			if (msg.length() > 0) msg += "\n";
			if (numUnassignedEdges != 0) {
				if (numUnassignedEdges > 1) {
					msg += String.format(E_NOT_ALL_EDGES_ASSIGNED_PLURAL, numUnassignedEdges);
				} else {
					msg += E_NOT_ALL_EDGES_ASSIGNED;
				}
			}
		}

		// Both messages are joined by a newline, e.g. two open labels and one open edge give two
		// lines.
		if (msg.length() > 0) {
			setErrorMessage(msg);
			return false;
		} else {
			setErrorMessage(null);
			return true;
		} 
	}

	/**
	 * Moves the attributes corresponding to the currently selected decision IDs in the list to the selected edge in the tree.
	 */
	protected void moveRight() {
		// Callers rely on the button state: a tree selection and a list selection exist. The
		// labels go to the root entry of the first selected path.
		EdgeAssignment ea = (EdgeAssignment) ((ITreeSelection) tree.getSelection()).getPaths()[0].getFirstSegment();

		Iterator<?> i = ((StructuredSelection) decisionIDs.getSelection()).iterator();
		while (i.hasNext()) {
			DecisionStatement id = (DecisionStatement) i.next();
			// Each label leaves the list as it is added, so the list cannot offer it a second
			// time.
			ea.getAssociatedDecisionIDs().add(id);
			decisionIDs.remove(id);
		}

		// Only the target entry changed, so only its subtree is refreshed.
		tree.refresh(ea);
		tree.expandAll();

		// Recomputes the text from the tree selection, then shows the edge tab with the new
		// statements.
		checkButtonsEnabled(true, true);
		selectedCombinationTab.setSelection(0);
	}

	/**
	 * Moves the decision IDs of the selected edges in the tree to the decision ID list.
	 */
	protected void moveLeft() {
		// A path of two segments is a label under an edge, and a path of one segment is an edge
		// row.
		TreePath[] paths = ((ITreeSelection) tree.getSelection()).getPaths();
		for (TreePath path : paths) {
			EdgeAssignment ea = (EdgeAssignment) path.getFirstSegment();
			if (path.getSegmentCount() == 2) { // unassign selected decision attribute
				DecisionStatement id = (DecisionStatement) path.getLastSegment();
				// A label is re-added only if it was actually removed. If an edge and one of its
				// labels are both selected, the label therefore returns to the list once, whatever
				// order the paths come in.
				if (ea.getAssociatedDecisionIDs().remove(id))
					decisionIDs.add(id);
			} else if (path.getSegmentCount() == 1) { // unassign all decision attributes from the edge
				// Copies the labels into the list before clearing the entry.
				decisionIDs.add(ea.getAssociatedDecisionIDs().toArray());
				ea.getAssociatedDecisionIDs().clear();
			}
		}

		// Several entries may have changed, so the whole tree is refreshed.
		tree.refresh();
		tree.expandAll();

		checkButtonsEnabled(true, false);
		selectedCombinationTab.setSelection(1);
	}

}
