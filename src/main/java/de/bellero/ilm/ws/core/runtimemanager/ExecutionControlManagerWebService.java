package de.bellero.ilm.ws.core.runtimemanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.ExecutionControlProperties;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.runtimeenvironment.ActivityState;
import de.bellero.ilm.model.runtimeenvironment.AsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.InterruptException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.runtimeenvironment.AsRemoteIteratorWebService;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * Web service to control the execution of activities.
 * 
 * @param <T>
 *          the class of the corresponding core component
 */
public class ExecutionControlManagerWebService<T extends ExecutionControlManager>
  extends AbstractSubResourceWebService<T> {

  /**
   * Serves the chunks of the activity iterators returned by getActivitiesIterator.
   */
  protected final AsRemoteIteratorWebService ariws;

  /**
   * Needed to convert every ILM EbpInstanceReference into the core reference type.
   */
  protected final ProcessModelFactory pmf;

  /**
   * 
   * @param service
   *          the execution control manager this web service belongs to
   * @param parent
   *          the parent web service
   * @throws ServiceNotKnownException
   * @see ServiceAccess#getModelFactory(String,
   *      Class)
   */
  public ExecutionControlManagerWebService(T service, AbstractSubResourceWebService<?> parent)
    throws ServiceNotKnownException {
    super(service, parent);
    // The iterator sub-service is created before pmf is assigned, so it must not rely on pmf
    // during construction.
    ariws = new AsRemoteIteratorWebService(this);
    ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
    // An unknown factory name aborts construction with ServiceNotKnownException.
    pmf =
      serviceAccess.getModelFactory(
        "ProcessModelFactory",
        ProcessModelFactory.class);
  }

  /**
   * The own shutdown runs first, then the iterator sub-service.
   */
  @Override
  public void shutdown() {
    super.shutdown();
    ariws.shutdown();
  }

  /**
   * 
   * @return the asRemoteIteratorWebService
   */
  public AsRemoteIteratorWebService getAsRemoteIteratorWebService() {
    return ariws;
  }

  /**
   * Get the {@link ExecutionControlProperties execution properties} of an
   * activity.
   * 
   * @param session
   *          the session token
   * @param activity
   *          the activity reference
   * @return the activity's execution control properties
   * @throws ParameterException
   *           if there is a problem regarding the validity of any call parameter
   *           (See the exception's detailed message for further information)
   * @see ExecutionControlManager#getExecutionControlProperties(de.bellero.adept2.base.sessionmanagement.SessionToken,
   *      de.bellero.adept2.model.processmodel.EBPInstanceReference) for
   *      details
   */
  @Valid
  public ExecutionControlProperties getExecutionControlProperties(
    @NotNull @Valid SessionToken session,
    @NotNull @Valid EbpInstanceReference activity)
    throws ParameterException {

    de.bellero.adept2.model.common.ExecutionControlProperties ret;
    ret =
      getService()
        .getExecutionControlProperties(
          Transformation.fromIlm(getSessionFactory(), session),
          de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity));

    // A null result from the core is passed through transformNullSafe rather than being converted
    // directly.
    return ObjectTools.transformNullSafe(
      ret,
      de.bellero.ilm.model.common.Transformation::toIlm);
  }

  /**
   * Suspend the given activity.
   * 
   * @param session
   *          the session token
   * @param activity
   *          the activity reference
   * @throws ParameterException
   *           if there is a problem regarding the validity of any call parameter
   *           (See the exception's detailed message for further information)
   * @see ExecutionControlManager#suspendActivity(de.bellero.adept2.base.sessionmanagement.SessionToken,
   *      de.bellero.adept2.model.processmodel.EBPInstanceReference, boolean)
   *      for details
   */
  public void suspendActivity(
    @NotNull @Valid SessionToken session,
    @NotNull @Valid EbpInstanceReference activity)
    throws ParameterException {

    // The core's boolean argument is always false here; web clients cannot choose it.
    getService().suspendActivity(
      Transformation.fromIlm(getSessionFactory(), session),
      de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity),
      false);
  }

  /**
   * Finish the given activity.
   * 
   * @param session
   *          the session token
   * @param activity
   *          the activity reference
   * @throws ParameterException
   *           if there is a problem regarding the validity of any call parameter
   *           (See the exception's detailed message for further information)
   * @see ExecutionControlManager#finishActivity(de.bellero.adept2.base.sessionmanagement.SessionToken,
   *      de.bellero.adept2.model.processmodel.EBPInstanceReference) for
   *      details
   */
  public void finishActivity(
    @NotNull @Valid SessionToken session,
    @NotNull @Valid EbpInstanceReference activity)
    throws ParameterException {

    getService().finishActivity(
      Transformation.fromIlm(getSessionFactory(), session),
      de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity));
  }

  /**
   * Reset the given activity.
   * 
   * @param session
   *          the session token
   * @param activity
   *          the activity reference
   * @throws ParameterException
   *           if there is a problem regarding the validity of any call parameter
   *           (See the exception's detailed message for further information)
   * @see ExecutionControlManager#resetActivity(de.bellero.adept2.base.sessionmanagement.SessionToken,
   *      de.bellero.adept2.model.processmodel.EBPInstanceReference) for
   *      details
   */
  public void resetActivity(
    @NotNull @Valid SessionToken session,
    @NotNull @Valid EbpInstanceReference activity)
    throws ParameterException {

    getService().resetActivity(
      Transformation.fromIlm(getSessionFactory(), session),
      de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity));
  }

  /**
   * Abort the given activity.
   * 
   * @param session
   *          the session token
   * @param activity
   *          the activity reference
   * @param timeToRespond
   *          the maximum time to wait for a successful termination
   * @return whether the abortion of the activity was successful
   * @throws ParameterException
   *           if there is a problem regarding the validity of any call parameter
   *           (See the exception's detailed message for further information)
   * @see ExecutionControlManager#abortActivity(de.bellero.adept2.base.sessionmanagement.SessionToken,
   *      de.bellero.adept2.model.processmodel.EBPInstanceReference, long,
   *      boolean)
   */
  @NotNull
  public Boolean abortActivity(
    @NotNull @Valid SessionToken session,
    @NotNull @Valid EbpInstanceReference activity,
    @Default("9223372036854775807") Long timeToRespond)
    throws ParameterException {

    // Null means the declared default, which is Long.MAX_VALUE, so an omitted timeout waits as
    // long as the core allows.
    if (null == timeToRespond) {
      timeToRespond = Long.MAX_VALUE;
    }

    // As in suspendActivity, the trailing boolean argument is always false.
    return getService()
      .abortActivity(
        Transformation.fromIlm(getSessionFactory(), session),
        de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity),
        timeToRespond,
        false);
  }

  /**
   * Send a signal to the given activity.
   * 
   * @param session
   *          the session token
   * @param activity
   *          the activity reference
   * @param signal
   *          the signal to send
   * @throws ParameterException
   *           if there is a problem regarding the validity of any call parameter
   *           (See the exception's detailed message for further information)
   * @see ExecutionControlManager#sendSignalToActivity(de.bellero.adept2.base.sessionmanagement.SessionToken,
   *      de.bellero.adept2.model.processmodel.EBPInstanceReference, int) for
   *      details
   */
  public void sendSignalToActivity(
    @NotNull @Valid SessionToken session,
    @NotNull @Valid EbpInstanceReference activity,
    @NotNull Integer signal)
    throws ParameterException {

    // signal is @NotNull because it is unboxed for the core call, which takes an int.
    getService()
      .sendSignalToActivity(
        Transformation.fromIlm(getSessionFactory(), session),
        de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity),
        signal);
  }

  /**
   * Get the state of the activity.
   * 
   * @param session
   *          the session token
   * @param activity
   *          the activity reference
   * @return the activity's current state
   * @throws ParameterException
   *           if there is a problem regarding the validity of any call parameter
   *           (See the exception's detailed message for further information)
   * @see ExecutionControlManager#getActivityState(de.bellero.adept2.base.sessionmanagement.SessionToken,
   *      de.bellero.adept2.model.processmodel.EBPInstanceReference) for
   *      details
   */
  @Valid
  public ActivityState getActivityState(
    @NotNull @Valid SessionToken session,
    @NotNull @Valid EbpInstanceReference activity)
    throws ParameterException {

    de.bellero.adept2.model.runtimeenvironment.ActivityState ret;
    ret =
      getService()
        .getActivityState(
          Transformation.fromIlm(getSessionFactory(), session),
          de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity));

    // A null state from the core is passed through transformNullSafe rather than being converted
    // directly.
    return ObjectTools.transformNullSafe(
      ret,
      de.bellero.ilm.model.runtimeenvironment.Transformation::toIlm);
  }

  /**
   * Get the activities that are currently in one of the specified states.
   * 
   * @param session
   *          the session token
   * @param states
   *          the states (of interest)
   * @param count
   *          maximum number of results to return
   * @param allActivities
   *          whether to retrieve the activities via
   *          {@code getAllActivitiesIterator} instead of
   *          {@code getActivitiesIterator}
   * @return the (initial) remote iterator data
   * @throws ParameterException
   *           if there is a problem regarding the validity of any call parameter
   *           (See the exception's detailed message for further information)
   * @throws DataSourceException
   *           if there is an unrecoverable problem regarding the communication
   *           with the underlying data source
   * @throws DataConsistencyException
   *           if any problem has occurred with the data's consistency
   * @see ExecutionControlManager#getActivitiesIterator for details on
   *      {@code allActivities == false}
   * @see ExecutionControlManager#getAllActivitiesIterator for details on
   *      {@code allActivities == true}
   */
  @Valid
  public AsInitialRemoteIteratorData getActivitiesIterator(
    @NotNull @Valid SessionToken session,
    @NotNull List<de.bellero.adept2.model.runtimeenvironment.ActivityState.State> states,
    @Positive Integer count,
    @Default("false") Boolean allActivities)
    throws ParameterException,
    DataSourceException,
    DataConsistencyException {

    // Null means the declared default false, so getActivitiesIterator is used unless allActivities
    // is explicitly true.
    if (null == allActivities) {
      allActivities = Boolean.FALSE;
    }

    // The list is copied into an array of exactly its size. An empty list yields an empty array,
    // which is passed to the core unchanged.
    de.bellero.adept2.model.runtimeenvironment.ActivityState.State[] stateArray =
      states.toArray(new de.bellero.adept2.model.runtimeenvironment.ActivityState.State[states.size()]);

    RemoteIterator<List<SerialisablePair<EBPInstanceReference, de.bellero.adept2.model.runtimeenvironment.ActivityState>>> ri;

    // The core iterator is handed on directly, not wrapped in a copying iterator, so its lifetime
    // is governed by the core and not by any alive-time settings here.
    if (allActivities) {
      ri =
        getService()
          .getAllActivitiesIterator(
            Transformation.fromIlm(getSessionFactory(), session),
            stateArray);
    }
    else {
      ri =
        getService()
          .getActivitiesIterator(
            Transformation.fromIlm(getSessionFactory(), session),
            stateArray);
    }
    // init remote iterator web service
    return ariws.init(ri, count);
  }

  /**
   * Wait for the termination of an activity and return its new state.
   * 
   * @param session
   *          the session token
   * @param activity
   *          the activity reference
   * @param timeToRespond
   *          the maximum time to wait for a state change at the activity
   * @return the activity's new state
   * @throws ParameterException
   *           if there is a problem regarding the validity of any call parameter
   *           (See the exception's detailed message for further information)
   * @throws InterruptException
   *           if waiting for the termination has been interrupted
   * @see ExecutionControlManager#waitForTermination(de.bellero.adept2.base.sessionmanagement.SessionToken,
   *      de.bellero.adept2.model.processmodel.EBPInstanceReference, long) for
   *      details
   */
  @Valid
  public ActivityState waitForTermination(
    @NotNull @Valid SessionToken session,
    @NotNull @Valid EbpInstanceReference activity,
    @Default("9223372036854775807") Long timeToRespond)
    throws ParameterException,
    InterruptException {

    // Null means the declared default, which is Long.MAX_VALUE, so an omitted timeout waits as
    // long as the core allows.
    if (null == timeToRespond) {
      timeToRespond = Long.MAX_VALUE;
    }

    // The InterruptedException is wrapped into the ILM InterruptException, which is the type this
    // method declares.
    try {
      de.bellero.adept2.model.runtimeenvironment.ActivityState ret =
        getService()
          .waitForTermination(
            Transformation.fromIlm(getSessionFactory(), session),
            de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity),
            timeToRespond);

      // A null state from the core is passed through transformNullSafe rather than being converted
      // directly.
      return ObjectTools.transformNullSafe(
        ret,
        de.bellero.ilm.model.runtimeenvironment.Transformation::toIlm);
    } catch (InterruptedException ie) {
      // transform exception (keeping the stack trace)
      throw new InterruptException(ie);
    }
  }
}
