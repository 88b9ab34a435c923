/*
 * Extends WritableValue to remember the value it was created with, so isModified can tell whether
 * the current value differs from it. Equality and hashing take the initial value, the current
 * value and the value type into account.
 */
package de.bellero.adept2.extensions.generatedforms2.databinding;

import org.eclipse.core.databinding.observable.value.WritableValue;

/**
 * This is a derivative of the generic {@link WritableValue} which adds the
 * possibility to track whether the value was modified since the instance was
 * created.
 */
public class TrackingWritableValue<T> extends WritableValue
{
  /**
   * Kept apart from the current value and never changed after construction.
   */
  private final T initialValue;


  public TrackingWritableValue(T initialValue, Class<T> valueType)
  {
    super(initialValue, valueType);
    this.initialValue = initialValue;
  }


  protected T getInitialValue()
  {
    return initialValue;
  }


  public boolean isModified()
  {
    boolean ret;

    // Null-safe comparison: initial null with current null gives false, initial 5 with current 6
    // gives true.
    if (getInitialValue() == null)
    {
      ret = doGetValue() != null;
    }
    else
    {
      ret = !getInitialValue().equals(doGetValue());
    }

    return ret;
  }


  @Override
  public boolean equals(Object other)
  {
    // Only instances of exactly the same runtime class can be equal; subclasses never equal their
    // parent.
    boolean ret = other != null && this.getClass().equals(other.getClass());

    if (ret)
    {
      TrackingWritableValue<?> otherValue = (TrackingWritableValue<?>) other;

      // Compare initialValue
      if (getInitialValue() == null)
      {
        ret = otherValue.getInitialValue() == null;
      }
      else
      {
        ret = getInitialValue().equals(otherValue.getInitialValue());
      }

      // Compare value
      if (doGetValue() == null)
      {
        ret = ret && otherValue.doGetValue() == null;
      }
      else
      {
        ret = ret && doGetValue().equals(otherValue.doGetValue());
      }

      // Compare valueType
      if (getValueType() == null)
      {
        ret = ret && otherValue.getValueType() == null;
      }
      else
      {
        ret = ret && getValueType().equals(otherValue.getValueType());
      }
    }

    return ret;
  }


  @Override
  public int hashCode()
  {
    // XOR of the three parts' hashes, using 0 for null, so equal instances hash alike.
    int ret = (getInitialValue() != null ? getInitialValue().hashCode() : 0)
              ^ (doGetValue() != null ? doGetValue().hashCode() : 0)
              ^ (getValueType() != null ? getValueType().hashCode() : 0);

    return ret;
  }
}
