package de.bellero.adept2.model.runtimeenvironment;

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

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Creates the objects of the runtime environment model: data contexts, session contexts and progress monitors.
 */
public interface RuntimeEnvironmentFactory
{
	/**
	 * Creates a data context from the given parameter types and values; plugin data, user attributes and logger may be
	 * <code>null</code>.
	 */
	public SerialisableDataContext createSerialisableDataContext(boolean readOnly, Map<String, AdeptDataType> inputTypes,
			Map<String, Serializable> inputValues, Map<String, AdeptDataType> outputTypes, Map<String, Serializable> outputValues,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes, Logger logger);

	/**
	 * Creates the data context of the given EBP from its data container.
	 */
	public SerialisableDataContext createSerialisableDataContext(SessionToken session, DataContainer dataContainer,
			ExecutableBusinessProcessInstance ebp) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Creates the data context of the given EBP from its data container, logging to the given logger.
	 */
	public SerialisableDataContext createSerialisableDataContext(SessionToken session, DataContainer dataContainer,
			ExecutableBusinessProcessInstance ebp, Logger logger) throws NoSuchParameterException, InvalidDataTypeException;

	/**
	 * Creates the context of a new execution session.
	 */
	public SimpleSessionContext createSimpleSessionContext(String sessionID, EBPInstanceReference ebpIR, SerialisableDataContext dataContext,
			ActivityInstance activity, ExecutionMode executionMode, Enquiry currentEnquiry, Enquiry repliedEnquiry,
			Map<String, String> userAttributes);

	/**
	 * Creates the context of a session resumed at the given savepoint.
	 */
	public SimpleSessionContext createSimpleSessionContext(String sessionID, String savepoint, EBPInstanceReference ebpIR,
			SerialisableDataContext dataContext, ActivityInstance activity, ExecutionMode executionMode, Enquiry currentEnquiry,
			Enquiry repliedEnquiry, Map<String, String> userAttributes);

	/**
	 * Creates a progress monitor that keeps the reported progress.
	 */
	public ProgressMonitor createSimpleProgressMonitor();

	/**
	 * Creates a session context for a component that runs wrapped in another one: the session of the given context with the given
	 * data, mode, GUI context, runtime environment and executor thread.
	 */
	public SessionContext getWrappedSessionContext(SessionContext sessionContext, DataContext dataContext, ExecutionMode executionMode,
			GUIContext guiContext, RuntimeEnvironment runtimeEnvironment, Thread componentThread);
}
