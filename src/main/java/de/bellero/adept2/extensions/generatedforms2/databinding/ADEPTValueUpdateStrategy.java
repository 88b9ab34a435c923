package de.bellero.adept2.extensions.generatedforms2.databinding;

import de.bellero.adept2.extensions.generatedforms2.model.ADEPTValue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.conversion.IConverter;
import org.eclipse.core.databinding.validation.IValidator;

/**
 * This is a straight-forward implementation of an update strategy for binding GUI widgets to
 * {@link ADEPTValue}s.
 * 
 * @param <T>
 *          The corresponding JAVA data type of the {@link ADEPTValue}.
 */
public class ADEPTValueUpdateStrategy<T extends Serializable> extends UpdateValueStrategy
{
  /**
   * The ADEPTValue whose parseValue and supported source types back every converter created here.
   */
  protected final ADEPTValue<T> encapsulatingType;

  /**
   * One converter per source type, created on first demand; the same object also serves as the
   * validator for that source type.
   */
  protected final Map<Object, ToADEPTValueConverter<T>> converters;


  /**
   * Default CTOR. Creates a strategy which uses all supported source types
   * defined by the {@link ADEPTValue} <code>encapsulatingType</code> and the
   * default update policy.
   *
   * @param encapsulatingType
   *          The wrapper for the JAVA type which is the corresponding type
   *          for the model attribute which should be tracked and updated
   *          from and to the GUI widget.
   */
  public ADEPTValueUpdateStrategy(ADEPTValue<T> encapsulatingType)
  {
    this.encapsulatingType = encapsulatingType;
    this.converters = new HashMap<Object, ToADEPTValueConverter<T>>();
  }


  /**
   * Creates a strategy which uses all supported source types
   * defined by the {@link ADEPTValue} <code>encapsulatingType</code>.
   *
   * @param encapsulatingType
   *          The wrapper for the JAVA type which is the corresponding type
   *          for the model attribute which should be tracked and updated
   *          from and to the GUI widget.
   * @param updatePolicy
   *          The strategies update policy {@link UpdateStrategy}.
   */
  public ADEPTValueUpdateStrategy(ADEPTValue<T> encapsulatingType, int updatePolicy)
  {
    super(updatePolicy);
    this.encapsulatingType = encapsulatingType;
    this.converters = new HashMap<Object, ToADEPTValueConverter<T>>();
  }


  /**
   * Falls back to an ADEPTValue converter only when the superclass offers none or only its default
   * converter, and only for a source type listed by getSupportedSourceTypes. The list is matched
   * by equality.
   */
  @Override
  @SuppressWarnings("unchecked")
  protected IConverter createConverter(Object fromType, Object toType)
  {
    IConverter ret = super.createConverter(fromType, toType);

    // The super implementation returns a useless dummy in case of no
    // type converter available, but I cannot check differently
    if (ret == null ||
        "org.eclipse.core.databinding.UpdateStrategy$DefaultConverter".equals(ret.getClass().getName()))
    {
      // If not provided by the super implementation, try to create the converter
      if (Arrays.asList(encapsulatingType.getSupportedSourceTypes()).contains(fromType))
      {
        // Reuse the cached instance so converter and validator for a source type are the same
        // object. Only the source type is the key; the target type is ignored.
        if (!converters.containsKey(fromType))
        {
          converters.put(fromType, new ToADEPTValueConverter<T>(fromType, encapsulatingType));
        }
        ret = converters.get(fromType);
      }
    }

    return ret;
  }


  @Override
  protected IValidator createValidator(Object fromType, Object toType)
  {
    IValidator ret;
    // Finds the ADEPTValue converter only if createConverter already ran for this source type;
    // otherwise the superclass validator applies.
    if (converters.containsKey(fromType))
    {
      ret = converters.get(fromType);
    }
    else
    {
      ret = super.createValidator(fromType, toType);
    }
    return ret;
  }
}
