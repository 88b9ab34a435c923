/*
 * Abstract base for a typed, serialisable form value that also tracks whether it is null and
 * whether null is permitted. init wires three data bindings in the value's realm: the value and
 * its null flag mirror each other, and two validate-only bindings check the flag and the value
 * against nullAllowed, keeping their Binding objects for callers. Subclasses supply parsing, the
 * accepted source types and a default used when a null must be replaced. Serialisation stores only
 * the data type and the two flags, then init rebuilds the flags and bindings.
 */
package de.bellero.adept2.extensions.generatedforms2.model;

import de.bellero.adept2.extensions.generatedforms2.databinding.ParseException;
import de.bellero.adept2.extensions.generatedforms2.databinding.SerialisableTrackingWritableValue;
import de.bellero.adept2.extensions.generatedforms2.databinding.TrackingWritableValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.LoggerTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Logger;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.conversion.Converter;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;

public abstract class ADEPTValue<T extends Serializable> extends SerialisableTrackingWritableValue<T>
{
  private static final long serialVersionUID = -2941511537743451895L;

  protected ProcessConstants.AdeptDataType adeptDataType;

  /**
   * Model side of the value/null binding: setting it to true clears the value, and a value change
   * recomputes it.
   */
  protected transient TrackingWritableValue<Boolean> isNull;

  /**
   * Only read by the validators and PropagateNullToValue; no binding writes to it, since every
   * binding has it as model with a non-writing policy.
   */
  protected transient TrackingWritableValue<Boolean> nullAllowed;

  /**
   * A collection of the binding status objects returned when hooking up
   * the internal rules to assure consistency between the GUI elements and
   * this class's internal value and the null consistency
   *
   * @see {@link DataBindingContext#bindValue(IObservableValue, IObservableValue, UpdateValueStrategy, UpdateValueStrategy)}
   */
  protected transient Collection<Binding> nullConsistencyStatus;

  /**
   * Transient, so readObject recreates it.
   */
  protected transient Logger logger;


  /**
   * Converts a value to its null flag for the bindings, using isNull(T).
   */
  protected class PropagateValueToNull extends Converter
  {
    public PropagateValueToNull()
    {
      super(ADEPTValue.this.getValueType(), Boolean.class);
    }


    @SuppressWarnings("unchecked")
    @Override
    public Boolean convert(Object fromObject)
    {
      return isNull((T) fromObject);
    }
  }


  protected ADEPTValue(Class<T> correspondingJavaType, ProcessConstants.AdeptDataType adeptDataType, T initialValue,
                       boolean isNull, boolean nullAllowed, Logger logger)
  {
    super(correspondingJavaType, initialValue);

    this.logger = logger;

    // Runs after the superclass constructor, so getValueType and getRealm already see the wrapped
    // value.
    init(adeptDataType, isNull, nullAllowed);
  }


  protected void init(ProcessConstants.AdeptDataType adeptDataType, boolean isNull, boolean nullAllowed)
  {
    this.adeptDataType = adeptDataType;

    this.isNull = new TrackingWritableValue<Boolean>(isNull, Boolean.class);
    this.nullAllowed = new TrackingWritableValue<Boolean>(nullAllowed, Boolean.class);
    this.nullConsistencyStatus = new HashSet<Binding>(2);

    final UpdateValueStrategy propagateToNull = new UpdateValueStrategy();
    propagateToNull.setConverter(new PropagateValueToNull());

    final UpdateValueStrategy propagateToValue = new UpdateValueStrategy();
    propagateToValue.setConverter(new PropagateNullToValue());

    // POLICY_CONVERT converts and validates but never writes to the model, so this strategy only
    // yields a status on the binding.
    final UpdateValueStrategy validateExplicitNullAllowed = new UpdateValueStrategy(UpdateValueStrategy.POLICY_CONVERT);
    validateExplicitNullAllowed.setAfterConvertValidator(new NullConsistency());

    // Same check for the value side: the value is first converted to its null flag, e.g. null
    // becomes true, then validated.
    final UpdateValueStrategy validateImplicitNullAllowed = new UpdateValueStrategy(UpdateValueStrategy.POLICY_CONVERT);
    validateImplicitNullAllowed.setConverter(new PropagateValueToNull());
    validateImplicitNullAllowed.setAfterConvertValidator(new NullConsistency());

    // Mind the realms!
    getRealm().exec(new Runnable()
    {
      @Override
      public void run()
      {
        // Realm.exec runs this at once when the caller is in the realm and asynchronously
        // otherwise, so the bindings may not exist yet when init returns. The context itself is
        // not stored.
        final DataBindingContext context = new DataBindingContext();

        // Value and null state observables
        context.bindValue(ADEPTValue.this, ADEPTValue.this.isNull, propagateToNull, propagateToValue);

        // NullAllowed vs null state consistency check
        nullConsistencyStatus.add(context.bindValue(ADEPTValue.this.isNull, ADEPTValue.this.nullAllowed,
                                                    validateExplicitNullAllowed,
                                                    new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER)));

        // NullAllowed vs value consistency check
        nullConsistencyStatus.add(context.bindValue(ADEPTValue.this, ADEPTValue.this.nullAllowed,
                                                    validateImplicitNullAllowed,
                                                    new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER)));
      }
    });
  }


  protected class PropagateNullToValue extends Converter
  {
    public PropagateNullToValue()
    {
      super(Boolean.class, ADEPTValue.this.getValueType());
    }


    @Override
    public Object convert(Object fromObject)
    {
      Object ret;

      // A true flag yields null; otherwise the current value is kept, falling back to the initial
      // value and then, only if null is allowed, to the subclass default. E.g. flag false, value
      // and initial null, nullAllowed true: a BooleanValue becomes FALSE.
      if (fromObject instanceof Boolean && (Boolean) fromObject)
      {
        ret = null;
      }
      else
      {
        ret = ADEPTValue.this.getValue();

        if (ret == null)
        {
          ret = ADEPTValue.this.getInitialValue();
        }

        // Neither the model nor the initial value is set, but null values
        // are allowed, so get the default value
        if (ret == null && (Boolean) nullAllowed.getValue())
        {
          ret = getDefaultNullValue();
        }
      }

      return ret;
    }
  }


  protected class NullConsistency implements IValidator
  {
    public NullConsistency()
    {
    }


    @Override
    public IStatus validate(Object value)
    {
      IStatus ret;

      if (value instanceof Boolean)
      {
        // Passes when null is allowed or the flag is false; only a true flag with nullAllowed
        // false is an error.
        if ((Boolean) nullAllowed.getValue() || !(Boolean) value)
        {
          ret = ValidationStatus.ok();
        }
        else
        {
          ret = ValidationStatus.error("A mandatory parameter must not be Null!");
        }
      }
      else
      {
        // Reached when the input is not a Boolean, including null.
        ret = ValidationStatus.error("Implementation Error! The data-binding seems to be wrong!");
      }

      return ret;
    }
  }


  public ProcessConstants.AdeptDataType getAdeptDataType()
  {
    return adeptDataType;
  }


  public WritableValue getNullObservable()
  {
    return isNull;
  }


  public Collection<Binding> getNullConsistencyStatus()
  {
    return nullConsistencyStatus;
  }


  protected boolean isNull(T value)
  {
    // Only a null reference counts as null here.
    if (value == null)
    {
      return true;
    }

    return false;
  }


  protected abstract T getDefaultNullValue();


  @Override
  @SuppressWarnings("unchecked")
  public T doGetValue()
  {
    return (T) super.doGetValue();
  }


  public abstract T parseValue(Object value) throws ParseException;


  public abstract Class<?>[] getSupportedSourceTypes();


  @Override
  public boolean equals(Object other)
  {
    // Adds the data type and both flag observables, compared by TrackingWritableValue.equals, to
    // the superclass comparison.
    boolean ret = super.equals(other);

    if (ret)
    {
      ADEPTValue<?> otherValue = (ADEPTValue<?>) other;

      ret = ret && adeptDataType.equals(otherValue.adeptDataType);
      ret = ret && isNull.equals(otherValue.isNull);
      ret = ret && nullAllowed.equals(otherValue.nullAllowed);
    }

    return ret;
  }


  @Override
  public int hashCode()
  {
    int ret = super.hashCode() ^ adeptDataType.hashCode() ^ isNull.hashCode() ^ nullAllowed.hashCode();

    return ret;
  }


  private void writeObject(ObjectOutputStream out) throws IOException
  {
    // Only adeptDataType goes through the field mechanism; the flags follow as two raw booleans,
    // isNull first, and readObject must read them in that order.
    ObjectOutputStream.PutField fields = out.putFields();
    fields.put("adeptDataType", adeptDataType);
    out.writeFields();

    out.writeBoolean((Boolean) isNull.doGetValue());
    out.writeBoolean((Boolean) nullAllowed.doGetValue());
  }


  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    ObjectInputStream.GetField fields = in.readFields();
    // Falls back to USERDEFINED when the stream has no adeptDataType field.
    final ProcessConstants.AdeptDataType adeptDataType =
      (ProcessConstants.AdeptDataType) fields.get(
        "adeptDataType",
        ProcessConstants.AdeptDataType.USERDEFINED);

    boolean isNull = in.readBoolean();

    boolean nullAllowed = in.readBoolean();

    this.logger = LoggerTools.getLogger(this);

    // Java reads superclass data first, so the wrapped value and its realm already exist when init
    // rebuilds the flags and bindings.
    init(adeptDataType, isNull, nullAllowed);
  }
}
