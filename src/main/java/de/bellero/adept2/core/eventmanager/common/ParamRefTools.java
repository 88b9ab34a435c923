/*
 * Resolves the parameter references inside a configuration string against an activity's input
 * data. The replacer locates each reference in turn; the value is read from the data context by
 * the reference's declared data type, turned into text and substituted. Lookup failures are
 * rethrown as ConfigurationException naming the parameter, so the caller sees one checked
 * exception type for bad configurations.
 */
package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefReplacer;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.InputDataContext;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Tools for handling parametrisations of activity context event sources.
 */
public class ParamRefTools {
  /**
   * Replaces the parameter refs contained in the raw string for the event source within the given data context. Replacement is only supported for
   * input parameters of atomic types.
   *
   * @param rawString
   *          the string containing all parameter refs
   * @param dataContext
   *          the data context
   *
   * @return a new string with all parameter refs replaced by actual values
   *
   * @throws ConfigurationException
   *           if there is an error in the parametrization of activity context event sources
   */
  public static String replaceParams(String rawString, InputDataContext dataContext) throws ConfigurationException {
    ParameterRefReplacer replacer = ParameterRefTools.getReplacer(rawString, null);
    // Loops until the replacer finds no further reference, so a string without references is
    // returned unchanged by the final getProcessedString call.
    while (replacer.findNext()) {
      ParameterRef ref = replacer.getParameterRef();
      try {

        String value;
        // The null check comes before the type switch, so the typed retrievals never see a null
        // value; for example, a null INTEGER parameter becomes the literal text null.
        if (dataContext.isNull(ref.getName()))
          value = "null";
        else
          switch (ref.getDataType()) {
            case INTEGER: {
              long i = dataContext.retrieveIntegerParameterValue(ref.getName());
              value = Long.toString(i);
              break;
            }
            case FLOAT:
              double f = dataContext.retrieveFloatParameterValue(ref.getName());
              value = Double.toString(f);
              break;
            case STRING:
              value = dataContext.retrieveStringParameterValue(ref.getName());
              break;
            case BOOLEAN:
              boolean b = dataContext.retrieveBooleanParameterValue(ref.getName());
              value = Boolean.toString(b);
              break;
            case DATE:
              Date d = dataContext.retrieveDateParameterValue(ref.getName());
              // The date is wrapped in a Timestamp carrying the same millisecond value before
              // JDBCTools formats it.
              Timestamp t = new Timestamp(d.getTime());
              value = JDBCTools.toString(t);
              break;
            case URI:
              URI u = dataContext.retrieveURIParameterValue(ref.getName());
              value = u.toString();
              break;
            // User-defined types cannot be rendered as text here. The message quotes the string as
            // processed up to this point.
            case USERDEFINED: {
              String msg = "A user defined data type is not supported for parameterised attribute value for the event source. Therefore the parameter '%s' cannot be used in the attribute value '%s'.";
              msg = String.format(msg, ref.getName(), replacer.getProcessedString());
              throw new ApplicationEnvironmentException(msg, -401001L);
            }
            // Reached only for data types that none of the cases above handle.
            default: {
              String msg = String.format("'%s' not supported/implemented", ref.getDataType());
              throw new AssertionError(msg);
            }
          }
        // Substitutes the computed text for the reference currently found, before the next
        // findNext call.
        replacer.replaceWith(value);
      } catch (NoSuchParameterException nspe) {
        String msg = "There is a reference to an input parameter '%s' (%s) in the the attribute value but the activity has no corresponding input parameter. Please check the statement in the configuration and/or the data context of the activity.";
        msg = String.format(msg, ref.getName(), ref.getDataType());
        throw new ConfigurationException(msg, nspe);
      } catch (InvalidDataTypeException idte) {
        String msg = "There is a reference to the input parameter '%s' of type '%s' in the attribute value but in the activity the input parameter is of type '%s'. Please check the statement in the configuration and/or the data context of the activity.";
        msg = String.format(msg, ref.getName(), ref.getDataType(), idte.getExpectedDataType());
        throw new ConfigurationException(msg, idte);
      }
    }
    return replacer.getProcessedString();
  }
}
