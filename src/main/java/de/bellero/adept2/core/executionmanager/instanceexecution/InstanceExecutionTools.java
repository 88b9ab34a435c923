package de.bellero.adept2.core.executionmanager.instanceexecution;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.InstanceProperties;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.LoggerTools;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Offers static functions related to the execution of instances.
 */
public final class InstanceExecutionTools
{

	/* logger */
	private static final Logger logger = LoggerTools.getLogger(InstanceExecutionTools.class);

	/**
	 * Checks whether a child instance and a parent node are related to each other.
	 * 
	 * @param childId
	 *          is the ID of the child instance
	 * @param parent
	 *          is the parent instance
	 * @param nodeId
	 *          is the ID of the parent node
	 * @return true if the node and the instance are related to each other, false
	 *         otherwise
	 */
	public static boolean isRelated(UUID childId, Instance parent, int nodeId)
	{
		boolean ret = true;
		// Node existence is checked first and a missing node counts as unrelated. The orphan and
		// fork checks only run for nodes in the parent's template.
		if (parent.getTemplate().getNode(nodeId) != null)
		{
			if (isOrphan(childId, parent, nodeId))
			{
				// the instance is not a child of the parent node
				ret = false;
			}
			else if (isForked(parent, nodeId))
			{
				// the parent node references a forked process
				ret = false;
			}
		}
		else
		{
			// the node does not exist in the template of the parent instance
			ret = false;
		}
		return ret;
	}

	/**
	 * Checks whether a child instance and a parent node are related to each other.
	 * 
	 * @param childId
	 *          is the ID of the child instance
	 * @param parent
	 *          is the parent instance
	 * @param nodeId
	 *          is the ID of the parent node
	 * @param nodeIteration
	 *          is the desired iteration of the desired node
	 * @return true if the node and the instance are related to each other, false
	 *         otherwise
	 */
	public static boolean isRelated(UUID childId, Instance parent, int nodeId, int nodeIteration)
	{
		boolean ret = true;
		// The iteration only narrows the child list. The fork check still looks at the node alone,
		// regardless of iteration.
		if (parent.getTemplate().getNode(nodeId) != null)
		{
			if (isOrphan(childId, parent, nodeId, nodeIteration))
			{
				// the instance is not a child of the parent node
				ret = false;
			}
			else if (isForked(parent, nodeId))
			{
				// the parent node references a forked process
				ret = false;
			}
		}
		else
		{
			// the node does not exist in the template of the parent instance
			ret = false;
		}
		return ret;
	}

	/**
	 * Checks whether a given node is forked, i.e., references a forked process
	 * either directly or as light-weight process of a variable parallelism.
	 * 
	 * @param parent
	 *          is the parent instance
	 * @param nodeId
	 *          is the node ID that should be checked
	 * @return true if the node is forked, false otherwise
	 */
	public static boolean isForked(Instance parent, int nodeId)
	{
		boolean ret = false;
		Node node = parent.getTemplate().getNode(nodeId);
		if (node != null)
		{
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			// A directly referenced process decides by its own fork flag. Only when that does not
			// yield true is the light-weight process of a variable parallelism inspected.
			ret = ebp instanceof ReferencedProcess && ((ReferencedProcess) ebp).fork();
			if (!ret && ebp instanceof VariableParallelismEBP)
			{
				LightWeightProcess lwp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
				if (lwp instanceof ReferencedProcess)
				{
					ret = ((ReferencedProcess) lwp).fork();
				}
			}
		}
		return ret;
	}

	/**
	 * Checks whether a child instance is not a child of the given parent node.
	 * 
	 * @param childID
	 *          is the ID of the instance that should be related to the parent
	 * @param parent
	 *          is the instance to that the child instance might be related
	 * @param parentNodeID
	 *          is the ID of the node where the child instance might be related to
	 *          the parent instance
	 * @return true if the child instance is no child of the parent node, false
	 *         otherwise
	 */
	public static boolean isOrphan(UUID childID, Instance parent, int parentNodeID)
	{
		boolean ret = false;
		List<UUID> children = parent.getNodeLWPInstanceID(parentNodeID);
		// A node without a child list (null) is treated like one with an empty list, so every
		// child is an orphan of it.
		if (children == null || !children.contains(childID))
		{
			ret = true;
		}
		return ret;
	}

	/**
	 * Checks whether a child instance is not a child of the given iteration of the
	 * given parent node.
	 * 
	 * @param childID
	 *          is the ID of the instance that should be related to the parent
	 * @param parent
	 *          is the instance to that the child instance might be related
	 * @param parentNodeID
	 *          is the ID of the node where the child instance might be related to
	 *          the parent instance
	 * @param parentNodeIteration
	 *          is the desired iteration of the desired node
	 * @return true if the child instance is no child of the parent node in the
	 *         given iteration, false otherwise
	 */
	public static boolean isOrphan(UUID childID, Instance parent, int parentNodeID,
			int parentNodeIteration)
	{
		boolean ret = false;
		List<UUID> children = parent.getNodeLWPInstanceID(parentNodeID, parentNodeIteration);
		if (children == null || !children.contains(childID))
		{
			ret = true;
		}
		return ret;
	}

	/**
	 * Check if all mandatory input parameters of a template are found in the data
	 * context.
	 * 
	 * @param session
	 *          the session that invoked this method.
	 * @param executionContext
	 *          that provides the data context.
	 * @param template
	 *          that holds the parameter definitions.
	 * @throws InvalidDataContainerException
	 *           if any input parameter could not be found in the data context.
	 */
	public static void checkDataContextForTemplateParameters(SessionToken session,
			ExecutionContext executionContext, Template template) throws InvalidDataContainerException
	{
		DataContainer dataContainer = executionContext.getDataContainer();

		for (Parameter parameter : template.getParameters(AccessType.READ))
		{
			// Optional parameters are skipped before the null-container check. A template whose
			// read parameters are all optional therefore passes even without a data container.
			if (parameter.isOptional())
			{
				continue;
			}

			if (dataContainer == null)
			{
				// The guard avoids formatting the message when warnings are not logged.
				if (logger.isLoggable(Level.WARNING))
				{
					String msg = "Found mandatory input parameter '%s', but data container was null.";
					msg = String.format(msg, parameter.getName());
					logger.warning(msg);
				}
				// There is no container to attach, so only the parameter name goes into the
				// exception. The two failure cases below also pass the container.
				throw new InvalidDataContainerException(parameter.getName());
			}

			boolean parameterIsNull = false;
			try
			{
				// A parameter the container does not know and a parameter whose value is null are
				// both rejected, but they are logged with different messages.
				parameterIsNull = dataContainer.isNull(session, parameter.getName());
			} catch (NoSuchParameterException e)
			{
				if (logger.isLoggable(Level.WARNING))
				{
					String msg = "Found mandatory input parameter '%s', but data container has no such parameter.";
					msg = String.format(msg, parameter.getName());
					logger.warning(msg);
				}
				throw new InvalidDataContainerException(dataContainer, parameter.getName());
			}
			if (parameterIsNull)
			{
				if (logger.isLoggable(Level.WARNING))
				{
					String msg = "Found mandatory input parameter '%s', but the value in the data container is null.";
					msg = String.format(msg, parameter.getName());
					logger.warning(msg);
				}
				throw new InvalidDataContainerException(dataContainer, parameter.getName());
			}
		}
	}

	/**
	 * Check if an instance can be aborted because of its state, i.e., execution and
	 * migration state. If it can, it is returned whether the instance has not been
	 * aborted yet.
	 * 
	 * @param instanceID
	 *          is the ID of the instance the execution service tries to abort
	 * @param instanceExecutionStatus
	 *          is the execution state of the instance
	 * @param instanceManager
	 *          is used to check whether the instance is currently changed
	 * @return true if the instance is not aborted yet, false if instance was
	 *         already hardly or softly aborted
	 * @throws InvalidInstanceStateException
	 *           if the instance is finished or currently changed
	 */
	public static boolean checkIsInstanceAbortable(UUID instanceID,
			InstanceExecutionStatus instanceExecutionStatus, InstanceManager instanceManager)
			throws InvalidInstanceStateException
	{
		boolean ret = true;
		// The second placeholder is "" for a known state and " unknown" in the default branch. For
		// example, this gives "has the InstanceExecutionStatus IE_FINISHED" versus "has the
		// unknown InstanceExecutionStatus ...".
		String msg = "Aborting an instance requires the InstanceExecutionStatus IE_RUNNING, IE_SUSPENDED or IE_SOFTLY_SUSPENDED, "
				+ "but the instance %s to abort has the%s InstanceExecutionStatus %s!";
		switch (instanceExecutionStatus)
		{
			case IE_RUNNING:
			case IE_SUSPENDED:
			case IE_SOFTLY_SUSPENDED:
				ret = true;
				break;
			case IE_ABORTED:
			case IE_SOFTLY_ABORTED:
				// An already aborted instance is not an error. Returning false lets the caller
				// skip a repeated abort, but the lock check below still applies.
				ret = false;
				break;
			case IE_FINISHED:
				msg = String.format(msg, instanceID, "", instanceExecutionStatus.name());
				throw new InvalidInstanceStateException(instanceID, instanceExecutionStatus, msg);
			default:
				logger.log(Level.SEVERE, String.format(msg, instanceID, " unknown",
						instanceExecutionStatus.name()));
				// With assertions disabled, an unknown status is only logged. ret stays true and
				// the lock check below still runs, so the instance is reported as abortable.
				assert false;
		}
		// Runs only after the switch accepted the state, so a finished instance reports its
		// execution status rather than IM_MIGRATING. An already aborted instance still fails here
		// while it is locked for a change.
		if (instanceManager.getChangeLockingAgent(instanceID) != null)
		{
			msg = "The instance %s can not be aborted since it is currently changed!";
			throw new InvalidInstanceStateException(instanceID,
					InstanceMigrationStatus.IM_MIGRATING, String.format(msg, instanceID));
		}
		return ret;
	}

	/**
	 * Check if an instance which is executed within another instance can be aborted
	 * because of in which state the parent instance is. If it can not an exception
	 * is thrown.
	 * 
	 * @param instanceID
	 *          is the ID of the instance the execution service tries to abort
	 * @param formerExecutionStatus
	 *          the former execution status of the instance before the invocation
	 *          of this method
	 * @param parent
	 *          is the instance the instance to abort (instanceID) is part of
	 * @param parentNodeId
	 *          is the ID of the node within the parent instance in which the
	 *          instance to abort is executed
	 * @param parentExecutionStatus
	 *          is the execution status of the parent instance
	 * @param instanceManager
	 *          is used to check whether the parent instance is currently changed
	 * @throws InvalidInstanceStateException
	 *           if the state of the parent instance does not allow aborting
	 */
	public static void checkIsInstanceAbortable(UUID instanceID,
			InstanceExecutionStatus formerExecutionStatus, Instance parent, int parentNodeId,
			InstanceExecutionStatus parentExecutionStatus, InstanceManager instanceManager)
			throws InvalidInstanceStateException
	{
		String msg = "Aborting a subprocess instance requires the InstanceExecutionStatus of the parent instance to be IE_RUNNING, IE_SOFTLY_SUSPENDED or IE_SOFTLY_ABORTED, "
				+ "but the parent instance %s (of subprocess %s) has the%s InstanceExecutionStatus %s!";
		// A child that is not related to this parent node gets no parent checks at all, and the
		// method returns without error. This covers a missing node, a child not listed at the
		// node, and a forked node.
		if (isRelated(instanceID, parent, parentNodeId))
		{
			UUID parentId = parent.getID();
			switch (parentExecutionStatus)
			{
				case IE_RUNNING:
				case IE_SOFTLY_SUSPENDED:
				case IE_SOFTLY_ABORTED:
					break;
				case IE_SUSPENDED:
				case IE_ABORTED:
					// allowed only if the instance itself was (softly) suspended
					// before, otherwise falls through to the error
					if (formerExecutionStatus == InstanceExecutionStatus.IE_SUSPENDED
							|| formerExecutionStatus == InstanceExecutionStatus.IE_SOFTLY_SUSPENDED)
					{
						break;
					}
				// Reached directly for a finished parent, and by fall-through from the two cases
				// above when the child was neither suspended nor softly suspended before. So a
				// hard-suspended or aborted parent blocks aborting a child that was still running.
				case IE_FINISHED:
					msg = String.format(msg, parentId, instanceID, "",
							parentExecutionStatus.name());
					throw new InvalidInstanceStateException(instanceID, parentExecutionStatus, msg);
				default:
					logger.log(Level.SEVERE, String.format(msg, parentId, instanceID, " unknown",
							parentExecutionStatus.name()));
					// With assertions disabled, an unknown parent status is only logged and the
					// parent lock check below decides the outcome.
					assert false;
			}
			// The lock of the parent is checked, not that of the child. The exception still names
			// the child and reports IM_MIGRATING.
			if (instanceManager.getChangeLockingAgent(parentId) != null)
			{
				msg = "The instance %s can not be aborted since its parent"
						+ " instance %s is currently changed!";
				throw new InvalidInstanceStateException(instanceID,
						InstanceMigrationStatus.IM_MIGRATING, String.format(msg, instanceID, parentId));
			}
		}
	}

	/**
	 * Check if an instance can be suspended because of its state, i.e., execution
	 * and migration state. If it can, it is returned whether the instance has not
	 * been suspended yet.
	 * 
	 * @param instanceID
	 *          is the ID of the instance the execution service tries to suspend
	 * @param instanceExecutionStatus
	 *          is the execution state of the instance
	 * @param instanceManager
	 *          is used to check whether the instance is currently changed
	 * @return true if the instance is running, false if instance was already
	 *         hardly or softly suspended
	 * @throws InvalidInstanceStateException
	 *           if the instance is aborted, finished or currently changed
	 */
	public static boolean checkIsInstanceSuspendable(UUID instanceID,
			InstanceExecutionStatus instanceExecutionStatus, InstanceManager instanceManager)
			throws InvalidInstanceStateException
	{
		boolean ret = true;
		String msg = "Suspending an instance requires the InstanceExecutionStatus IE_RUNNING, "
				+ "but the instance %s to suspend has the%s InstanceExecutionStatus %s!";
		switch (instanceExecutionStatus)
		{
			case IE_RUNNING:
				ret = true;
				break;
			case IE_SUSPENDED:
			case IE_SOFTLY_SUSPENDED:
				// An already suspended instance is not an error. Returning false lets the caller
				// skip suspending again, but the lock check below still applies.
				ret = false;
				break;
			case IE_ABORTED:
			case IE_SOFTLY_ABORTED:
			case IE_FINISHED:
				msg = String.format(msg, instanceID, "", instanceExecutionStatus.name());
				throw new InvalidInstanceStateException(instanceID, instanceExecutionStatus, msg);
			default:
				logger.log(Level.SEVERE, String.format(msg, instanceID, " unknown",
						instanceExecutionStatus.name()));
				assert false;
		}
		if (instanceManager.getChangeLockingAgent(instanceID) != null)
		{
			msg = "The instance %s can not be suspended since it is currently changed!";
			throw new InvalidInstanceStateException(instanceID,
					InstanceMigrationStatus.IM_MIGRATING, String.format(msg, instanceID));
		}
		return ret;
	}

	/**
	 * Check if an instance which is executed within another instance can be
	 * suspended because of in which state the parent instance is. If it can not an
	 * exception is thrown.
	 * 
	 * @param instanceID
	 *          is the ID of the instance the execution service tries to suspend
	 * @param parent
	 *          is the instance the instance to suspend (instanceID) is part of
	 * @param parentNodeId
	 *          is the ID of the node within the parent instance in which the
	 *          instance to suspend is executed
	 * @param parentExecutionStatus
	 *          is the execution status of the parent instance
	 * @param instanceManager
	 *          is used to check whether the parent instance is currently changed
	 * @throws InvalidInstanceStateException
	 *           if the state of the parent instance does not allow suspending
	 */
	public static void checkIsInstanceSuspendable(UUID instanceID, Instance parent, int parentNodeId,
			InstanceExecutionStatus parentExecutionStatus, InstanceManager instanceManager)
			throws InvalidInstanceStateException
	{
		String msg = "Suspending a subprocess instance requires the InstanceExecutionStatus of the parent instance to be IE_RUNNING, IE_SOFTLY_SUSPENDED or IE_SOFTLY_ABORTED, "
				+ "but the parent instance %s (of subprocess %s) has the%s InstanceExecutionStatus %s!";
		if (isRelated(instanceID, parent, parentNodeId))
		{
			UUID parentId = parent.getID();
			switch (parentExecutionStatus)
			{
				case IE_RUNNING:
				case IE_SOFTLY_SUSPENDED:
				case IE_SOFTLY_ABORTED:
					break;
				// Unlike aborting, a child that was suspended before gets no exception here. A
				// hard-suspended or aborted parent always blocks suspending a child.
				case IE_SUSPENDED:
				case IE_ABORTED:
				case IE_FINISHED:
					msg = String.format(msg, parentId, instanceID, "", parentExecutionStatus.name());
					throw new InvalidInstanceStateException(instanceID, parentExecutionStatus, msg);
				default:
					logger.log(Level.SEVERE, String.format(msg, parentId, instanceID, " unknown",
							parentExecutionStatus.name()));
					assert false;
			}
			if (instanceManager.getChangeLockingAgent(parentId) != null)
			{
				msg = "The instance %s can not be suspended since its parent"
						+ " instance %s is currently changed!";
				throw new InvalidInstanceStateException(instanceID,
						InstanceMigrationStatus.IM_MIGRATING, String.format(msg, instanceID, parentId));
			}
		}
	}

	/**
	 * Check if an instance can be resumed because of its state, i.e., execution and
	 * migration state. If it can not an exception is thrown.
	 * 
	 * @param instanceID
	 *          is the ID of the instance the execution service tries to resume
	 * @param instanceExecutionStatus
	 *          is the execution state of the instance
	 * @param instanceManager
	 *          is used to check whether the instance is currently changed
	 * @throws InvalidInstanceStateException
	 *           if the instance is not suspended or currently changed
	 */
	public static void checkIsInstanceResumeable(UUID instanceID,
			InstanceExecutionStatus instanceExecutionStatus, InstanceManager instanceManager)
			throws InvalidInstanceStateException
	{
		String msg = "Resuming an instance requires the InstanceExecutionStatus IE_SUSPENDED, "
				+ "but the Instance %s to resume has the%s InstanceExecutionStatus %s!";
		switch (instanceExecutionStatus)
		{
			case IE_RUNNING:
			case IE_ABORTED:
			case IE_SOFTLY_ABORTED:
			case IE_FINISHED:
				msg = String.format(msg, instanceID, "", instanceExecutionStatus.name());
				throw new InvalidInstanceStateException(instanceID, instanceExecutionStatus, msg);
			case IE_SUSPENDED:
			// Both hard and soft suspension can be resumed.
			case IE_SOFTLY_SUSPENDED:
				break;
			default:
				logger.log(Level.SEVERE, String.format(msg, instanceID, " unknown",
						instanceExecutionStatus.name()));
				assert false;
		}
		if (instanceManager.getChangeLockingAgent(instanceID) != null)
		{
			msg = "The instance %s can not be resumed since it is currently changed!";
			throw new InvalidInstanceStateException(instanceID,
					InstanceMigrationStatus.IM_MIGRATING, String.format(msg, instanceID));
		}
	}

	/**
	 * Check if an instance which is executed within another instance can be resumed
	 * because of in which state the parent instance is. If it can not an exception
	 * is thrown.
	 * 
	 * @param instanceID
	 *          is the ID of the instance the execution service tries to resume
	 * @param parent
	 *          is the instance the instance to resume (instanceID) is part of
	 * @param parentNodeId
	 *          is the ID of the node within the parent instance in which the
	 *          instance to resume is executed
	 * @param parentExecutionStatus
	 *          is the execution status of the parent instance
	 * @param instanceManager
	 *          is used to check whether the parent instance is currently changed
	 * @throws InvalidInstanceStateException
	 *           if the state of the parent instance does not allow resuming
	 */
	public static void checkIsInstanceResumeable(UUID instanceID, Instance parent, int parentNodeId,
			InstanceExecutionStatus parentExecutionStatus, InstanceManager instanceManager)
			throws InvalidInstanceStateException
	{
		String msg = "Resuming a subprocess instance requires the InstanceExecutionStatus of "
				+ "the parent instance to be IE_RUNNING, but the parent instance %s (of subprocess %s) "
				+ "has the%s InstanceExecutionStatus %s!";
		if (isRelated(instanceID, parent, parentNodeId))
		{
			UUID parentId = parent.getID();
			switch (parentExecutionStatus)
			{
				// Unlike abort and suspend, a child can be resumed only while the parent is
				// running. A softly suspended or softly aborted parent blocks it.
				case IE_RUNNING:
					break;
				case IE_SUSPENDED:
				case IE_SOFTLY_SUSPENDED:
				case IE_ABORTED:
				case IE_SOFTLY_ABORTED:
				case IE_FINISHED:
					msg = String.format(msg, parentId, instanceID, "", parentExecutionStatus.name());
					throw new InvalidInstanceStateException(instanceID, parentExecutionStatus, msg);
				default:
					logger.log(Level.SEVERE, String.format(msg, parentId, instanceID, " unknown",
							parentExecutionStatus.name()));
					assert false;
			}
			if (instanceManager.getChangeLockingAgent(parentId) != null)
			{
				msg = "The instance %s can not be resumed since its parent"
						+ " instance %s is currently changed!";
				throw new InvalidInstanceStateException(instanceID,
						InstanceMigrationStatus.IM_MIGRATING, String.format(msg, instanceID, parentId));
			}
		}
	}

	/**
	 * Fires an instance event at the {@link UpdateManager} and sends the property
	 * changes afterwards.
	 * 
	 * @param updateManager
	 *          is the update manager
	 * @param instance
	 *          is the instance concerning the event
	 * @param eventType
	 *          describes the concerning instance property
	 */
	public static void fireInstanceEvent(UpdateManager updateManager, Instance instance,
			InstanceProperties eventType)
	{
		// The change is fired before sendPropertyChanges is called, so this event is part of what
		// gets sent.
		updateManager.firePropertyChange(instance, eventType);
		updateManager.sendPropertyChanges();
	}

}
