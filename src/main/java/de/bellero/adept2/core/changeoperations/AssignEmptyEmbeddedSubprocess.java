package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.GlobalMessagesLoader;

/**
 * This change operation assigns an executable empty embedded sub process to an activity process node without linked
 * activity and a set of provided input and output data elements in order to simulate an existing activity.
 */
public class AssignEmptyEmbeddedSubprocess {

	/**
	 * My instance name.
	 */
	private static final String MY_INSTANCE_NAME = "AssignEmptyEmbeddedSubProcess";

	/**
	 * The check id used for check report entries.
	 */
	private static final String CHECK_ID = "Assign Empty Embedded SubProcess";



	/**
	 * This method checks whether the assignment of an empty embedded subprocess to a specific node is possible.
	 * 
	 * @param at
	 *            The template in which the assignment is done.
	 * @param nodeID
	 *            The id of the node that is overwritten.
	 * @return True if the operation is possible, false if the node id is not existing in the template, if it is not
	 *         a normal node or if it is referencing another executable business process.
	 */
	public static boolean isPossible(Template at,
			int nodeID) {
		// Passes no report, so the checks run without collecting entries.
		return isPossible(at, nodeID, null);
	}

	/**
	 * This method checks whether the assignment of an empty embedded subprocess to a specific node is possible.
	 * 
	 * @param at
	 *            The template in which the assignment is done.
	 * @param nodeID
	 *            The id of the node that is overwritten.
	 * @param checkReport
	 *            The report that collects check entries.
	 * @return True if the operation is possible, false if the node id is not existing in the template, if it is not
	 *         a normal node or if it is referencing another executable business process.
	 */
	public static boolean isPossible(Template at,
			int nodeID,
			CheckReport checkReport) {
		// checking parameters
		if (!enoughParameter(nodeID, at, checkReport)) {
			return false;
		}

		// now perform real checks

		NodeType type = at.getNodeType(nodeID);
		// Only normal activity nodes can be assigned; the entry reports the node's actual type.
		if (type != NodeType.NT_NORMAL) {
			if (checkReport != null) {
				// The node identifier is built relative to the report's base.
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), at.getNode(nodeID)) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, AssignEmptyEmbeddedSubprocess.CHECK_ID, ResultType.FAILURE,
						affectedElements, "ChangeOp.WrongNodeType", GlobalMessagesLoader.getProvider(), nonLoc(at.getNodeType(nodeID)));
			}
			return false;
		}

		// A node that already references an executable business process is rejected rather than
		// overwritten.
		if (at.getNode(nodeID).getExecutableBusinessProcess() != null) {
			if (checkReport != null) {
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), at.getNode(nodeID)) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, AssignEmptyEmbeddedSubprocess.CHECK_ID, ResultType.FAILURE,
						affectedElements, "ChangeOp.NodeNoAct", GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		return true;
	}

	/**
	 * This method checks whether the assignment of an empty embedded subprocess to a specific node is possible (called
	 * on an instance).
	 * 
	 * @param i
	 *            The instance in which the assignment takes place.
	 * @param nodeID
	 *            The node to be assigned.
	 * @return True if the node is in a suitable state and the assignment is possible on the template of the instance.
	 */
	public static boolean isPossible(Instance i,
			int nodeID) {
		return isPossible(i, nodeID, null);
	}

	/**
	 * This method checks whether the assignment of an empty embedded subprocess to a specific node is possible (called
	 * on an instance).
	 * 
	 * @param i
	 *            The instance in which the assignment takes place.
	 * @param nodeID
	 *            The node to be assigned.
	 * @param checkReport
	 *            The report that collects check entries.
	 * @return True if the node is in a suitable state and the assignment is possible on the template of the instance.
	 */
	public static boolean isPossible(Instance i,
			int nodeID,
			CheckReport checkReport) {
		// checking parameters
		if (!enoughParameter(nodeID, i.getTemplate(), checkReport)) {
			// Node ids belong to the instance's template, so existence is checked there.
			return false;
		}

		// now perform real checks

		// The node has to be activated, activated and suppressed or not activated.
		if (i.getNodeState(nodeID) != NodeState.NS_ACTIVATED && i.getNodeState(nodeID) != NodeState.NS_ACTIVATED_SUPPR
				&& i.getNodeState(nodeID) != NodeState.NS_NOT_ACTIVATED) {
			if (checkReport != null) {
				Node n = i.getTemplate().getNode(nodeID);
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), n) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, AssignEmptyEmbeddedSubprocess.CHECK_ID, ResultType.FAILURE,
						affectedElements, "ChangeOp.WrongParentNodeState", GlobalMessagesLoader.getProvider(), n,
						nonLoc(i.getNodeState(nodeID)));
			}
			return false;
		}
		// The state check runs first; a failure there returns before the template checks, so at
		// most one entry is added per call.
		return isPossible(i.getTemplate(), nodeID, checkReport);
	}

	/**
	 * Sets an empty embedded subprocess at the node that is specified by the given node id.
	 * 
	 * @param session
	 *            The session this change operation is triggered from.
	 * @param at
	 *            The template in which the operation will be applied.
	 * @param nodeID
	 *            The node that is assigned with an activity.
	 */
	public static void performOperation(SessionToken session,
			ChangeableTemplate at,
			int nodeID) {
		performOperation(session, at, nodeID, null);
	}

	/**
	 * Sets an empty embedded subprocess at the node that is specified by the given node id.
	 * 
	 * @param session
	 *            The session this change operation is triggered from.
	 * @param at
	 *            The template in which the operation will be applied.
	 * @param nodeID
	 *            The node that is assigned with an activity.
	 * @param um
	 *            The update manager to initiate the local database update
	 */
	public static void performOperation(SessionToken session,
			ChangeableTemplate at,
			int nodeID,
			UpdateManager um) {
		// The cast selects the protected ChangePrimitives overload; without it this call would
		// resolve to this same method and recurse endlessly.
		performOperation(session, (ChangePrimitives) at, nodeID, um);
	}

	/**
	 * Sets an empty embedded subprocess at the node that is specified by the given node id.
	 * 
	 * @param session
	 *            The session this change operation is triggered from.
	 * @param i
	 *            The instance in which the operation will be applied.
	 * @param nodeID
	 *            The node that is assigned with an activity.
	 */
	public static void performOperation(SessionToken session,
			ChangeableInstance i,
			int nodeID) {
		performOperation(session, i, nodeID, null);
	}

	/**
	 * Sets an empty embedded subprocess at the node that is specified by the given node id.
	 * 
	 * @param session
	 *            The session this change operation is triggered from.
	 * @param i
	 *            The instance in which the operation will be applied.
	 * @param nodeID
	 *            The node that is assigned with an activity.
	 * @param um
	 *            The update manager to initiate the local database update
	 */
	public static void performOperation(SessionToken session,
			ChangeableInstance i,
			int nodeID,
			UpdateManager um) {
		// The cast selects the protected ChangePrimitives overload; without it this call would
		// resolve to this same method and recurse endlessly.
		performOperation(session, (ChangePrimitives) i, nodeID, um);
	}

	/**
	 * Creates an empty embedded subprocess with the data elements read and written by the node and assigns it to the
	 * node.
	 * 
	 * @param session
	 *            The session this change operation is triggered from.
	 * @param g
	 *            The process graph in which the operation will be applied.
	 * @param nodeID
	 *            The node that is assigned with the embedded subprocess.
	 * @param um
	 *            The update manager to initiate the local database update
	 */
	protected static void performOperation(SessionToken session,
			ChangePrimitives g,
			int nodeID,
			UpdateManager um) {

		Template t;
		// For an instance, node and data elements are read from its template, while the change
		// itself is applied to g.
		if (g instanceof ChangeableInstance) {
			t = ((ChangeableInstance) g).getTemplate();
		}
		else {
			t = (ChangeableTemplate) g;
		}

		// A data element both read and written by the node appears in both arrays and ends up in
		// both mappings below. An empty array adds no data element and no mapping.
		int[] readDataElementIDs = t.getDataElementsForNode(nodeID, AccessType.READ);
		int[] writtenDataElementIDs = t.getDataElementsForNode(nodeID, AccessType.WRITE);

		List<DataElement> readDataElements = new ArrayList<>();
		List<DataElement> writtenDataElements = new ArrayList<>();

		for (int i = 0; i < readDataElementIDs.length; i++) {
			readDataElements.add(t.getDataElement(readDataElementIDs[i]));
		}
		for (int i = 0; i < writtenDataElementIDs.length; i++) {
			writtenDataElements.add(t.getDataElement(writtenDataElementIDs[i]));
		}


		// create a new embedded sub process
		ProcessModelFactory pmf;
		try {
			pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
		}
		catch (ServiceNotKnownException snke) {
			// Wraps the checked lookup failure in a runtime exception, so callers need not declare
			// it.
			throw new RTServiceNotKnownException(snke);
		}
		// Must be set before createNullTemplate, because the result is cast to ChangeableTemplate
		// and then modified.
		pmf.setCreateChangeable(true);

		// create basic process without data elements
		ChangeableTemplate subTemplate = (ChangeableTemplate) pmf.createNullTemplate(t.getSupervisorAgent());
		
		// The name is derived from the node, e.g. node "Approve" gives "Subprocess of node:
		// Approve".
		subTemplate.setName("Subprocess of node: " + t.getNode(nodeID).getName());
		for (DataElement readDataElement : readDataElements) {
			DataElement newDataElement = subTemplate.addDataElement(readDataElement);
			// The start node writes each read element, so the element is supplied at the
			// subprocess entry. The READ parameter lookup further below depends on this edge.
			InsertDataEdge.performOperation(session, subTemplate, subTemplate.getStartNode(), newDataElement, AccessType.WRITE, null);
		}
		for (DataElement writtenDataElement : writtenDataElements) {
			DataElement newDataElement = subTemplate.addDataElement(writtenDataElement);
			// The end node reads each written element, so the element is consumed at the
			// subprocess exit. The WRITE parameter lookup further below depends on this edge.
			InsertDataEdge.performOperation(session, subTemplate, subTemplate.getEndNode(), newDataElement, AccessType.READ, null);
		}

		ExecutionControlProperties executionControlProperties = new ExecutionControlProperties(true, false, false);
		PluginDataContainer pluginData = subTemplate;
		Map<String, String> userAttributes = subTemplate.getUserAttributes();
		// The embedded process is created for the parent template's id and reuses the subtemplate
		// as plugin data.
		ExecutableBusinessProcess embeddedProcess = pmf.createEmbeddedProcess(subTemplate, t.getID(), null, null, null, executionControlProperties, pluginData, userAttributes);

		Map<ProcessModelParameter, Integer> readMapping = new HashMap<>();
		Map<ProcessModelParameter, Integer> writtenMapping = new HashMap<>();

		for (DataElement readDataElement : readDataElements) {
			// Parameters are looked up by element name. Two read elements with the same name
			// resolve to the same key, and the later one replaces the earlier entry.
			readMapping.put(embeddedProcess.getParameter(readDataElement.getName(), AccessType.READ), readDataElement.getID());
		}
		for (DataElement writtenDataElement : writtenDataElements) {
			writtenMapping.put(embeddedProcess.getParameter(writtenDataElement.getName(), AccessType.WRITE), writtenDataElement.getID());
		}

		Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements =
			new HashMap<>();
		paramsWithExistingDataElements.put(AccessType.READ, readMapping);
		paramsWithExistingDataElements.put(AccessType.WRITE, writtenMapping);

		// Left empty because every parameter is mapped to an existing data element of the parent.
		Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements = new HashMap<>();

		// The node is taken from the template, while the change is applied to g (instance or
		// template).
		AssignExecutableBusinessProcess.performOperation(session, g, t.getNode(nodeID), embeddedProcess,
				paramsWithoutExistingDataElements, paramsWithExistingDataElements, um);
	}

	/**
	 * This private method checks whether the node with the provided id is contained in the template.
	 * 
	 * @param nodeID
	 *            The id of the node to check.
	 * @param template
	 *            The template in which the change will be applied.
	 * @param checkReport
	 *            A check report that might be enhanced with check entries.
	 * @return True if the node is contained in the template.
	 */
	private static boolean enoughParameter(int nodeID,
			Template template,
			CheckReport checkReport) {
		boolean enough = true;
		// A missing node yields null; the entry has no affected elements because no node
		// identifier can be built.
		if (template.getNode(nodeID) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
						new URI[] {}, "ChangeOp.TemplNotContainNode", GlobalMessagesLoader.getProvider(), nonLoc(nodeID));
			}
			enough = false;
		}
		return enough;
	}

}
