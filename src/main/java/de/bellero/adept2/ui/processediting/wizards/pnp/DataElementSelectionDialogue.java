/*
 * Shows a non-empty collection of data elements in a resizable dialog as a three-column list
 * (name, data type, description) and records the user's choice. The constructor checks and copies
 * the input. createDialogArea builds the list, gives it that copy as input and makes a
 * double-click act like OK. okPressed copies the viewer selection into an array just before the
 * dialog closes, and the two getters read that array afterwards. They return null until OK has
 * been pressed, for example after a cancel.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.ColumnComparator;
import de.bellero.adept2.ui.util.list.ListUIComponent;
import de.bellero.adept2.util.ArgChecks;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog allowing selection of one or more data elements.
 */
public class DataElementSelectionDialogue extends TitleAreaDialog {
  /**
   * Orders names in the name and data type columns; the anonymous comparators created in
   * createDialogArea capture it.
   */
  protected final Collator  collator;
  /********************************************************************
   * Fields *
   ********************************************************************/

  /** The data elements to choose from. */
  private Collection<DataElement> dataElements;

  /** Data elements selected by the user. */
  private DataElement[] selectedDataElements = null;

  /** Allow multi selection. */
  private boolean multiSelection;

  /**
   * Assigned only in createDialogArea; okPressed and the double-click listener read its viewer, so
   * the dialog area must exist before either runs.
   */
  ListUIComponent       list;


  /********************************************************************
   * Public methods *
   ********************************************************************/

  /**
   * Constructor.
   * 
   * @param dataElements
   *          the list of known data elements.
   */
  public DataElementSelectionDialogue(Shell parentShell, Collection<DataElement> dataElements, boolean multiSelection, final Collator collator) {
    super(parentShell);
    ArgChecks.noNulls(dataElements, "dataElements");
    ArgChecks.minSize(dataElements, 1, "dataElements");

    // Copied into a new list so that later changes to the caller's collection do not change the
    // rows shown.
    this.dataElements = new ArrayList<DataElement>(dataElements);
    this.multiSelection = multiSelection;
    this.collator = collator;
    // ORs in SWT.RESIZE so the inherited style flags are kept.
    setShellStyle(getShellStyle() | SWT.RESIZE);
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("Choose Data Element");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected Control createDialogArea(Composite parent) {

    setTitle("Choose a Data Element(s)");
    setMessage("Choose the data element(s) to which the new process parameter(s) will be connected.");

    Composite container = (Composite) super.createDialogArea(parent);
    Composite dialogArea = new Composite(container, SWT.NONE);
    // Width hint is 400 dialog units converted to pixels for the current font; -1 leaves the
    // height to the layout.
    GridDataFactory.fillDefaults().hint(convertHorizontalDLUsToPixels(400), -1).grab(true, true).applyTo(dialogArea);
    GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).applyTo(dialogArea);

    // SWT.MULTI is added only when multiSelection is set; otherwise the OR with SWT.NONE adds
    // nothing and the list allows one row at a time.
    list = new ListUIComponent(dialogArea, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | (multiSelection ? SWT.MULTI : SWT.NONE)) {

      @Override
      protected void registerColumns() {
        registerColumn("name", "Name", SWT.NONE, new ColumnData(), new ColumnLabelProvider() {

          @Override
          public String getText(Object element) {
            return ((DataElement) element).getName();
          }

        }, new ColumnComparator() {

          @Override
          protected int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
            DataElement d1 = (DataElement) e1;
            DataElement d2 = (DataElement) e2;
            // Name decides first and data type breaks ties, so two elements both named "amount"
            // are ordered by their data types' compareTo.
            int result = collator.compare(d1.getName(), d2.getName());
            if (result == 0) {
              result = d1.getDataType().compareTo(d2.getDataType());
            }
            return result;
          }

        });

        registerColumn("dataType", "Data Type", SWT.NONE, new ColumnData(), new ColumnLabelProvider() {

          @Override
          public String getText(Object element) {
            DataElement de = (DataElement) element;
            return CommonTools.getTypeAsString(de.getDataType(), de.getUDTName());
          }

        }, new ColumnComparator() {

          @Override
          protected int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
            DataElement d1 = (DataElement) e1;
            DataElement d2 = (DataElement) e2;

            // Reverse of the name column's order: data type decides first and the collated name
            // breaks ties.
            int result = d1.getDataType().compareTo(d2.getDataType());
            if (result == 0) {
              result = collator.compare(d1.getName(), d2.getName());
            }
            return result;
          }

        });

        registerColumn("description", "Description", SWT.NONE, new ColumnData(1f), new ColumnLabelProvider() {

          @Override
          public String getText(Object element) {
            return ((DataElement) element).getDescription();
          }
        }, null);

        initColumns(null, null, "name", true);
      }

    };
    // Gives the list a preferred height of 300 pixels while letting it grow with the dialog.
    GridDataFactory.fillDefaults().hint(SWT.DEFAULT, 300).grab(true, true).applyTo(list.getControl());
    list.getColumnViewer().addDoubleClickListener(new IDoubleClickListener() {

      /*
       * (non-Javadoc)
       * 
       * @see org.eclipse.jface .viewers.IDoubleClickListener #doubleClick(org.eclipse.jface.viewers.DoubleClickEvent)
       */
      public void doubleClick(DoubleClickEvent event) {
        // emulate behavior of pressing ok button.
        if (((IStructuredSelection) list.getColumnViewer().getSelection()).size() == 1) {
          // Only a single selected row is accepted this way; with several rows selected a
          // double-click does nothing, and the OK button must be used.
          okPressed();
        }
      }
    });

    list.setInput(dataElements);

    return container;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.jface.dialogs.Dialog#okPressed()
   */
  @Override
  protected void okPressed() {
    IStructuredSelection selection = (IStructuredSelection) list.getColumnViewer().getSelection();
    // An empty selection yields an empty array rather than null, so getSelectedDataElement then
    // returns null while getSelectedDataElements returns a zero-length array.
    selectedDataElements = (DataElement[]) selection.toList().toArray(new DataElement[selection.size()]);
    super.okPressed();
  }

  /**
   * Returns the selected data element.
   * 
   * @return the selected data element
   */
  public DataElement getSelectedDataElement() {
    // Returns null in two cases: OK was never pressed, or OK was pressed with nothing selected.
    // With several rows selected, only the first element of the array is returned.
    return selectedDataElements != null && selectedDataElements.length > 0 ? selectedDataElements[0] : null;
  }

  /**
   * Returns the selected data elements.
   * 
   * @return the selected data elements
   */
  public DataElement[] getSelectedDataElements() {
    // Hands out a clone, so callers cannot change the stored array; returns null if OK was never
    // pressed.
    return selectedDataElements != null ? selectedDataElements.clone() : null;
  }

}
