package de.bellero.adept2.core.checks.processmodel.activity;

import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * This class is a helper class for {@link ExecutableComponentCheck} implementations.
 *
 *
 */
public abstract class AbstractExecutableComponentCheck2 implements ExecutableComponentCheck
{

  /** our logger */
  protected final Logger logger;

  private final String ecName;

  private final String checkID;

  /**
   * Per-thread state of the check in progress, so one instance can run checks on several threads
   * at once. Every helper that reads it only works while performCheck is running on the same
   * thread.
   */
  private final ThreadLocal<CheckContext> context = new ThreadLocal<CheckContext>();

  /**
   * Creates a new {@link AbstractExecutableComponentCheck2}.
   *
   * @param ecName
   *        name of the executable component
   * @param checkID
   *        the check ID of the check implementation
   */
  public AbstractExecutableComponentCheck2(String ecName, String checkID)
  {
    this.logger = LoggerTools.getLogger(this);

    this.ecName = ecName;
    this.checkID = checkID;
  }

  /**
   * Returns the check ID of this check.
   *
   * @return the check ID of this check. Must not be <code>null</code>.
   */
  protected String getCheckID()
  {
    return this.checkID;
  }

  /**
   * Returns the execute component name of this check.
   *
   * @return the execute component name of this check. Must not be <code>null</code>.
   */
  protected String getExecutableComponentName()
  {
    return this.ecName;
  }

  /**
   * Marks the specified parameter as 'touched', i.e. only touched parameters will be reported as error, if they are no proper parameters.
   *
   * @param accessType
   *        the access type of the parameter, e.g., input or output your parameter
   * @param parameterName
   *        the name of the parameter to touch, e.g., your parameter id.
   */
  protected void touchParam(AccessType accessType,
                            String parameterName)
  {
    // Only valid during performCheck. The nested maps are created on first use.
    Map<AccessType, Map<String, Set<String>>> allParams = this.context.get().touchedParams;
    Map<String, Set<String>> params = allParams.get(accessType);
    if (params == null)
    {
      params = new HashMap<String, Set<String>>();
      allParams.put(accessType, params);
    }

    // Touching a parameter only registers it with an empty entry set; touching it again changes
    // nothing.
    Set<String> entries = params.get(parameterName);
    if (entries == null)
    {
      entries = new HashSet<String>();
      params.put(parameterName, entries);
    }

    // else: already added
  }

  /**
   * Marks the specified parameter configuration as 'touched', i.e. only touched parameters will be reported as error, if they are no proper parameters.
   *
   * @param accessType
   *        the access type of the parameter, e.g., input or output your configuration
   * @param parameterName
   *        the name of the parameter, e.g., your parameter id.
   * @param entryName
   *        the name of the entry, e.g., your configuration entry id.
   */
  protected void touchParamConf(AccessType accessType,
                                String parameterName,
                                String entryName)
  {
    touchParam(accessType, parameterName);
    // Relies on touchParam having just created both map levels for this access type and parameter.
    this.context.get().touchedParams.get(accessType).get(parameterName).add(entryName);
  }

  /**
   * Marks the specified configuration parameter as 'touched', i.e. only touched parameters will be reported as error, if they are no proper parameters.
   *
   * @param entryName
   *        the name of the entry, e.g., your configuration entry id.
   */
  protected void touchConf(String entryName)
  {
    this.context.get().touchedConf.add(entryName);
  }

  /**
   * Checks of the activity has an input parameter and the IDs match.
   *
   * @param parameterName
   *        the name of the parameter to check, e.g., your parameter id.
   * @return <code>true</code> if the parameter exists, <code>false</code> otherwise.
   * @throws IllegalArgumentException
   *         Thrown if <code>parameterName</code> is <code>null</code>.
   */
  protected boolean hasInputParam(String parameterName)
  {
    return hasParam(AccessType.READ, parameterName, null, null);
  }

  /**
   * Checks of the activity has a specific input parameter by name, type and UDT name.
   *
   * @param parameterName
   *        the name of the parameter to check, e.g., your parameter id.
   * @param dataType
   *        the data type of the parameter to check. If not requested, specified as <code>null</code>.
   * @param udtName
   *        the UDT name of the parameter to check. If not requested, specified as <code>null</code>. Only evaluated if <code>dataType</code> is specified.
   * @return <code>true</code> if the parameter exists, <code>false</code> otherwise.
   * @throws IllegalArgumentException
   *         Thrown if <code>parameterName</code> is <code>null</code>.
   */
  protected boolean hasInputParam(String parameterName, AdeptDataType dataType, String udtName)
  {
    return hasParam(AccessType.READ, parameterName, dataType, udtName);
  }

  /**
   * See {@link #hasListOutputParam(String, AdeptDataType)}.
   */
  protected boolean hasListInputParam(String parameterName, AdeptDataType elementDataType)
  {
    return hasListParam(AccessType.READ, parameterName, elementDataType);
  }

  /**
   * See {@link #hasInputParam(String)}.
   */
  protected boolean hasOutputParam(String parameterName)
  {
    return hasParam(AccessType.WRITE, parameterName, null, null);
  }

  /**
   * See {@link #hasInputParam(String, AdeptDataType, String)}.
   */
  protected boolean hasOutputParam(String parameterName, AdeptDataType dataType, String udtName)
  {
    return hasParam(AccessType.WRITE, parameterName, dataType, udtName);
  }

  /**
   * Checks of the activity has a specific output list by name and the type of the elements contained in the list.
   *
   * @param parameterName
   *        the name of the parameter to check, e.g., your parameter id.
   * @param elementDataType
   *        the type of elements in the list to be checked if requested. The parameter must be of a <code>{@link AdeptDataType#USERDEFINED}</code> type with the UDT name returned by {@link SystemDataConstants#getUdtNameListOfSimpleType(AdeptDataType)}. If specified as <code>null</code>, the UDT name only has to start with 'java.util.List' or 'List'.
   * @return <code>true</code> if the parameter exists, <code>false</code> otherwise.
   * @throws IllegalArgumentException
   *         Thrown if <code>parameterName</code> is <code>null</code>.
   */
  protected boolean hasListOutputParam(String parameterName, AdeptDataType elementDataType)
  {
    return hasListParam(AccessType.WRITE, parameterName, elementDataType);
  }

  /**
   * Checks whether the activity has the parameter and, if a data type is given, whether data type and UDT name match.
   */
  private boolean hasParam(AccessType accessType, String parameterName, AdeptDataType dataType, String udtName)
  {
    ArgChecks.notNull(accessType, "accessType");
    ArgChecks.notNull(parameterName, "parameterName");

    // A missing parameter yields false rather than an exception.
    Parameter param = getActivity().getParameter(parameterName, accessType);
    if (param == null)
    {
      return false;
    }

    if (dataType != null)
    {
      if (param.getDataType() != dataType)
      {
        return false;
      }

      // The UDT name is compared only when a data type is given. A null UDT name accepts any UDT
      // name.
      if (udtName != null)
      {
        if (!udtName.equals(param.getUDTName()))
        {
          return false;
        }
      }
    }

    return true;
  }

  private boolean hasListParam(AccessType accessType, String parameterName, AdeptDataType elementDataType)
  {
    ArgChecks.notNull(parameterName, "parameterName");

    Parameter param = getActivity().getParameter(parameterName, accessType);
    if (param == null)
    {
      return false;
    }

    // Lists are recognised only as user-defined types.
    if (param.getDataType() != AdeptDataType.USERDEFINED)
    {
      return false;
    }

    if (elementDataType == null)
    {
      // A plain prefix test: any UDT name that begins with "java.util.List" or "List" passes,
      // whatever follows.
      if (!param.getUDTName().startsWith("java.util.List") && !param.getUDTName().startsWith("List"))
      {
        return false;
      }
    }
    else
    {
      // With an element type, the UDT name must equal the canonical list name for that type
      // exactly.
      if (!param.getUDTName().equals(SystemDataConstants.getUdtNameListOfSimpleType(elementDataType)))
      {
        return false;
      }
    }

    return true;
  }

  protected boolean hasConf(String entryName)
  {
    ArgChecks.notNull(entryName, "entryName");
    // A null access type selects the activity's own configuration instead of a parameter's.
    return hasConf(null, null, entryName);
  }

  protected boolean hasParamConf(AccessType accessType, String parameterName, String entryName)
  {
    ArgChecks.notNull(accessType, "accessType");
    ArgChecks.notNull(parameterName, "parameterName");
    ArgChecks.notNull(entryName, "entryName");
    return hasConf(accessType, parameterName, entryName);
  }

  private boolean hasConf(AccessType accessType, String parameterName, String entryName)
  {
    ActivityConfiguration conf;

    if (accessType == null)
    {
      conf = getActivity().getConfiguration();
    }
    else
    {
      // The parameter must exist for this access type, since its configuration is read without a
      // null check. Check this first with hasInputParam or hasOutputParam.
      conf = getActivity().getParameter(parameterName, accessType).getConfiguration();
    }

    // A value from any of the three sources counts. Only entries that are found are touched.
    if (conf.fromInputParameter(entryName) != null || conf.fromProcessConfiguration(entryName) != null || conf.getString(entryName) != null)
    {
      // register the used key as touched here
      if (accessType == null)
      {
        touchConf(entryName);
      }
      else
      {
        touchParamConf(accessType, parameterName, entryName);
      }

      return true;
    }

    return false;
  }

  @Override
  public final boolean performCheck(AbstractActivity activity, CheckReport checkReport, URI affectedNode)
  {
    ArgChecks.notNull(activity, "activity");
    ArgChecks.notNull(checkReport, "checkReport");
    ArgChecks.notNull(affectedNode, "affectedNode");

    try
    {
      // A fresh context per call, so the result starts at OK and the touched sets start empty for
      // each activity.
      CheckContext context = new CheckContext(activity, checkReport, affectedNode);
      this.context.set(context);

      doPerformCheck();

      // Only a reported FAILURE fails the check; INFO and WARNING entries still return true.
      return context.result != ResultType.FAILURE;
    }
    finally
    {
      // Cleared even when doPerformCheck throws, so no activity, report or touched entries carry
      // over into a later check on a reused thread.
      this.context.remove();
    }
  }

  /**
   * To be implemented by subclasses.
   */
  protected abstract void doPerformCheck();

  /**
   * Returns the activity being currently checked.
   *
   * @return the activity being currently checked. Never <code>null</code>.
   */
  protected AbstractActivity getActivity()
  {
    return this.context.get().activity;
  }

  /**
   * Checks whether a parameter with a specific name, having a specific type for its list elements exists.
   *
   * @param activity
   *        the activity to be checked.
   * @param parameterName
   *        the parameter to be checked
   * @param elementDataType
   *        the element type to be checked. See {@link #hasOutputList(AbstractActivity, String, AdeptDataType)}.
   * @return <code>true</code> iff a parameter exists with the given name and element type.
   */
  protected boolean hasInputList(AbstractActivity activity, String parameterName, AdeptDataType elementDataType)
  {
    ArgChecks.notNull(parameterName, "parameterName");

    // Uses the activity passed in rather than the thread's context, so this also works outside
    // performCheck.
    Parameter param = activity.getParameter(parameterName, AccessType.READ);
    if (param == null)
    {
      return false;
    }

    if (param.getDataType() != AdeptDataType.USERDEFINED)
    {
      return false;
    }

    if (elementDataType == null)
    {
      if (!param.getUDTName().startsWith("java.util.List") && !param.getUDTName().startsWith("List"))
      {
        return false;
      }
    }
    else
    {
      if (!param.getUDTName().equals(SystemDataConstants.getUdtNameListOfSimpleType(elementDataType)))
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Checks whether a parameter with a specific name, having a specific type for its list elements exists.
   *
   * @param activity
   *        the activity to be checked.
   * @param parameterName
   *        the parameter to be checked
   * @param elementDataType
   *        The type of elements in the list to be checked if requested. The parameter must be of a <code>{@link AdeptDataType#USERDEFINED}</code> type with the UDT name returned by {@link SystemDataConstants#getUdtNameListOfSimpleType(AdeptDataType)}. If specified as <code>null</code>, the UDT name only has to start with 'java.util.List' or 'List'.
   * @return <code>true</code> iff a parameter exists with the given name and element type.
   */
  protected boolean hasOutputList(AbstractActivity activity, String parameterName, AdeptDataType elementDataType)
  {
    ArgChecks.notNull(parameterName, "parameterName");

    // Same rules as hasInputList, applied to the output parameter with this name.
    Parameter param = activity.getParameter(parameterName, AccessType.WRITE);
    if (param == null)
    {
      return false;
    }

    if (param.getDataType() != AdeptDataType.USERDEFINED)
    {
      return false;
    }

    if (elementDataType == null)
    {
      if (!param.getUDTName().startsWith("java.util.List") && !param.getUDTName().startsWith("List"))
      {
        return false;
      }
    }
    else
    {
      if (!param.getUDTName().equals(SystemDataConstants.getUdtNameListOfSimpleType(elementDataType)))
      {
        return false;
      }
    }

    return true;
  }

  private String toText(AccessType accessType)
  {
    // Every access type other than READ is described as "output".
    return accessType == AccessType.READ ? "input" : "output";
  }

  /**
   * the check report for this execution
   */
  protected final CheckReport getCheckReport()
  {
    return this.context.get().checkReport;
  }

  /**
   * the affected node for this execution
   */
  protected final URI getAffectedNode()
  {
    return this.context.get().affectedNode;
  }

  /**
   * Adds a report entry
   */
  protected final void addReportEntry(CheckReport.ResultType resultType,
                                      String msgKey,
                                      LocalisedString... args)
  {
    CheckReport report = getCheckReport();

    Level l;
    if (report != null)
    {
      // The single affected node is wrapped into a one-element array for the report entry.
      LocalisedCheckReport.addLocalisedReportEntry(report, getCheckID(), resultType, ArrayTools.toArray(getAffectedNode()), msgKey, GlobalMessagesLoader.getProvider(), args);

      switch (resultType)
      {
        case INFO:
          l = Level.FINEST;
          break;

        case WARNING:
          l = Level.FINER;
          break;

        case FAILURE:
          l = Level.FINE;
          break;

        default:
          // Other result types are added to the report but not logged.
          l = null;
          break;
      }
    }
    else
    {
      // Without a report the log is the only output, so each result type is logged at a higher
      // level.
      switch (resultType)
      {
        case INFO:
          l = Level.FINE;
          break;

        case WARNING:
          l = Level.INFO;
          break;

        case FAILURE:
          l = Level.WARNING;
          break;

        default:
          l = Level.FINER;
          break;
      }
    }

    if (l != null && this.logger.isLoggable(l))
    {
      // The message is built only when it will be logged, and in Locale.ROOT, independent of any
      // user locale.
      String msg = LocalisedCheckReport.getLocalisedMessage(msgKey, Locale.ROOT, GlobalMessagesLoader.getProvider(), report, args);
      this.logger.log(l, msg);
    }

    // Keeps the highest result type by enum ordinal seen so far; a later, milder entry never
    // lowers it.
    if (this.context.get().result.ordinal() < resultType.ordinal())
    {
      this.context.get().result = resultType;
    }
  }

  /**
   * Checks whether the entry has a value directly, from an input parameter or from the process configuration.
   *
   * @param conf
   *        the configuration to check.
   * @param entryName
   *        the entry to check.
   * @return <code>true</code> if any of these sources provides the entry.
   */
  protected boolean isConfEntrySet(ActivityConfiguration conf, String entryName)
  {
    ArgChecks.notNull(conf, "conf");
    ArgChecks.notNull(entryName, "entryName");

    // Unlike isConfValueAvailable, this also counts values taken from an input parameter or from
    // the process configuration.
    return (conf.getString(entryName) != null) || (conf.fromInputParameter(entryName) != null) || (conf.fromProcessConfiguration(entryName) != null);
  }

  /**
   * Checks whether the entry has a value directly in the configuration.
   */
  private boolean isConfValueAvailable(ActivityConfiguration conf, String entryName)
  {
    ArgChecks.notNull(conf, "conf");
    ArgChecks.notNull(entryName, "entryName");

    // Only a value set directly in the configuration counts here; values from input parameters or
    // the process configuration are ignored.
    if (conf.getString(entryName) != null)
    {
      return true;
    }

    return false;
  }

  private static class CheckContext
  {

    final AbstractActivity activity;

    final CheckReport checkReport;

    final URI affectedNode;

    /**
     * Starts at OK and is only ever raised by addReportEntry.
     */
    ResultType result = ResultType.OK;

    /**
     * Maps each access type to parameter names, and each parameter name to its touched
     * configuration entries. A parameter that is touched without entries maps to an empty set.
     */
    final Map<AccessType, Map<String, Set<String>>> touchedParams;
    final Set<String> touchedConf;

    public CheckContext(AbstractActivity activity, CheckReport checkReport, URI affectedNode)
    {
      this.activity = activity;
      this.checkReport = checkReport;
      this.affectedNode = affectedNode;
      this.touchedParams = new HashMap<AccessType, Map<String, Set<String>>>();
      this.touchedConf = new HashSet<String>();
    }

  }

}
