package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.ProcessNodeContext;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.util.ArgChecks;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The default implementation of the {@link ProcessNodeContext} 
 * 
 * 
 */
public class DefaultProcessNodeContext extends SerialisablePluginDataContainer implements ProcessNodeContext {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Never null, unlike inst, which stays null when the context is built from an ID only.
	 */
	protected final UUID instId;
	protected final Instance inst;
	protected final int nodeId;
	protected final Integer nodeIteration;
	protected final ParameterDataContext pdc; 
	
	/**
	 * Constructor
	 * @param instId universally unique id of the instance 
	 * @param nodeId
	 * @param nodeIteration optional node iteration index, can be null
	 * @param pdc context specific parameter data context, can be null
	 * @param supportedPlugins
	 * @param pluginData
	 * @param userAttributes
	 */
	public DefaultProcessNodeContext(UUID instId, int nodeId, Integer nodeIteration, ParameterDataContext pdc, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String,String> userAttributes) {
		// The cast selects the private constructor. The context carries only the ID, and
		// getInstance returns null.
		this(instId, (Instance)null, nodeId, nodeIteration, pdc, supportedPlugins, pluginData, userAttributes);
	}
	
	/**
	 * Constructor
	 * @param inst the instance, its ID is used as instance ID
	 * @param nodeId
	 * @param nodeIteration
	 * @param pdc
	 * @param supportedPlugins
	 * @param pluginData
	 * @param userAttributes
	 */
	public DefaultProcessNodeContext(Instance inst, int nodeId, Integer nodeIteration, ParameterDataContext pdc, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String,String> userAttributes) {
		// inst must not be null: getID is called before any argument check.
		this(inst.getID(), inst, nodeId, nodeIteration, pdc, supportedPlugins, pluginData, userAttributes);
	}
	
	
	private DefaultProcessNodeContext(UUID instId, Instance inst, int nodeId, Integer nodeIteration, ParameterDataContext pdc, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String,String> userAttributes) {
		super(supportedPlugins, pluginData, userAttributes);
		// Only instId is checked. inst, nodeIteration and pdc may be null.
		this.instId = ArgChecks.notNull(instId, "instId"); 
		this.inst = inst;
		this.nodeId = nodeId;
		this.nodeIteration = nodeIteration;
		this.pdc = pdc;
	}
	
	
	@Override
	public UUID getInstanceId() {
		return this.instId;
	}
	
	
	@Override
	public Instance getInstance() {
		return this.inst;
	}
	

	@Override
	public int getNodeId() {
		return this.nodeId;
	}
	

	@Override
	public Integer getNodeIteration() {
		return this.nodeIteration;
	}
	

	@Override
	public ParameterDataContext getParamDataContext() {
		return this.pdc;
	}
	
	

	@Override
	public boolean equals(Object obj) {
		// Accepts any ProcessNodeContext, not just this class. Equality and hashing come from the
		// shared static helpers, so different implementations compare consistently.
		if (obj instanceof ProcessNodeContext && ProcessNodeContext.equals(this, (ProcessNodeContext)obj)) {
			return true;
		}

		return false;
	}
	
	
	@Override
	public int hashCode() {
		return ProcessNodeContext.hashCode(this);
	}

}
