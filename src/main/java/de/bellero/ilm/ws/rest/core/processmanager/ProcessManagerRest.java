package de.bellero.ilm.ws.rest.core.processmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgentIds;
import de.bellero.ilm.model.common.SimpleParameter;
import de.bellero.ilm.model.processmodel.DataEdge;
import de.bellero.ilm.model.processmodel.Edge;
import de.bellero.ilm.model.processmodel.ExecutableBusinessProcess;
import de.bellero.ilm.model.processmodel.Node;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.logmanager.logs.ExecutionLogManagerWebService;
import de.bellero.ilm.ws.core.processmanager.ProcessManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.core.logmanager.logs.ExecutionLogManagerRest;
import de.bellero.ilm.ws.rest.model.filter.DoubleFilter;
import de.bellero.ilm.ws.rest.model.orgmodel.FlatAttributeSelection;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The API description takes its version from VERSION, the same value getVersion reports, so the
 * two cannot differ.
 */
@OpenAPIDefinition(info = @Info(version = ProcessManagerRest.VERSION, title = "{servletName}/ProcessManager"))
@Resource("ProcessManager")
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ProcessManagerRest extends AbstractRootResource<ProcessManager, ProcessManagerWebService>
{
  /** The version string for the ProcessManager REST webservice. */
  public static final String VERSION = "5.0.0";

  /** The REST boundary of the TemplateManager, forwarding calls. */
  private TemplateManagerRest templMgr;

  /** The REST boundary of the InstanceManager, forwarding calls. */
  private InstanceManagerRest instMgr;

  /** The WS boundary of the ExecutionLogManager for ProcessInstances and ActivityInstances. */
  private ExecutionLogManagerWebService exLogMgrWs;

  /** The REST boundary of the ExecutionLogManager for ProcessInstances and ActivityInstances. */
  private ExecutionLogManagerRest exLogMgr;

  /** {@inheritDoc} */
  @Override
  protected String getVersion()
  {
    return VERSION;
  }

  /** {@inheritDoc} */
  @Override
  protected ProcessManagerWebService createWebService(ProcessManager serv, ServiceMetaData smd) throws ServiceNotKnownException
  {
    // The sub-resources below share this root's request, response and exception handlers, its
    // resource config and its session token adaptation. The object mapper is passed as a method
    // reference, so it is fetched each time it is needed rather than once here.
    ProcessManagerWebService ret = new ProcessManagerWebService(serv, smd);
    templMgr = new TemplateManagerRest(ret.getTemplateManager(), getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
                                       this::getObjectMapper, this::adaptSessionTokenParam);
    instMgr = new InstanceManagerRest(ret.getInstanceManager(), getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
                                      this::getObjectMapper, this::adaptSessionTokenParam);

    // The session for this service's URIs is used both to look up the ExecutionLogManager and to
    // read the two configurations. If getService throws, exLogMgrWs stays null.
    SessionToken session = smd.get().getSessionToken(serv.getURIs());
    LogManager lm = smd.getServiceAccess().getService(session, serv.getExecutionLogManager(session), LogManager.class);
    exLogMgrWs = new ExecutionLogManagerWebService(lm, smd, serv.getConfiguration(session), lm.getConfiguration(session));
    exLogMgr = new ExecutionLogManagerRest(exLogMgrWs, getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
                                           this::getObjectMapper, this::adaptSessionTokenParam);

    return ret;
  }

  /** {@inheritDoc} */
  @Override
  public void unregisterService()
  {
    super.unregisterService();
    // exLogMgrWs is null if createWebService never ran or threw before assigning it. Only this web
    // service is shut down here; the template and instance boundaries wrap parts of the returned
    // web service.
    if (null != exLogMgrWs) {
      exLogMgrWs.shutdown();
    }
  }

  /**
   * Getter for the TemplateManager webservice boundary.
   *
   * @return The TemplateManager WS boundary, not null.
   */
  @NotNull
  @Path("/TemplateManagerRest")
  public TemplateManagerRest getTemplateManagerRest()
  {
    // This is a JAX-RS sub-resource locator: with @Path but no HTTP method, the rest of the path
    // is handled by the returned object. The field is set in createWebService.
    return templMgr;
  }

  /**
   * Getter for the InstanceManager webservice boundary.
   *
   * @return The InstanceManager WS boundary, not null.
   */
  @NotNull
  @Path("/InstanceManagerRest")
  public InstanceManagerRest getInstanceManagerRest()
  {
    // This is a sub-resource locator for the InstanceManager paths.
    return instMgr;
  }

  /**
   * Getter for the ExecutionLogManager webservice boundary.
   *
   * @return The ExecutionLogManager WS boundary, not null.
   */
  @NotNull
  @Path("/ExecutionLogManagerRest")
  public ExecutionLogManagerRest getExecutionLogManager()
  {
    // This is a sub-resource locator for the ExecutionLogManager paths.
    return exLogMgr;
  }

  // -------------------- Required Types

  @POST
  @Path("/node/model-types")
  public void addNodeToModel(Node node) {
    // intentionally empty, only exposes the Node type in the API description
  }

  @POST
  @Path("/edge/model-types")
  public void addEdgeToModel(Edge edge) {
    // intentionally empty, only exposes the Edge type in the API description
  }

  @POST
  @Path("/data-edge/model-types")
  public void addDataEdgeToModel(DataEdge dataEdge) {
    // intentionally empty, only exposes the DataEdge type in the API description
  }

  @POST
  @Path("/ebp/model-types")
  public void addExecutableBusinessProcessToModel(ExecutableBusinessProcess ebp) {
    // intentionally empty, only exposes the ExecutableBusinessProcess type in the API description
  }

  @POST
  @Path("/qasi/model-types")
  public void addQualifiedAgentIdsToModel(QualifiedAgentIds qais) {
    // intentionally empty, only exposes the QualifiedAgentIds type in the API description
  }

  @POST
  @Path("/sp/model-types")
  public void addSimpleParameterToModel(SimpleParameter sp) {
    // intentionally empty, only exposes the SimpleParameter type in the API description
  }

  @POST
  @Path("/fas/model-types")
  public void addFlatAttributeSelectionToModel(FlatAttributeSelection fas) {
    // intentionally empty, only exposes the FlatAttributeSelection type in the API description
  }

  @POST
  @Path("/df/model-types")
  public void addDoubleFilterToModel(DoubleFilter df) {
    // intentionally empty, only exposes the DoubleFilter type in the API description
  }
}
