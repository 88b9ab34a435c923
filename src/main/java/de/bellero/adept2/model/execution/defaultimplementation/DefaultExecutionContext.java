/*
 * Holds what an execution step receives: the agent, the EBP instance, its data container, the
 * execution mode, a resume flag and one current and one replied enquiry. Plugin data and user
 * attributes are handed to the SerialisablePluginDataContainer superclass. All own fields are
 * final and set only in the constructor, and each getter returns the stored reference, so the
 * context always refers to the same objects, while those objects themselves may change.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;

import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link ExecutionContext}.
 */
public class DefaultExecutionContext extends SerialisablePluginDataContainer implements ExecutionContext
{
	private static final long serialVersionUID = 1L;

	private final QualifiedAgent agent;
	private final ExecutableBusinessProcessInstance ebp;
	private final DataContainer dataContainer;
	private final ExecutionMode executionMode;
	/**
	 * Only stored here and returned by resume(); this class gives it no further meaning.
	 */
	private final boolean resume;
	/**
	 * Single enquiries, unlike the per-node lists of an instance; the constructor does not check
	 * them, so either may be null.
	 */
	private final Enquiry currentEnquiry;
	private final Enquiry repliedEnquiry;

	public DefaultExecutionContext(QualifiedAgent agent, ExecutableBusinessProcessInstance ebp, DataContainer dataContainer,
			ExecutionMode executionMode, boolean resume, Enquiry currentEnquiry, Enquiry repliedEnquiry,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes)
	{
		super(supportedPlugins, pluginData, userAttributes);
		this.agent = agent;
		this.ebp = ebp;
		this.dataContainer = dataContainer;
		this.executionMode = executionMode;
		this.resume = resume;
		this.currentEnquiry = currentEnquiry;
		this.repliedEnquiry = repliedEnquiry;
	}

	@Override
	public QualifiedAgent getAgent()
	{
		return agent;
	}

	@Override
	public ExecutableBusinessProcessInstance getEBPInstance()
	{
		return ebp;
	}

	@Override
	public DataContainer getDataContainer()
	{
		return dataContainer;
	}

	@Override
	public ExecutionMode getExecutionMode()
	{
		return executionMode;
	}

	@Override
	public boolean resume()
	{
		return resume;
	}

	@Override
	public Enquiry getCurrentEnquiry()
	{
		return currentEnquiry;
	}

	@Override
	public Enquiry getRepliedEnquiry()
	{
		return repliedEnquiry;
	}
}
