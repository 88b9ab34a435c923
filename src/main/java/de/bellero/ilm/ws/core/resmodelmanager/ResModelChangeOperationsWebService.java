/*
 * Makes resource-model change operations reachable as a web service, built around an explicit
 * transaction. Callers obtain a transaction UUID from startChangeTransaction, pass it to each add,
 * update, move, remove or UDT call, and finish with commit or rollback. Every method converts the
 * ILM session token for the wrapped ResModelChangeOperations. The resource methods also convert
 * resources between the ILM and lower models through rmf, using a logger obtained for the
 * lower-layer Resource class.
 */
package de.bellero.ilm.ws.core.resmodelmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.resmodelmanager.ResModelChangeOperations;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.ilm.base.service.AbortTransactionException;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.datamanagement.UdtValue;
import de.bellero.ilm.model.resourcemodel.Resource;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;
import java.util.logging.Logger;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class ResModelChangeOperationsWebService extends AbstractSubResourceWebService<ResModelChangeOperations> {

  /**
   * Obtained by name from the parent's service access; used to rebuild ILM resources and UDT
   * values in the lower model.
   */
  protected final ResourceModelFactory rmf;


  public ResModelChangeOperationsWebService(ResModelChangeOperations service, AbstractSubResourceWebService<?> parent)
      throws ServiceNotKnownException {
    super(service, parent);
    ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
    rmf = serviceAccess.getModelFactory("ResourceModelFactory", ResourceModelFactory.class);
  }


  @NotNull
  public UUID startChangeTransaction(@NotNull @Valid SessionToken session) throws ParameterException {
    return getService().startChangeTransaction(Transformation.fromIlm(getSessionFactory(), session));
  }

  /**
   * A lower-layer AbortTransactionException is rethrown as the ILM AbortTransactionException with
   * the original as cause; other failures propagate unchanged.
   */
  public void commitChangeTransaction(@NotNull @Valid SessionToken session, @NotNull UUID transaction)
      throws ParameterException, AbortTransactionException {
    try {
      getService().commitChangeTransaction(Transformation.fromIlm(getSessionFactory(), session), transaction);
    }
    catch (de.bellero.adept2.base.service.AbortTransactionException ate) {
      throw new AbortTransactionException(ate);
    }
  }

  public void rollbackChangeTransaction(@NotNull @Valid SessionToken session, @NotNull UUID transaction)
      throws ParameterException {
    getService().rollbackChangeTransaction(Transformation.fromIlm(getSessionFactory(), session), transaction);
  }

  @Valid
  public Resource addResourceTo(@NotNull @Valid SessionToken session, @NotNull UUID transaction,
      @NotNull @Valid Resource res, String parentId) throws ParameterException {
    Logger lgr = getLogService().getClassSpecificJulLogger(de.bellero.adept2.model.resourcemodel.Resource.class);
    return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(
        getService().addResourceTo(Transformation.fromIlm(getSessionFactory(), session), transaction,
            de.bellero.ilm.model.resourcemodel.Transformation.fromIlm(rmf, res, lgr), parentId),
        lgr);
  }

  /**
   * Converts the whole ILM resource for the service and returns the service's updated resource
   * converted back.
   */
  @Valid
  public Resource updateResourceAttributes(@NotNull @Valid SessionToken session, @NotNull UUID transaction,
      @NotNull @Valid Resource res) throws ParameterException {
    Logger lgr = getLogService().getClassSpecificJulLogger(de.bellero.adept2.model.resourcemodel.Resource.class);
    return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(
        getService().updateResourceAttributes(Transformation.fromIlm(getSessionFactory(), session), transaction,
            de.bellero.ilm.model.resourcemodel.Transformation.fromIlm(rmf, res, lgr)),
        lgr);
  }

  /**
   * Only ids are sent, so no inbound conversion happens; only the returned resource is converted
   * to the ILM model.
   */
  @Valid
  public Resource moveResource(@NotNull @Valid SessionToken session, @NotNull UUID transaction,
      @NotNull @Valid String resId, String newParentId) throws ParameterException {
    Logger lgr = getLogService().getClassSpecificJulLogger(de.bellero.adept2.model.resourcemodel.Resource.class);
    return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(
        getService().moveResource(Transformation.fromIlm(getSessionFactory(), session), transaction,
            resId, newParentId),
        lgr);
  }

  /**
   * Converts and returns the resource that the service reports for the removed id.
   */
  @Valid
  public Resource removeResource(@NotNull @Valid SessionToken session, @NotNull UUID transaction,
      @NotNull @Valid String resId) throws ParameterException {
    Logger lgr = getLogService().getClassSpecificJulLogger(de.bellero.adept2.model.resourcemodel.Resource.class);
    return de.bellero.ilm.model.resourcemodel.Transformation.toIlm(
        getService().removeResource(Transformation.fromIlm(getSessionFactory(), session), transaction, resId),
        lgr);
  }

  @NotNull
  public Boolean addOrUpdateUdt(@NotNull @Valid SessionToken session, @NotNull UUID transaction,
      @NotNull @Valid UdtValue value) throws ParameterException {
    // The converted UDTValue is a try-with-resources resource, so it is closed once the service
    // call returns or throws. An IOException from conversion or close lands in the catch below.
    try (UDTValue udt = de.bellero.ilm.model.resourcemodel.Transformation.fromIlm(rmf, value);) {
      return getService().addOrUpdateUdt(Transformation.fromIlm(getSessionFactory(), session), transaction, udt);
    }
    catch (IOException ioe) {
      // %1$s takes the first format argument, the ILM value's udtName, so the message names the
      // UDT that failed.
      String msg = "Base64-decoding or creating value of UDT '%1$s' (for UdtValue from ILM) failed.";
      msg = String.format(msg, value.udtName);
      // Wrapped unchecked because the method declares only ParameterException; the original
      // IOException stays attached as the cause.
      throw new UncheckedIOException(msg, ioe);
    }
  }

  @NotNull
  public Boolean removeUdt(@NotNull @Valid SessionToken session, @NotNull UUID transaction,
      @NotNull @Valid String udtId) throws ParameterException {
    return getService().removeUdt(Transformation.fromIlm(getSessionFactory(), session), transaction, udtId);
  }

}
