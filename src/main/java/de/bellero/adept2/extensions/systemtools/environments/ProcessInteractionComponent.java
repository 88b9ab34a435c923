/*
 * Controls the execution state of another activity or process instance from within a running
 * activity. run reads the mandatory Operation config value and the instance ID, then dispatches to
 * one handler that calls either the execution manager's activity execution control (the two
 * resets) or its instance control (suspend, resume, abort). InvalidActivityStateException and
 * InvalidInstanceStateException from those calls are rethrown as ApplicationFailedException with
 * code 1600000. When no exception escapes, run closes the application on the runtime environment,
 * also after an unknown operation.
 */
package de.bellero.adept2.extensions.systemtools.environments;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;

import java.net.URI;
import java.util.UUID;

/**
 * This component can be used to change the execution state of an activity or an instance. It can be parameterized
 * with:
 * <ul>
 * <li><code>Operation</code>. The operation that should be performed.</li>
 * <li><code>InstanceID</code>. The ID of the instance.</li>
 * </ul>
 * Operations that can be performed are:
 * <ul>
 * <li><code>ResetActivity</code>. Resets the activity to its initial state.</li>
 * <li><code>ResetActivityToPrevSavepoint</code>. Same as before but the activity is reset to its previous savepoint.</li>
 * <li><code>SuspendInstance</code>, <code>ResumeInstance</code> and <code>AbortInstance</code>. Suspends, resumes or
 * stops and aborts the instance. For suspending and aborting, the additional parameter
 * <code>PropagateToRunningActs</code> determines whether running activities are affected as well.</li>
 * </ul>
 */
public class ProcessInteractionComponent extends AbstractProcessSystemComponent {

  /** Name of this execution component. */
  public final String EC_NAME = "de.bellero.systemtools.ProcessInteractionComponent";

  /**
   * Operation names are matched exactly and case-sensitively against the Operation config value in
   * run.
   */
  private static final String OP_RESET_ACTIVITY = "ResetActivity";

  private static final String OP_RESET_ACTIVITY_PREV_SP = "ResetActivityToPrevSavepoint";

  private static final String OP_SUSPEND_INSTANCE = "SuspendInstance";

  private static final String OP_RESUME_INSTANCE = "ResumeInstance";

  private static final String OP_ABORT_INSTANCE = "AbortInstance";

  /**
   * Execution component parameters.
   */
  private static final String PARAM_EBP_TYPE = "EBPType";

  /**
   * Template ID, node iteration and EBP type are read only by resetActivity, which needs them
   * together with the node ID to build the activity reference.
   */
  private static final String PARAM_TEMPLATE_ID = "TemplateID";

  private static final String PARAM_NODE_ITERATION = "NodeIteration";

  /**
   * Boolean input read by suspendInstance and abortInstance and passed on as the propagation flag;
   * resumeInstance does not read it.
   */
  private static final String PARAM_PROPAGATE_TO_RUNNING_ACTS = "PropagateToRunningActs";

  /**
   * {@inheritDoc}
   */
  public ProcessInteractionComponent(ActivityInstance ai, Registry registry) {
    super(ai, registry);
  }

  /**
   * {@inheritDoc}
   */
  public void run() {
    // The operation and instance ID are both read before dispatch, so a malformed instance ID
    // fails the activity even when the operation is undefined.
    String op = this.actData.requireConfString(AbstractProcessSystemComponent.AC_OPERATION);
    SessionToken session = this.sessionContext.getClientSessionFactory().getSessionToken();
    UUID instanceID = getInstanceIDOrFail();

    if (OP_RESET_ACTIVITY.equals(op)) {
      resetActivity(session, instanceID, true);
    } else if (OP_RESET_ACTIVITY_PREV_SP.equals(op)) {
      resetActivity(session, instanceID, false);
    } else if (OP_SUSPEND_INSTANCE.equals(op)) {
      suspendInstance(session, instanceID);
    } else if (OP_RESUME_INSTANCE.equals(op)) {
      resumeInstance(session, instanceID);
    } else if (OP_ABORT_INSTANCE.equals(op)) {
      abortInstance(session, instanceID);
    } else {
      // An unknown operation only logs a warning and then falls through to applicationClosed, just
      // like a completed operation.
      this.logger.warning(String.format("Undefined operation: %s", op));
    }

    this.sessionContext.getRuntimeEnvironment().applicationClosed();
  }

  private void resetActivity(SessionToken session, UUID instId, boolean initialState) {

    ExecutionManager executionManager = getExecutionManagerOrFail();

    // The EBP type arrives as an INTEGER boxed in a Long; it is unboxed and cast to byte before
    // EBPType.valueOf, so only the low 8 bits count, e.g. 257 becomes 1.
    EBPType type = EBPType.valueOf((byte) ((long) this.actData.getDualInputValue(
        ProcessInteractionComponent.PARAM_EBP_TYPE, ProcessConstants.AdeptDataType.INTEGER, Long.class)));
    // A malformed template ID makes UUID.fromString throw IllegalArgumentException, which
    // propagates from this method as is.
    UUID baseTemplateID = UUID.fromString(this.actData.getDualInputValue(ProcessInteractionComponent.PARAM_TEMPLATE_ID,
        ProcessConstants.AdeptDataType.STRING, String.class));
    // Node ID and iteration are narrowed with a plain cast that keeps the low 32 bits, e.g.
    // 4294967297 becomes 1.
    int nodeID = (int) (long) this.actData.getDualInputValue(ProcessInteractionComponent.PARAM_NODE_ID, ProcessConstants.AdeptDataType.INTEGER,
        Long.class);
    int nodeIteration = (int) (long) this.actData.getDualInputValue(ProcessInteractionComponent.PARAM_NODE_ITERATION,
        ProcessConstants.AdeptDataType.INTEGER, Long.class);

    InstanceManager im = getProcessManagerOrFail(executionManager, instId).getInstanceManager();
    // The instance's log ID comes from the instance manager of the process manager responsible for
    // this instance on the local execution manager; the EBP reference needs it along with the
    // execution manager URIs.
    UUID instLogId = im.getInstanceReference(session, instId).getLogID();

    URI[] executionManagerURIs = executionManager.getURIs();

    EBPInstanceReference activity = getProcessModelFactoryOrFail().createEBPInstanceReference(type, instId, instLogId, baseTemplateID, nodeID,
        nodeIteration, executionManagerURIs);

    try {
      ActivityExecutionControl aec = executionManager.getActivityExecutionControl();

      // true resets the activity to its initial state (ResetActivity), false to its previous
      // savepoint (ResetActivityToPrevSavepoint); both calls pass true as the third argument.
      if (initialState) {
        aec.resetActivity(session, activity, true);
      } else {
        aec.resetToPrevSavepoint(session, activity, true);
      }
    } catch (InvalidActivityStateException e) {
      // The message names which reset target was requested, so failures of the two operations can
      // be told apart, while the state string names the exception type.
      String msg = "An InvalidActivityStateException occurred while trying to reset a failed activity automatically ";
      if (initialState) {
        msg += "to its initial state.";
      } else {
        msg += "to the previous savepoint.";
      }
      String state = "ADEPT2:ProcessSystemComponent:InvalidActivityStateException";
      throw new ApplicationFailedException(msg, state, 1600000L, e);
    } catch (InvalidInstanceStateException e) {
      String msg = "An InvalidInstanceStateException occurred while trying to reset a failed activity automatically ";
      if (initialState) {
        msg += "to its initial state.";
      } else {
        msg += "to the previous savepoint.";
      }
      String state = "ADEPT2:ProcessSystemComponent:InvalidInstanceStateException";
      throw new ApplicationFailedException(msg, state, 1600000L, e);
    }
  }

  private void suspendInstance(SessionToken session, UUID instanceID) {
    // The Boolean is unboxed into a primitive, so a null input value throws NullPointerException
    // here.
    boolean propagateToRunningActs = this.actData.getDualInputValue(ProcessInteractionComponent.PARAM_PROPAGATE_TO_RUNNING_ACTS,
        ProcessConstants.AdeptDataType.BOOLEAN, Boolean.class);

    try {
      getExecutionManagerOrFail().getInstanceControl().suspendInstance(session, instanceID, propagateToRunningActs);
    } catch (InvalidInstanceStateException e) {
      String msg = "An InvalidInstanceStateException occurred while trying to suspend an instance automatically.";
      String state = "ADEPT2:ProcessSystemComponent:InvalidInstanceStateException";
      throw new ApplicationFailedException(msg, state, 1600000L, e);
    }
  }

  private void resumeInstance(SessionToken session, UUID instanceID) {
    try {
      getExecutionManagerOrFail().getInstanceControl().resumeInstance(session, instanceID);
    } catch (InvalidInstanceStateException e) {
      String msg = "An InvalidInstanceStateException occurred while trying to resume an instance automatically.";
      String state = "ADEPT2:ProcessSystemComponent:InvalidInstanceStateException";
      throw new ApplicationFailedException(msg, state, 1600000L, e);
    }
  }

  private void abortInstance(SessionToken session, UUID instanceID) {
    boolean propagateToRunningActs = this.actData.getDualInputValue(ProcessInteractionComponent.PARAM_PROPAGATE_TO_RUNNING_ACTS,
        ProcessConstants.AdeptDataType.BOOLEAN, Boolean.class);

    // Message, state and code 124003 are handed to stopAndAbortInstance as the reason for the
    // abort; they differ from the values used if the abort itself is rejected.
    String msg = "Automatic stop and abort of this instance.";
    String state = "ADEPT2:ProcessInteractionComponent:AutomaticAbortInstance";
    long errorCode = 124003L;

    try {
      getExecutionManagerOrFail().getInstanceControl().stopAndAbortInstance(session, instanceID, propagateToRunningActs, msg, state, errorCode);
    } catch (InvalidInstanceStateException e) {
      String message = "An InvalidInstanceStateException occurred while trying to stop and abort an instance automatically.";
      // The state variable is overwritten with the failure state before the exception is rethrown.
      state = "ADEPT2:ProcessSystemComponent:InvalidInstanceStateException";
      throw new ApplicationFailedException(message, state, 1600000L, e);
    }
  }
}
