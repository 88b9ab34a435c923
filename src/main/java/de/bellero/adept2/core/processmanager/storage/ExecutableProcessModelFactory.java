/*
 * Builds process instances for storage, choosing between the changeable model of the parent
 * factory and executable instances. The overridden createInstance lets createsChangeableObjects
 * decide; on the executable path it copies each per-node map, the plugins and the user attributes
 * into a freshly constructed DefaultExecutableInstance. The two extra methods always build
 * executable instances. One sets only the identity fields. The other passes full runtime state,
 * including enquiries and callback URIs, after regrouping LWP instance IDs by iteration.
 */
package de.bellero.adept2.core.processmanager.storage;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultExecutableInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultInstance;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;

/**
 * This is the modified factory for the process instances. It can be used for the executable and changeable model.
 * 
 */
public class ExecutableProcessModelFactory extends DefaultProcessModelFactory {

	/**
	 * Constructor
	 * 
	 * @param ctConfig The component type configuration.
	 */
	public ExecutableProcessModelFactory(Configuration ctConfig) {
		super(ctConfig);
	}

	@Override
	public DefaultInstance createInstance(UUID id, UUID logID, String name, boolean isModified, UUID baseTemplateID, Template template,
			QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, EBPInstanceReference parentReference, long creationTime,
			Map<Integer, ProcessConstants.NodeState> nodeStateMap, Map<Integer, Integer> nodeIterationMap, Map<Integer, ProcessConstants.ExecutionMode> nodeExecutionModeMap,
			Map<Integer, List<UUID>> nodeLWPInstanceIDMap, Map<Integer, QualifiedAgent> nodeAgentMap, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData, Map<String, String> userAttributes) {
		// The changeable path hands every argument to the parent unchanged, so only the else
		// branch below depends on DefaultExecutableInstance.
		if (createsChangeableObjects()) {
			return super.createInstance(id, logID, name, isModified, baseTemplateID, template, supervisorAgent, initiatorAgent, parentReference,
					creationTime, nodeStateMap, nodeIterationMap, nodeExecutionModeMap, nodeLWPInstanceIDMap, nodeAgentMap, supportedPlugins,
					pluginData, userAttributes);
		} else {
			// The nine-argument constructor takes no modified flag or node maps, so those are
			// applied by setters afterwards. The five node maps are iterated without null checks
			// and must be non-null here.
			DefaultExecutableInstance instance = new DefaultExecutableInstance(id, logID, name, baseTemplateID, template, supervisorAgent,
					initiatorAgent, parentReference, creationTime);

			instance.setModified(isModified);
			for (Map.Entry<Integer, ProcessConstants.NodeState> mapping : nodeStateMap.entrySet()) {
				instance.setNodeState(mapping.getKey(), mapping.getValue());
			}
			for (Map.Entry<Integer, Integer> mapping : nodeIterationMap.entrySet()) {
				instance.setNodeIteration(mapping.getKey(), mapping.getValue());
			}
			for (Map.Entry<Integer, ProcessConstants.ExecutionMode> mapping : nodeExecutionModeMap.entrySet()) {
				instance.setExecutionMode(mapping.getKey(), mapping.getValue());
			}
			for (Map.Entry<Integer, List<UUID>> mapping : nodeLWPInstanceIDMap.entrySet()) {
				instance.setNodeLWPInstanceID(mapping.getKey(), mapping.getValue());
			}
			for (Map.Entry<Integer, QualifiedAgent> mapping : nodeAgentMap.entrySet()) {
				instance.setNodeAgent(mapping.getKey(), mapping.getValue());
			}

			// supportedPlugins may be null, in which case no plugins are added. When it is
			// non-null, pluginData must be non-null too.
			if (supportedPlugins != null) {
				// add the current plugins to the instance. unknown plugins
				// will be ignored
				for (Map.Entry<String, Set<String>> pdcEntry : supportedPlugins.entrySet()) {
					for (String pluginID : pdcEntry.getValue()) {
						// A plugin ID is added only if pluginData has an entry for it. For
						// example, {"x" -> {"p1","p2"}} with data only for "p1" adds just "p1"
						// under key "x".
						if (pluginData.containsKey(pluginID)) {
							instance.addSupportedPlugin(pdcEntry.getKey(), pluginID, pluginData.get(pluginID));
						}
					}
				}
			}
			instance.setUserAttributes(userAttributes);

			return instance;
		}
	}

	/**
	 * Creates an executable instance carrying only identity, template, agents, parent reference
	 * and creation time, with no node state, plugins or user attributes. Unlike the override, it
	 * does not check createsChangeableObjects.
	 */
	public ExecutableInstance createInstance(UUID id, UUID logID, String name, UUID baseTemplateID, Template template,
			QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, EBPInstanceReference parentReference, long creationTime) {
		return new DefaultExecutableInstance(id, logID, name, baseTemplateID, template, supervisorAgent, initiatorAgent, parentReference, creationTime);
	}

	/**
	 * Always returns an executable instance built in one constructor call. Plugin data is passed
	 * through as given, without the per-ID filtering done in createInstance.
	 */
	public ExecutableInstance createExecutableInstance(UUID id, UUID logID, String name, boolean isModified, UUID baseTemplateID, Template template,
			QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, EBPInstanceReference parentReference, long creationTime,
			Map<Integer, ProcessConstants.NodeState> nodeStateMap, Map<Integer, ProcessConstants.ExecutionMode> executionModeMap, Map<Integer, Integer> nodeIterationMap,
			Map<Integer, List<UUID>> nodeLWPInstanceIDMap, Map<Integer, QualifiedAgent> nodeAgentMap,
			Map<Integer, List<Enquiry>> currentEnquiries, Map<Integer, Enquiry> repliedEnquiries, URI[] tmCallbackURIs,
			Map<Integer, URI[]> runtimeURIs, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes) {
		// The LWP instance IDs of a node belong to its current iteration.
		Map<Integer, Map<Integer, List<UUID>>> lwpInstIds = new java.util.HashMap<>();
		// Each node's ID list is wrapped in a one-entry map keyed by that node's iteration. For
		// example, node 3 at iteration 2 with IDs [a, b] becomes {3 -> {2 -> [a, b]}}. A node
		// missing from nodeIterationMap, or every node when that map is null, is keyed under 0. A
		// null nodeLWPInstanceIDMap leaves lwpInstIds empty rather than null.
		if (nodeLWPInstanceIDMap != null)
			nodeLWPInstanceIDMap.forEach((node, ids) -> lwpInstIds.put(node, java.util.Collections.singletonMap(
					nodeIterationMap == null ? 0 : nodeIterationMap.getOrDefault(node, 0), ids)));
		return new DefaultExecutableInstance(id, logID, name, isModified, baseTemplateID, template, supervisorAgent, initiatorAgent, parentReference,
				creationTime, nodeStateMap, executionModeMap, nodeIterationMap, lwpInstIds, nodeAgentMap, currentEnquiries,
				repliedEnquiries, tmCallbackURIs, runtimeURIs, supportedPlugins, pluginData, userAttributes);
	}
}
