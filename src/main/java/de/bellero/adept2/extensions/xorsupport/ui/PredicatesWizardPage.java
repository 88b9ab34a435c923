/*
 * Wizard page where the user picks one expression (dimension) from a combo, edits its predicates
 * in a PredicateTable and gets them validated. Validation in updateExpression first commits
 * pending table edits. For variable comparisons it then builds a graph from the predicate bounds
 * to derive a variable order, and asks the BranchTreeManager for a global ordering. It finally
 * runs the coverage check of CoverCheckComposite. Results are kept per expression in
 * isExpressionOK, which feeds the combo labels, the error icon and page completion, while
 * noSelectionEvents is raised around the page's own widget and page-state changes so the combo
 * listener and getPreviousPage do not start validation again.
 */
package de.bellero.adept2.extensions.xorsupport.ui;

import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultVariable;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.BranchTreeManager;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.meta.PredicateType;
import de.bellero.adept2.extensions.xorsupport.util.Graph;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class PredicatesWizardPage extends WizardPage implements IPageChangedListener {
  
  public static final String PAGE_NAME = "de.bellero.rules.XOR#predicates";
  
  protected BranchTreeManager treeManager;

  protected Button addPredicate;

  protected Composite container;

  protected Composite predListContainer;

  protected Label varSizesLabelCaption;

  protected Label varSizesLabel;

  protected ExpandBar errorBar;

  protected ExpandItem errorItem;

  protected ComboViewer expressionsCombo;

  protected CoverCheckComposite coverCheckComp;

  /**
   * Index into the manager's expression list of the expression shown in the table. The value -1
   * means none is loaded, which makes loadExpression skip validating a previous one;
   * getCurrentExpression needs a valid index.
   */
  protected int currentExpressionIndex = -1;

  /**
   * Raised while the page itself changes the combo or page completion; the combo selection
   * listener and getPreviousPage do nothing while it is set.
   */
  protected boolean noSelectionEvents = false;

  /**
   * Validation result per expression, matched by index to treeManager.getExpressionList(); null
   * until refreshExpressionList first runs, and reset to all false each time it runs.
   */
  protected boolean[] isExpressionOK;

  protected ErrorMessageList errorMessageList;

  protected PredicateTable predicateTable;

  protected static final String DIMENSION = "Dimension:"; //$NON-NLS-1$

  protected static final String COVER_ERROR_MSG = "There are coverage errors. See the list at the bottom for details."; //$NON-NLS-1$

  protected static final String TITLE = "Predicates"; //$NON-NLS-1$

  protected static final String ADD_PREDICATE = "Add predicate"; //$NON-NLS-1$

  protected static final String IMPLIED_VAR_SIZES = "Required variable order:"; //$NON-NLS-1$

  protected static final String CIRCULAR_VARIABLES = "The global relative sizes of the following variables form a cycle: "; //$NON-NLS-1$

  protected static final String NO_TOTAL_ORDER = "Cannot deduce the correct required variable ordering from the given predicates."; //$NON-NLS-1$

  protected static final String NO_TOTAL_ORDER_MULTIPLE_STARTOREND = "Hint: I need to know if either "; //$NON-NLS-1$

  protected static final String NO_TOTAL_ORDER_CYCLE = "The relative sizes of the following variables form a cycle: "; //$NON-NLS-1$

  protected static final String NO_VALID_ORDER = "No valid order."; //$NON-NLS-1$

  protected static final String NO_ERRORS = "OK"; //$NON-NLS-1$

  protected static final String HAS_ERRORS = "has errors"; //$NON-NLS-1$

  protected static final String STATUS_UNKNOWN = "status unknown"; //$NON-NLS-1$

  /**
   * The %s receives either an error count or NUMBER_ZERO, e.g. "Detected coverage errors - 3
   * error(s) found".
   */
  protected static final String ERROR_LIST_ERRORS = "Detected coverage errors - %s error(s) found"; //$NON-NLS-1$

  protected static final String NUMBER_ZERO = "no"; //$NON-NLS-1$

  protected static final String DESCRIPTION = "Please specify predicates to partition the dimensions' values here. "
      + "Every partition represents (part of) a decision alternative you can assign a decision label to in the next step."; //$NON-NLS-1$
  
  /**
   * Set when refreshExpressionList is called while the page is not current, and cleared once the
   * Show listener or pageChanged has reloaded the list.
   */
  protected boolean needExprListRefresh = false;
  
  public PredicatesWizardPage(BranchTreeManager manager) {
    super(PAGE_NAME, TITLE, null);
    this.treeManager = manager;
    this.errorMessageList = new ErrorMessageList(this);
    // Completion is later set by updateGlobalErrorIndicator, which makes the page complete once
    // every entry of isExpressionOK is true.
    this.setPageComplete(false);
  }

  public void addPredicateComposite(Predicate pred) {
    this.predicateTable.appendPredicate(pred);
  }

  public void createControl(Composite parent) {
    this.container = new Composite(parent, SWT.NONE);
    this.container.setLayout(new GridLayout(3, false));

    /*
     * Select expression container
     */
    Label l = new Label(container, SWT.NONE);
    l.setText(DIMENSION);

    this.expressionsCombo = new ComboViewer(this.container, SWT.READ_ONLY);
    this.expressionsCombo.getCombo().setLayoutData(
        new GridData(SWT.FILL, SWT.CENTER, true, false));
    this.expressionsCombo.setLabelProvider(new LabelProvider() {
      public String getText(Object element) {
        Expression ex = (Expression) element;
        // The position in the manager's list drives both the 1-based prefix and the status. An
        // element that is not found gives -1, so its label starts with "0:" and reads "status
        // unknown". Example: the second expression with isExpressionOK[1] false shows as "2:«lhs»
        // [type]: description  -  has errors".
        int exPos = treeManager.getExpressionList().indexOf(ex);
        String isOK;
        if (exPos >= 0 && isExpressionOK != null && exPos < isExpressionOK.length) {
          if (isExpressionOK[exPos]) {
            isOK = NO_ERRORS;
          } else {
            isOK = HAS_ERRORS;
          }
        } else {
          isOK = STATUS_UNKNOWN;
        }
        return (exPos + 1) + ":«" + (ex.getLeftHandSide() != null ? ex.getLeftHandSide().toString() : "null") //$NON-NLS-1$ //$NON-NLS-2$
            + "» [" + (ex.getDataType() != null ? ex.getDataType().toString() : "null") + "]: " + ex.getType().getDescription()//$NON-NLS-1$ //$NON-NLS-2$
            + "  -  " + isOK; //$NON-NLS-1$
      }
    });
    this.expressionsCombo.getCombo().addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Ignored while the page refreshes the combo itself, so its own label refreshes do not
        // start a nested loadExpression.
        if (!noSelectionEvents) {
          loadExpression(expressionsCombo.getCombo().getSelectionIndex());
        }
      }
    });

    // Error indicator
    this.errorIndicator = new Label(container, SWT.NONE);
    // Visibility is driven by updateGlobalErrorIndicator; until the first validation the label
    // keeps its default visibility.
    this.errorIndicator.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_ERROR));

    Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
    separator.setLayoutData(GridDataFactory.fillDefaults().span(3, 1).create());

    Label dimPredLabel = new Label(this.container, SWT.NONE);
    dimPredLabel.setLayoutData(GridDataFactory.fillDefaults().span(3, 1).indent(0, 10).create());
    dimPredLabel.setText("Predicates of the dimension:");

    // The predicates container
    this.predListContainer = new Composite(this.container, SWT.NONE);
    GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.heightHint = 200;
    gd.widthHint = 600;
    gd.horizontalSpan = 3;
    this.predListContainer.setLayoutData(gd);
    this.predListContainer.setLayout(new GridLayout(2, false));

    this.predicateTable = new PredicateTable(this.predListContainer, this);

    gd = new GridData();
    gd.horizontalSpan = 2;
    gd.horizontalAlignment = GridData.FILL;
    gd.verticalAlignment = GridData.FILL;
    gd.grabExcessHorizontalSpace = true;
    gd.grabExcessVerticalSpace = true;
    this.predicateTable.getTable().setLayoutData(gd);

    this.addPredicate = new Button(this.predListContainer, SWT.PUSH);
    this.addPredicate.setText(ADD_PREDICATE);
    this.addPredicate.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        predicateTable.appendPredicate();
      }
    });
    gd = new GridData();
    gd.horizontalSpan = 1;
    gd.horizontalAlignment = GridData.FILL;
    this.addPredicate.setLayoutData(gd);

    this.varSizesLabelCaption = new Label(this.predListContainer, SWT.NONE);
    this.varSizesLabelCaption.setText(IMPLIED_VAR_SIZES);
    this.varSizesLabelCaption.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

    Label sep = new Label(this.predListContainer, SWT.NONE);
    sep.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

    this.varSizesLabel = new Label(this.predListContainer, SWT.NONE);
    this.varSizesLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

    this.errorBar = new ExpandBar(container, SWT.NONE);
    this.errorBar.addExpandListener(new ExpandListener() {

      @Override
      public void itemCollapsed(ExpandEvent e) {
        relayoutExpandBar((ExpandItem) e.item);
      }

      @Override
      public void itemExpanded(ExpandEvent e) {
        relayoutExpandBar((ExpandItem) e.item);
      }
    });
    this.coverCheckComp = new CoverCheckComposite(this.errorBar, SWT.NONE, this);
    this.errorItem = new ExpandItem(this.errorBar, SWT.NONE);
    this.errorItem.setText(ERROR_LIST_ERRORS);
    this.errorItem.setControl(coverCheckComp);
    // The coverage list sits in a collapsible item of fixed 160-pixel height; the bar's height
    // hint starts at its computed size and is adjusted by relayoutExpandBar whenever the item
    // toggles.
    this.errorItem.setHeight(160);
    gd = new GridData(SWT.FILL, SWT.FILL, true, false);
    gd.horizontalSpan = 3;
    gd.heightHint = this.errorBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
    this.errorBar.setLayoutData(gd);

    this.setDescription(DESCRIPTION);
    this.setControl(this.container);
    
    // Each time the page is shown the expression list is rebuilt with fresh status flags and the
    // first expression is loaded, if there is one.
    this.container.addListener(SWT.Show, new Listener() {
      @Override
      public void handleEvent(Event event) {
        PredicatesWizardPage.this.refreshExpressionList();
        if (treeManager.getExpressionList().size() > 0) {
          loadExpression(0);
        }
        needExprListRefresh = false;
      }
    });
  }
  
  @Override
  public void pageChanged(PageChangedEvent event) {
    // Both refreshExpressionList and loadExpression do nothing unless this page is current, so
    // events for other pages only set needExprListRefresh.
    this.refreshExpressionList();
    if (treeManager.getExpressionList().size() > 0) {
      loadExpression(0);
    }
    needExprListRefresh = false;
  }
  
  public void refreshExpressionList() {
    // Off-screen calls only record that a refresh is due; the Show listener and pageChanged do the
    // actual rebuild.
    if (!isCurrentPage()) {
      needExprListRefresh = true;
      return;
    }
    this.expressionsCombo.getCombo().removeAll();
    // The new array starts all false, so every expression counts as failing until it has been
    // validated.
    this.isExpressionOK = new boolean[treeManager.getExpressionList().size()];
    this.expressionsCombo.add(treeManager.getExpressionList().toArray());
    // Resetting to -1 stops the next loadExpression from validating an index that belonged to the
    // old list.
    currentExpressionIndex = -1;
    this.predicateTable.clearTable();
  }

  public void loadExpression(int index) {
    if (!isCurrentPage()) {
      return;
    }
    this.noSelectionEvents = true;
    // The outgoing expression is validated without changing page completion, so its table edits
    // are committed and its status flag updated before the switch.
    if (this.currentExpressionIndex >= 0) {
      this.updateExpression(false);
    }

    this.currentExpressionIndex = index;
    this.expressionsCombo.getCombo().select(index);
    Expression exp = this.getCurrentExpression();
    // Constant comparisons have no variable order, so the order caption and label are hidden for
    // them.
    boolean haveVar = !exp.getType().isConstantComparison();
    this.varSizesLabel.setVisible(haveVar);
    this.varSizesLabelCaption.setVisible(haveVar);
    // Without a left-hand side, the table and the coverage check are not given this expression.
    if (exp.getLeftHandSide() != null) {
      this.predicateTable.setExpression(exp);
      this.coverCheckComp.setExpression(exp);
      // An expression without predicates gets one blank row to start editing.
      if (exp.getPredicates().size() == 0) {
        this.predicateTable.appendPredicate();
      }
    }
    this.noSelectionEvents = false;
    // Validation runs after the flag is lowered because updateExpression raises and lowers it
    // itself around its own widget updates.
    this.updateExpression(true);
  }
  
  public void markPredicateAsError(Predicate pred, String errorMsg) {
    this.predicateTable.markRowAsError(pred, errorMsg);
  }
  
  public void unmarkAllPredicates() {
    this.predicateTable.unmarkAllRows();
  }
  
  public void focusPredicate(Predicate p) {
    this.predicateTable.focusPredicate(p);
  }
  
  /**
   * Returns true only if table edits commit, a variable order is found locally and globally (for
   * variable comparisons), and the coverage check reports no errors; the result is stored in
   * isExpressionOK. Needs currentExpressionIndex to point at a valid expression.
   */
  public boolean updateExpression(boolean modifyPageComplete) {
    boolean res = true;

    // Commit pending table edits before validating
    res = this.predicateTable.commitChanges();

    // Only errors owned by this page are cleared here; coverage errors are owned by coverCheckComp
    // and handled in errorStatusChanged.
    this.getErrorMessageList().removeForOwner(this);
    Expression exp = this.getCurrentExpression();
    if (!exp.getType().isConstantComparison()) {
      // Topological sort
      Graph<Variable> topSorter = new Graph<Variable>();
      // Predicates with one constant add their lower bound as a node; those with two add an edge
      // from lower to upper bound. Example: bounds (a,b) and (b,c) give edges a->b and b->c, shown
      // on the label as "a≤b≤c".
      for (Predicate pred : exp.getPredicates()) {
        PredicateType predType = pred.getType();
        if (predType.getNumberOfConstants() >= 1) {
          topSorter.addNode((Variable) pred.getLowerBound());
        }
        if (predType.getNumberOfConstants() == 2) {
          Variable lowerVar = (Variable) pred.getLowerBound(), upperVar = (Variable) pred.getUpperBound();
          topSorter.addNode(lowerVar);
          topSorter.addNode(upperVar);
          if (!lowerVar.equals(upperVar)) { // Don't make 'loops'
            topSorter.addEdge(lowerVar, upperVar);
          }
        }
      }
      // Cleared first so the stored order stays empty unless a local order is found below.
      exp.getVariableOrder().clear();
      int totalOrderRes = topSorter.definesTotalOrdering();
      if (totalOrderRes != 0) {
        String errorMessage = null;
        // The hint branch is taken when the 1 or 2 bit of the result is set and the 4 bit is not;
        // any other non-zero result goes to sort(), whose failure lists the cycle.
        if ((totalOrderRes & 3) != 0
            && (totalOrderRes & 4) == 0) {
          StringBuilder errMsg = new StringBuilder(NO_TOTAL_ORDER);
          errMsg.append('\n');
          errMsg.append(NO_TOTAL_ORDER_MULTIPLE_STARTOREND);
          // For each node without outgoing edges, every other node without incoming edges that
          // cannot reach it yields a suggested pair. Example: separate chains a->b and c->d give
          // "b≤c or d≤a" after trimming.
          for (Variable node : topSorter.getResult()) {
            if (topSorter.getOutDegree(node) == 0) {
              for (Variable other : topSorter.getResult()) {
                if (node != other) {
                  if (topSorter.getInDegree(other) == 0 && !topSorter.existsPath(other, node)) {
                    errMsg.append(node.getName()).append("\u2264").append(other.getName()).append(" or ");
                  }
                }
              }
            }
          }
          // Drops the trailing " or ", which is four characters.
          errMsg.delete(errMsg.length() - 4, errMsg.length());
          errorMessage = errMsg.toString();
          this.predicateTable.markRowsContaining(topSorter.getResult(), errorMessage, false);
        } else if (!topSorter.sort()) {
          List<Variable> cycleNodes = topSorter.getCycleNodes();
          errorMessage = NO_TOTAL_ORDER + '\n' + NO_TOTAL_ORDER_CYCLE
              + DefaultVariable.variableListToString(cycleNodes, ", ");
          this.predicateTable.markRowsContaining(cycleNodes, errorMessage, true);
        }
        if (errorMessage != null) {
          // These numbers are passed to ErrorMessageList: 8 for local order errors, 6 for global
          // cycles below, -5 for coverage errors.
          this.getErrorMessageList().addError(this, errorMessage, 8);
          res = false;
          this.varSizesLabel.setText(NO_VALID_ORDER);
          this.varSizesLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
        }
      }
      if (res) {
        List<Variable> resList = topSorter.getResult();
        // The local order is stored in the expression before the global ordering is calculated.
        exp.getVariableOrder().addAll(resList);
        this.predicateTable.variableOrderChanged();
        // Now calculate global ordering from this and mark expressions with predicates in the cycle as broken
        BranchTreeManager.VariableOrderResult orderRes = this.treeManager.calculateGlobalVariableOrdering();
        if (!orderRes.success) {
          String msg = CIRCULAR_VARIABLES + DefaultVariable.variableListToString(orderRes.cycleNodes, ", ");
          this.getErrorMessageList().addError(this, msg, 6);
          this.predicateTable.markRowsContaining(orderRes.cycleNodes, msg, true);
          // A global cycle marks as failed every variable expression having a predicate with both
          // bounds in the cycle, not only the current one, and refreshes its combo label.
          for (int i = 0; i < this.treeManager.getExpressionList().size(); i++) {
            Expression expr = this.treeManager.getExpressionList().get(i);
            if (!expr.getType().isConstantComparison()) {
              for (Predicate pred : expr.getPredicates()) {
                if (orderRes.cycleNodes.contains(pred.getLowerBound())
                    && orderRes.cycleNodes.contains(pred.getUpperBound())) {
                  this.isExpressionOK[i] = false;
                  this.noSelectionEvents = true;
                  this.expressionsCombo.refresh(expr);
                  updateGlobalErrorIndicator();
                  this.noSelectionEvents = false;
                  break;
                }
              }
            }
          }
          res = false;
        }
        // The order label is still filled from the local order even when the global ordering
        // failed.
        this.varSizesLabel.setText(DefaultVariable.variableListToString(resList, "\u2264"));
        this.varSizesLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
      }
    }
    // Coverage is only checked when ordering succeeded, and checkErrors returning true counts as
    // failure; otherwise stale coverage errors are cleared.
    if (res) {
      res &= !this.coverCheckComp.checkErrors();
    } else {
      this.coverCheckComp.clearErrors();
    }
    // isExpressionOK is null before the first list refresh.
    if (this.isExpressionOK != null) {
      this.isExpressionOK[currentExpressionIndex] = res;
    }
    if (modifyPageComplete) {
      // setPageComplete makes the wizard container update its buttons, which calls
      // getPreviousPage; the raised flag stops that from running updateExpression again.
      this.noSelectionEvents = true;
      this.setPageComplete(res);
      this.noSelectionEvents = false;
    }
    this.noSelectionEvents = true;
    this.expressionsCombo.refresh(exp);
    // updateGlobalErrorIndicator sets page completion again from all flags, so the final state
    // reflects every expression rather than res alone.
    this.updateGlobalErrorIndicator();
    this.noSelectionEvents = false;
    return res;
  }
  
  private Label errorIndicator;
  /**
   * Shows the error icon and sets page completion from isExpressionOK, which must already exist;
   * an empty array counts as all OK.
   */
  private void updateGlobalErrorIndicator() {
    boolean allOk = true;
    for (boolean ok : this.isExpressionOK) {
      if (!ok) {
        allOk = false;
        break;
      }
    }
    this.errorIndicator.setVisible(!allOk);
    this.setPageComplete(allOk);
  }

  @Override
  public IWizardPage getNextPage() {
    return super.getNextPage();
  }

  @Override
  public IWizardPage getPreviousPage() {
    // Going back validates the current expression so pending table edits are committed, except
    // while the page is inside its own setPageComplete call, which reaches here through the
    // wizard's button update.
    if (!this.noSelectionEvents && this.isCurrentPage()) {
      this.updateExpression(false);
    }
    return super.getPreviousPage();
  }

  /**
   * Keeps the coverage entry in the message list and the expand item title in step with the
   * coverage result, and sets the current expression's flag directly.
   */
  public void errorStatusChanged(boolean haveError) {
    if (haveError) {
      this.errorMessageList.addError(coverCheckComp, COVER_ERROR_MSG, -5);
      this.errorItem.setText(String.format(ERROR_LIST_ERRORS, this.coverCheckComp.getNumberOfErrors()));
      // The bar is resized before expanding, while the item still reports collapsed, so
      // relayoutExpandBar adds the item's height.
      if (!this.errorItem.getExpanded()) {
        this.relayoutExpandBar(this.errorItem);
        this.errorItem.setExpanded(true);
      }
    } else {
      this.errorMessageList.removeForOwner(this.coverCheckComp);
      // NUMBER_ZERO fills the %s, giving "Detected coverage errors - no error(s) found".
      this.errorItem.setText(String.format(ERROR_LIST_ERRORS, NUMBER_ZERO));
    }
    // Do not call updateExpression here!
    if (this.isExpressionOK != null) {
      this.isExpressionOK[currentExpressionIndex] = !haveError;
    }
  }

  protected Expression getCurrentExpression() {
    // Throws IndexOutOfBoundsException while currentExpressionIndex is -1.
    return treeManager.getExpressionList().get(currentExpressionIndex);
  }

  public ErrorMessageList getErrorMessageList() {
    return this.errorMessageList;
  }

  /**
   * Sets the bar's height hint from its preferred size, corrected by the item's height because the
   * item still reports its state before the toggle. Example: preferred height 200 with the
   * 160-pixel item expanded gives 40 when collapsing, and a collapsed 40 gives 200 when expanding.
   * Only the bar is laid out again.
   */
  protected void relayoutExpandBar(ExpandItem changed) {
    int height = this.errorBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
    if (changed.getExpanded()) {
      height -= changed.getHeight();
    } else {
      height += changed.getHeight();
    }
    GridData gd = (GridData) this.errorBar.getLayoutData();
    gd.heightHint = height;
    this.container.layout(new Control[] { this.errorBar });
  }
}
