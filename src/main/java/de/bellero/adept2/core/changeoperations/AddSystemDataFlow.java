/*
 * Connects a system data producer on one node to a system read parameter on another node through a
 * data element. The isPossible variants check the request: the instance variants first require
 * that the consumer has not started, then delegate to the template check. performOperation makes
 * sure the producer node has the system write parameter, then reuses or creates the data element
 * together with its write edge. It then adds the read edge from the consumer and fires property
 * changes on the optional update manager. performOperation itself repeats none of the isPossible
 * checks.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Adds a system data flow: the system data of a producer (e.g. the creation date of the instance at the
 * start node) is written by the producer node into a data element, which the consumer node reads with
 * its system read parameter. A data element the producer already writes this system data into is
 * reused.
 */
public class AddSystemDataFlow
{
	protected static final Logger logger = LoggerTools.getLogger(AddSystemDataFlow.class);

	/**
	 * Check ID under which every failure entry of this operation is added to the check report.
	 */
	private static final String CHECK_ID = "Add System Data Flow";

	/**
	 * Name passed to the model factory registry when a process model factory is needed.
	 */
	private static final String MY_INSTANCE_NAME = "AddSystemDataFlow";

	// ---------------------------------------------------------------------------------------------------------
	// Operations on the process template
	// ---------------------------------------------------------------------------------------------------------

	public static boolean isPossible(Template template, int producerNodeID, SystemDataProducer producer, int consumerNodeID, String inputParameterName)
	{
		// Same check without a report; only the boolean result is returned.
		return isPossible(template, producerNodeID, producer, consumerNodeID, inputParameterName, null);
	}

	public static boolean isPossible(Template template, int producerNodeID, SystemDataProducer producer, int consumerNodeID, String inputParameterName,
		CheckReport checkReport)
	{
		Node producerNode = template.getNode(producerNodeID);
		Node consumerNode = template.getNode(consumerNodeID);
		// All three inputs are tested first, because the checks below dereference the producer and
		// both nodes. The report entry carries only the two node IDs and no affected element URIs,
		// since a node may not exist.
		if (producer == null || producerNode == null || consumerNode == null)
		{
			if (checkReport != null)
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "ChangeOp.NoSystemDataProducer",
					GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc(producerNodeID), NonLocalisedString.nonLoc(consumerNodeID));
			return false;
		}
		// the consumer reads the system data with a system read parameter of the same data type, which is not yet supplied
		ProcessModelParameter readParam = consumerNode.getSystemParameter(inputParameterName, AccessType.SYSTEM_READ);
		// Three conditions make the flow impossible: the consumer has no system read parameter of
		// that name, its data type differs from the producer's, or a data element is already
		// connected to that parameter's connector. Example: if the consumer's read connector
		// already reads some data element, the third test fails even when name and type match.
		if (readParam == null || readParam.getDataType() != producer.getParameterProperties().getDataType()
			|| template.getDataElement(consumerNodeID, consumerNode.getConnector(inputParameterName, AccessType.SYSTEM_READ)) != null)
		{
			if (checkReport != null)
			{
				// Both nodes are named as affected elements, relative to the report's base URI.
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), producerNode),
					ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), consumerNode) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
					"ChangeOp.SystemDataProducerFlowNotPossible", GlobalMessagesLoader.getProvider(), producer, consumerNode,
					NonLocalisedString.nonLoc(inputParameterName));
			}
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------------------------
	// Operations on the process instance
	// ---------------------------------------------------------------------------------------------------------

	public static boolean isPossible(ChangeableInstance instance, int producerNodeID, SystemDataProducer producer, int consumerNodeID,
		String inputParameterName)
	{
		// Same check without a report.
		return isPossible(instance, producerNodeID, producer, consumerNodeID, inputParameterName, null);
	}

	public static boolean isPossible(ChangeableInstance instance, int producerNodeID, SystemDataProducer producer, int consumerNodeID,
		String inputParameterName, CheckReport checkReport)
	{
		Template template = instance.getTemplate();
		Node consumerNode = template.getNode(consumerNodeID);
		// When the consumer node is missing, the state check is skipped and the template check
		// below reports the missing node.
		if (consumerNode != null)
		{
			// the consumer must not have been started yet
			NodeState nodeState = instance.getNodeState(consumerNodeID);
			// Only these three states pass; a consumer in any other state fails.
			if (!(NodeState.NS_ACTIVATED == nodeState || NodeState.NS_ACTIVATED_SUPPR == nodeState || NodeState.NS_NOT_ACTIVATED == nodeState))
			{
				if (checkReport != null)
				{
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), consumerNode, "NodeState") };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
						"ChangeOp.NodeFalseState", GlobalMessagesLoader.getProvider(), consumerNode, NonLocalisedString.nonLoc(nodeState));
				}
				return false;
			}
		}
		// The structural checks run only after the state check, so a started consumer is reported
		// once, for its state.
		return isPossible(template, producerNodeID, producer, consumerNodeID, inputParameterName, checkReport);
	}

	// ---------------------------------------------------------------------------------------------------------
	// Operations on the process template/instance
	// ---------------------------------------------------------------------------------------------------------

	public static void performOperation(SessionToken session, ChangeableTemplate template, int producerNodeID, SystemDataProducer producer,
		int consumerNodeID, String inputParameterName, UpdateManager updateManager)
	{
		// The cast selects the protected ChangePrimitives variant; without it the call would
		// resolve to this same method and recurse.
		performOperation(session, (ChangePrimitives) template, producerNodeID, producer, consumerNodeID, inputParameterName, updateManager);
	}

	public static void performOperation(SessionToken session, ChangeableInstance instance, int producerNodeID, SystemDataProducer producer,
		int consumerNodeID, String inputParameterName, UpdateManager updateManager)
	{
		// Same cast as in the template variant, for the same reason.
		performOperation(session, (ChangePrimitives) instance, producerNodeID, producer, consumerNodeID, inputParameterName, updateManager);
	}

	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, int producerNodeID, SystemDataProducer producer,
		int consumerNodeID, String inputParameterName, UpdateManager updateManager)
	{
		Template template;
		// The structure is always read from a Template, taken from the instance or from the graph
		// itself, while all changes go through processGraph.
		if (processGraph instanceof ChangeableInstance)
			template = ((ChangeableInstance) processGraph).getTemplate();
		else
			template = (ChangeableTemplate) processGraph;

		// The producer's parameter properties supply the name, data type, description and
		// identifier for both the write parameter and any new data element.
		ProcessModelParameter producerParam = producer.getParameterProperties();
		// the producer writes its system data with a system write parameter
		if (template.getNode(producerNodeID).getSystemParameter(producerParam.getName(), AccessType.SYSTEM_WRITE) == null)
		{
			logger.info("Calling change operation Add Node System Parameter");
			// Added only when missing, so a producer node that already has the write parameter
			// does not get it twice.
			AddNodeSystemParameter.performOperation(session, processGraph, producerNodeID, AccessType.SYSTEM_WRITE, producerParam, updateManager);
		}
		// Read after the optional parameter addition, so the connector lookups below work on the
		// node as changed.
		Node producerNode = template.getNode(producerNodeID);

		// reuse the data element the producer already writes its system data into
		DataElement dataElement = ProcessModelTools.hasDataEdge(template, producerNode, producerParam, AccessType.SYSTEM_WRITE);
		// With no existing system write edge, a new data element is created and the producer is
		// connected to it; otherwise only the read edge below is added.
		if (dataElement == null)
		{
			ProcessModelFactory pmf;
			try
			{
				pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
			}
			catch (ServiceNotKnownException snke)
			{
				// Wraps the checked lookup failure in the runtime variant, so performOperation
				// needs no throws clause.
				throw new RTServiceNotKnownException(snke);
			}
			logger.info("calling ChangePrimitive addDataElement");
			// The new element takes its name, data type, description and identifier from the
			// producer parameter; the remaining flags and values are passed as false or null.
			dataElement = processGraph.addDataElement(pmf.createDataElement(Integer.MIN_VALUE, producerParam.getName(), producerParam.getDataType(),
				producerParam.getDescription(), null, null, producerParam.getIdentifierID(), false, false, null, null, null));
			logger.info("calling ChangePrimitive addDataEdge (system write)");
			processGraph.addDataEdge(producerNodeID, producerNode.getConnector(producerParam.getName(), AccessType.SYSTEM_WRITE), dataElement.getID(),
				ChangeOperationTools.createSimpleDataEdgeObject(session, AccessType.SYSTEM_WRITE));
		}

		Node consumerNode = template.getNode(consumerNodeID);
		logger.info("calling ChangePrimitive addDataEdge (system read)");
		// Added in both cases, so the consumer reads the element the producer writes, whether
		// reused or new.
		processGraph.addDataEdge(consumerNodeID, consumerNode.getConnector(inputParameterName, AccessType.SYSTEM_READ), dataElement.getID(),
			ChangeOperationTools.createSimpleDataEdgeObject(session, AccessType.SYSTEM_READ));

		// Without an update manager the change is made without events; with one, both nodes, the
		// data element and the process are reported.
		if (updateManager != null)
		{
			updateManager.firePropertyChange(producerNode, UpdateManager.NodeProperties.NODE_SYSTEM_WRITE_PARAMS);
			updateManager.firePropertyChange(consumerNode, UpdateManager.NodeProperties.NODE_SYSTEM_READ_PARAMS);
			updateManager.firePropertyChange(dataElement, UpdateManager.DataElementProperties.DE_SYSTEM_WRITERS);
			updateManager.firePropertyChange(dataElement, UpdateManager.DataElementProperties.DE_SYSTEM_READERS);
			updateManager.firePropertyChange(processGraph, UpdateManager.ProcessProperties.PROCESS_DATA_ELEMENT);
			updateManager.firePropertyChange(processGraph, UpdateManager.ProcessProperties.PROCESS);
		}
	}
}
