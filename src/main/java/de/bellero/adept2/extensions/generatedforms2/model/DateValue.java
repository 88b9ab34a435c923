/*
 * Date form value stored as milliseconds since the epoch in a Long. The parser turns numbers,
 * formatted strings, Date, Calendar and other DateValue instances into that count, and the default
 * replacement for null is 0.
 */
package de.bellero.adept2.extensions.generatedforms2.model;

import de.bellero.adept2.extensions.generatedforms2.databinding.ParseException;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import org.eclipse.core.databinding.validation.ValidationStatus;

public class DateValue extends ADEPTValue<Long>
{
  private static final long serialVersionUID = -5654605264573488649L;


  public DateValue(Long initialValue, boolean isNull, boolean nullAllowed, Logger logger)
  {
    super(Long.class, ProcessConstants.AdeptDataType.DATE, initialValue, isNull, nullAllowed, logger);

    logger.finer(String.format("Created Date value: %snull, %s", isNull ? "" : "not ", isNull ? "" : initialValue));
  }


  @Override
  protected Long getDefaultNullValue()
  {
    // 0 ms, the epoch, is used when a null value must be replaced and null is allowed.
    return 0l;
  }


  @Override
  public Long parseValue(Object value) throws ParseException
  {
    logger.finest(String.format("Trying to parse Date value %s.", value));

    Long ret;

    // Long is tested before Number so it passes unchanged; other Numbers are truncated, e.g. 1.9
    // gives 1.
    if (value == null || value instanceof Long)
    {
      ret = (Long) value;
    }
    else if (value instanceof Number)
    {
      ret = ((Number) value).longValue();
    }
    else if (value instanceof String)
    {
      try
      {
        // Uses the default locale's date-time format, so the accepted text depends on the running
        // system's locale.
        Date parsedDate = DateFormat.getDateTimeInstance().parse((String) value);
        ret = parsedDate.getTime();
      }
      catch (java.text.ParseException pe)
      {
        // The parser's message and cause are kept in an ERROR status.
        throw new ParseException(ValidationStatus.error(pe.getMessage(), pe));
      }
    }
    else if (value instanceof Date)
    {
      ret = ((Date) value).getTime();
    }
    else if (value instanceof Calendar)
    {
      ret = ((Calendar) value).getTimeInMillis();
    }
    else if (value instanceof DateValue)
    {
      // Copies the other value's current millisecond count, which may be null.
      ret = ((DateValue) value).doGetValue();
    }
    else
    {
      String message = String.format("Cannot convert from '%1$s' to 'Date'.", value.getClass().getSimpleName());
      // Any other type yields a CANCEL status.
      throw new ParseException(ValidationStatus.cancel(message));
    }

    logger.finer(String.format("Successfully parsed Date value %s to %s.", value, ret));

    return ret;
  }


  @Override
  public Class<?>[] getSupportedSourceTypes()
  {
    // Mirrors the types the parser branches on, in the same order.
    Class<?>[] ret = new Class<?>[]
                                  {
                                    Long.class,
                                    Number.class,
                                    String.class,
                                    Date.class,
                                    Calendar.class,
                                    DateValue.class
                                  };

    return ret;
  }
}
