/*
 * Builds a copy of an executable instance by reading its state for every node of its template into
 * maps keyed by node ID. It also reads the instance-wide values, then passes all of it to the
 * execution factory's createExecutableInstanceLwpIts. The template is cloned only when requested
 * and a process model factory is supplied; otherwise the copy uses the same template object. Lists
 * of LWP instance IDs are copied into new lists. The other collections, maps and arrays are passed
 * on exactly as the instance returns them.
 */
package de.bellero.adept2.model.execution.tools;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Execution model specific tool methods
 * 
 *
 */
public class ExecutionModelTools {

	/**
	 * Creates a clone of the supplied {@link ExecutableInstance} instance
	 * @param inst The {@link ExecutableInstance} that should be cloned
	 * @param cloneTemplate specifies if the template of the instance should also be cloned
	 * @param ef The current {@link ExecutionFactory}
	 * @param pmf the process model factory (null allowed)
	 * @return clone of the given {@link ExecutableInstance} instance
	 */
	public static ExecutableInstance cloneExecutableInstance(ExecutableInstance inst, boolean cloneTemplate, ExecutionFactory ef, ProcessModelFactory pmf) {
		ArgChecks.notNull(inst, "inst");
		ArgChecks.notNull(ef, "ef");

		// The template's node set decides which node IDs appear in every per-node map below.
		Set<Node> nodes = inst.getTemplate().getNodes();

		//node states
		Map<Integer, ProcessConstants.NodeState> nodeStates = new HashMap<>();
		for (Node node : nodes) {
			nodeStates.put(node.getID(), inst.getNodeState(node.getID()));
		}

		//node iterations
		Map<Integer, Integer> nodeIterations = new HashMap<>();
		for (Node node : nodes) {
			nodeIterations.put(node.getID(), inst.getNodeIteration(node.getID()));
		}
		
		//execution modes
		Map<Integer, ProcessConstants.ExecutionMode> nodeExecutionModes = new HashMap<>();
		for (Node node : nodes) {
			nodeExecutionModes.put(node.getID(), inst.getExecutionMode(node.getID()));
		}

		//LWP instance IDs
		Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstIds = new HashMap<>(nodes.size());
		for (Node node : nodes) {
			int nodeId = node.getID();
			int iteration = inst.getNodeIteration(nodeId);
			// Capacity is 1+iteration because iterations 0 through the current one are included;
			// with iteration 2 the loop asks for iterations 0, 1 and 2.
			Map<Integer, List<UUID>> itMap = new HashMap<>(1+iteration);

			for (int i=0; iteration>=i; i++) {
				List<UUID> currIt = inst.getNodeLWPInstanceID(nodeId, i);
				// Null or empty ID lists are skipped, so a node can end up with an empty iteration
				// map, but it is still added under its ID.
				if (currIt != null && currIt.size() > 0) {
					itMap.put(i, new ArrayList<>(currIt));
				}
			}

			nodeLwpInstIds.put(nodeId, itMap);
		}

		//agents
		Map<Integer, QualifiedAgent> activityAgents = new HashMap<>();
		for (Node node : nodes) {
			activityAgents.put(node.getID(), inst.getPerformingAgent(node.getID()));
		}

		//other
		UUID id = inst.getID();
		UUID logID = inst.getLogID();
		String name = inst.getName();
		boolean isModified = inst.isModified();
		UUID baseTemplateID = inst.getBaseTemplateID();
		Template template = inst.getTemplate();
		// Without a process model factory, cloneTemplate has no effect and the original template
		// is reused.
		if (cloneTemplate && pmf != null) {
			template = ProcessModelTools.cloneTemplate(template, pmf);
		}
		QualifiedAgent supervisorAgent = inst.getSupervisorAgent();
		QualifiedAgent initiatorAgent = inst.getInitiatorAgent();
		EBPInstanceReference ebpInstanceReference = inst.getParentEBPReference();
		long creationTime = inst.getCreationTime();
		Map<String, Set<String>> supportedPlugins = inst.getSupportedPlugins();
		Map<String, PluginData> pluginData = inst.getPluginDatas();
		Map<String, String> userAttributes = inst.getUserAttributes();

		//enquiries and runtime managers
		Map<Integer, List<Enquiry>> currentEnquiries = new HashMap<>();
		Map<Integer, Enquiry> repliedEnquiries = new HashMap<>();
		Map<Integer, URI[]> runtimeManagerURIs = new HashMap<>();
		
		for (Node node : nodes) {
			int nID = node.getID();
			currentEnquiries.put(nID, inst.getCurrentEnquiries(nID));
			repliedEnquiries.put(nID, inst.getRepliedEnquiry(nID));
			runtimeManagerURIs.put(nID, inst.getAssignedRuntimeManager(nID));
		}

		//termination callback URIs
		URI[] instanceTerminationCallbackURIs = inst.getInstanceStateListener();

		// The argument order must match the factory method's parameter order, so the gathered
		// per-node maps and instance values each land in the matching slot.
		ExecutableInstance ret = ef.createExecutableInstanceLwpIts(id, logID, name, isModified, baseTemplateID, template, supervisorAgent, initiatorAgent, ebpInstanceReference, creationTime, nodeStates, nodeExecutionModes, nodeIterations, nodeLwpInstIds, activityAgents, currentEnquiries, repliedEnquiries, instanceTerminationCallbackURIs, runtimeManagerURIs, supportedPlugins, pluginData, userAttributes);

		return ret;	
	}

}
