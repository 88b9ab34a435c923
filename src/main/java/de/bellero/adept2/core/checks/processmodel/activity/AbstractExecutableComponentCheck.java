/*
 * Provides a base for checks that validate how an activity's parameters and configuration entries
 * are set up for an executable component, reporting each problem as a localised entry in a
 * CheckReport. A caller invokes one of the final performCheck methods, which store the report,
 * affected node URI and optionally the template and node in thread-local slots, then call the
 * subclass's performCheckSpi. The subclass uses the protected check helpers, which all record
 * problems through addReportEntry. That method also logs each entry and keeps the most severe
 * result type seen, which decides the value performCheck returns. The slots are cleared when
 * performCheck finishes, so helpers only work while a check is running.
 */
package de.bellero.adept2.core.checks.processmodel.activity;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public abstract class AbstractExecutableComponentCheck implements ExecutableComponentCheck {

  /**
   * Obtained for getClass(), so messages are logged under the concrete subclass rather than this
   * base class.
   */
  protected final Logger                                    logger;
  private final String                                      ecName;
  /**
   * Passed with every report entry to identify which check produced it.
   */
  private final String                                      checkID;
  /**
   * Thread-local state lets one check instance run on several threads at once, each with its own
   * template, node, result and report; the template and node are only set by the five-argument
   * performCheck.
   */
  private final ThreadLocal<Template>                       templ;
  private final ThreadLocal<Node>                           node;
  /**
   * Most severe result type reported so far in the current check run; starts as OK and is raised
   * by addReportEntry.
   */
  private final ThreadLocal<ResultType>                     result;
  private final ThreadLocal<CheckReport>                    checkReport;
  private final ThreadLocal<URI>                            affectedNode;
  
  public AbstractExecutableComponentCheck(String ecName, String checkID, LogService logService) {
    logger = logService.getClassSpecificJulLogger(getClass());
    this.ecName = ecName;
    this.checkID = checkID;
    templ = new ThreadLocal<>();
    node = new ThreadLocal<>();
    result = new ThreadLocal<>();
    checkReport = new ThreadLocal<>();
    affectedNode = new ThreadLocal<>();
  }
  
  public String getCheckID() {
    return checkID;
  }

  public String getExecutableComponentName() {
    return ecName;
  }

  @Override
  public final boolean performCheck(final AbstractActivity activity, CheckReport checkReport, URI affectedNode) {
    ArgChecks.notNull(activity, "activity");
    ArgChecks.notNull(checkReport, "checkReport");
    ArgChecks.notNull(affectedNode, "affectedNode");
    try {
      result.set(ResultType.OK);
      this.checkReport.set(checkReport);
      this.affectedNode.set(affectedNode);
      performCheckSpi(activity);
      // Only FAILURE makes the check fail; warnings and infos still return true.
      return result.get() != ResultType.FAILURE;
    } finally {
      this.affectedNode.remove();
      this.checkReport.remove();
      result.remove();
    }
  }

  @Override
  public final boolean performCheck(final Template templ, final Node node, final AbstractActivity activity, final CheckReport checkReport,
      final URI affectedNode) {
    // Template and node are set before delegating and removed after it returns, so they stay
    // available for the whole subclass run and the parameter-connection helpers can use them.
    this.templ.set(ArgChecks.notNull(templ, "templ"));
    this.node.set(ArgChecks.notNull(node, "node"));
    try {
      return performCheck(activity, checkReport, affectedNode);
    } finally {
      this.node.remove();
      this.templ.remove();
    }
  }
  
  /**
   * Called once per performCheck with the report, affected node and result already set;
   * implementations report problems through the protected helpers instead of returning a value.
   */
  protected abstract void performCheckSpi(final AbstractActivity activity);
  
  protected final boolean isParameterDisabled(final String pName, final AccessType at) {
    return appliesToParam(pName, at, (t, n) -> t.getDisabledConnectors(n, at));
  }
  
  protected final boolean isParameterUnconnected(final String pName, final AccessType at) {
    return appliesToParam(pName, at, (t, n) -> t.getUnconnectedConnectors(n, at));
  }
  
  /**
   * Looks up the connector number the node gives the parameter and tests whether it is among the
   * connectors the supplied lookup returns for the node's ID in the template. Needs the template
   * and node that only the five-argument performCheck sets.
   */
  private boolean appliesToParam(String pName, AccessType at, BiFunction<Template, Integer, int[]> conns) {
    Node n = this.node.get();
    int conn = n.getConnector(pName, at);
    int[] connectors = conns.apply(this.templ.get(), n.getID());
    return ArrayTools.contains(connectors, conn);
  }

  /**
   * Reports a FAILURE naming the parameter when it is absent; the message key differs between READ
   * and any other access type.
   */
  protected final boolean checkParameterPresent(AbstractActivity activity, String parameterName, AccessType accessType) {
    Parameter param = activity.getParameter(parameterName, accessType);
    if (param == null) {
      String msg = AccessType.READ == accessType ? "ProcModelChecks.InParamMissing"
          : "ProcModelChecks.OutParamMissing";
      this.addReportEntry(ResultType.FAILURE, msg, NonLocalisedString.nonLoc(parameterName));
      return false;
    }
    return true;
  }
  
  /**
   * Returns false only when the parameter is absent; optionality and type mismatches are reported
   * as failures, but the method still returns true. When presence is optional, an absent parameter
   * returns false without any report entry.
   */
  protected final boolean checkParameter(AbstractActivity activity, String parameterName, AccessType accessType,
      boolean isPresenceOptional, Boolean isAccessOptional, AdeptDataType... allowedDataTypes) {
    Parameter param = activity.getParameter(parameterName, accessType);
    if (param == null) {
      if (!isPresenceOptional) {
          String msg = AccessType.READ == accessType ? "ProcModelChecks.InParamMissing"
              : "ProcModelChecks.OutParamMissing";
        this.addReportEntry(ResultType.FAILURE, msg, NonLocalisedString.nonLoc(parameterName));
      }
      return false;
    }

    // check connector optionality (only if asked for)
    if (isAccessOptional != null && param.isOptional() != isAccessOptional) {
      String msg;
      if (param.isOptional()) {
        msg = AccessType.READ == accessType ? "ProcModelChecks.OptInParam"
            : "ProcModelChecks.OptOutParam";
      } else {
        msg = AccessType.READ == accessType ? "ProcModelChecks.NoOptInParam"
            : "ProcModelChecks.NoOptOutParam";
      }
      this.addReportEntry(ResultType.FAILURE, msg, param);
    }

    // check connector data type
    if (!Arrays.asList(allowedDataTypes).contains(param.getDataType())) {
      String msg = AccessType.READ == accessType ? "ProcModelChecks.InParamTypes"
          : "ProcModelChecks.OutParamTypes";
      this.addReportEntry(ResultType.FAILURE, msg, param, NonLocalisedString.nonLoc(allowedDataTypes));
    }

    return true;
  }

  /**
   * Unlike the overload above, a type mismatch here makes the method return false; param must not
   * be null.
   */
  protected final boolean checkParameter(Parameter param, AccessType accessType, AdeptDataType... allowedDataTypes) {
    // check connector data type
    if (!Arrays.asList(allowedDataTypes).contains(param.getDataType())) {
      String msg = AccessType.READ == accessType ? "ProcModelChecks.InParamTypes"
          : "ProcModelChecks.OutParamTypes";
      this.addReportEntry(ResultType.FAILURE, msg, param, NonLocalisedString.nonLoc(allowedDataTypes));
      return false;
    }

    return true;
  }
  
  /**
   * The value may come from an input parameter or a configuration entry of the same name. Returns
   * false only when both are missing; type and optionality problems are reported but still return
   * true.
   */
  protected final boolean checkDualStringInputParameter(AbstractActivity activity, String parameterName) {
    Parameter param = activity.getParameter(parameterName, AccessType.READ);
    String fieldValue = activity.getConfiguration().getString(parameterName);
    if (param == null) {
      if (fieldValue == null) {
        this.addReportEntry(ResultType.FAILURE, "ProcModelChecks.InParamConfEntryMissing", NonLocalisedString.nonLoc(parameterName));
        return false;
      }
    } else {
      if (param.getDataType() != AdeptDataType.STRING) {
        this.addReportEntry(ResultType.FAILURE, "ProcModelChecks.InParamWrongType", param, NonLocalisedString.nonLoc(AdeptDataType.STRING));
      }
      // An optional parameter may be left unconnected at run time, so the configuration entry must
      // supply a fallback; a mandatory parameter makes the entry redundant, which is only a
      // warning.
      if (param.isOptional()) {
        if (fieldValue == null) {
          this.addReportEntry(ResultType.FAILURE, "ProcModelChecks.ConfEntryReq", param, NonLocalisedString.nonLoc(parameterName));
        }
      } else if (fieldValue != null) {
        this.addReportEntry(ResultType.WARNING, "ProcModelChecks.ConfEntryNotReq", param, NonLocalisedString.nonLoc(parameterName));
      }
    }
    return true;
  }
  
  protected final boolean checkDualIntegerInputParameter(AbstractActivity activity, String parameterName) {
    return checkDualIntegerInputParameter(activity, parameterName, parameterName);
  }

  protected final boolean checkDualIntegerInputParameter(AbstractActivity activity, String parameterName, String confEntryName) {
    return checkDualInputParameter(activity, parameterName, confEntryName, AdeptDataType.INTEGER, false);
  }

  protected final boolean checkDualInputParameter(AbstractActivity activity, String paramName, AdeptDataType type, boolean confOptional) {
    return checkDualInputParameter(activity, paramName, paramName, type, confOptional);
  }

  /**
   * Checks an input parameter whose value may alternatively be provided by a
   * configuration entry. Wrong types of the parameter or the configuration
   * entry are reported as failures, as well as a missing parameter without
   * configuration entry and an optional parameter without configuration entry
   * (unless the configuration entry is optional). A configuration entry for a
   * mandatory parameter is reported as warning.
   *
   * @param activity      the activity to check
   * @param paramName     the name of the input parameter
   * @param confEntryName the name of the configuration entry
   * @param type          the required data type of the parameter and the
   *                      configuration entry
   * @param confOptional  whether the configuration entry may be missing
   * @return false if the parameter and a required configuration entry are both
   *         missing, true otherwise
   */
  private final boolean checkDualInputParameter(AbstractActivity activity, String paramName, String confEntryName,
          AdeptDataType type, boolean confOptional) {
    // ret is cleared only in the both-missing case. For example, an optional parameter with no
    // entry and confOptional false yields a ConfEntryReq FAILURE while ret stays true.
    boolean ret = true;
    Parameter param = activity.getParameter(paramName, AccessType.READ);
    String confValueString = activity.getConfiguration().getString(confEntryName);
    // The entry's type is checked whenever a value exists, independently of the parameter checks
    // below, so both a type error and a parameter problem can be reported in one call.
    if ((confValueString != null) && (!verifyConfEntryType(activity.getConfiguration(), confEntryName, type))) {
      this.addReportEntry(ResultType.FAILURE, "ProcModelChecks.ConfEntryTypeErr", NonLocalisedString.nonLoc(confEntryName),
              NonLocalisedString.nonLoc(type));
    }
    if (param == null) {
      // check that there's a configuration entry at the same time
      if (confValueString == null) {
        if (!confOptional) {
          this.addReportEntry(ResultType.FAILURE, "ProcModelChecks.InParamConfEntryMissing", NonLocalisedString.nonLoc(confEntryName));
          ret = false;
        }
      }
    } else {
      if (type != param.getDataType()) {
        this.addReportEntry(ResultType.FAILURE, "ProcModelChecks.InParamWrongType", param, NonLocalisedString.nonLoc(type));
      }
      if (confValueString == null) {
        if (param.isOptional() && !confOptional) {
          this.addReportEntry(ResultType.FAILURE, "ProcModelChecks.ConfEntryReq", param, NonLocalisedString.nonLoc(confEntryName));
        }
      } else if (!param.isOptional()) {
        this.addReportEntry(ResultType.WARNING, "ProcModelChecks.ConfEntryNotReq", param, NonLocalisedString.nonLoc(confEntryName));
      }
    }
    return ret;
  }

  /**
   * Requires exactly one of the named configuration entries to have a value. Stops at the second
   * entry found and reports all names; with no names given, the OneOfConfEntryMissing failure is
   * always reported.
   */
  protected final boolean checkOneOfATCFieldsPresent(AbstractActivity activity, String... fieldNames) {
    boolean onePresent = false;
    for (String fieldName : fieldNames) {
      ArgChecks.notNull(activity, "activity");
      ArgChecks.notNull(fieldName, "fieldName");
      String value = activity.getConfiguration().getString(fieldName);
      if (value != null) {
        if (onePresent) {
          this.addReportEntry(ResultType.FAILURE, "ProcModelChecks.OnlyOneOfConfEntry", createFieldList(fieldNames));
          return false;
        }
        onePresent = true;
      }
    }
    if (!onePresent) {
      this.addReportEntry(ResultType.FAILURE, "ProcModelChecks.OneOfConfEntryMissing", createFieldList(fieldNames));
      return false;
    }
    return true;
  }

  /**
   * Builds a quoted, comma-separated list for messages; for example "a" and "b" give 'a', 'b'.
   */
  private static final LocalisedString createFieldList(String... fieldNames) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (String fieldName : fieldNames) {
      if (first) {
        first = false;
      } else {
        sb.append(", ");
      }
      sb.append("'").append(fieldName).append("'");
    }
    return NonLocalisedString.nonLoc(sb.toString());
  }

  /**
   * Looks in the parameter's own configuration, not the activity's, and reports a FAILURE keyed by
   * access type when the field has no value.
   */
  protected final boolean checkATPCFieldPresent(Parameter param, AccessType accessType, String fieldName) {
    ArgChecks.notNull(param, "param");
    ArgChecks.notNull(fieldName, "fieldName");
    String value = param.getConfiguration().getString(fieldName);
    if (value == null) {
      String msg = AccessType.READ == accessType ? "ProcModelChecks.ActConfEntryInParamMissing"
          : "ProcModelChecks.ActConfEntryOutParamMissing";
      this.addReportEntry(ResultType.FAILURE, msg, param, NonLocalisedString.nonLoc(fieldName));
      return false;
    }
    return true;
  }

  protected final CheckReport getCheckReport() {
    return checkReport.get();
  }
  
  protected final URI getAffectedNode() {
    return affectedNode.get();
  }
  
  /**
   * Adds the entry to the current report and logs it; with a report present, levels are lower
   * because the entry is already recorded, and without one the message is logged more prominently.
   */
  protected final void addReportEntry(ResultType resultType, String msgKey, LocalisedString... args) {
    CheckReport report = getCheckReport();
    Level l;
    if (report != null) {
      // The entry is tied to the affected node URI set for the current run.
      LocalisedCheckReport.addLocalisedReportEntry(report, getCheckID(), resultType, ArrayTools.toArray(affectedNode.get()), msgKey,
          GlobalMessagesLoader.getProvider(), args);
      switch (resultType) {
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
          // With a report present, result types other than the three listed are not logged at all.
          l = null;
          break;
      }
    } else {
      switch (resultType) {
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
    
    if (l != null && logger.isLoggable(l)) {
      // Formats with Locale.ROOT, so log text does not depend on the user's locale.
      String msg = LocalisedCheckReport.getLocalisedMessage(msgKey, Locale.ROOT, GlobalMessagesLoader.getProvider(), report, args);
      logger.log(l, msg);
    }
    
    // Keeps the highest ordinal seen, so a later lower-ordinal entry never lowers the run's
    // result. Needs the result slot set by performCheck; otherwise get() returns null.
    if (this.result.get().ordinal() < resultType.ordinal()) {
      this.result.set(resultType);
    }   
  }

  /**
   * Passes a null access type and parameter, which selects the generic ActConfEntryMissing
   * message.
   */
  protected boolean checkConfEntrySet(ActivityConfiguration conf, String entryName) {
    return this.checkConfEntrySet(conf, entryName, null, null);
  }

  /**
   * An entry counts as set if it has a direct value, comes from an input parameter, or comes from
   * the process configuration. When none applies, a FAILURE is reported whose key depends on the
   * access type: null for generic, READ for input, otherwise output.
   */
  protected boolean checkConfEntrySet(ActivityConfiguration conf, String entryName, AccessType accessType, Parameter param) {
    if (this.isConfEntrySet(conf, entryName)) {
      return true;
    } else {
      if ((conf.getString(entryName) == null) && (conf.fromInputParameter(entryName) == null)
              && (conf.fromProcessConfiguration(entryName) == null)) {
        String msg;
        if (accessType == null) {
          msg = "ProcModelChecks.ActConfEntryMissing";
        } else if (AccessType.READ == accessType) {
          msg = "ProcModelChecks.ConfEntryInParamMissing";
        } else {
          msg = "ProcModelChecks.ConfEntryOutParamMissing";
        }
        this.addReportEntry(ResultType.FAILURE, msg, param, NonLocalisedString.nonLoc(entryName));
      }
      return false;
    }
  }

  /**
   * True if any of the three sources defines the entry, even when its value is only known at run
   * time.
   */
  protected boolean isConfEntrySet(ActivityConfiguration conf, String entryName) {
    ArgChecks.notNull(conf, "conf");
    ArgChecks.notNull(entryName, "entryName");
    return ((conf.getString(entryName) != null)
            || (conf.fromInputParameter(entryName) != null)
            || (conf.fromProcessConfiguration(entryName) != null));
  }

  protected boolean checkConfValueAvailable(ActivityConfiguration conf, String entryName) {
    return this.checkConfValueAvailable(conf, entryName, null, null);
  }

  /**
   * An unset entry returns false without a report entry; the caller is expected to use
   * checkConfEntrySet for that. A set entry without a direct value gives only INFO, e.g. an entry
   * supplied solely from an input parameter: set, but no value yet.
   */
  protected boolean checkConfValueAvailable(ActivityConfiguration conf, String entryName, ActivityConstants.AccessType accessType, Parameter param) {
    ArgChecks.notNull(conf, "conf");
    ArgChecks.notNull(entryName, "entryName");
    if (!this.isConfEntrySet(conf, entryName)) {
      return false;
    } else {
      if (this.isConfValueAvailable(conf, entryName)) {
        return true;
      } else {
        String msg;
        if (accessType == null) {
          msg = "ProcModelChecks.ConfValueMissing";
        } else if (AccessType.READ == accessType) {
          msg = "ProcModelChecks.ConfValueInParamMissing";
        } else {
          msg = "ProcModelChecks.ConfValueOutParamMissing";
        }
        this.addReportEntry(ResultType.INFO, msg, param, NonLocalisedString.nonLoc(entryName));
        return false;
      }
    }
  }

  /**
   * Only a direct string value counts; values from input parameters or the process configuration
   * are not available yet.
   */
  protected boolean isConfValueAvailable(ActivityConfiguration conf, String entryName) {
    ArgChecks.notNull(conf, "conf");
    ArgChecks.notNull(entryName, "entryName");
    if ((conf.getString(entryName) != null)) {
      return true;
    }
    return false;

  }

  protected boolean checkConfValueAvailable(ActivityConfiguration conf, String entryName, ProcessConstants.AdeptDataType dataType) {
    return this.checkConfValueAvailable(conf, entryName, dataType, null, null);
  }

  /**
   * The type is checked only when a direct value exists; a mismatch is a FAILURE, and the result
   * reflects the type match.
   */
  protected boolean checkConfValueAvailable(ActivityConfiguration conf, String entryName, ProcessConstants.AdeptDataType dataType, ActivityConstants.AccessType accessType, Parameter param) {
    if (this.checkConfValueAvailable(conf, entryName, accessType, param)) {
      boolean matchesType = this.verifyConfEntryType(conf, entryName, dataType);
      if (!matchesType) {
        String msg;
        if (accessType == null) {
          msg = "ProcModelChecks.ConfEntryWrongType";
        } else if (AccessType.READ == accessType) {
          msg = "ProcModelChecks.ConfEntryInParamWrongType";
        } else {
          msg = "ProcModelChecks.ConfEntryOutParamWrongType";
        }
        this.addReportEntry(ResultType.FAILURE, msg, param, NonLocalisedString.nonLoc(dataType), NonLocalisedString.nonLoc(entryName));
      }
      return matchesType;
    } else {
      return false;
    }
  }

  /**
   * Tests whether the value converts to the requested type through the matching typed getter,
   * which yields null when it cannot. A data type not covered by the switch throws an
   * AssertionError rather than returning false.
   */
  private boolean verifyConfEntryType(Configuration conf, String entryName, ProcessConstants.AdeptDataType dataType) throws AssertionError {
    boolean ret;
    switch (dataType) {
      case INTEGER:
        ret = conf.getInteger(entryName) != null;
        break;
      case FLOAT:
        ret = conf.getFloat(entryName) != null;
        break;
      case STRING:
        ret = conf.getString(entryName) != null;
        break;
      case BOOLEAN:
        ret = conf.getBoolean(entryName) != null;
        break;
      case DATE:
        ret = conf.getDate(entryName) != null;
        break;
      case URI:
        ret = conf.getURI(entryName) != null;
        break;
      case USERDEFINED:
        ret = conf.getUDT(entryName) != null;
        break;
      default:
        String msg = String.format("%s not yet supported in this method", dataType);
        throw new AssertionError(msg);
    }
    return ret;
  }
}
