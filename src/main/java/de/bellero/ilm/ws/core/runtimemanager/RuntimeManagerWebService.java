package de.bellero.ilm.ws.core.runtimemanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.ClientSessionDetails;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.model.runtimeenvironment.NsRemoteIteratorWebService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

import org.apache.commons.configuration2.Configuration;

/**
 * Web service to control the execution of ILM processes and logon/logoff agents.
 */
public class RuntimeManagerWebService extends AbstractRootResourceWebService<RuntimeManager> {

  // =================================================================================================================
  // CLASS MEMBER DECLARATION
  // =================================================================================================================
  /**
   * The name of the configuration value for the initial alive time of a
   * {@link RemoteIterator}.
   */
  public static final String CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME = "RemItInitAliveTime";

  /**
   * The initial alive time of a remote iterator on the server.
   */
  protected final long REM_IT_INIT_ALIVE_TIME;

  /**
   * The name of the configuration value for the extension of the alive time of a
   * {@link RemoteIterator}.
   */
  public static final String CONF_REM_IT_ALIVE_TIME_EXTENSION = "RemItAliveTimeExtension";

  /**
   * The extension of the alive time of a remote iterator on the server.
   */
  protected final long REM_IT_ALIVE_TIME_EXTENSION;

  // =================================================================================================================

  // =================================================================================================================
  // MEMBER DECLARATION
  // =================================================================================================================
  /**
   * The corresponding web service for the sub resource.
   */
  protected final NsRemoteIteratorWebService nriws;

  /**
   * The execution control manager web service.
   * 
   * @see RuntimeManager#getExecutionControlManager()
   */
  private final ExecutionControlManagerWebService<ExecutionControlManager> ecm;

  /**
   * The activity starting web service.
   * 
   * @see RuntimeManager#getSynchronousActivityStarting()
   */
  private final SynchronousActivityStartingWebService as;

  // =================================================================================================================

  // =================================================================================================================
  // CONSTRUCTORS
  // =================================================================================================================
  /**
   * 
   * @param service
   *          the runtime manager this web service belongs to
   * @param smd
   *          the corresponding service meta data
   * @throws ServiceNotKnownException
   */
  public RuntimeManagerWebService(RuntimeManager service, ServiceMetaData smd) throws ServiceNotKnownException {
    super(service, smd);

    // The configuration is read with the session token that the service meta data yields for its
    // own URIs.
    SessionToken session = smd.get().getSessionToken(smd.getUris());
    Configuration rmConf = service.getConfiguration(session);
    // This key is read without a default; for a primitive getter, commons-configuration throws if
    // the key is absent, so construction fails.
    REM_IT_INIT_ALIVE_TIME = rmConf.getLong(CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME);
    // Without its own setting, the extension equals the initial alive time; for example, an
    // initial time of 60000 also gives an extension of 60000.
    REM_IT_ALIVE_TIME_EXTENSION = rmConf.getLong(CONF_REM_IT_ALIVE_TIME_EXTENSION, REM_IT_INIT_ALIVE_TIME);
    // The alive times are assigned before any sub-service receives this, so they are already set
    // when the sub-services are built.
    nriws = new NsRemoteIteratorWebService(this);

    ecm = new ExecutionControlManagerWebService<>(getService().getExecutionControlManager(), this);
    as = new SynchronousActivityStartingWebService(getService().getSynchronousActivityStarting(), this);
  }
  // =================================================================================================================

  @Override
  public void shutdown() {
    // The own shutdown runs first, then the sub-services in the order in which they were created.
    super.shutdown();
    nriws.shutdown();
    ecm.shutdown();
    as.shutdown();
  }

  /**
   * 
   * @return the nsRemoteIteratorWebService
   */
  public NsRemoteIteratorWebService getNsRemoteIteratorWebService() {
    return nriws;
  }

  /**
   * Log on an agent with the given client session details.
   * 
   * @param session
   *          the session
   * @param csd
   *          the client session details
   * @throws ParameterException
   *           if there is a problem regarding the validity of any call parameter
   *           (See the exception's detailed message for further information)
   * @throws ClassNotFoundException
   *           if the class of a serialised object cannot be found
   * @throws IOException
   *           if there is a problem regarding the communication with the client
   *           system
   * @see RuntimeManager#logon for details
   */
  public void logon(
    @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
    @NotNull @Valid ClientSessionDetails csd)
    throws ParameterException,
    ClassNotFoundException,
    IOException {

    // The ILM session and client session details are converted to core types before delegating.
    getService()
      .logon(
        Transformation.fromIlm(getSessionFactory(), session),
        Transformation.fromIlm(csd));
  }

  /**
   * Updates the client session factory of the given session.
   * 
   * @param session
   *          the session
   * @param csd
   *          the client session details
   * @throws ParameterException
   *           if there is a problem regarding the validity of any call parameter
   *           (See the exception's detailed message for further information)
   * @throws IOException
   *           if there is a problem regarding the communication with the client
   *           system
   * @throws ClassNotFoundException
   *           if the class of a serialised object cannot be found
   * @see RuntimeManager#updateClientSessionFactory for details
   */
  public void updateClientSessionFactory(
    @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
    @NotNull @Valid ClientSessionDetails csd)
    throws ParameterException,
    ClassNotFoundException,
    IOException {

    getService()
      .updateClientSessionFactory(
        Transformation.fromIlm(getSessionFactory(), session),
        Transformation.fromIlm(csd));
  }

  /**
   * Terminates the agent's activities and logs off the agent.
   * 
   * @param session
   *          the session
   * @param agent
   *          the agent that should be logged off
   * @param forceTerm
   *          whether to force the termination of activities
   * @param count
   *          maximum number of results to return
   * @return the initial remote iterator data for the pairs of activity
   *         reference and the activity's new
   *         {@link ProcessConstants.NodeState node state}
   * @throws ParameterException
   *           if there is a problem regarding the validity of any call parameter
   *           (See the exception's detailed message for further information)
   * @throws DataSourceException
   *           if there is an unrecoverable problem regarding the communication
   *           with the underlying data source
   * @throws DataConsistencyException
   *           if any problem has occurred with the data's consistency
   * @see RuntimeManager#logoffAndTerminateActivities for details
   */
  @Valid
  public NsInitialRemoteIteratorData logoffAndTerminateActivities(
    @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
    @NotNull @Valid QualifiedAgent agent,
    @Default("false") Boolean forceTerm,
    @Positive Integer count)
    throws ParameterException,
    DataSourceException,
    DataConsistencyException {

    // Null means the declared default, so activities are not forcibly terminated unless forceTerm
    // is explicitly true.
    if (null == forceTerm) {
      forceTerm = Boolean.FALSE;
    }

    // The core result must not be null, because its size is read without a check when the pairs
    // are copied.
    Map<EBPInstanceReference, ProcessConstants.NodeState> ret;
    ret =
      getService()
        .logoffAndTerminateActivities(
          Transformation.fromIlm(getSessionFactory(), session),
          Transformation.fromIlm(agent),
          forceTerm);

    // copy the map entries into a collection of pairs
    Collection<Pair<EBPInstanceReference, ProcessConstants.NodeState>> list = new ArrayList<>(ret.size());
    // The pairs follow the iteration order of the returned map; nothing here sorts them.
    for (Map.Entry<EBPInstanceReference, ProcessConstants.NodeState> entry : ret.entrySet()) {
      list.add(new Pair<>(entry.getKey(), entry.getValue()));
    }

    // wrap result in remote iterator
    RemoteIterator<List<Pair<EBPInstanceReference, ProcessConstants.NodeState>>> ri;
    // The pairs are held fully in memory and handed out in chunks, using the alive times read from
    // the configuration.
    ri =
      new MemoryBasedCopyingRemoteIterator<>(
        list,
        REM_IT_INIT_ALIVE_TIME,
        REM_IT_ALIVE_TIME_EXTENSION,
        this.getLogger());

    // init remote iterator web service
    return nriws.init(ri, count);
  }

  /**
   * Get the {@link ExecutionControlManagerWebService web service} of the
   * {@link ExecutionControlManager}.
   * 
   * @return the ECM
   */
  @NotNull
  public ExecutionControlManagerWebService<ExecutionControlManager> getExecutionControlManager() {
    // Always the same instance created in the constructor, so all callers share it and its
    // shutdown.
    return ecm;
  }

  /**
   * Get the {@link SynchronousActivityStartingWebService web service} for
   * synchronous activity starting.
   * 
   * @return the SAS
   */
  @NotNull
  public SynchronousActivityStartingWebService getActivityStarting() {
    // Always the same instance created in the constructor.
    return as;
  }
}
