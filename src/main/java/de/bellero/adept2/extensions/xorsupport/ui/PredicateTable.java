/*
 * Lets the user edit the predicates of one Expression in an SWT table. Each row shows a
 * predicate's text, an exclusion checkbox, a delete button and an error column. A single
 * PredicateComposite is moved over the first cell of whichever row is selected. rowInfoList holds
 * one TableRowInfo per row, linking the TableItem, its two button editors, the predicate and its
 * error state. Widget data on the item and buttons points back to that record. setExpression must
 * run before loading or appending, since those read the expression. Edits, additions and deletions
 * report to the wizard page through updateExpression(true), while error marking is driven from
 * outside through the mark and unmark methods.
 */
package de.bellero.adept2.extensions.xorsupport.ui;

import de.bellero.adept2.extensions.xorsupport.core.dynamic.defaultimplementation.DefaultPredicate;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Expression;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Predicate;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.Variable;
import de.bellero.adept2.extensions.xorsupport.model.meta.CoverableDataType;
import de.bellero.adept2.extensions.xorsupport.model.meta.ExpressionType;
import de.bellero.adept2.extensions.xorsupport.model.meta.PredicateType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class PredicateTable {

  protected Table table;
  protected Expression expression;
  protected PredicateComposite predicateComp;
  protected TableEditor predicateEditor;
  /**
   * Entries follow the table's row order, because rows are only ever appended; lookupRowInfoFor
   * searches this list by reference identity.
   */
  protected List<TableRowInfo> rowInfoList = new ArrayList<TableRowInfo>();
  protected TableColumn colPred, colExclusive, colDelete, colError;
  /**
   * Row whose item currently hosts predicateComp, or null when no editor is shown; showEditor uses
   * it to reset the previous row's checkbox background.
   */
  protected TableRowInfo lastSelRow = null;
  /**
   * Created once, for the first row ever appended, and then shared by every later row.
   */
  protected Image tableRowFiller;
  protected PredicatesWizardPage wizardPage;

  protected final SelectionListener deleteButtonListener = new SelectionAdapter() {

    @Override
    public void widgetSelected(SelectionEvent e) {
      // The TableRowInfo was stored as the button's data in internalAppendPredicate.
      TableRowInfo ri = (TableRowInfo) e.widget.getData();
      deletePredicate(ri);
    };
  };
  protected final SelectionListener exclusiveButtonListener = new SelectionAdapter() {

    @Override
    public void widgetSelected(SelectionEvent e) {
      TableRowInfo ri = (TableRowInfo) e.widget.getData();
      // Writes the checkbox state straight into the predicate; unlike the other edits, this does
      // not call wizardPage.updateExpression.
      ri.predicate.setExclusionPredicate(((Button) e.widget).getSelection());
    };
  };
  protected final FocusListener tableFocusListener = new FocusListener() {

    // Hides the editor only when focus has landed on another control in the same shell that is
    // outside the table; hasParent walks up the parent chain to check this. Focus moving to
    // another shell leaves the editor visible.
    private final Runnable focusRunnable =
      new Runnable() {

        @Override
        public void run() {
          Control focusControl = Display.getCurrent().getFocusControl();
          if ((focusControl != null)
          && (focusControl.getParent() != null)
          && (focusControl.getShell() == table.getShell())
          && (!hasParent(focusControl, table))) {
            predicateComp.setVisible(false);
          }
        }
      };

    @Override
    public void focusLost(FocusEvent e) {
      // Deferred with asyncExec so the check runs after focus has settled on the new control.
      e.display.asyncExec(focusRunnable);
    }

    @Override
    public void focusGained(FocusEvent e) {
      // Re-shows an editor that focusRunnable hid, as long as a row is still selected.
      if ((lastSelRow != null) && (!predicateComp.isVisible())) {
        predicateComp.setVisible(true);
      }
    }
  };
  protected final Color lightYellow;
  protected static final String PREDICATE = "Predicate";
  protected static final String EXCLUSIVE = "Exclusive";
  protected static final String DELETE = "Delete";
  protected static final String ERRORS = "Errors";

  /**
   * Set whenever rows are added or removed; the next paint re-lays every row's button editors
   * once, so the buttons follow their rows to new positions.
   */
  protected boolean needRelayout = false;

  public PredicateTable(Composite container, PredicatesWizardPage wizardPage) {
    this.wizardPage = wizardPage;

    this.lightYellow = new Color(Display.getDefault(), 255, 255, 127);

    table = new Table(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
    predicateComp = new PredicateComposite(table, this);
    predicateComp.setVisible(false);
    predicateComp.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION));
    predicateComp.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
    // Packing here fixes the composite's size, which later sets predicateEditor.minimumHeight.
    predicateComp.pack();
    for (Control c : predicateComp.getChildren()) {
      // Each child gets the shared focus listener, so moving focus inside the editor is not
      // treated as leaving the table.
      c.addFocusListener(tableFocusListener);
    }

    colPred = new TableColumn(table, SWT.LEFT);
    colPred.setText(PREDICATE);
    colPred.setWidth(400);

    colExclusive = new TableColumn(table, SWT.CENTER);
    colExclusive.setText(EXCLUSIVE);
    colExclusive.pack();

    colDelete = new TableColumn(table, SWT.CENTER);
    colDelete.setWidth(70);

    colError = new TableColumn(table, SWT.LEFT);
    colError.setWidth(300);
    colError.setText(ERRORS);

    // One editor serves all rows: showEditor re-targets it to the selected item's column 0.
    predicateEditor = new TableEditor(table);
    predicateEditor.grabHorizontal = true;
    predicateEditor.minimumWidth = 200;
    predicateEditor.minimumHeight = predicateComp.getSize().y;
    predicateEditor.verticalAlignment = SWT.CENTER;

    table.setHeaderVisible(true);
    table.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        showEditor((TableItem) e.item);
      }
    });
    table.addPaintListener(new PaintListener() {

      @Override
      public void paintControl(PaintEvent e) {
        if (needRelayout) {
          needRelayout = false;
          for (TableRowInfo tri : rowInfoList) {
            tri.deleteEditor.layout();
            tri.exclusiveEditor.layout();
          }

        }
      }
    });
    table.addFocusListener(tableFocusListener);
  }

  public Table getTable() {
    return table;
  }

  public Expression getExpression() {
    return expression;
  }

  /**
   * Replaces every row with rows for the new expression's predicates.
   */
  public void setExpression(Expression expression) {
    this.expression = expression;
    predicateComp.setExpression(expression);
    loadTable();
  }

  public void clearTable() {
    // Cleared before the rows are disposed, so showEditor(null) below does not touch the disposed
    // checkbox of the old selected row.
    lastSelRow = null;
    table.removeAll();
    for (TableRowInfo ri : rowInfoList) {
      disposeRow(ri);
    }
    rowInfoList.clear();
    showEditor(null);
  }

  /**
   * The editor controls are disposed explicitly, because disposing a TableEditor leaves its
   * control in place.
   */
  protected void disposeRow(TableRowInfo ri) {
    ri.deleteEditor.getEditor().dispose();
    ri.exclusiveEditor.getEditor().dispose();
    ri.deleteEditor.dispose();
    ri.exclusiveEditor.dispose();
    ri.tableItem.dispose();
  }

  public void loadTable() {
    clearTable();

    for (Predicate pred : expression.getPredicates()) {
      internalAppendPredicate(pred);
    }
  }

  public void appendPredicate() {
    // Picks a default predicate for a new row. IS_NULL is used when the left-hand side can be null
    // and the type allows it. Otherwise the first type in the set's iteration order that is
    // neither IS_NULL nor ISNOT_NULL is used. For STRING, any type other than
    // CONSTRAINT_NOT_SATISFIED becomes EQUALS. For example, a STRING expression whose first such
    // type is IN_INTERVAL gets EQUALS, with both bounds set to the STRING default value.
    Map<ExpressionType, Set<PredicateType>> m = expression.getDataType().getSupportedPredicateMap();
    Set<PredicateType> supportedPredicates = m.get(expression.getType());
    Predicate newPred = null;

    if (expression.getLeftHandSide().canBeNull() && supportedPredicates.contains(PredicateType.IS_NULL)) {
      newPred = new DefaultPredicate(PredicateType.IS_NULL, expression);
    } else {
      for (PredicateType type : supportedPredicates) {
        if ( (type != PredicateType.IS_NULL) && (type != PredicateType.ISNOT_NULL)) {
          if (expression.getDataType().equals(CoverableDataType.STRING) && (!type.equals(PredicateType.CONSTRAINT_NOT_SATISFIED))) {
            type = PredicateType.EQUALS;
          }
          newPred =
            new DefaultPredicate(type, expression, expression.getDataType().getDefaultValue(), expression.getDataType().getDefaultValue(), type
              .isIncludingLowerBound(), type.isIncludingUpperBound());
          break;
        }
      }
    }

    appendPredicate(newPred);
  }

  protected void deletePredicate(TableRowInfo rowInfo) {
    // If the deleted row holds the editor, the editor is hidden first, while that row's checkbox
    // is still alive to have its background reset.
    if (lastSelRow == rowInfo) {
      showEditor(null);
    }
    // Removal goes in order: the model, then the table row, the row list and finally the widgets.
    expression.getPredicates().remove(rowInfo.predicate);
    table.remove(table.indexOf(rowInfo.tableItem));
    rowInfoList.remove(rowInfo);
    disposeRow(rowInfo);
    wizardPage.updateExpression(true);
    needRelayout = true;
  }

  /**
   * pred must belong to the edited expression, or internalAppendPredicate throws
   * IllegalArgumentException.
   */
  public void appendPredicate(Predicate pred) {
    TableRowInfo tri = internalAppendPredicate(pred);
    focusPredicate(tri);

    wizardPage.updateExpression(true);

  }

  public void focusPredicate(Predicate pred) {
    focusPredicate(lookupRowInfoFor(pred));
  }

  /**
   * tri must be a row of this table; focusPredicate(Predicate) passes null for an unknown
   * predicate, which fails at the first line here.
   */
  protected void focusPredicate(TableRowInfo tri) {
    table.setSelection(table.indexOf(tri.tableItem));
    table.showSelection();
    showEditor(tri.tableItem);
    predicateComp.setFocus();
  }

  /**
   * Builds one row. Column 1 holds the checkbox editor, column 2 the delete button editor, and
   * column 3 the filler image and the error text. Both buttons and the item carry the same
   * TableRowInfo as their data.
   */
  protected TableRowInfo internalAppendPredicate(Predicate pred) {
    if (pred.getParent() != expression) {
      throw new IllegalArgumentException("The predicate's parent is different from the edited expression.");
    }

    TableRowInfo rowInfo = new TableRowInfo();

    rowInfo.tableItem = new TableItem(table, SWT.NONE);
    rowInfo.tableItem.setText(0, pred.toString());
    rowInfo.tableItem.setData(rowInfo);

    Button exclButton = new Button(table, SWT.CHECK);
    exclButton.setData(rowInfo);
    exclButton.setSelection(pred.isExclusionPredicate());
    exclButton.addSelectionListener(exclusiveButtonListener);
    exclButton.pack();
    // The checkbox starts with the table background; showEditor later switches it to the selection
    // color when its row is selected.
    exclButton.setBackground(table.getBackground());
    exclButton.addFocusListener(tableFocusListener);

    rowInfo.exclusiveEditor = new TableEditor(table);
    Point minSize = exclButton.getSize();
    rowInfo.exclusiveEditor.minimumWidth = minSize.x;
    rowInfo.exclusiveEditor.minimumHeight = minSize.y;
    rowInfo.exclusiveEditor.verticalAlignment = SWT.CENTER;
    rowInfo.exclusiveEditor.setColumn(1);
    rowInfo.exclusiveEditor.setItem(rowInfo.tableItem);
    rowInfo.exclusiveEditor.setEditor(exclButton);

    Button deleteButton = new Button(table, SWT.PUSH);
    deleteButton.setText(DELETE);
    deleteButton.addSelectionListener(deleteButtonListener);
    deleteButton.setData(rowInfo);
    deleteButton.pack();
    deleteButton.addFocusListener(tableFocusListener);

    rowInfo.deleteEditor = new TableEditor(table);
    minSize = deleteButton.getSize();
    rowInfo.deleteEditor.minimumWidth = minSize.x;
    rowInfo.deleteEditor.minimumHeight = minSize.y;
    rowInfo.deleteEditor.verticalAlignment = SWT.CENTER;
    rowInfo.deleteEditor.setColumn(2);
    rowInfo.deleteEditor.setItem(rowInfo.tableItem);
    rowInfo.deleteEditor.setEditor(deleteButton);

    // a 1 pixel wide image forces the row height to fit the embedded editors
    if (tableRowFiller == null) {
      tableRowFiller =
        new Image(null, 1, Math.max(predicateEditor.minimumHeight, Math
          .max(rowInfo.deleteEditor.minimumHeight, rowInfo.exclusiveEditor.minimumHeight)));
    }

    rowInfo.tableItem.setImage(3, tableRowFiller);

    rowInfo.predicate = pred;
    rowInfoList.add(rowInfo);

    needRelayout = true;

    return rowInfo;
  }

  protected void showEditor(TableItem item) {
    // The previous row's checkbox goes back to the list background before another row may take the
    // selection color.
    if (lastSelRow != null) {
      lastSelRow.exclusiveEditor.getEditor().setBackground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
    }

    if (item == null) {
      predicateComp.setVisible(false);
      predicateEditor.setEditor(null);
      lastSelRow = null;
    } else {
      Color selBg = Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION);
      TableRowInfo rowInfo = (TableRowInfo) item.getData();
      rowInfo.exclusiveEditor.getEditor().setBackground(selBg);

      predicateComp.setPredicate(rowInfo.predicate);
      // The composite shows the new row's stored error state, so errors marked earlier stay
      // visible when the row is selected again.
      predicateComp.markAsError(rowInfo.hasErrors, rowInfo.errorMessage);
      predicateComp.setVisible(true);
      predicateEditor.setEditor(predicateComp, item, 0);

      lastSelRow = rowInfo;
    }
  }

  protected TableRowInfo lookupRowInfoFor(Predicate pred) {
    for (TableRowInfo tri : rowInfoList) {
      if (tri.predicate == pred) {
        return tri;
      }
    }

    return null;
  }

  /**
   * pred must be in the table, since the row found for it is dereferenced without a null check.
   */
  public void predicateUpdated(Predicate pred) {
    TableRowInfo predRow = lookupRowInfoFor(pred);
    predRow.tableItem.setText(0, pred.toString());

    wizardPage.updateExpression(true);
  }

  public void variableOrderChanged() {
    // Only CONSTRAINT_NOT_SATISFIED rows get their text rebuilt; all other rows keep their current
    // text.
    for (TableRowInfo tri : rowInfoList) {
      if (tri.predicate.getType() == PredicateType.CONSTRAINT_NOT_SATISFIED) {
        tri.tableItem.setText(0, tri.predicate.toString());
      }
    }
  }

  /**
   * Records the error in the wizard page's list, keyed by the predicate; row colors are not
   * changed here.
   */
  public void predicateHasError(Predicate pred, String text, int severity) {
    wizardPage.getErrorMessageList().addError(pred, text, severity);
  }

  public void clearPredicateErrors(Predicate pred) {
    wizardPage.getErrorMessageList().removeForOwner(pred);
  }

  public void markRowAsError(Predicate pred, String errorMsg) {
    markRowAsError(lookupRowInfoFor(pred), errorMsg);
  }

  protected void markRowAsError(TableRowInfo ri, String errorMsg) {
    // An unknown predicate is ignored here, unlike in predicateUpdated.
    if (ri == null) {
      return;
    }

    if (lastSelRow == ri) {
      predicateComp.markAsError(true, errorMsg);
    }

    ri.tableItem.setBackground(lightYellow);
    // Messages build up. Marking with "a" and then "b" stores "a\n b", and the error column shows
    // "a; b".
    if ((ri.errorMessage == null) || (ri.errorMessage.length() == 0)) {
      ri.errorMessage = errorMsg;
    } else {
      ri.errorMessage += "\n " + errorMsg;
    }

    ri.tableItem.setText(3, ri.errorMessage.replace('\n', ';'));
    ri.hasErrors = true;
  }

  public void unmarkAllRows() {
    Color defBg = Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
    for (TableRowInfo ri : rowInfoList) {
      ri.tableItem.setBackground(defBg);
      ri.tableItem.setText(3, "");
      ri.hasErrors = false;
      // Reset to an empty string; markRowAsError treats an empty string and null alike.
      ri.errorMessage = "";
    }

    if (predicateComp.isVisible()) {
      predicateComp.markAsError(false, null);
    }
  }

  public void markRowsContaining(List<Variable> vars, final String msg, final boolean mustContainBoth) {
    for (TableRowInfo tri : rowInfoList) {
      // With mustContainBoth, only interval rows whose lower and upper bounds are both in vars are
      // marked. Otherwise a row is marked when a bound it uses is in vars: the lower bound if the
      // type has at least one constant, the upper bound if it has two.
      if (mustContainBoth) {
        switch (tri.predicate.getType()) {
          case IN_INTERVAL:
          case NOTIN_INTERVAL:
            if (vars.contains(tri.predicate.getLowerBound()) && vars.contains(tri.predicate.getUpperBound())) {
              markRowAsError(tri, msg);
            }
            break;

          default:
        }
      } else {
        // The else-if marks a row only once, even when both of its bounds match.
        if ( (tri.predicate.getType().getNumberOfConstants() >= 1) && vars.contains(tri.predicate.getLowerBound())) {
          markRowAsError(tri, msg);
        } else if ( (tri.predicate.getType().getNumberOfConstants() >= 2) && vars.contains(tri.predicate.getUpperBound())) {
          markRowAsError(tri, msg);
        }
      }
    }
  }

  public boolean commitChanges() {
    // Only an open editor can hold uncommitted input; the result of
    // predicateComp.updatePredicate(false) is returned as is.
    if (lastSelRow != null) {
      return predicateComp.updatePredicate(false);
    }

    return true;
  }

  /**
   * Returns true when parentToFind is the child itself or any of its ancestors.
   */
  protected static boolean hasParent(Control child, Composite parentToFind) {
    if (child == null) {
      return false;
    } else if (child == parentToFind) {
      return true;
    }

    return hasParent(child.getParent(), parentToFind);
  }

  /**
   * Per-row state. errorMessage holds the accumulated messages separated by newlines, and
   * hasErrors tells whether the row is currently marked.
   */
  protected static class TableRowInfo {

    public TableItem tableItem;
    public TableEditor exclusiveEditor;
    public TableEditor deleteEditor;
    public Predicate predicate;
    public boolean hasErrors;
    public String errorMessage;
  }
}
