/*
 * Shows a read-only table of URIs taken from a UDTValue; double-clicking a row opens the first
 * selected URI in a simple browser dialogue. The value never changes: both the value observable
 * and the null observable are read-only wrappers around the initial value. createValueControl
 * supplies no control; an editable form uses the table itself as the value control. The converted
 * list is kept so dispose can close it before the superclass disposes.
 */
package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform.datatypes;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.extensions.generatedforms2.databinding.ReadOnlyObservableValue;
import de.bellero.adept2.extensions.generatedforms2.databinding.ReadOnlySWTObservableValue;
import de.bellero.adept2.extensions.generatedforms2.view.GraphicalParameter;
import de.bellero.adept2.extensions.generatedforms2.view.multilinetextform.MultiLineTextFormConstants;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.dialogues.SimpleBrowserDialogue;
import de.bellero.adept2.ui.swtgui.SWTBrowserContext;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.list.ListUIComponent;

import java.net.URI;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A parameter showing a list of URIs which can be opened by double click.
 */
public class URIListParameter extends GraphicalParameter<UDTValue> {

  private FormToolkit formToolkit;

  protected final static int COLUMN_WIDTH = 200;

  URIListUIComponent viewer;

  Button button;

  Object converted;

  /**
   * The session and the browser context are accepted but not stored.
   */
  public URIListParameter(UDTValue initialValue, SessionToken session, FormToolkit formToolkit, SWTBrowserContext swtBrowserContext) {
    super(initialValue);
    
    this.formToolkit = formToolkit;
  }

  @Override
  public void createUIElements(ProcessModelParameter parameter, UDTValue initialValue, boolean isNull, boolean editable, Composite parent) {
    StringBuilder label = new StringBuilder(parameter.getName());
    if (editable && !parameter.isOptional()) {
      label.append('*');
    }
    
    // Store reference
    name = formToolkit.createLabel(parent, label.toString(), SWT.WRAP);
    
    GridData gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
    gridData.widthHint = 120;
    name.setLayoutData(gridData);
    type = formToolkit.createLabel(parent, parameter.getDataType().toString());
    type.setVisible(false);
    gridData = new GridData();
    gridData.exclude = true;
    type.setLayoutData(gridData);

    // isNull is always hidden.
    this.isNull = formToolkit.createButton(parent, null, SWT.CHECK);
    this.isNull.setSelection(isNull);
    this.isNull.setEnabled(editable);
    this.isNull.setVisible(false);
    
    gridData = new GridData();
    gridData.exclude = true;
    this.isNull.setLayoutData(gridData);
    
    // Append double-click text
    String description = parameter.getDescription();
    // The double-click hint is always shown: a null description becomes the hint alone, otherwise
    // the hint follows the description after a space.
    if (description == null) {
      description = "(double click to open)";
    }
    else {
      description += " (double click to open)";
    }
    
    Label lblDescription = formToolkit.createLabel(parent, description, SWT.WRAP);
    gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
    gridData.horizontalSpan = 2;
    lblDescription.setLayoutData(gridData);

    // A table with its header hidden, so only the rows are visible.
    viewer = new URIListUIComponent(parent, SWT.FULL_SELECTION);
    Table control = (Table) viewer.getControl();
    control.setHeaderVisible(false);

    // Set input
    converted = MultiLineTextFormConstants.convertUDTValue(initialValue);
    viewer.setInput(converted);
    
    // Operations on Double Click
    viewer.getColumnViewer().addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
        ISelection selection = event.getSelection();
        
        // Empty or non-structured selections do nothing; only the first selected element is
        // opened, and it is cast to URI.
        if (selection.isEmpty() || !(selection instanceof IStructuredSelection)) {
          return;
        }
        
        IStructuredSelection structuredSelection = (IStructuredSelection) selection;
        URI firstElement = (URI) structuredSelection.getFirstElement();

        new SimpleBrowserDialogue(viewer.getControl().getShell(), firstElement.toString()).open();
      }
    });

    gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
    gridData.heightHint = 100;
    // As in other parameters, read-only forms let the table span three columns, editable ones two.
    if (!editable) {
      gridData.horizontalSpan = 3;
    }
    else {
      gridData.horizontalSpan = 2;
    }
    viewer.getControl().setLayoutData(gridData);

    if (editable) {
      // For editable forms the table serves as valueControl, which getNullObservable passes on.
      this.valueControl = viewer.getControl();
    }
  }
  
  @Override
  public void dispose() {
    try {
      // The converted input is closed first, and the finally block still disposes the superclass
      // if closing throws.
      MultiLineTextFormConstants.closeUnchecked(converted);
    } finally {
      super.dispose();
    }
  }

  @Override
  protected Control createValueControl(Composite parent) {
    // not needed
    return null;
  }

  @Override
  protected void enableValueControl(boolean enabled) {
    // not needed
  }

  @Override
  protected IObservableValue createValueObservable() {
    // Read-only wrapper, so the form always reads back the initial value.
    return new ReadOnlyObservableValue(getInitialValue());
  }

  @Override
  public ISWTObservableValue getNullObservable() {
    // The null state is fixed: true only when the initial value was null.
    return new ReadOnlySWTObservableValue(getInitialValue() == null, valueControl);
  }
  
  /**
   * Adds a URI column that fills the width, on top of any columns the base class registers.
   */
  protected class URIListUIComponent extends ListUIComponent {

    private final static String COL_URI = "URI";
    private final static String COL_BUTTON = "Button";
    
    public URIListUIComponent(Composite parent, int style) {
      super(parent, style);
    }
    
    @Override
    protected void registerColumns() {
      super.registerColumns();
      
      // URI
      registerColumn(COL_URI, "URI", SWT.LEFT, new ColumnData(1f),
          new ColumnLabelProvider() {

            // Delegates to the default ColumnLabelProvider text, which is the element's toString,
            // or an empty string for null.
            @Override
            public String getText(Object element) {
              return super.getText(element);
            }
            
          }, null);
        
    }
    
    
    
  }

}
