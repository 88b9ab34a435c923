/*
 * Supplies the standard runtime-environment objects: in-memory data contexts
 * (MemoryBasedDataContext), serialisable session contexts (DefaultSimpleSessionContext), a
 * synchronized progress monitor and a DefaultSessionContext wrapper. Each factory method forwards
 * its arguments to one constructor, and the factory itself holds no state. The wrapping method is
 * the only one that mixes sources: it keeps the identity, progress monitor and enquiries of an
 * existing session context and swaps in a new data context, GUI context, runtime environment,
 * execution mode and component thread.
 */
package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.runtimeenvironment.TaskState;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Default implementation of {@link RuntimeEnvironmentFactory}.
 */
public class DefaultRuntimeEnvironmentFactory implements RuntimeEnvironmentFactory
{
	/**
	 * A progress monitor that keeps the last reported progress and state.
	 */
	protected static class SimpleProgressMonitor implements ProgressMonitor
	{
		/**
		 * -1 marks an unknown total; beginTask() without a count stores it, and toString then
		 * prints '?' in place of the total.
		 */
		private int overallWorkUnits = -1;
		/**
		 * Counts progress() calls since the last beginTask; nothing caps it, so it can exceed
		 * overallWorkUnits.
		 */
		private int workedUnits;
		private TaskState taskState = TaskState.OPEN;

		/**
		 * Every method is synchronized, so toString called from a thread other than the reporting
		 * one reads state, count and total from one consistent moment.
		 */
		@Override
		public synchronized void beginTask()
		{
			beginTask(-1);
		}

		@Override
		public synchronized void beginTask(int overallWorkUnits)
		{
			this.overallWorkUnits = overallWorkUnits;
			this.workedUnits = 0;
		}

		@Override
		public synchronized void progress()
		{
			this.workedUnits++;
		}

		@Override
		public synchronized void endTask()
		{
			// Only a known total is filled in: after beginTask(10) and 4 progress calls endTask
			// gives 10/10, while with an unknown total the count stays at 4.
			if (this.overallWorkUnits >= 0)
				this.workedUnits = this.overallWorkUnits;
		}

		@Override
		public synchronized void setTaskState(TaskState taskState)
		{
			this.taskState = taskState;
		}

		@Override
		public synchronized String toString()
		{
			// For example CALCULATING with 3 of 10 units prints "CALCULATING 3/10", and OPEN with
			// 2 units of an unknown total prints "OPEN 2/?".
			return taskState + " " + workedUnits + "/" + (overallWorkUnits < 0 ? "?" : Integer.toString(overallWorkUnits));
		}
	}

	public DefaultRuntimeEnvironmentFactory()
	{
	}

	/**
	 * Creates the factory as the model factory registry does; the configuration is not used.
	 */
	public DefaultRuntimeEnvironmentFactory(org.apache.commons.configuration2.Configuration configuration)
	{
	}

	@Override
	public SerialisableDataContext createSerialisableDataContext(boolean readOnly, Map<String, AdeptDataType> inputTypes,
			Map<String, Serializable> inputValues, Map<String, AdeptDataType> outputTypes, Map<String, Serializable> outputValues,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes, Logger logger)
	{
		return new MemoryBasedDataContext(readOnly, inputTypes, inputValues, outputTypes, outputValues, supportedPlugins, pluginData,
				userAttributes, logger);
	}

	@Override
	public SerialisableDataContext createSerialisableDataContext(SessionToken session, DataContainer dataContainer,
			ExecutableBusinessProcessInstance ebp) throws NoSuchParameterException, InvalidDataTypeException
	{
		// Same as the four-argument variant with a null logger.
		return createSerialisableDataContext(session, dataContainer, ebp, null);
	}

	@Override
	public SerialisableDataContext createSerialisableDataContext(SessionToken session, DataContainer dataContainer,
			ExecutableBusinessProcessInstance ebp, Logger logger) throws NoSuchParameterException, InvalidDataTypeException
	{
		return new MemoryBasedDataContext(session, dataContainer, ebp, logger);
	}

	@Override
	public SimpleSessionContext createSimpleSessionContext(String sessionID, EBPInstanceReference ebpIR, SerialisableDataContext dataContext,
			ActivityInstance activity, ExecutionMode executionMode, Enquiry currentEnquiry, Enquiry repliedEnquiry,
			Map<String, String> userAttributes)
	{
		// The two overloads differ only in the savepoint, which this one leaves out.
		return new DefaultSimpleSessionContext(sessionID, ebpIR, dataContext, activity, executionMode, currentEnquiry, repliedEnquiry,
				userAttributes);
	}

	@Override
	public SimpleSessionContext createSimpleSessionContext(String sessionID, String savepoint, EBPInstanceReference ebpIR,
			SerialisableDataContext dataContext, ActivityInstance activity, ExecutionMode executionMode, Enquiry currentEnquiry,
			Enquiry repliedEnquiry, Map<String, String> userAttributes)
	{
		return new DefaultSimpleSessionContext(sessionID, savepoint, ebpIR, dataContext, activity, executionMode, currentEnquiry,
				repliedEnquiry, userAttributes);
	}

	@Override
	public ProgressMonitor createSimpleProgressMonitor()
	{
		// Each call returns a new monitor with its own state.
		return new SimpleProgressMonitor();
	}

	@Override
	public SessionContext getWrappedSessionContext(SessionContext sessionContext, DataContext dataContext, ExecutionMode executionMode,
			GUIContext guiContext, RuntimeEnvironment runtimeEnvironment, Thread componentThread)
	{
		// Identity, client session factory, progress monitor and enquiries come from the given
		// context, while data context, GUI context, runtime environment, execution mode and thread
		// come from the arguments, so progress reported through the wrapper reaches the same
		// monitor.
		return new DefaultSessionContext(sessionContext.getClientSessionFactory(), sessionContext.getSessionID(),
				sessionContext.getEBPInstanceReference(), dataContext, guiContext, runtimeEnvironment, sessionContext.getProgressMonitor(),
				executionMode, sessionContext.getCurrentEnquiry(), sessionContext.getRepliedEnquiry(), componentThread);
	}
}
