/*
 * A system activity that finds its own item on the global worklist and reads the data context
 * attached to that item. It then either checks that this context is empty or compares each typed
 * value in it with the activity's input parameter of the same name. run drives the whole check: it
 * resolves the worklist manager through the registry, scans the items for a matching activity
 * reference, then branches on the CheckExistence flag. A mismatch, a missing value or a missing
 * item ends in fail or in an exception from retrieve, so applicationClosed is reached only when
 * every check passed.
 */
package de.bellero.adept2.extensions.systemtools.tests;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.executionenvironments.SystemExecutionEnvironment;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.InputDataContext;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.net.URI;
import java.util.Date;
import java.util.UUID;

/**
 * The CheckPublicDataElements implements a test environment to check if values marked as
 * public can be accessed via the data context attached to the worklist item of the activity.
 * <p>
 * The values from the attached (public) data context are compared with the values of the
 * corresponding input parameters. If all necessary values are available and the values are
 * the same, the activity completes normally. If a value is not available or the values do
 * not match, the activity fails. UDT values must not be accessible via the public data
 * context.
 * </p>
 * <p>
 * The environment has a single configuration entry to control its behavior
 * ({@link #CHECK_EXISTENCE}). When set to
 * <code>true</code>, it is checked that NO values are attached to the worklist item.
 * </p>
 */
public class CheckPublicDataElements extends SystemExecutionEnvironment {

  /**
   * Each type constant is used as a parameter name on both sides: in the attached public context
   * and in the activity's own input parameters.
   */
  public static final String BOOLEAN = "Boolean";

  public static final String DATE = "Date";

  public static final String FLOAT = "Float";

  public static final String INTEGER = "Integer";

  public static final String STRING = "String";

  public static final String UDT = "UDT";

  public static final String URI = "URI";

  /**
   * Name of the boolean configuration entry read at the start of run; requireConfBoolean is
   * expected to demand its presence.
   */
  public static final String CHECK_EXISTENCE = "CheckExistence";

  public CheckPublicDataElements(ActivityInstance activityInstance, Registry registry) {
    super(activityInstance, registry);
  }

  @Override
  public void run() {
    // see class documentation
    boolean checkExistence = actData.requireConfBoolean(CHECK_EXISTENCE);

    // The same session token is reused for the global worklist lookup and for fetching the
    // attached data context.
    SessionToken session = sessionContext.getClientSessionFactory().getSessionToken();

    WorklistManager wlm = getWorklistManagerOrFail();
    Worklist<? extends AdministrativeWorklistItem> gwl = wlm.getAdministration().getGlobalWorklist(session);

    // find the worklist item of the activity
    EBPInstanceReference current = sessionContext.getEBPInstanceReference();
    UUID itemID = null;
    // The scan stops at the first match. If no item matches, itemID stays null and run ends in the
    // final else branch with a failure.
    for (WorklistItem item : gwl.getWorklistItemsFlat(false)) {
      String refType = item.getActivityReference().getActivityReferenceType();
      // Only references of this type string are compared with the current instance reference.
      // Items of other reference types are skipped even if they would compare equal.
      if (refType.equals("de.bellero.ADEPT2ActivityReference") && current.equals(item.getActivityReference())) {
        itemID = item.getID();
        break;
      }
    }

    // The flag is considered only once an item was found. Without an item, run fails whatever
    // CheckExistence says.
    if (itemID != null && checkExistence) {
      // check that no values are attached
      ParameterDataContext pdc =
          wlm.getWorklistUpdateManager().getAttachedDataContext(session, itemID);

      // there should not be any data
      if (pdc.getParameters().size() > 0) {
        // The message lists the names of every attached parameter, so a failing run shows which
        // values leaked into the public context.
        String msg = String.format("The following public data elements are available: %s",
            pdc.getParameters().keySet());
        fail(msg);
      }
      else {
        logger.info("As expected, no public data element is available.");
      }

    }
    else if (itemID != null) {
      String msg = "Retrieved values '%s' (public) and '%s' for parameter '%s'.";
      String failMsg = "The value of the parameter '%s' in the public data context (%s) does not match the value in the data context (%s)";

      // get attached data context
      ParameterDataContext pdc =
          wlm.getWorklistUpdateManager().getAttachedDataContext(session, itemID);
      logger.info(String.format("The following public data elements are available: %s",
          pdc.getParameters().keySet()));
      
      // Boolean
      Boolean b1 = (Boolean) retrieve(pdc, BOOLEAN, ProcessConstants.AdeptDataType.BOOLEAN);
      // b1 is a boxed Boolean and b2 is autoboxed for equals, so the values are compared rather
      // than the references.
      boolean b2 = actData.requireInputBoolean(BOOLEAN);
      logger.info(String.format(msg, b1, b2, BOOLEAN));

      if (!b1.equals(b2)) {
        fail(String.format(failMsg, BOOLEAN, b1, b2));
      }

      // Date
      Date d1 = (Date) retrieve(pdc, DATE, ProcessConstants.AdeptDataType.DATE);
      Date d2 = actData.requireInputDate(DATE);
      logger.info(String.format(msg, d1, d2, DATE));

      if (!d1.equals(d2)) {
        fail(String.format(failMsg, DATE, d1, d2));
      }
      
      // Float
      Double f1 = (Double) retrieve(pdc, FLOAT, ProcessConstants.AdeptDataType.FLOAT);
      // Double.equals compares bit patterns, so 0.0 and -0.0 count as different while NaN equals
      // NaN.
      double f2 = actData.requireInputFloat(FLOAT);
      logger.info(String.format(msg, f1, f2, FLOAT));

      if (!f1.equals(f2)) {
        fail(String.format(failMsg, FLOAT, f1, f2));
      }

      // Integer
      Long i1 = (Long) retrieve(pdc, INTEGER, ProcessConstants.AdeptDataType.INTEGER);
      // Integer parameters come back as Long, so the cast must be Long and not Integer for equals
      // with the autoboxed long to match.
      long i2 = actData.requireInputInteger(INTEGER);
      logger.info(String.format(msg, i1, i2, INTEGER));

      if (!i1.equals(i2)) {
        fail(String.format(failMsg, INTEGER, i1, i2));
      }

      // String
      String s1 = (String) retrieve(pdc, STRING, ProcessConstants.AdeptDataType.STRING);
      String s2 = actData.requireInputString(STRING);
      logger.info(String.format(msg, s1, s2, STRING));

      if (!s1.equals(s2)) {
        fail(String.format(failMsg, STRING, s1, s2));
      }

      // UDT
      try {
        // isNull serves only as a probe for whether the UDT name exists in the public context. The
        // fail below throws ApplicationFailedException, which the catch for
        // NoSuchParameterException does not intercept, so it propagates.
        pdc.isNull(UDT);
        // only get here if no exception has been thrown
        fail("The UDT value should not be accessible via public data context.");
      }
      catch (NoSuchParameterException e) {
        logger.info(String.format("Expected exception for parameter '%s', since UDT values are not allowed to be public.", UDT));
      }

      // URI
      URI uri1 = (URI) retrieve(pdc, URI, ProcessConstants.AdeptDataType.URI);
      URI uri2 = actData.requireInputURI(URI);
      logger.info(String.format(msg, uri1, uri2, URI));

      if (!uri1.equals(uri2)) {
        fail(String.format(failMsg, URI, uri1, uri2));
      }
    }
    else {
      fail(String.format("No worklist item could be found for %s.", current));
    }

    // Reached only when no check threw, since fail and retrieve both leave run by exception.
    sessionContext.getRuntimeEnvironment().applicationClosed();
  }

  /**
   * Looks up the service by the registry name "WorklistManager". An unknown service is reported
   * with the same state code, 1600000, that fail uses for assertion failures.
   */
  private WorklistManager getWorklistManagerOrFail() {
    try {
      SessionToken session = sessionContext.getClientSessionFactory().getSessionToken();
      WorklistManager worklistManager = registry.getServiceOfType(session, "WorklistManager",
          WorklistManager.class);
      return worklistManager;
    }
    catch (ServiceNotKnownException e) {
      String message = "Worklist manager not reachable.";
      String state = "No worklist manager";
      throw new ApplicationFailedException(message, state, 1600000L, e);
    }
  }

  /**
   * Calls the typed accessor that matches type and turns lookup errors into environment
   * exceptions. For example, retrieve(pdc, "Integer", INTEGER) calls
   * retrieveIntegerParameterValue("Integer"); a wrong type yields code -401001 and an absent name
   * yields -401000.
   */
  private Object retrieve(InputDataContext dc, String name, ProcessConstants.AdeptDataType type) {
    try {
      Object o;

      switch (type) {
        case BOOLEAN:
          o = dc.retrieveBooleanParameterValue(name);
          break;
        case DATE:
          o = dc.retrieveDateParameterValue(name);
          break;
        case FLOAT:
          o = dc.retrieveFloatParameterValue(name);
          break;
        case INTEGER:
          o = dc.retrieveIntegerParameterValue(name);
          break;
        case STRING:
          o = dc.retrieveStringParameterValue(name);
          break;
        case URI:
          o = dc.retrieveURIParameterValue(name);
          break;
        case USERDEFINED:
          o = dc.retrieveUDTParameterValue(name);
          break;
        // The exception thrown here is not one of the two caught below, so it leaves retrieve
        // unchanged.
        default:
          String message = String.format("Parameter '%s' has an unknown data type ('%s').", name, type);
          throw new ApplicationEnvironmentException(message, -401001L);
      }

      return o;
    }
    catch (InvalidDataTypeException e) {
      String message = String.format("Parameter '%s' has wrong type, expected %s.", name, type);
      throw new ApplicationEnvironmentException(message, -401001L, e);
    }
    catch (NoSuchParameterException e) {
      String message = String.format("Expected parameter '%s' to exist.", name);
      throw new ApplicationEnvironmentException(message, -401000L, e);
    }
  }

  /**
   * Every assertion failure throws with the same state text and code, so callers can tell failures
   * apart only by msg.
   */
  private void fail(String msg) {
    String state = "Assertion failed.";
    throw new ApplicationFailedException(msg, state, 1600000L);
  }
}
