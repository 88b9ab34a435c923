/*
 * Makes a tracking observable value serialisable by wrapping a transient TrackingWritableValue and
 * forwarding every IObservableValue call to it. Since the wrapped value is not written itself,
 * custom serialisation writes the value type, the initial value and the current value. Reading
 * rebuilds the wrapped value from them in the same order. Equality, hashing and the modified state
 * all come from the wrapped value.
 */
package de.bellero.adept2.extensions.generatedforms2.databinding;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.IDisposeListener;
import org.eclipse.core.databinding.observable.IStaleListener;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;

public class SerialisableTrackingWritableValue<T extends Serializable> implements IObservableValue, Serializable
{
  private static final long serialVersionUID = -4640337630504439818L;

  /**
   * Transient: recreated by init, both on construction and in readObject, and never written
   * directly.
   */
  private transient TrackingWritableValue<T> value;


  protected SerialisableTrackingWritableValue(Class<T> correspondingJavaType, T initialValue)
  {
    init(correspondingJavaType, initialValue);
  }


  /**
   * Builds a fresh wrapped value whose initial and current value are both initialValue;
   * WritableValue without an explicit realm takes the default realm at the time of this call.
   */
  protected void init(Class<T> correspondingJavaType, T initialValue)
  {
    this.value = new TrackingWritableValue<T>(initialValue, correspondingJavaType);
  }


  /**
   * Returns the <code>modified</code> state of this bean.
   *
   * The state <code>modified</code> is <code>true</code> if the initial value
   * of this IWritableValue instance differs from the actual value. If both
   * values are <code>null</code> the state <code>modified</code> is
   * <code>false</code>.
   *
   * @return boolean flag indicating the <code>modified</code> state of this
   *         bean.
   */
  public boolean isModified()
  {
    // Delegates the null-aware comparison of initial and current value to the wrapped value.
    return value.isModified();
  }


  public T getInitialValue()
  {
    return value.getInitialValue();
  }


  /**
   * Derived classes may use the functionality from
   * {@link SerialisableTrackingWritableValue} and change the visibility
   * afterwards.
   */
  protected Object doGetValue()
  {
    return value.doGetValue();
  }


  /**
   * Derived classes may use the functionality from
   * {@link SerialisableTrackingWritableValue} and change the visibility
   * afterwards.
   */
  @SuppressWarnings("rawtypes")
  protected void doSetValue(Object value)
  {
    ((TrackingWritableValue) this.value).doSetValue(value);
  }


  @Override
  public boolean equals(Object other)
  {
    // Two wrappers compare by their wrapped values; anything else is compared directly against the
    // wrapped value.
    if (other instanceof SerialisableTrackingWritableValue)
    {
      return value.equals(((SerialisableTrackingWritableValue<?>) other).value);
    }
    return value.equals(other);
  }


  @Override
  public int hashCode()
  {
    return value.hashCode();
  }


  @Override
  public Realm getRealm()
  {
    return value.getRealm();
  }


  @Override
  public Object getValueType()
  {
    return value.getValueType();
  }


  @Override
  public Object getValue()
  {
    return value.getValue();
  }


  @Override
  @SuppressWarnings("rawtypes")
  public void setValue(Object value)
  {
    ((TrackingWritableValue) this.value).setValue(value);
  }


  @Override
  public boolean isStale()
  {
    return value.isStale();
  }


  @Override
  public void dispose()
  {
    value.dispose();
  }


  @Override
  public boolean isDisposed()
  {
    return value.isDisposed();
  }


  @Override
  public void addChangeListener(IChangeListener listener)
  {
    value.addChangeListener(listener);
  }


  @Override
  public void removeChangeListener(IChangeListener listener)
  {
    value.removeChangeListener(listener);
  }


  @Override
  public void addValueChangeListener(IValueChangeListener listener)
  {
    value.addValueChangeListener(listener);
  }


  @Override
  public void removeValueChangeListener(IValueChangeListener listener)
  {
    value.removeValueChangeListener(listener);
  }


  @Override
  public void addStaleListener(IStaleListener listener)
  {
    value.addStaleListener(listener);
  }


  @Override
  public void removeStaleListener(IStaleListener listener)
  {
    value.removeStaleListener(listener);
  }


  @Override
  public void addDisposeListener(IDisposeListener listener)
  {
    value.addDisposeListener(listener);
  }


  @Override
  public void removeDisposeListener(IDisposeListener listener)
  {
    value.removeDisposeListener(listener);
  }


  /**
   * Writes the three objects in the fixed order readObject expects; changing the order or count
   * breaks reading of stored instances.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.writeObject(getValueType());
    out.writeObject(getInitialValue());
    out.writeObject(doGetValue());
  }


  @SuppressWarnings("unchecked")
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // The type is read first so the initial value can be checked with cast; a mismatch raises
    // ClassCastException.
    Class<T> correspondingJavaType = (Class<T>) in.readObject();
    T initialValue = correspondingJavaType.cast(in.readObject());
    // The wrapped value must exist before setValue, which forwards to it; init alone leaves the
    // current value equal to the initial one.
    init(correspondingJavaType, initialValue);
    // Restoring the current value afterwards is what lets isModified report an earlier change,
    // e.g. initial false and saved true gives modified true.
    setValue(in.readObject());
  }
}
