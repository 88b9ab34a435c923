/*
 * Makes a template manager reachable as a web service. Each query converts the ILM session token
 * into the lower-layer session and calls the wrapped TemplateManager. It then passes the resulting
 * RemoteIterator and the caller's count to the init method of one of five iterator web services,
 * one per element type. Per-id lookups for templates, kinds and statuses are gathered eagerly into
 * a list and wrapped in a memory-based copying iterator, whose lifetime settings come from the
 * parent process manager service. The status-locking methods pass straight through and rethrow
 * lower-layer exceptions as their ILM counterparts.
 */
package de.bellero.ilm.ws.core.processmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processmanager.TemplateManager.TemplateKind;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.processmanager.TemplKindInitialRemoteIteratorData;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.processmodel.InvalidTemplateStateException;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRefInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplStatusInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.LockException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.processmodel.TemplIdRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.TemplRefRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.TemplRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.TemplStatusRemoteIteratorWebService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.Size;

public class TemplateManagerWebService extends AbstractSubResourceWebService<TemplateManager> {

  /**
   * Initial lifetime and lifetime extension for the in-memory iterators built here, copied from
   * the parent ProcessManagerWebService so both services use the same values.
   */
  protected final long REM_IT_INIT_ALIVE_TIME;
  protected final long REM_IT_ALIVE_TIME_EXTENSION;

  /**
   * Iterator web services, one per element type, each created with this service as its parent;
   * every query method hands its iterator to exactly one of them.
   */
  protected final TemplIdRemoteIteratorWebService tiriws;
  protected final TemplRefRemoteIteratorWebService trriws;
  protected final TemplRemoteIteratorWebService triws;
  protected final TemplKindRemoteIteratorWebService tkriws;
  protected final TemplStatusRemoteIteratorWebService tsriws;

  /**
   * Looked up by name from the parent's service access: ff builds the id filters in
   * getTemplateRefs, pmf rebuilds status objects in setTemplateStatus.
   */
  protected final FilterFactory ff;
  protected final ProcessModelFactory pmf;

  public TemplateManagerWebService(TemplateManager service, ProcessManagerWebService parent) throws ServiceNotKnownException {
    super(service, parent);
    REM_IT_INIT_ALIVE_TIME = parent.REM_IT_INIT_ALIVE_TIME;
    REM_IT_ALIVE_TIME_EXTENSION = parent.REM_IT_ALIVE_TIME_EXTENSION;
    tiriws = new TemplIdRemoteIteratorWebService(this);
    trriws = new TemplRefRemoteIteratorWebService(this);
    triws = new TemplRemoteIteratorWebService(this);
    tkriws = new TemplKindRemoteIteratorWebService(this);
    tsriws = new TemplStatusRemoteIteratorWebService(this);

    // A failed factory lookup throws ServiceNotKnownException out of the constructor, so the
    // service is never created half-initialised.
    ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
    ff = serviceAccess.getModelFactory("FilterFactory", FilterFactory.class);
    pmf = serviceAccess.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
  }

  @Override
  public void shutdown() {
    // Stops this service's own resources first, then each of the five iterator services in turn.
    super.shutdown();
    tiriws.shutdown();
    trriws.shutdown();
    triws.shutdown();
    tkriws.shutdown();
    tsriws.shutdown();
  }

  public TemplIdRemoteIteratorWebService getTemplIdRemoteIteratorWebService() {
    return tiriws;
  }

  public TemplRefRemoteIteratorWebService getTemplRefRemoteIteratorWebService() {
    return trriws;
  }

  public TemplRemoteIteratorWebService getTemplRemoteIteratorWebService() {
    return triws;
  }

  public TemplKindRemoteIteratorWebService getTemplKindRemoteIteratorWebService() {
    return tkriws;
  }

  public TemplStatusRemoteIteratorWebService getTemplStatusRemoteIteratorWebService() {
    return tsriws;
  }


  /**
   * With exactly one kind, the service's own iterator is used directly; otherwise the ids of every
   * kind are fetched in full and concatenated in list order, so [NORMAL, X] yields all NORMAL ids
   * followed by all X ids, with no removal of duplicates.
   */
  @Valid
  public TemplIdInitialRemoteIteratorData getAllTemplateIds(@NotNull @Valid SessionToken session,
      @Size(min = 1) @Default("[NORMAL]") List<TemplateKind> templKinds, @Positive Integer count)
      throws ParameterException, DataSourceException, DataConsistencyException {

    // A null list falls back to NORMAL alone, the same value the @Default annotation declares.
    if (templKinds == null) {
      templKinds = Collections.singletonList(TemplateKind.NORMAL);
    }
    RemoteIterator<List<UUID>> ri;
    // An empty list also takes this branch, and the loop leaves an empty id list.
    if (1 != templKinds.size()) {
      List<UUID> ids = new ArrayList<>();
      // The session is converted once and reused for every kind in the loop.
      de.bellero.adept2.base.sessionmanagement.SessionToken st =
          Transformation.fromIlm(getSessionFactory(), session);
      for (TemplateKind templKind : templKinds) {
        ids.addAll(getService().getAllTemplateIDs(st, templKind));
      }
      ri = new MemoryBasedCopyingRemoteIterator<>(ids, REM_IT_INIT_ALIVE_TIME,
          REM_IT_ALIVE_TIME_EXTENSION, getLogger());
    }
    else {
      ri = getService().getAllTemplateIDsIterator(Transformation.fromIlm(getSessionFactory(), session),
          templKinds.get(0));
    }
    return tiriws.init(ri, count);
  }

  /**
   * A null templIds leaves tFilter null, so findTemplatesIterator is called without any id
   * restriction; the third argument is always null here.
   */
  @Valid
  public TemplRefInitialRemoteIteratorData getTemplateRefs(@NotNull @Valid SessionToken session,
      @Size(min = 1) List<UUID> templIds, @Positive Integer count)
      throws ParameterException, DataSourceException, DataConsistencyException {
    Filter tFilter = null;
    if (templIds != null) {
      Collection<Filter> fIds = new ArrayList<>(templIds.size());
      // Selects Template's attribute by the method name "getID", so each comparison filter matches
      // one template id.
      Attribute attr = ff.createAttributeFactory(Template.class).selectAttribute("getID");
      for (UUID templId : templIds) {
        fIds.add(ff.createComparisonFilter(attr, ComparisonOperator.EQUALS, templId));
      }
      // The per-id EQUALS filters are merged into the single filter passed to the service.
      tFilter = ff.combineFilters(false, fIds);
    }

    RemoteIterator<List<TemplateReference>> ri = getService().findTemplatesIterator(
        Transformation.fromIlm(getSessionFactory(), session), tFilter, null);
    return trriws.init(ri, count);
  }

  /**
   * Fetches templates one by one with a single converted session, so the result order follows
   * templIds and a repeated id is fetched twice. Every template is loaded before the iterator
   * exists, so an exception on any id propagates and no iterator is registered.
   */
  @Valid
  public TemplInitialRemoteIteratorData getTemplates(@NotNull @Valid SessionToken session,
      @NotEmpty List<UUID> templIds, @Positive Integer count)
      throws ParameterException, DataSourceException, DataConsistencyException {
    List<Template> templs = new ArrayList<>(templIds.size());
    de.bellero.adept2.base.sessionmanagement.SessionToken st =
        Transformation.fromIlm(getSessionFactory(), session);
    for (UUID templId : templIds) {
      templs.add(getService().getTemplate(st, templId));
    }

    RemoteIterator<List<Template>> ri =
        new MemoryBasedCopyingRemoteIterator<>(templs, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, getLogger());
    return triws.init(ri, count);
  }

  /**
   * Same eager pattern as getTemplates: one getTemplateKind call per id, in the order given,
   * collected before the iterator is created.
   */
  @Valid
  public TemplKindInitialRemoteIteratorData getTemplateKinds(@NotNull @Valid SessionToken session,
      @NotEmpty List<UUID> templIds, @Positive Integer count)
      throws ParameterException, DataSourceException, DataConsistencyException {
    de.bellero.adept2.base.sessionmanagement.SessionToken st =
        Transformation.fromIlm(getSessionFactory(), session);
    List<TemplateKind> kinds = new ArrayList<>(templIds.size());
    for (UUID templId : templIds) {
      kinds.add(getService().getTemplateKind(st, templId));
    }

    RemoteIterator<List<TemplateKind>> ri = new MemoryBasedCopyingRemoteIterator<>(kinds,
        REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, getLogger());
    return tkriws.init(ri, count);
  }

  /**
   * Same eager pattern as getTemplates, collecting one lower-layer TemplateStatus per id in the
   * order given.
   */
  @Valid
  public TemplStatusInitialRemoteIteratorData getTemplateStatuses(@NotNull @Valid SessionToken session,
      @NotEmpty List<UUID> templIds, @Positive Integer count)
      throws ParameterException, DataSourceException, DataConsistencyException {
    List<TemplateStatus> statuses = new ArrayList<>(templIds.size());
    de.bellero.adept2.base.sessionmanagement.SessionToken st =
        Transformation.fromIlm(getSessionFactory(), session);
    for (UUID templId : templIds) {
      statuses.add(getService().getTemplateStatus(st, templId));
    }

    RemoteIterator<List<TemplateStatus>> ri = new MemoryBasedCopyingRemoteIterator<>(statuses,
        REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, getLogger());
    return tsriws.init(ri, count);
  }

  /**
   * Returns the lower-layer status converted into the ILM model; a lower-layer LockException is
   * rethrown as the ILM LockException with the original as its cause.
   */
  @NotNull
  @Valid
  public de.bellero.ilm.model.processmodel.TemplateStatus getAndLockTemplateStatus(
      @NotNull @Valid SessionToken session, @NotNull UUID templId)
      throws ParameterException, LockException {
    try {
      return de.bellero.ilm.model.processmodel.Transformation.toIlm(getService().getAndLockTemplateStatus(
          Transformation.fromIlm(getSessionFactory(), session), templId));
    }
    catch (de.bellero.adept2.util.LockException le) {
      throw new LockException(le);
    }

  }

  /**
   * The ILM status is rebuilt into the lower model through pmf before the call. Both lower-layer
   * lock and invalid-state exceptions are rewrapped as their ILM types, keeping the cause.
   */
  public void setTemplateStatus(@NotNull @Valid SessionToken session,
      @NotNull @Valid de.bellero.ilm.model.processmodel.TemplateStatus templStatus)
      throws ParameterException, LockException, InvalidTemplateStateException {

    try {
      getService().setTemplateStatus(Transformation.fromIlm(getSessionFactory(), session),
          de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, templStatus));
    }
    catch (de.bellero.adept2.util.LockException le) {
      throw new LockException(le);
    }
    catch (de.bellero.adept2.model.processmodel.InvalidTemplateStateException itse) {
      throw new InvalidTemplateStateException(itse);
    }
  }

  /**
   * Passes the id through unchanged and rewraps lower-layer lock failures like the other locking
   * methods.
   */
  public void unlockTemplateStatus(@NotNull @Valid SessionToken session, @NotNull UUID templId)
      throws ParameterException, LockException {

    try {
      getService().unlockTemplateStatus(Transformation.fromIlm(getSessionFactory(), session), templId);
    }
    catch (de.bellero.adept2.util.LockException le) {
      throw new LockException(le);
    }
  }

}
