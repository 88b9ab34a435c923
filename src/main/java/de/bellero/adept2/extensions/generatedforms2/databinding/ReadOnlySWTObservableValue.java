package de.bellero.adept2.extensions.generatedforms2.databinding;

import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.swt.widgets.Widget;

/**
 * This implements a corresponding read-only observer for SWT widgets which
 * implements the {@link ISWTObservableValue} interface.
 * 
 * @see ReadOnlyObservableValue
 */
public class ReadOnlySWTObservableValue extends ReadOnlyObservableValue implements ISWTObservableValue
{
  protected final Widget widget;


  /**
   * The type comes from value.getClass(), so value must not be null.
   */
  public ReadOnlySWTObservableValue(Object value, Widget widget)
  {
    this(value.getClass(), value, widget);
  }


  public ReadOnlySWTObservableValue(Class<?> type, Object value, Widget widget)
  {
    super(type, value);
    this.widget = widget;
  }


  /**
   * The widget is only reported here, never read or written.
   */
  @Override
  public Widget getWidget()
  {
    return widget;
  }
}
