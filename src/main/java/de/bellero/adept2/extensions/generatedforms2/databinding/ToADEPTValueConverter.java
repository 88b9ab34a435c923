package de.bellero.adept2.extensions.generatedforms2.databinding;

import de.bellero.adept2.extensions.generatedforms2.model.ADEPTValue;

import java.io.Serializable;

import org.eclipse.core.databinding.conversion.IConverter;
import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;

/**
 * This generic class acts as a converter from a given GUI widget's
 * internal JAVA type to a concrete {@link ADEPTValue}.
 * 
 * @param <T> The corresponding JAVA data type of the {@link ADEPTValue}.
 */
public class ToADEPTValueConverter<T extends Serializable> implements IConverter, IValidator
{
  protected final ADEPTValue<T> encapsulatingType;

  protected final Object fromType;


  protected ToADEPTValueConverter(Object fromType, final ADEPTValue<T> encapsulatingType)
  {
    this.fromType = fromType;
    this.encapsulatingType = encapsulatingType;
  }


  /**
   * Returns null on a parse failure, the same as for a value that parses to null; validate reports
   * the failure instead.
   */
  @Override
  public T convert(Object fromObject)
  {
    T ret = null;
    try
    {
      ret = encapsulatingType.parseValue(fromObject);
    }
    catch (ParseException pe)
    {
      // If an exception was thrown, we report it by returning null.
      // This will also be caught by the validate, so there the
      // error is explained to the user.
    }

    return ret;
  }


  @Override
  public Object getFromType()
  {
    return fromType;
  }


  /**
   * The target type is whatever the wrapped ADEPTValue reports as its value type.
   */
  @Override
  public Object getToType()
  {
    return encapsulatingType.getValueType();
  }


  /**
   * Parses the value again only to obtain a status: OK on success, otherwise the status carried by
   * the ParseException.
   */
  @Override
  public IStatus validate(Object value)
  {
    IStatus ret;

    try
    {
      this.encapsulatingType.parseValue(value);
      ret = ValidationStatus.ok();
    }
    catch (ParseException pe)
    {
      ret = pe.getStatus();
    }

    return ret;
  }
}
