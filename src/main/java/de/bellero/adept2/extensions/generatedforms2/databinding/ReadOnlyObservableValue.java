package de.bellero.adept2.extensions.generatedforms2.databinding;

import org.eclipse.core.databinding.observable.value.AbstractObservableValue;

/**
 * This wrapper implements the {@link IObservableValue} interface to
 * enable the provided value to be observed by a data-binding context and
 * to write the value to the target widget. Setting the value is not
 * supported.
 */
public class ReadOnlyObservableValue extends AbstractObservableValue
{
  protected final Class<?> type;

  protected final Object value;


  /**
   * The value type is taken from the value's runtime class, so value must not be null. For
   * example, 5 yields Integer, not Number.
   */
  public ReadOnlyObservableValue(Object value)
  {
    this(value.getClass(), value);
  }


  public ReadOnlyObservableValue(Class<?> type, Object value)
  {
    this.type = type;
    this.value = value;
  }


  /**
   * Always returns the value given at construction; doSetValue is not overridden.
   */
  @Override
  protected Object doGetValue()
  {
    return value;
  }


  @Override
  public Object getValueType()
  {
    return type;
  }
}
