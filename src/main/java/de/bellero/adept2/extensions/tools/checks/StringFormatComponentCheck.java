package de.bellero.adept2.extensions.tools.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.extensions.tools.environments.AbstractStringFormatComponent;
import de.bellero.adept2.extensions.tools.environments.AbstractStringFormatComponent.FormatException;
import de.bellero.adept2.extensions.tools.environments.AbstractStringFormatComponent.FormatStyle;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LocaleTools;

import java.util.Collection;
import java.util.Locale;

import org.apache.commons.configuration2.Configuration;

/**
 * An {@link AbstractExecutableComponentCheck} for the {@link StringFormatComponent}.
 * <br/><br/>
 * This check checks for the correct specification of the locale for formatting and optionally a <code>FormatStyle</code> parameter.
 * <br/>
 * It also checks whether a format string is available for each output parameter and, if possible, whether it can be formatted.
 */
public class StringFormatComponentCheck
  extends AbstractStringFormatComponentCheck
{
  public final static String ID = "de.bellero.tools.StringFormat#Check";


  public StringFormatComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider)
  {
    super(checkProvider, "de.bellero.tools.StringFormat", ID);
  }
  
  
  public StringFormatComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider,
                                    Registry registry)
  {
    this(configuration, checkProvider);
  }


  /**
   * @see AbstractExecutableComponentCheck#performCheckSpi(AbstractActivity)
   */
  @Override
  protected void performCheckSpi(AbstractActivity activity)
  {
    ActivityConfiguration conf = activity.getConfiguration();
    
    String msg;
    // An unparsable locale is only a warning, since a default locale is used instead.
    if (checkConfValueAvailable(conf, "FormatLocale"))
    {
      String localeString = conf.getString("FormatLocale");
      Locale locale = LocaleTools.parseLocaleString(localeString);
      if (locale == null)
      {
        msg = "The specified locale '%s' doesn't appear to be valid! A default locale will be used instead.";
        msg = String.format(msg, localeString);
        addReportEntry(ResultType.WARNING, msg);
      }
    }
    
    
    FormatStyle formatStyle = null;
    
    // FormatStyle is optional; an unrecognised token is a failure and leaves formatStyle null, so
    // the test formatting below is skipped.
    if (checkConfEntrySet(conf, "FormatStyle") &&
        checkConfValueAvailable(conf, "FormatStyle"))
    {
      String formatStyleString = conf.getString("FormatStyle");
      formatStyle = FormatStyle.fromToken(formatStyleString);
      
      if (formatStyle == null)
      {
        msg = "The specified format style '%s' is not recognised!";
        msg = String.format(msg, formatStyleString);
        addReportEntry(ResultType.FAILURE, msg);
      }
    }
    
    // The style, possibly null, is passed on to the superclass checks before the per-output
    // checks.
    performCheck(activity, formatStyle);
    

    Collection<? extends Parameter> outParams = activity.getParameters(AccessType.WRITE);
    for (Parameter outParam : outParams)
    {
      // only check data type, not presence or name!
      if (checkParameter(outParam, AccessType.WRITE,
                         AdeptDataType.STRING, AdeptDataType.USERDEFINED))
      {
        // check if there is an input parameter with same name as output
        Parameter inParam = activity.getParameter(outParam.getName(), AccessType.READ);
        // An input with the output's name supplies the format string and takes precedence: if it
        // is STRING, the configured FormatString is not examined; with another type it falls
        // through to the FormatString checks.
        if (inParam != null)
        {
          // check data type of the input parameter providing the format string
          if (checkParameter(activity, inParam.getName(), AccessType.READ, true, false, AdeptDataType.STRING))
            continue;
        }
        
        String atpcFormatString = outParam.getConfiguration().getString("FormatString");
        if (atpcFormatString != null)
        {
          // Test formatting needs a known style; without one only the presence of the format
          // string is checked.
          if (formatStyle != null)
          {
            // we have a format string in the activity configuration and a format style specified as ATC parameter
            
            // so test if we can generate a string from the input parameters using the format string
            
            Object testFormatArguments[] = getTestFormatArguments(activity.getParameters(AccessType.READ));
            
            try
            {
              // Formats with the default locale, not FormatLocale, and with generated test
              // arguments rather than real values, so it only proves the format string and
              // argument types fit.
              AbstractStringFormatComponent.format(formatStyle, atpcFormatString, Locale.getDefault(), testFormatArguments);
            }
            catch (FormatException e)
            {
              msg = "The format string of output parameter '%s' provided in its activity configuration can't be successfully formatted! Check the format string and the format arguments.";
              msg = String.format(msg, outParam.getName());
              addReportEntry(ResultType.FAILURE, msg);
            }
          }
        }
        else
        {
          // no input parameter present and no ATC parameter specified, no format string available!
          
          msg = "No format string has been specified for the output parameter '%s', neither through an input parameter with the same name nor in the output parameter's"
              + "activity configuration!";
          msg = String.format(msg, outParam.getName());
          addReportEntry(ResultType.FAILURE, msg);
        }
      }
    }
  }
}
