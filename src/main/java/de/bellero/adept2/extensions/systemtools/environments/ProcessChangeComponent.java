/*
 * Changes another process instance from inside a running activity by deleting one node named by
 * data input. run dispatches on the Operation config value to deleteNode, which validates the
 * target instance and node ID and passes a DeleteNodeRunnable to performChange. performChange
 * takes the instance for changing, lets the runnable modify it, and then either commits with
 * changeAndUnlockInstance or calls abortInstanceChanging.
 */
package de.bellero.adept2.extensions.systemtools.environments;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.DeleteNode;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.executionmanager.InstanceChanging;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeReport;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;

import java.util.Locale;
import java.util.UUID;

/**
 * You can use this application/system component to change other instances
 * <em>within the correctness criterion</em>.<br>
 * It could be parametrized with <code>Operation:Str</code>. You could give the following instructions:<br>
 * <ul>
 * <li>For deleting a single node:<br>
 * <code>Operation:'DeleteNode'</code></li>
 * </ul>
 */
public class ProcessChangeComponent extends AbstractProcessSystemComponent {

  /**
   * Configuration parameters.
   */
  public static final String AC_OPERATION_DELETE_NODE = "DeleteNode";
  public static final String AC_OPERATION_DELETE_VAR_PAR_NODES = "DeleteNodesVarPar";

  /**
   * {@inheritDoc}
   */
  public ProcessChangeComponent(ActivityInstance ai, Registry registry) {
    super(ai, registry);
  }

  /**
   * {@inheritDoc}
   */
  public void run() {
    // Only the value DeleteNode leads to work; any other value, or null, fails the equals check
    // and run returns without closing the application.
    String operation = this.actData.getConfString(AC_OPERATION);

    if (AC_OPERATION_DELETE_NODE.equals(operation))
      deleteNode();
  }

  private void deleteNode() {
    UUID instanceID = getInstanceIDOrFail();

    // Refuses to change the instance this activity itself belongs to, compared by instance ID from
    // the session's EBP instance reference.
    if (instanceID.equals(this.sessionContext.getEBPInstanceReference().getInstanceID()))
      throw new ApplicationFailedException("Tried to change the own instance, this is not possible", "Selfchange",
          1600000L);

    SessionToken session = this.sessionContext.getClientSessionFactory().getSessionToken();
    // The INTEGER input arrives as a Long; narrowing to int and comparing back rejects values
    // outside int range, e.g. 4294967297 narrows to 1, which differs, so the activity fails.
    long deleteNodeIDl = actData.getDualInputValue(PARAM_NODE_ID, ProcessConstants.AdeptDataType.INTEGER, Long.class);
    int deleteNodeID = Long.valueOf(deleteNodeIDl).intValue();
    if (deleteNodeID != deleteNodeIDl) {
      throw new ApplicationFailedException("Illegal node ID, not an integer.", "Illegal Node ID",
          1600000L);
    }
    // With false, a target in a state that forbids changes makes performChange return false; that
    // result is not checked here, so the application closes either way.
    boolean failOnInvalidInstanceState = false;
    performChange(new DeleteNodeRunnable(deleteNodeID), session, instanceID, failOnInvalidInstanceState);

    // after the change, we terminate the application on this EE
    this.sessionContext.getRuntimeEnvironment().applicationClosed();
  }

  /**
   * Returns true only when the runnable reports a change and the commit yields a new instance ID.
   * Once the instance has been obtained, every other outcome, including an exception from the
   * runnable or the commit, runs abortInstanceChanging in the finally block.
   */
  private boolean performChange(ChangeRunnable changeRunnable, SessionToken session, UUID instanceID, boolean failOnInvalidInstanceState) {

    // basic services
    InstanceChanging instanceChanging = getExecutionManagerOrFail().getInstanceChanging();

    // execute the change
    ChangeableInstance instance;
    try {
      instance = instanceChanging.getInstanceForChanging(session, instanceID);
    } catch (InvalidInstanceStateException e) {
      if (failOnInvalidInstanceState)
        throw new ApplicationFailedException("Instance can not be changed, wrong instance state: " + e.getMessage(), "Wrong Instance State",
            1600000L, e);
      else
        return false;
    }
    boolean changeSuccessFul = false;
    boolean changed = false;

    try {
      changed = changeRunnable.run(session, instance);

      if (changed) {
        ChangeReport report = instanceChanging.changeAndUnlockInstance(session, instance, new Locale[0]);
        // A null newInstanceID means the commit did not succeed; only a log line is written and
        // the finally block aborts the change.
        if (report.newInstanceID == null) {
          this.logger.info("Changing instance with ID " + instanceID + " failed.");

        } else {
          changeSuccessFul = true;
        }

      }
    } finally {
      if (!changeSuccessFul) {
        instanceChanging.abortInstanceChanging(session, instanceID);
        // Makes the method report false even if the runnable had already modified the instance.
        changed = false;
      }
    }
    return changed;
  }

  static class DeleteNodeRunnable implements ChangeRunnable {

    private int deleteNodeID;

    public DeleteNodeRunnable(int deleteNodeID) {
      this.deleteNodeID = deleteNodeID;
    }

    public boolean run(SessionToken session, ChangeableInstance instance) {
      // try to delete the node with the given ID
      boolean successFul = false;
      Node node = instance.getTemplate().getNode(this.deleteNodeID);
      // The deletion runs only if DeleteNode.isPossible approves the node, bracketed by
      // StartTransaction and EndTransaction; otherwise false makes performChange abort.
      if (DeleteNode.isPossible(instance, node)) {
        StartTransaction.performOperation(instance, null);
        DeleteNode.performOperation(session, instance, node);
        EndTransaction.performOperation(instance, null);
        successFul = true;
      }
      return successFul;
    }
  }

  /**
   * Implementations return true only after modifying the instance; false makes performChange abort
   * the change instead of committing it.
   */
  public static interface ChangeRunnable {

    /**
     * Override this method to add operations to <code>instance</code>.
     * 
     * @param session
     *          The session to use when executing changes that require a session
     * @param instance
     *          The instance to modify
     * @return whether the instance has been changed
     */
    public boolean run(SessionToken session, ChangeableInstance instance);
  }

}
