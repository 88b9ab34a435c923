package de.bellero.adept2.extensions.tools.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;

/**
 * This {@link AbstractExecutableComponentCheck} performs checks on an {@link AbstractActivity} of the FileIO
 * component.<br/>
 * <br/>
 * See {@link AbstractExecutableComponentCheck} for more details.
 *
 * @see AbstractExecutableComponentCheck
 * @see AllExecutableComponentChecks
 */
public class FileIOComponentCheck
    extends AbstractExecutableComponentCheck
{
  /**
   * {@link String} identifier of this check.
   */
  public final static String ID = "de.bellero.tools.FileIO#Check";


  /**
   * The configuration and check provider are not used; only the executable component name and this
   * check's ID are passed to the superclass.
   */
  public FileIOComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider)
  {
    super("de.bellero.tools.FileIO", ID, checkProvider);
  }


  /**
   * Registry variant for callers that supply one; the registry is ignored and construction
   * delegates to the two-argument constructor.
   */
  public FileIOComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider,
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
    Collection<? extends Parameter> inParams = activity.getParameters(AccessType.READ);
    Collection<? extends Parameter> outParams = activity.getParameters(AccessType.WRITE);
    
    // used to collect input parameters never used as file URI and hence probably lacking a connector
    Set<Parameter> unusedInputParams = new HashSet<>(inParams);
    
    String msg;
    // Operation names are compared exactly and case-sensitively; any other name is reported as a
    // failure, but the unused-input warnings below are still produced.
    if (activity.getOperationName().equals("readFromFile"))
    {
      // data type of output parameter can either be STRING (with additional "Encoding" parameter) or USERDEFINED
      for (Parameter outParam : outParams)
      {
        // Every output of readFromFile needs a file URI; checkFileURI also marks an input
        // referenced through FileURIParameter as used.
        checkFileURI(activity, outParam, AccessType.WRITE, unusedInputParams);
        
        // STRING outputs also get their Encoding checked; USERDEFINED outputs need nothing beyond
        // the file URI.
        if (outParam.getDataType() == AdeptDataType.STRING)
          checkCharset(outParam, AccessType.WRITE);
        else if (outParam.getDataType() != AdeptDataType.USERDEFINED)
        {
          msg = "Can't read files into output parameter '%s' because it has data type %s (only URI and USERDEFINED are supported)!";
          msg = String.format(msg, outParam.getName(), outParam.getDataType());
          addReportEntry(ResultType.FAILURE, msg);
        }
      }
    }
    else if (activity.getOperationName().equals("writeToFile"))
    {
      // URI inputs are not checked themselves here; they only leave unusedInputParams when some
      // parameter names them in FileURIParameter, otherwise they are warned about.
      for (Parameter inParam : inParams)
      {
        // data type of input parameter to write into a file must be STRING (using attribute Encoding), USERDEFINED or URI
        if (inParam.getDataType() == AdeptDataType.STRING)
        {
          // check both the file URI and the charset of a STRING parameter
          checkFileURI(activity, inParam, AccessType.READ, unusedInputParams);
          checkCharset(inParam, AccessType.READ); 
          
          unusedInputParams.remove(inParam);
        }
        else if (inParam.getDataType() == AdeptDataType.USERDEFINED)
        {
          // USERDEFINED parameters only need their file URI to be checked
          checkFileURI(activity, inParam, AccessType.READ, unusedInputParams);
          unusedInputParams.remove(inParam);
        }
        else if (inParam.getDataType() != AdeptDataType.URI)
        {
          msg = "Can't write output parameter '%s' to file because it has data type %s (only URI and USERDEFINED are supported)!";
          msg = String.format(msg, inParam.getName(), inParam.getDataType());
          addReportEntry(ResultType.FAILURE, msg);
        }
      }
    }
    else
    {
      // the FileIO ExecutableComponent doesn't support further operations
      msg = "An operation '%s' is not supported by the activity type '%s'!";
      msg = String.format(msg, activity.getOperationName(), getExecutableComponentName());
      addReportEntry(ResultType.FAILURE, msg);
    }
    
    // check if there are remaining read-parameters that are never used
    for (Parameter unusedInParam : unusedInputParams)
    {
      // Unused inputs are warnings, not failures; the set is a HashSet, so the order of these
      // entries is not stable.
      msg = "The input parameter '%s' is never used!";
      msg = String.format(msg, unusedInParam.getName());
      addReportEntry(ResultType.WARNING, msg);
    }
  }


  /**
   * Check if either the atcField "FileURI" or "FileURIParameter" is specified in the {@link ActivityConfiguration} of the given {@link Parameter}. In the first case, it is also checked whether we can
   * construct a {@link File} out of the specified URI. For the latter case, the existence and type of the referenced {@link Parameter} is checked.
   *
   * @param param
   *                 The {@link Parameter} to check for its file URI specification.
   * @param accessType
   *                 How the data for <code>param</code> is accessed; used for more detailed error messages.
   */
  private void checkFileURI(AbstractActivity activity, Parameter param, AccessType accessType,
                            Set<Parameter> unusedInputParams)
  {
    // Exactly one of FileURI and FileURIParameter must be set; neither or both is a failure.
    ActivityConfiguration conf = param.getConfiguration();
    if (isConfEntrySet(conf, "FileURI"))
    {
      if (checkConfValueAvailable(conf, "FileURI", accessType, param))
      {
        try
        {
          URI fileURI = new URI(conf.getString("FileURI"));
          new File(fileURI);
        }
        catch (URISyntaxException e)
        {
          String temp = accessType == AccessType.READ ? "input" : "output";
          String msg = "The specified URI for %s parameter '%s' doesn't seem to be a valid URI!";
          msg = String.format(msg, temp, param.getName());
          addReportEntry(ResultType.FAILURE, msg);
        }
        catch (IllegalArgumentException e)
        {
          String temp = accessType == AccessType.READ ? "input" : "output";
          String msg = "The specified URI for %s parameter '%s' doesn't seem to be a valid file URI!";
          msg = String.format(msg, temp, param.getName());
          addReportEntry(ResultType.FAILURE, msg);
        }
        
        // don't allow to specify both, the file URI and an input attribute for it
        if (isConfEntrySet(conf, "FileURIParameter"))
        {
          String temp = accessType == AccessType.READ ? "input" : "output";
          String msg = "Only one of %s and %s may be specified for %s parameter '%s'!";
          msg = String.format(msg,
                              "FileURI",
                              "FileURIParameter",
                              temp,
                              param.getName());
          addReportEntry(ResultType.FAILURE, msg);
        }
      }
    }
    else if (!isConfEntrySet(conf, "FileURIParameter"))
    {
      String temp = accessType == AccessType.READ ? "input" : "output";
      String msg = "Either %s or %s must be specified for the %s parameter '%s'!";
      msg = String.format(msg,
                          "FileURI",
                          "FileURIParameter",
                          temp,
                          param.getName());
      addReportEntry(ResultType.FAILURE, msg);
    }
    else
    {
      if (checkConfValueAvailable(conf, "FileURIParameter",
                                        accessType, param))
      {
        String fileURIParamName = conf.getString("FileURIParameter");
        
        // The referenced parameter is looked up among READ parameters only, so an output parameter
        // with that name counts as nonexistent.
        Parameter fileURIParam = activity.getParameter(fileURIParamName, AccessType.READ);
        if (fileURIParam == null)
        {
          String temp = accessType == AccessType.READ ? "input" : "output";
          String msg = "The input parameter '%s' - referenced by %s parameter '%s' to supply a file URI - does not exist!";
          msg = String.format(msg, fileURIParamName, temp, param.getName());
          addReportEntry(ResultType.FAILURE, msg);
        }
        else if (fileURIParam.getDataType() != AdeptDataType.URI)
        {
          String temp = accessType == AccessType.READ ? "input" : "output";
          String msg = "The input parameter '%s' - referenced by %s parameter '%s' to supply a file URI - does not have the required data type URI!";
          msg = String.format(msg, fileURIParamName, temp, param.getName());
          addReportEntry(ResultType.FAILURE, msg);
          
          // mark as used to prevent visiting it again and reporting it as an unused parameter 
          unusedInputParams.remove(fileURIParam);
        }
        else
        {
          // don't report it as unused since it is used as a file URI 
          unusedInputParams.remove(fileURIParam);
        }
      }
    }
  }


  /**
   * Check if the {@link Parameter} with the given name is supplied with a {@link Charset} and, in that case, if it is a known and supported {@link Charset}.
   *
   * @param param
   *                 The {@link Parameter} to check for a supported {@link Charset}.
   * @param accessType
   *                 If the parameter is being read or written to; used for more readable error messages.
   */
  private void checkCharset(Parameter param, AccessType accessType)
    throws ApplicationEnvironmentException
  {
    // Encoding is optional; when no value is available nothing is reported.
    ActivityConfiguration conf = param.getConfiguration();
    if (checkConfValueAvailable(conf, "Encoding"))
    {
      String encoding = conf.getString("Encoding");
      
      try
      {
        // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException, both
        // IllegalArgumentException subclasses, so the single catch covers them; an unknown
        // encoding is only a warning.
        Charset.forName(encoding);
      }
      catch (IllegalArgumentException e)
      {
        String temp = accessType == AccessType.READ ? "input" : "output";
        String msg = "The STRING %s parameter '%s' has an unsupported/unknown encoding assigned to it!";
        msg = String.format(msg, temp, param.getName());
        addReportEntry(ResultType.WARNING, msg);
      }
    }
  }

}
