package de.bellero.adept2.extensions.systemtools.environments;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.runtimemanager.executionenvironments.SystemExecutionEnvironment;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;

import java.util.UUID;
import java.util.logging.Level;

/**
 * This class provides some convenient methods for ADEPT2 system components that interact with the ADEPT2 process engine.
 */
public abstract class AbstractProcessSystemComponent extends SystemExecutionEnvironment {

  /** Execution component config parameter — a string value that describes the operation that should be performed. */
  public static final String AC_OPERATION = "Operation";

  /** ADEPT2 data input parameter — The ID of the process instance this activity should run on. */
  public static final String PARAM_INSTANCE_ID = "InstanceID";

  /** ADEPT2 data input parameter — The node ID of the activity this system component is running */
  public static final String PARAM_NODE_ID = "NodeID";

  /**
   * {@inheritDoc}
   */
  public AbstractProcessSystemComponent(ActivityInstance ai, Registry registry) {
    super(ai, registry);
  }

  /**
   * Provides the instance ID given to this activity via data input.
   * 
   * @return the {@link UUID} instance ID.
   * @throws ApplicationFailedException
   *           if the given instance ID cannot be parsed.
   */
  UUID getInstanceIDOrFail() {
    String param = PARAM_INSTANCE_ID;
    String iidStr = null;
    try {

      // The value comes from the data input named by PARAM_INSTANCE_ID. Only a malformed string
      // becomes an ApplicationFailedException with code 1100001. The parse exception is logged but
      // not attached as cause.
      iidStr = this.actData.readInputString(param);
      return UUID.fromString(iidStr);

    } catch (IllegalArgumentException e) {
      String msg = String.format("Unable to parse '%s' to a UUID: %s", iidStr, e.getMessage());
      this.logger.log(Level.WARNING, msg, e);

      String state = "No instance ID";
      throw new ApplicationFailedException(msg, state, 1100001L);
    }
  }

  /**
   * @return the local execution manager
   */
  ExecutionManager getExecutionManagerOrFail() {
    try {
      SessionToken session = this.sessionContext.getClientSessionFactory().getSessionToken();
      // The execution manager is registered under its simple class name as service type. An
      // unknown service is reported as an ApplicationFailedException with code 1600000.
      ExecutionManager ret = this.registry.getServiceOfType(session, ExecutionManager.class.getSimpleName(), ExecutionManager.class);
      return ret;

    } catch (ServiceNotKnownException e) {
      String msg = "Execution manager not reachable.";

      String state = "No execution manager";

      throw new ApplicationFailedException(msg, state, 1600000L, e);
    }
  }

  /**
   * Looks up the processManager that is responsible for {@code instId} on {@code em}.
   * 
   * @param em
   * @param instId
   * @return the process manager responsible for instId.
   */
  ProcessManager getProcessManagerOrFail(ExecutionManager em, UUID instId) {
    try {
      SessionToken session = this.sessionContext.getClientSessionFactory().getSessionToken();
      // The execution manager names the process manager responsible for instId, and that name is
      // then resolved through the registry. An unknown service fails with code 1600000, as in the
      // other lookups.
      ProcessManager ret = this.registry.getService(session, em.getProcessManager(session, instId), ProcessManager.class);
      return ret;

    } catch (ServiceNotKnownException e) {
      String msg = "Process manager for execution manager not reachable.";

      String state = "No process manager for execution manager";

      throw new ApplicationFailedException(msg, state, 1600000L, e);
    }
  }

  /**
   * @return the process model factory
   */
  ProcessModelFactory getProcessModelFactoryOrFail() {
    ProcessModelFactory pmf = null;

    try {
      // Model factories are looked up without a session token, keyed by the simple class name.
      pmf = this.registry.getModelFactory(ProcessModelFactory.class.getSimpleName(), ProcessModelFactory.class);
      return pmf;

    } catch (ServiceNotKnownException e) {
      String msg = "Process model factory not reachable.";

      String state = "No process model factory";

      throw new ApplicationFailedException(msg, state, 1600000L, e);
    }
  }

}
