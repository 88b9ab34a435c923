/*
 * Web-service facade for ActivityExecutionControl. Each method converts the ILM session token into
 * a back-end session via getSessionFactory, and converts the activity reference into a back-end
 * activity via the ProcessModelFactory fetched in the constructor. It then replaces null Boolean
 * flags with FALSE to match their @Default("false") and calls the back end. Back-end
 * InvalidActivityStateException and InvalidInstanceStateException are rethrown as the ILM
 * exceptions of the same name, wrapping the original. The pmf field must be set before any method
 * runs.
 */
package de.bellero.ilm.ws.core.executionmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class ActivityExecutionControlWebService extends AbstractSubResourceWebService<ActivityExecutionControl>
{
  /**
   * Process model factory that the methods use to convert EbpInstanceReference values; it is final
   * and assigned once in the constructor.
   */
  protected final ProcessModelFactory pmf;
  public ActivityExecutionControlWebService(ActivityExecutionControl service, AbstractSubResourceWebService<?> parent)
    throws ServiceNotKnownException
  {
    super(service, parent);
    // The factory comes from the parent's ServiceAccess, looked up under the name
    // "ProcessModelFactory"; if this lookup throws ServiceNotKnownException, the object is never
    // constructed.
    ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
    pmf = serviceAccess.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
  }

  /**
   * Get savepoints set on an activity. If no savepoints are set, null is
   * returned.
   *
   * @param session
   * @param activity
   *
   * @return the savepoints or null
   * @throws ParameterException
   * @throws InvalidActivityStateException
   */
  public List<String> getSavepoints(@NotNull @Valid SessionToken session,
                                    @NotNull @Valid EbpInstanceReference activity)
    throws ParameterException, InvalidActivityStateException
  {
    try
    {
      List<String> ret = getService().getSavepoints(
                                 Transformation.fromIlm(getSessionFactory(), session),
                                 de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity));

      // An empty list is reported as null, so callers get the same answer whenever there are no
      // savepoints; for example [] becomes null, while ["sp1"] is returned unchanged.
      if (ret != null && ret.isEmpty())
      {
        ret = null;
      }

      return ret;
    }
    catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
    {
      throw new InvalidActivityStateException(iase);
    }
  }

  /**
   * Suspends an activity.
   *
   * @param session
   * @param activity
   * @param waitForAck
   * @param propagate
   * @return the result of the suspension
   * @throws ParameterException
   * @throws InvalidActivityStateException
   */
  @NotNull
  public Boolean suspendActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference activity,
                                 @Default("false") Boolean waitForAck, @Default("false") Boolean propagate)
    throws ParameterException, InvalidActivityStateException
  {
    // A null flag is treated as false; for example waitForAck = null and propagate = true reach
    // the back end as false and true.
    if (waitForAck == null)
    {
      waitForAck = Boolean.FALSE;
    }

    if (propagate == null)
    {
      propagate = Boolean.FALSE;
    }

    try
    {
      // The back-end Boolean result is returned as is, with no conversion.
      return getService().suspendActivity(
                      Transformation.fromIlm(getSessionFactory(), session),
                      de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity),
                      waitForAck, propagate);
    }
    catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
    {
      throw new InvalidActivityStateException(iase);
    }
  }

  /**
   * Resets the activity, optionally to the given savepoint.
   *
   * @param session
   * @param activity
   * @param forceReset
   * @param savepoint
   * @throws ParameterException
   * @throws InvalidActivityStateException
   * @throws InvalidInstanceStateException
   */
  public void resetActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference activity,
                            @Default("false") Boolean forceReset, String savepoint)
    throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException
  {
    if (forceReset == null)
    {
      forceReset = Boolean.FALSE;
    }

    try
    {
      // The savepoint string is forwarded unchanged, including null, since the reset target is
      // optional.
      getService().resetActivity(Transformation.fromIlm(getSessionFactory(), session),
                                 de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity),
                                 forceReset, savepoint);
    }
    catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
    {
      // Activity-state and instance-state failures are wrapped separately, so clients can tell
      // which kind of state blocked the reset.
      throw new InvalidActivityStateException(iase);
    }
    catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise)
    {
      throw new InvalidInstanceStateException(iise);
    }
  }

  /**
   * Resets the activity to the previous savepoint.
   *
   * @param session
   * @param activity
   * @param forceReset
   * @return the savepoint reset to
   * @throws ParameterException
   * @throws InvalidActivityStateException
   * @throws InvalidInstanceStateException
   */
  public String resetToPrevSavepoint(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference activity,
                                     @Default("false") Boolean forceReset) throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException
  {
    if (forceReset == null)
    {
      forceReset = Boolean.FALSE;
    }

    try
    {
      // The back-end result is returned unchanged; unlike getSavepoints, no null normalisation is
      // applied.
      return getService().resetToPrevSavepoint(
                                 Transformation.fromIlm(getSessionFactory(), session),
                                 de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity),
                                 forceReset);
    }
    catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
    {
      throw new InvalidActivityStateException(iase);
    }
    catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise)
    {
      throw new InvalidInstanceStateException(iise);
    }
  }

  /**
   * Aborts an activity with a required error code and an optional message; force and propagate
   * become false when null.
   */
  public void abortActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference activity,
                            @NotNull Long errorCode, String errorMsg, @Default("false") Boolean force,
                            @Default("false") Boolean propagate)
    throws ParameterException, InvalidActivityStateException
  {
    if (force == null)
    {
      force = Boolean.FALSE;
    }

    if (propagate == null)
    {
      propagate = Boolean.FALSE;
    }

    try
    {
      // The back end takes errorMsg before errorCode, the reverse of this method's parameter
      // order, so any reordering on either side must keep the two matched.
      getService().abortActivity(Transformation.fromIlm(getSessionFactory(), session),
                                 de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity),
                                 errorMsg, errorCode, force, propagate);
    }
    catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase)
    {
      throw new InvalidActivityStateException(iase);
    }
  }

}
