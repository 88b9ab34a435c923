/*
 * Validates an activity bound to the HTTP executable component and adds FAILURE entries to the
 * inherited report. A configured URL must parse, a configured Attempts must be at least one, and
 * the operation must be Get or Post. Every input parameter must be STRING, and a present response
 * output must be STRING or USERDEFINED. The checks run one after another without returning early,
 * so one activity can collect several entries.
 */
package de.bellero.adept2.extensions.tools.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.configuration2.Configuration;

public class HTTPComponentCheck
  extends AbstractExecutableComponentCheck
{
  public final static String ID = "de.bellero.tools.net.HTTP#Check";
  
  public HTTPComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider)
  {
    super("de.bellero.tools.net.HTTP", ID, checkProvider);
  }
  
  /**
   * The registry is only accepted to match the other constructor shape. Neither it nor the
   * configuration reaches the superclass.
   */
  public HTTPComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider,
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

    // check whether the URL input parameter (if specified) has the correct type and whether the URL (if specified) is correct aswell
    if (checkDualStringInputParameter(activity, "URL") &&
        conf.getString("URL") != null)
    {
      try
      {
        String urlString = activity.getConfiguration().getString("URL");

        // The URL object is built only to provoke MalformedURLException and is then discarded. For
        // example, a string without a protocol such as "example/path" is reported.
        new URL(urlString);
      }
      catch (MalformedURLException e)
      {
        String msg = "The specified URL isn't a valid URL!";
        addReportEntry(ResultType.FAILURE, msg);
      }
    }

    // if value of Attempts is available, check it for validity
    if (checkConfValueAvailable(conf, "Attempts", AdeptDataType.INTEGER))
    {
      // Zero or any negative count, for example -3, is rejected. One is the smallest accepted
      // number of attempts.
      long attempts = conf.getInteger("Attempts");

      if (attempts < 1)
      {
        String msg = "The number of attempts must be positive!";
        addReportEntry(ResultType.FAILURE, msg);
      }
    }

    String opName = activity.getOperationName();
    // The names are compared case-sensitively with equals. Get and Post hit the empty branch,
    // while any other name, for example "GET", falls through to the failure report.
    if (opName.equals("Get") ||
        opName.equals("Post"));
    else
    {
      String msg = new StringBuilder("Unknown operation encountered: ").append(activity.getOperationName()).toString();
      addReportEntry(ResultType.FAILURE, msg);
    }

    // all input parameters must be of type STRING
    for (Parameter inParam : activity.getParameters(AccessType.READ))
    {
      // Applies to every read parameter whatever its name, so each non-STRING input produces its
      // own entry.
      if (inParam.getDataType() != AdeptDataType.STRING)
      {
        String msg = "The input parameter '%s' must have the data type %s!";
        msg = String.format(msg, inParam.getName(), AdeptDataType.STRING);
        addReportEntry(ResultType.FAILURE, msg);
      }
    }

    // The response output is only type-checked when checkParameterPresent returns true.
    if (checkParameterPresent(activity, "response", AccessType.WRITE))
    {
      Parameter responseParam = activity.getParameter("response", AccessType.WRITE);

      if (responseParam.getDataType() != AdeptDataType.STRING &&
          responseParam.getDataType() != AdeptDataType.USERDEFINED)
      {
        String msg = "The output parameter '%s' must either have the data type %s or %s!";
        msg = String.format(msg, "response", AdeptDataType.USERDEFINED, AdeptDataType.STRING);
        addReportEntry(ResultType.FAILURE, msg);
      }
    }
  }
}
