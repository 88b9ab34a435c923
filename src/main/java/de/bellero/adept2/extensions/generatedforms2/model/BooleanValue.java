/*
 * Boolean form value whose parser accepts Boolean, BooleanValue and a few textual spellings, and
 * whose default replacement for null is FALSE.
 */
package de.bellero.adept2.extensions.generatedforms2.model;

import de.bellero.adept2.extensions.generatedforms2.databinding.ParseException;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.util.logging.Logger;

import org.eclipse.core.databinding.validation.ValidationStatus;

public class BooleanValue extends ADEPTValue<Boolean>
{
  private static final long serialVersionUID = 5417116452461701646L;


  public BooleanValue(Boolean initialValue, boolean isNull, boolean nullAllowed, Logger logger)
  {
    super(Boolean.class, ProcessConstants.AdeptDataType.BOOLEAN, initialValue, isNull, nullAllowed, logger);

    // When isNull is true the message leaves out the initial value.
    logger.finer(String.format("Created Boolean value: %snull, %s", isNull ? "" : "not ", isNull ? "" : initialValue));
  }


  @Override
  protected Boolean getDefaultNullValue()
  {
    return Boolean.FALSE;
  }


  @Override
  public Boolean parseValue(Object value) throws ParseException
  {
    logger.finest(String.format("Trying to parse Boolean value %s.", value));

    Boolean ret;

    // null passes through unchanged, so parsing null succeeds and yields null.
    if (value == null || value instanceof Boolean)
    {
      ret = (Boolean) value;
    }
    else if (value instanceof String)
    {
      String stringValue = (String) value;

      // Words match case-insensitively but digits exactly: 'YES' gives TRUE, '0' gives FALSE,
      // while ' true' with a space or '2' fails with an ERROR status.
      if (stringValue.equalsIgnoreCase("true") || stringValue.equalsIgnoreCase("yes") ||
          stringValue.equalsIgnoreCase("on") || stringValue.equals("1"))
      {
        ret = Boolean.TRUE;
      }
      else if (stringValue.equalsIgnoreCase("false") || stringValue.equalsIgnoreCase("no") ||
               stringValue.equalsIgnoreCase("off") || stringValue.equals("0"))
      {
        ret = Boolean.FALSE;
      }
      else
      {
        String message = String.format("\'%1$s\' can not be uniquely converted to a boolean value.", stringValue);
        throw new ParseException(ValidationStatus.error(message));
      }
    }
    else if (value instanceof BooleanValue)
    {
      // Takes the other value's current value, which may be null.
      ret = ((BooleanValue) value).doGetValue();
    }
    else
    {
      String message = String.format("Cannot convert from '%1$s' to 'Boolean'.", value.getClass().getSimpleName());
      // Unsupported types give a CANCEL status, unlike the ERROR status for an unrecognised
      // string.
      throw new ParseException(ValidationStatus.cancel(message));
    }

    logger.finer(String.format("Successfully parsed Boolean value %s to %s.", value, ret));

    return ret;
  }


  @Override
  public Class<?>[] getSupportedSourceTypes()
  {
    // Lists the same types the parser branches on; ADEPTValueUpdateStrategy only creates a
    // converter for source types found here.
    Class<?>[] ret = { Boolean.class, String.class, BooleanValue.class };
    return ret;
  }
}
