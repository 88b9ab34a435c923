/*
 * Adds timed control calls to the execution control manager web service, for activities executed
 * by a remote client. Each method converts the ilm session with the session factory and the
 * activity reference with the inherited process model factory. It then unboxes the numeric
 * arguments and calls the remote manager, which waits up to the timeout. The client's Boolean
 * answer is returned as is, and an interruption while waiting reaches the web client as
 * InterruptException.
 */
package de.bellero.ilm.ws.core.runtimeservice;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimeservice.RemoteExecutionControlManager;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.InterruptException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.core.runtimemanager.ExecutionControlManagerWebService;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Web service to control the execution of remotely executed activities. Besides the operations of
 * the {@link ExecutionControlManagerWebService} it offers variants which wait up to a timeout for
 * the remote client to respond.
 */
public class RemoteExecutionControlManagerWebService
  extends ExecutionControlManagerWebService<RemoteExecutionControlManager> {

  /**
   * @param service
   *          the remote execution control manager this web service belongs to
   * @param parent
   *          the parent web service
   * @throws ServiceNotKnownException
   *          if the process model factory is not known
   */
  public RemoteExecutionControlManagerWebService(RemoteExecutionControlManager service,
    AbstractSubResourceWebService<?> parent) throws ServiceNotKnownException {
    // All setup, including the process model factory, is done by the superclass.
    super(service, parent);
  }

  /**
   * @param timeout the time in ms to wait for the client to respond
   * @return the answer of the client, null if it did not respond in time
   * @throws InterruptException if interrupted while waiting
   */
  public Boolean suspendActivity(
    @NotNull @Valid SessionToken session,
    @NotNull @Valid EbpInstanceReference activity,
    @NotNull Long timeout)
    throws ParameterException, InterruptException {
    try {
      // The timeout is unboxed with longValue, so a Long of 5000 lets the call wait 5000 ms; the
      // @NotNull constraint is what keeps a null timeout away from the unboxing.
      return getService().suspendActivity(
        Transformation.fromIlm(getSessionFactory(), session),
        de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity),
        timeout.longValue());
    } catch (InterruptedException ie) {
      // The checked InterruptedException of the core call is wrapped as the cause of the ilm
      // exception declared for web clients.
      throw new InterruptException(ie);
    }
  }

  /**
   * @param timeout the time in ms to wait for the client to respond
   * @return the answer of the client, null if it did not respond in time
   * @throws InterruptException if interrupted while waiting
   */
  public Boolean finishActivity(
    @NotNull @Valid SessionToken session,
    @NotNull @Valid EbpInstanceReference activity,
    @NotNull Long timeout)
    throws ParameterException, InterruptException {
    try {
      // Same conversion and waiting as suspendActivity, for finishing the activity.
      return getService().finishActivity(
        Transformation.fromIlm(getSessionFactory(), session),
        de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity),
        timeout.longValue());
    } catch (InterruptedException ie) {
      throw new InterruptException(ie);
    }
  }

  /**
   * @param timeout the time in ms to wait for the client to respond
   * @return the answer of the client, null if it did not respond in time
   * @throws InterruptException if interrupted while waiting
   */
  public Boolean resetActivity(
    @NotNull @Valid SessionToken session,
    @NotNull @Valid EbpInstanceReference activity,
    @NotNull Long timeout)
    throws ParameterException, InterruptException {
    try {
      // Same conversion and waiting as suspendActivity, for resetting the activity.
      return getService().resetActivity(
        Transformation.fromIlm(getSessionFactory(), session),
        de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity),
        timeout.longValue());
    } catch (InterruptedException ie) {
      throw new InterruptException(ie);
    }
  }

  /**
   * @param timeout the time in ms to wait for the client to respond
   * @return the answer of the client, null if it did not respond in time
   * @throws InterruptException if interrupted while waiting
   */
  public Boolean sendSignalToActivity(
    @NotNull @Valid SessionToken session,
    @NotNull @Valid EbpInstanceReference activity,
    @NotNull Integer signal,
    @NotNull Long timeout)
    throws ParameterException, InterruptException {
    try {
      // The signal is unboxed like the timeout, so an Integer of 3 reaches the core call as int 3;
      // no range check of the signal happens here.
      return getService().sendSignalToActivity(
        Transformation.fromIlm(getSessionFactory(), session),
        de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity),
        signal.intValue(),
        timeout.longValue());
    } catch (InterruptedException ie) {
      // Interruption is wrapped the same way as in the other timed calls.
      throw new InterruptException(ie);
    }
  }
}
