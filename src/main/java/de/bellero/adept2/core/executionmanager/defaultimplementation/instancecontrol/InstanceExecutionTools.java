package de.bellero.adept2.core.executionmanager.defaultimplementation.instancecontrol;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.LoggerTools;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static checks shared by instance control. Each execution status check looks at the status first
 * and only then at the change lock. A status rejection therefore takes precedence over a
 * "currently changed" rejection.
 */
public final class InstanceExecutionTools
{
	private static final Logger logger = LoggerTools.getLogger(InstanceExecutionTools.class);

	/**
	 * This tool method helps checking if the given data container is suitable for
	 * the given template. In particular, it ensures that all mandatory input
	 * parameters of the template have values assigned in the given data
	 * container. Please note that it is not checked if the values are of valid
	 * type.
	 * 
	 * @param session
	 *          A valid and active session for this service.
	 * @param executionContext
	 *          with dataContainer to be checked for valid data.
	 * @param template
	 *          process template with mandatory input parameters to check
	 * @throws InvalidDataContainerException
	 *           if one of the mandatory input parameters has no assigned value,
	 *           or the value is null, or if the data container is null.
	 */
	public static void checkDataContextForTemplateParameters(SessionToken session,
	    ExecutionContext executionContext, Template template)
	    throws InvalidDataContainerException
	{
		// May be null. That only matters if the template has a mandatory input parameter, so a
		// template without one accepts a null container.
		DataContainer dataContainer = executionContext.getDataContainer();
		for (ProcessModelParameter parameter : template
		    .getParameters(ActivityConstants.AccessType.READ))
		{
			// Optional parameters are skipped before any container access, so they may be missing
			// or null.
			if (parameter.isOptional())
			{
				continue;
			}
			if (dataContainer == null)
			{
				String message = String.format(
				    "Found mandatory input parameter '%s', but data container was null.",
				    parameter.getName());
				logger.warning(message);
				throw new InvalidDataContainerException(null, parameter.getName());
			}

			boolean parameterIsNull;
			try
			{
				// A parameter unknown to the container is reported the same way as a null value,
				// via InvalidDataContainerException naming the parameter.
				parameterIsNull = dataContainer.isNull(session, parameter.getName());
			}
			catch (NoSuchParameterException e)
			{
				String message = String.format(
				    "Found mandatory input parameter '%s', but data container has no such parameter.",
				    parameter.getName());
				logger.warning(message);
				throw new InvalidDataContainerException(dataContainer,
				    parameter.getName());
			}
			if (parameterIsNull)
			{
				String message = String.format(
				    "Found mandatory input parameter '%s', but the value in the data container is null.",
				    parameter.getName());
				logger.warning(message);
				throw new InvalidDataContainerException(dataContainer,
				    parameter.getName());
			}
		}

		// TODO maybe some more checks (e.g., type, structure, ...)
	}

	/**
	 * Checks if an instance is suitable to be aborted. Currently the execution
	 * status IE_RUNNING, IE_SUSPENDED, IE_SOFTLY_SUSPENDED, IE_SOFTLY_ABORTED and
	 * IE_ABORTED are allowed for aborting an instance.
	 * 
	 * @param instanceID
	 *          the instance to check its current execution status (only for
	 *          logging / exception)
	 * @param instanceExecutionStatus
	 *          the current execution status of the instance
	 * @param instanceManager
	 *          to check if the instance is currently changed
	 * @return true if the execution status is IE_RUNNING, IE_SUSPENDED or
	 *         IE_SOFTLY_SUSPENDED, false if the execution status is
	 *         IE_SOFTLY_ABORTED or IE_ABORTED
	 * @throws InvalidInstanceStateException
	 *           if the given execution status makes the instance not abortable, or
	 *           the instance is currently changed
	 */
	public static boolean checkIsInstanceAbortable(UUID instanceID,
	    ProcessConstants.InstanceExecutionStatus instanceExecutionStatus,
	    InstanceManager instanceManager) throws InvalidInstanceStateException
	{
		// The result tells the caller whether abortion still has to be started. It is false for an
		// instance already aborted or being aborted, which is not treated as an error.
		boolean ret = true;

		// The second %s is filled with "" or " unknown". For example, a finished instance yields
		// "has the InstanceExecutionStatus IE_FINISHED", while an unlisted status yields "has the
		// unknown InstanceExecutionStatus ...".
		String msg = "Aborting an instance requires the InstanceExecutionStatus IE_RUNNING, IE_SUSPENDED or IE_SOFTLY_SUSPENDED, but the instance %s to abort has the%s InstanceExecutionStatus %s!";

		switch (instanceExecutionStatus)
		{
			case IE_RUNNING:
			case IE_SUSPENDED:
			case IE_SOFTLY_SUSPENDED:
				ret = true;
				break;
			case IE_ABORTED:
			case IE_SOFTLY_ABORTED:
				ret = false;
				break;
			case IE_FINISHED:
				msg = String.format(msg, instanceID, "",
				    instanceExecutionStatus.name());
				throw new InvalidInstanceStateException(instanceID,
				    instanceExecutionStatus, msg);
			// An unlisted status is logged as severe. The assert only stops execution when
			// assertions are enabled; otherwise the method continues with ret still true.
			default:
				logger.log(Level.SEVERE,
				    String.format(msg, instanceID, " unknown",
				        instanceExecutionStatus.name()));
				assert false;
		}

		// A non-null change locking agent means the instance is being changed. The exception then
		// carries the migration status IM_MIGRATING instead of an execution status.
		if (instanceManager.getChangeLockingAgent(instanceID) != null)
		{
			msg = "The instance %s can not be aborted since it is currently changed!";
			throw new InvalidInstanceStateException(instanceID,
			    ProcessConstants.InstanceMigrationStatus.IM_MIGRATING, String.format(msg, instanceID));
		}

		return ret;
	}

	/**
	 * If an instance should be aborted that is part of subprocess running
	 * connected to a parent instance, this method is used to check if it's part
	 * of the, with the parent instance defined, intended abortion of the parent
	 * instance. The state of the subprocess instance will in this case not be
	 * checked.
	 * 
	 * @param instanceID
	 *          the instance to check its current execution status (only for
	 *          logging / exception)
	 * @param parentInstanceID
	 *          id of the direct parent instance to subprocess instance that
	 *          should be aborted
	 * @param parentExecutionStatus
	 *          the current execution status of the parent instance
	 * @param instanceManager
	 *          to check if the parent instance is currently changed
	 * @throws InvalidInstanceStateException
	 *           if the given parent execution status does not allow a subprocess
	 *           abortion via parent, or the parent instance is currently changed
	 */
	public static void checkIsInstanceAbortable(UUID instanceID,
	    UUID parentInstanceID,
	    ProcessConstants.InstanceExecutionStatus parentExecutionStatus,
	    InstanceManager instanceManager) throws InvalidInstanceStateException
	{
		String msg = "Aborting a subprocess instance requires the InstanceExecutionStatus of the parent instance to be IE_RUNNING, IE_SOFTLY_SUSPENDED or IE_SOFTLY_ABORTED, but the parent instance %s (of subprocess %s) has the%s InstanceExecutionStatus %s!";

		// Abortion through the parent is allowed while the parent runs or is softly suspended or
		// softly aborted. A hard suspended, aborted or finished parent rejects it. The
		// subprocess's own status is not checked.
		switch (parentExecutionStatus)
		{
			case IE_RUNNING:
			case IE_SOFTLY_SUSPENDED:
			case IE_SOFTLY_ABORTED:
				break;
			case IE_SUSPENDED:
			case IE_ABORTED:
			case IE_FINISHED:
				msg = String.format(msg, parentInstanceID, instanceID, "",
				    parentExecutionStatus.name());
				throw new InvalidInstanceStateException(instanceID,
				    parentExecutionStatus, msg);
			default:
				logger.log(Level.SEVERE,
				    String.format(msg, parentInstanceID, instanceID, " unknown",
				        parentExecutionStatus.name()));
				assert false;
		}

		// The lock is checked on the parent, not on the subprocess itself, but the exception is
		// raised for the subprocess id.
		if (instanceManager.getChangeLockingAgent(parentInstanceID) != null)
		{
			msg = "The instance %s can not be aborted since its parent instance %s is currently changed!";
			throw new InvalidInstanceStateException(instanceID,
			    ProcessConstants.InstanceMigrationStatus.IM_MIGRATING,
			    String.format(msg, instanceID, parentInstanceID));
		}
	}

	/**
	 * Checks the instance if it is suitable to be suspended. Currently the only
	 * valid execution state for suspending an instance is IE_RUNNING.
	 * 
	 * @param instanceID
	 *          the id of the instance to check its execution status (for logging
	 *          / error messages)
	 * @param instanceExecutionStatus
	 *          execution status of the instance
	 * @param instanceManager
	 *          to check if the instance is currently changed
	 * @return true if the execution status is IE_RUNNING, false if it is
	 *         IE_SUSPENDED or IE_SOFTLY_SUSPENDED
	 * @throws InvalidInstanceStateException
	 *           if the given execution status is prohibits the instance
	 *           suspension or it is currently changed
	 */
	public static boolean checkIsInstanceSuspendable(UUID instanceID,
	    ProcessConstants.InstanceExecutionStatus instanceExecutionStatus,
	    InstanceManager instanceManager) throws InvalidInstanceStateException
	{
		// The result tells the caller whether suspension still has to be started. It is false for
		// an instance that is already suspended or softly suspended.
		boolean ret = true;

		String msg = "Suspending an instance requires the InstanceExecutionStatus IE_RUNNING, but the instance %s to suspend has the%s InstanceExecutionStatus %s!";

		switch (instanceExecutionStatus)
		{
			case IE_RUNNING:
				ret = true;
				break;
			case IE_SUSPENDED:
			case IE_SOFTLY_SUSPENDED:
				ret = false;
				break;
			// Aborted and finished instances cannot be suspended at all, unlike suspended ones,
			// which only yield false.
			case IE_ABORTED:
			case IE_SOFTLY_ABORTED:
			case IE_FINISHED:
				msg = String.format(msg, instanceID, "",
				    instanceExecutionStatus.name());
				throw new InvalidInstanceStateException(instanceID,
				    instanceExecutionStatus, msg);
			default:
				logger.log(Level.SEVERE,
				    String.format(msg, instanceID, " unknown",
				        instanceExecutionStatus.name()));
				assert false;
		}

		if (instanceManager.getChangeLockingAgent(instanceID) != null)
		{
			msg = "The instance %s can not be suspended since it is currently changed!";
			throw new InvalidInstanceStateException(instanceID,
			    ProcessConstants.InstanceMigrationStatus.IM_MIGRATING, String.format(msg, instanceID));
		}

		return ret;
	}

	/**
	 * If an instance should be suspended that is part of subprocess running
	 * connected to a parent instance, this method is used to check if it's part
	 * of the, with the parent instance defined, intended suspending of the parent
	 * instance. The state of the subprocess instance will in this case not be
	 * checked.
	 * 
	 * @param instanceID
	 *          the instance to check its current execution status (only for
	 *          logging / exception)
	 * @param parentInstanceID
	 *          id of the direct parent instance to subprocess instance that
	 *          should be suspended
	 * @param parentExecutionStatus
	 *          the current execution status of the parent instance
	 * @param instanceManager
	 *          to check if the parent instance is currently changed
	 * @throws InvalidInstanceStateException
	 *           if the given parent execution status does not allow a subprocess
	 *           suspension via parent, or the parent instance is currently
	 *           changed
	 */
	public static void checkIsInstanceSuspendable(UUID instanceID,
	    UUID parentInstanceID,
	    ProcessConstants.InstanceExecutionStatus parentExecutionStatus,
	    InstanceManager instanceManager) throws InvalidInstanceStateException
	{
		String msg = "Suspending a subprocess instance requires the InstanceExecutionStatus of the parent instance to be IE_RUNNING, IE_SOFTLY_SUSPENDED or IE_SOFTLY_ABORTED, but the parent instance %s (of subprocess %s) has the%s InstanceExecutionStatus %s!";

		// Accepts the same parent statuses as abortion through the parent, including a softly
		// aborted parent.
		switch (parentExecutionStatus)
		{
			case IE_RUNNING:
			case IE_SOFTLY_SUSPENDED:
			case IE_SOFTLY_ABORTED:
				break;
			case IE_SUSPENDED:
			case IE_ABORTED:
			case IE_FINISHED:
				msg = String.format(msg, parentInstanceID, instanceID, "",
				    parentExecutionStatus.name());
				throw new InvalidInstanceStateException(instanceID,
				    parentExecutionStatus, msg);
			default:
				logger.log(Level.SEVERE,
				    String.format(msg, parentInstanceID, instanceID, " unknown",
				        parentExecutionStatus.name()));
				assert false;
		}

		if (instanceManager.getChangeLockingAgent(parentInstanceID) != null)
		{
			msg = "The instance %s can not be suspended since its parent instance %s is currently changed!";
			throw new InvalidInstanceStateException(instanceID,
			    ProcessConstants.InstanceMigrationStatus.IM_MIGRATING,
			    String.format(msg, instanceID, parentInstanceID));
		}
	}

	/**
	 * Checks if an instance is suitable to be resumed. Currently only
	 * IE_SUSPENDED and IE_SOFTLY_SUSPENDED can be resumed.
	 * 
	 * @param instanceID
	 *          the instance to check its current execution status (only for
	 *          logging / exception)
	 * @param instanceExecutionStatus
	 *          the current execution status to check
	 * @param instanceManager
	 *          to check if the instance is currently changed
	 * @throws InvalidInstanceStateException
	 *           if the instances execution status is neither IE_SUSPENDED nor
	 *           IE_SOFTLY_SUSPENDED or the instance is currently changed
	 */
	public static void checkIsInstanceResumeable(UUID instanceID,
	    ProcessConstants.InstanceExecutionStatus instanceExecutionStatus,
	    InstanceManager instanceManager) throws InvalidInstanceStateException
	{
		String msg = "Resuming an instance requires the InstanceExecutionStatus IE_SUSPENDED, but the Instance %s to resume has the%s InstanceExecutionStatus %s!";

		// IE_RUNNING is rejected here. Resuming an instance that is not suspended is an error,
		// unlike the repeated suspend and abort cases above, which only return false.
		switch (instanceExecutionStatus)
		{
			case IE_RUNNING:
			case IE_ABORTED:
			case IE_SOFTLY_ABORTED:
			case IE_FINISHED:
				msg = String.format(msg, instanceID, "",
				    instanceExecutionStatus.name());
				throw new InvalidInstanceStateException(instanceID,
				    instanceExecutionStatus, msg);
			case IE_SUSPENDED:
			case IE_SOFTLY_SUSPENDED:
				break;
			default:
				logger.log(Level.SEVERE,
				    String.format(msg, instanceID, " unknown",
				        instanceExecutionStatus.name()));
				assert false;
		}

		if (instanceManager.getChangeLockingAgent(instanceID) != null)
		{
			msg = "The instance %s can not be resumed since it is currently changed!";
			throw new InvalidInstanceStateException(instanceID,
			    ProcessConstants.InstanceMigrationStatus.IM_MIGRATING, String.format(msg, instanceID));
		}
	}

	/**
	 * If an instance should be resumed that is part of subprocess running
	 * connected to a parent instance, this method is used to check if the
	 * execution status of the parent instance allows the resuming. The state of
	 * the subprocess instance will in this case not be checked.
	 * 
	 * @param instanceID
	 *          the instance to check its current execution status (only for
	 *          logging / exception)
	 * @param parentInstanceID
	 *          id of the direct parent instance to subprocess instance that
	 *          should be resumed
	 * @param parentExecutionStatus
	 *          the current execution status of the parent instance
	 * @param instanceManager
	 *          to check if the parent instance is currently changed
	 * @throws InvalidInstanceStateException
	 *           if the given parent execution status is not IE_RUNNING, or the
	 *           parent instance is currently changed
	 */
	public static void checkIsInstanceResumeable(UUID instanceID,
	    UUID parentInstanceID,
	    ProcessConstants.InstanceExecutionStatus parentExecutionStatus,
	    InstanceManager instanceManager) throws InvalidInstanceStateException
	{
		String msg = "Resuming a subprocess instance requires the InstanceExecutionStatus of the parent instance to be IE_RUNNING, but the parent instance %s (of subprocess %s) has the%s InstanceExecutionStatus %s!";

		// Resumption through the parent needs a running parent. A softly suspended or softly
		// aborted parent is rejected here, although such a parent still allows suspension and
		// abortion of the subprocess.
		switch (parentExecutionStatus)
		{
			case IE_RUNNING:
				break;
			case IE_SUSPENDED:
			case IE_SOFTLY_SUSPENDED:
			case IE_ABORTED:
			case IE_SOFTLY_ABORTED:
			case IE_FINISHED:
				msg = String.format(msg, parentInstanceID, instanceID, "",
				    parentExecutionStatus.name());
				throw new InvalidInstanceStateException(instanceID,
				    parentExecutionStatus, msg);
			default:
				logger.log(Level.SEVERE,
				    String.format(msg, parentInstanceID, instanceID, " unknown",
				        parentExecutionStatus.name()));
				assert false;
		}

		if (instanceManager.getChangeLockingAgent(parentInstanceID) != null)
		{
			msg = "The instance %s can not be resumed since its parent instance %s is currently changed!";
			throw new InvalidInstanceStateException(instanceID,
			    ProcessConstants.InstanceMigrationStatus.IM_MIGRATING,
			    String.format(msg, instanceID, parentInstanceID));
		}
	}

	/**
	 * Registers the change and then sends it immediately, so the event is delivered without
	 * waiting for other pending changes.
	 */
	public static void fireInstanceEvent(UpdateManager updateManager,
	    Instance instance, UpdateManager.InstanceProperties eventType)
	{
		updateManager.firePropertyChange(instance, eventType);
		updateManager.sendPropertyChanges();
	}
}
