/*
 * A checkbox cell editor that treats null as false and replaces the minimum height in its layout
 * data. It can also tell listeners about a value change as it is activated.
 */
package de.bellero.adept2.ui.util.jface.viewers;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.swt.widgets.Composite;

public class BooleanCellEditor extends CheckboxCellEditor {

  /**
   * When set, activate notifies value-change listeners before the superclass handles activation.
   */
  protected final boolean fireValueChanged;


  public BooleanCellEditor( Composite parent ) {
    this(parent, false);
  }

  public BooleanCellEditor( Composite parent, boolean fireValueChanged ) {
    super(parent);

    this.fireValueChanged = fireValueChanged;
  }

  @Override
  public CellEditor.LayoutData getLayoutData() {
    CellEditor.LayoutData layoutData = super.getLayoutData();
    // The other layout fields keep the superclass values, and only minimumHeight is changed.
    layoutData.minimumHeight = -2;
    return layoutData;
  }

  @Override
  protected void doSetValue( Object value ) {
    if(value == null) {
      // Mapping null to FALSE means the superclass always gets a Boolean, and an unset cell shows
      // as unchecked.
      value = Boolean.FALSE;
    }

    super.doSetValue(value);
  }

  @Override
  public void activate() {
    if(this.fireValueChanged) {
      // The value is read before super.activate(), so listeners get the value as it was before
      // activation.
      boolean value = (Boolean)super.doGetValue();
      fireEditorValueChanged(value, !value);
    }

    super.activate();
  }
}
