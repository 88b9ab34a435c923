/*
 * Builds and runs the time management service. After the base service is initialised, init looks
 * up the event, process and execution managers in the registry. It then creates the escalation
 * manager, the template and instance time managers, the four instance and activity start and
 * termination handlers, a process execution manager that receives them, a time control manager, a
 * worklist interaction and two check services, and initialises them. start and shutdown then walk
 * the same components in a fixed order: the base service is started first and shut down last. Each
 * sub-component gets this object as its owner and reaches sessions, the registry and shared
 * services through its getters.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.timemodel.DefaultTimedProcessModelCheckService;
import de.bellero.adept2.core.checks.processmodel.timemodel.TemporalProcessCheckService;
import de.bellero.adept2.core.checks.timemodel.TimeModelCheck;
import de.bellero.adept2.core.checks.timemodel.TimeModelCheckService;
import de.bellero.adept2.core.checks.timemodel.tcnimplementation.TCNTimModelCheckService;
import de.bellero.adept2.core.complexeventmanager.EventManager;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.timemanager.InstanceTimeManager;
import de.bellero.adept2.core.timemanager.TemplateTimeManager;
import de.bellero.adept2.core.timemanager.TimeManager;
import de.bellero.adept2.core.timemanager.TimeModellingService;
import de.bellero.adept2.core.timemanager.WorklistInteraction;
import de.bellero.adept2.core.timemanager.defaultimplementation.escalation.defaultimplementation.DefaultEscalationManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.defaultimplementation.DefaultActivityStarting;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.defaultimplementation.DefaultActivityTermination;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.defaultimplementation.DefaultInstanceStarting;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.defaultimplementation.DefaultInstanceTermination;
import de.bellero.adept2.core.timemanager.defaultimplementation.processexecution.defaultimplementation.DefaultProcessExecutionManager;
import de.bellero.adept2.core.timemanager.defaultimplementation.timeControl.defaultimplementation.DefaultInstanceTimeControlManager;
import de.bellero.adept2.core.timemanager.storage.InstanceTimeModelStorage;
import de.bellero.adept2.core.timemanager.storage.TemplateTimeModelStorage;
import de.bellero.adept2.core.timemanager.storage.TimeManagerStorage;
import de.bellero.adept2.core.timemanager.storage.transientstorage.TransientInstanceTimeModelStorage;
import de.bellero.adept2.core.timemanager.storage.transientstorage.TransientTemplateTimeStorage;
import de.bellero.adept2.core.timemanager.storage.xmlstorage.XMLTimeManagerStorage;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.util.ArrayTools;

import java.net.URI;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * This class is responsible for representing the default implementation of the time manager.
 */
@ConfigurationDescription(
    properties = @Property(
        name = "StorageDataDir",
        type = Property.Type.STRING,
        isRequired = true,
        description = "Save Path for Time Manager Persistence."))

public class DefaultTimeManager extends AbstractAuthenticatedService implements TimeManager {

  private static final boolean TEST_MODE = false;

  /**
   * Reference to the complex event manager.
   */
  private EventManager eventManager;

  /**
   * Reference to the instance time manager component.
   */
  private DefaultInstanceTimeManager instanceTimeManager;

  /**
   * Reference to the template time manager component.
   */
  private DefaultTemplateTimeManager templateTimeManager;

  /**
   * Reference to the instance time control manager component.
   */
  private DefaultInstanceTimeControlManager instanceTimeControlManager;

  /**
   * Reference to the process execution manager.
   */
  private DefaultProcessExecutionManager processExecutionManager;

  /**
   * Reference to the time model factory.
   */
  private TimeModelFactory timeModelFactory;

  /**
   * Reference to the process model checks.
   */
  private TemporalProcessCheckService processModelChecks;

  /**
   * Reference to the time model checks.
   */
  private TimeModelCheckService timeModelChecks;

  /**
   * Reference to the instance starting manager.
   */
  private DefaultInstanceStarting instanceStarting;

  /**
   * Reference to the instance terminating manager.
   */
  private DefaultInstanceTermination instanceTermination;

  /**
   * Reference to the activity starting manager.
   */
  private DefaultActivityStarting activityStarting;

  /**
   * Reference to the activity terminating manager.
   */
  private DefaultActivityTermination activityTermination;

  /**
   * The configuration.
   */
  private final Configuration configuration;

  /**
   * Reference to the time modelling service.
   */
  private TimeModellingService timeModellingService;
  
  /**
   * Reference to the process manager.
   */
  private ProcessManager processManager;
  
  /**
   * Created in init from this service's configuration and registry and handed to the instance
   * starting handler. It is initialised, started and shut down before any other sub-component.
   */
  private DefaultEscalationManager escalationManager;
  
  /**
   * Reference to the execution manager.
   */
  private ExecutionManager executionManager;
  
  /**
   * A single object, returned both as WorklistInteraction and as WorklistAccess. It is only set in
   * init, so both getters return null until init has run.
   */
  private TimeAwareWorklistInteraction worklistInteraction;

  /**
   * Creates a new TimeManager.
   * 
   * @param configuration
   *          the configuration of this TimeManager module
   * @param registry
   *          the service registry
   * @param startupRequiredServices
   *          services required for startup
   * @param runtimeRequiredServices
   *          services required for runtime
   */
  public DefaultTimeManager(Configuration configuration, Registry registry, String[] startupRequiredServices,
      String[] runtimeRequiredServices) {
    
    // The three service names that init later looks up by name are joined onto the caller's
    // startup requirements, so callers do not have to list them.
    super(configuration, registry,
        ArrayTools.join(startupRequiredServices, new String[] { "ComplexEventManager", "ProcessManager", "ExecutionManager" }),
        runtimeRequiredServices, DefaultTimeManager.class);

    // Kept because init, not the constructor, passes it on to the escalation manager, the XML
    // storage and both check services.
    this.configuration = configuration;
    this.logger.log(Level.INFO, "Time Manager initialized");
  }

  /**
   * Creates a new TimeManager.
   * 
   * @param configuration
   *          the configuration of this TimeManager module
   * @param registry
   *          the service registry
   */
  public DefaultTimeManager(Configuration configuration, Registry registry) {
    // Passes no extra requirements; the three services looked up in init are still added by the
    // other constructor.
    this(configuration, registry, new String[0], new String[0]);
  }

  /**
   * Every component is built before any is initialised, and they are built in dependency order.
   * The template time manager comes before the components that take it, and the process execution
   * manager comes only after the event manager and the four start and termination handlers exist.
   */
  @Override
  public void init(URI[] myURIs, URI[] globalURIs) throws AbortServiceException {
    // The base service is initialised before any session token is created or any service is looked
    // up; the service authenticates with its configured ServiceAuth settings.
    super.init(myURIs, globalURIs);

    // This one session authenticates all three registry lookups below.
    SessionToken initSession = createSessionToken();
    try {
      eventManager = this.registry.getServiceOfType(initSession, "ComplexEventManager", EventManager.class);
    } catch (ServiceNotKnownException e) {
      // A missing service aborts initialisation, and only the message of the original exception is
      // carried over.
      throw new InternalServiceException(e.getMessage());
    }
    try {
      processManager = this.registry.getServiceOfType(initSession, "ProcessManager", ProcessManager.class);
    } catch (ServiceNotKnownException e) {
      throw new InternalServiceException(e.getMessage());
    }
    try {
      executionManager = this.registry.getServiceOfType(initSession, "ExecutionManager", ExecutionManager.class);
    } catch (ServiceNotKnownException e) {
      throw new InternalServiceException(e.getMessage());
    }

    this.escalationManager = new DefaultEscalationManager(configuration, registry);
    // Looked up without a session; the same factory is shared by the XML storage and most
    // sub-components.
    timeModelFactory = registry.getModelFactory("TimeModelFactory", TimeModelFactory.class);

    // Instance and template time models are kept only in memory. The XML storage receives the
    // configuration that declares StorageDataDir.
    InstanceTimeModelStorage instanceTimeModelStorage = new TransientInstanceTimeModelStorage();
    TemplateTimeModelStorage templateTimeStorage = new TransientTemplateTimeStorage();
    final TimeManagerStorage timeManagerStorage = new XMLTimeManagerStorage(configuration, timeModelFactory);

    /*Initialize main services*/
    this.templateTimeManager = new DefaultTemplateTimeManager(this, timeModelFactory, templateTimeStorage);
    // Needs the template time manager built on the line before, so these two lines cannot swap.
    this.instanceTimeManager = new DefaultInstanceTimeManager(this, timeModelFactory, templateTimeManager, instanceTimeModelStorage);
    // The XML storage goes only to this service, which uses it for its schedule evaluation.
    this.timeModellingService = new DefaultTimeModellingService(this, timeModelFactory, templateTimeManager, timeManagerStorage);
    this.instanceStarting = new DefaultInstanceStarting(this, timeModelFactory, templateTimeManager, instanceTimeManager, escalationManager);
    this.instanceTermination = new DefaultInstanceTermination(this, instanceTimeManager);
    this.activityStarting = new DefaultActivityStarting(this, timeModelFactory, instanceTimeManager);
    this.activityTermination = new DefaultActivityTermination(this, timeModelFactory, instanceTimeManager);

    // Must come after the event manager lookup and the four handlers above, since it receives all
    // of them.
    this.processExecutionManager = new DefaultProcessExecutionManager(this, instanceTimeManager, eventManager, instanceStarting, instanceTermination,
            activityStarting, activityTermination);
    this.instanceTimeControlManager = new DefaultInstanceTimeControlManager(this);
    this.worklistInteraction = new TimeAwareWorklistInteraction(this);
    // Both check services get the configuration and registry like standalone services and are
    // initialised with the same URIs as this service.
    this.processModelChecks = new DefaultTimedProcessModelCheckService(configuration, registry);
    this.timeModelChecks = new TCNTimModelCheckService(configuration, registry);

    // The escalation manager is initialised before the components that were built with it.
    this.escalationManager.init(myURIs, globalURIs);
    
    /*Initialize services*/
    this.templateTimeManager.init();
    this.instanceTimeManager.init();
    this.instanceStarting.init();
    this.instanceTermination.init();
    this.activityStarting.init();
    this.activityTermination.init();
    this.processExecutionManager.init();
    this.instanceTimeControlManager.init();
    // The check services are initialised here, but start and shutdown do not touch them.
    this.processModelChecks.init(myURIs, globalURIs);
    this.timeModelChecks.init(myURIs, globalURIs);
  }

  @Override
  public void start() throws AbortServiceException {
    // The base service starts first, then each component in the order init used.
    super.start();
    
    /* Start main services */
    this.escalationManager.start();
    this.templateTimeManager.start();
    this.instanceTimeManager.start();
    this.instanceStarting.start();
    this.instanceTermination.start();
    this.activityStarting.start();
    this.activityTermination.start();
    this.processExecutionManager.start();
    this.instanceTimeControlManager.start();
  }

  @Override
  public void shutdown(boolean emergency) {
    // The emergency path shuts everything down itself, including the base service, so this method
    // must return here and not fall through to the normal sequence.
    if (emergency) {
      emergencyShutdown();
      return;
    }
    // Components stop in the order they were started, and the base service goes last.
    this.escalationManager.shutdown(false);
    this.templateTimeManager.shutdown();
    this.instanceTimeManager.shutdown();
    this.instanceStarting.shutdown();
    this.instanceTermination.shutdown();
    this.activityStarting.shutdown();
    this.activityTermination.shutdown();
    this.processExecutionManager.shutdown();
    this.instanceTimeControlManager.shutdown();
    super.shutdown(false);
  }
  
  /**
   * Public, so it can be called directly as well. Each component gets its emergency variant in
   * start order, then the base service is shut down with the emergency flag.
   */
  public void emergencyShutdown() {
    this.escalationManager.shutdown(true);
    this.templateTimeManager.emergencyShutdown();
    this.instanceTimeManager.emergencyShutdown();
    this.instanceStarting.emergencyShutdown();
    this.instanceTermination.emergencyShutdown();
    this.activityStarting.emergencyShutdown();
    this.activityTermination.emergencyShutdown();
    this.processExecutionManager.emergencyShutdown();
    this.instanceTimeControlManager.emergencyShutdown();
    super.shutdown(true);
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.bellero.adept2.core.timemanager.TimeManager#
   * getInstanceTimeManager()
   */
  @Override
  public InstanceTimeManager getInstanceTimeManager() {
    // Same object created in init; null before init.
    return instanceTimeManager;
  }

  /*
   * (non-Javadoc)
   * 
   * @see de.bellero.adept2.core.timemanager.TimeManager#
   * getTemplateTimeManager()
   */
  @Override
  public TemplateTimeManager getTemplateTimeManager() {
    return templateTimeManager;
  }

  /**
   * Returns the time model checks.
   * 
   * @param session
   *          the session token
   * @return the time model checks
   */
  public TimeModelCheck[] getTimeModelChecks(SessionToken session) {
    // Wraps the single execution production check in a one-element array.
    TimeModelCheck checks = timeModelChecks.getExecutionProductionChecks();
    return new TimeModelCheck[] { checks };
  }

  /**
   * Returns the process model checks.
   * 
   * @param session
   *          the session token
   * @return the process model checks
   */
  public ProcessTemplateCheck[] getTemplateChecks(SessionToken session) {
    ProcessTemplateCheck checks = processModelChecks.getExecutionProductionChecks();
    // Two elements, structure checks at index 0 and execution production checks at index 1.
    return new ProcessTemplateCheck[] {
        processModelChecks.getProcessTemplateStructureChecks(),
        checks };
  }

  /**
   * Checks the integrity of the designated parent session and creates a privileged child session
   * of it.
   * 
   * @param parentSession
   *          The SessionToken from before
   * @return The child Session token sharing some of the data of the parent token
   */
  public SessionToken subSession(SessionToken parentSession) {
    // A token that fails verification raises ServiceAccessControlException, and no child session
    // is created.
    checkAccessRights(parentSession);
    // The child session is tied to this service's own URIs.
    return getSessionFactory().getPrivilegedChildSession(parentSession, this.getURIs());
  }
  
  @Override
  public Registry getDependencyRegistry() {
    return super.getDependencyRegistry();
  }
  
  /**
   * Turns a failed integrity check into a ServiceAccessControlException that keeps the original
   * exception as its cause.
   */
  private final void checkAccessRights(SessionToken sessionToken)
  {
    try
    {
      getSessionFactory().checkIntegrity(sessionToken);
    }
    catch (SecurityTokenIntegrityException stie)
    {
      throw new ServiceAccessControlException("The designated session token failed the verification!", stie);
    }
  }

  @Override
  public TimeModellingService getTimeModellingService() {
    return this.timeModellingService;
  }
  
  /**
   * Set in init from the registry lookup; null before init.
   */
  public ProcessManager getProcessManager() {
    return processManager;
  }
  
  /**
   * Set in init from the registry lookup; null before init.
   */
  public ExecutionManager getExecutionManager() {
    return executionManager;
  }
  
  public SessionToken createSessionToken() {
    // A public wrapper around the base session creation, so init and the sub-components can open
    // sessions as this service.
    return createSession();
  }

  @Override
  public WorklistInteraction getWorklistInteraction() {
    return this.worklistInteraction;
  }

  public WorklistAccess getWorklistAccess() {
    // Returns the same object as getWorklistInteraction, typed through the narrower interface.
    return this.worklistInteraction;
  }

}
