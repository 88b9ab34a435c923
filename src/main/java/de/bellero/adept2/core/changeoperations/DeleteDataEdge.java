package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.globals.ProcessConstants.TemplateProperty.OUTPUT_PARAMETER;
import static de.bellero.adept2.util.CheckReport.ResultType.FAILURE;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Deletes an edge between a node and a data element.
 */
public class DeleteDataEdge {

	/** The name of this instance in the {@link ModelFactoryRegistry}. */
	private static final String MY_INSTANCE_NAME = "DeleteDataEdge";

	/** The Logger. */
	protected static final Logger logger = LoggerTools.getLogger(DeleteDataEdge.class);

	/** Places where this change operation will make an entry in a check report. */
	private static final String CHECK_ID = "Delete Data Edge. Type: ";

	/**
	 * Simply calls {@link #isPossible(Template, Node, DataElement, AccessType, CheckReport)} with a <code>null</code> CheckReport.
	 */
	public static boolean isPossible(Template template, Node sp, DataElement de, AccessType type) {
		// A null report means failures are not recorded; only the boolean result is returned.
		return isPossible(template, sp, de, type, null);
	}

	/**
	 * Use this command to check if an edge between a node and a data element can be deleted.
	 *
	 * @param template
	 * @param sp
	 *            Source or target of the reading or writing relation.
	 * @param de
	 * @param type
	 *            The {@link AccessType} for the operation
	 * @param cr
	 * @return <code>true</code> if and only if (a) the template references a data edge between the node and the data
	 *         element and (b) for an end node, the output parameters of the template may be updated.
	 */
	public static boolean isPossible(Template template, Node sp, DataElement de, AccessType type, CheckReport cr) {
		// This runs first because the lines below dereference the node, the data element and the
		// access type, and look the node up in the template.
		if (!enoughParameter(sp, de, type, template, cr)) {
			return false;
		}

		// The check ID carries the access type's string form, so report entries show which kind of
		// edge was missing.
		String check_ID = new StringBuilder(CHECK_ID).append(type.toString()).toString();

		// Check whether the data edge exists
		boolean ret = true;
		// The labelled block works as an existence test. Finding the data element among the node's
		// accessed elements jumps past the failure reporting. An empty array or no match falls
		// through and rejects.
		DEdgeExists: {
			int[] data = template.getDataElementsForNode(sp.getID(), type);
			for (int key : data) {
				if (key == de.getID()) {
					break DEdgeExists;
				}
			}
			if (cr != null) {
				URI[] affectedElements = new URI[] {
						ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(), sp),
						ProcessElementIdentifierTools.getDataElementIdentifier(cr.getBase(), de) };
				switch (type) {
				case READ:
					LocalisedCheckReport.addLocalisedReportEntry(cr, check_ID, FAILURE, affectedElements, "ChangeOp.EdgeNoRead",
							GlobalMessagesLoader.getProvider(), sp, de);
					break;
				case WRITE:
					LocalisedCheckReport.addLocalisedReportEntry(cr, check_ID, FAILURE, affectedElements, "ChangeOp.EdgeNoWrite",
							GlobalMessagesLoader.getProvider(), sp, de);
					break;
				case SYSTEM_READ:
					LocalisedCheckReport.addLocalisedReportEntry(cr, check_ID, FAILURE, affectedElements, "ChangeOp.SysEdgeNoRead",
							GlobalMessagesLoader.getProvider(), sp, de);
					break;
				case SYSTEM_WRITE:
					LocalisedCheckReport.addLocalisedReportEntry(cr, check_ID, FAILURE, affectedElements, "ChangeOp.SysEdgeNoWrite",
							GlobalMessagesLoader.getProvider(), sp, de);
					break;
				// Access types without a message of their own still reject, but the entry names
				// neither node nor data element.
				default:
					LocalisedCheckReport.addLocalisedReportEntry(cr, check_ID, FAILURE, affectedElements, "Model.UnknownAccessType",
							GlobalMessagesLoader.getProvider());
					break;
				}
			}
			return false;
		}

		// Deleting an edge at the end node also drops the process output parameter named after the
		// data element, so the template must allow its output parameters to change.
		if (template.getNodeType(sp.getID()).equals(NodeType.NT_ENDFLOW)) {
			ret = UpdateTemplate.isPossible(template.getID(), cr, OUTPUT_PARAMETER);
		}
		return ret;
	}

	/**
	 * Simply calls {@link #isPossible(ChangeableInstance, Node, DataElement, AccessType, CheckReport)} with a <code>null</code> CheckReport.
	 */
	public static boolean isPossible(ChangeableInstance ci, Node sp, DataElement de, AccessType type) {
		return isPossible(ci, sp, de, type, null);
	}

	/**
	 * Use this command to check if an edge between a node and a data element can be deleted.
	 *
	 * @param ci
	 *            The process instance within which the operation will be performed.
	 * @param sp
	 *            Source or target of the reading or writing relation.
	 * @param de
	 * @param type
	 *            The {@link AccessType} for the operation.
	 * @param cr
	 * @return <code>true</code> if and only if (a) the node is activated, activated suppressed or not activated and (b) the
	 *         underlying template allows the deletion of the edge between the node <code>sp</code> and the data element <code>de</code>.
	 */
	public static boolean isPossible(ChangeableInstance ci, Node sp, DataElement de, AccessType type, CheckReport cr) {
		if (!enoughParameter(sp, de, type, ci.getTemplate(), cr)) {
			return false;
		}

		// Only these three node states allow the deletion. Any other state of the node rejects it.
		if (!(ci.getNodeState(sp.getID()) == ProcessConstants.NodeState.NS_ACTIVATED || ci.getNodeState(sp.getID()) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR || ci
				.getNodeState(sp.getID()) == ProcessConstants.NodeState.NS_NOT_ACTIVATED)) {
			if (cr != null) {
				URI[] affectedElements = new URI[] {
						ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(), sp, "NodeState") };
				// This entry uses the plain check ID, without the access type suffix.
				LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, FAILURE, affectedElements,
						"ChangeOp.EdgeWrongNodeState", GlobalMessagesLoader.getProvider(), sp, NonLocalisedString.nonLoc(ci.getNodeState(sp
								.getID())));
			}
			return false;
		}
		Template t = ci.getTemplate();
		// The instance checks only narrow the template-level checks. Both must pass.
		return isPossible(t, sp, de, type, cr);
	}

	/**
	 * Simply calls {@link #performOperation(SessionToken, ChangeableTemplate, Node, DataElement, AccessType, UpdateManager)} with a
	 * <code>null</code> update manager
	 *
	 * @param s
	 * @param t
	 * @param sp
	 * @param de
	 * @param type
	 */
	public static void performOperation(SessionToken s, ChangeableTemplate t, Node sp, DataElement de, AccessType type) {
		performOperation(s, t, sp, de, type, null);
	}

	/**
	 * Deletes an edge between a node and a data element
	 *
	 * @param s
	 * @param t
	 * @param sp
	 * @param de
	 * @param type
	 * @param um
	 */
	public static void performOperation(SessionToken s, ChangeableTemplate t, Node sp, DataElement de, AccessType type,
			UpdateManager um) {
		// The cast selects the protected overload. Without it, this call would resolve to this
		// same method and recurse until the stack overflows.
		performOperation(s, (ChangePrimitives)t, sp, de, type, um);
	}

	/**
	 * Simply calls {@link #performOperation(SessionToken, ChangeableInstance, Node, DataElement, AccessType, UpdateManager)} with a <code>null</code>
	 * update manager
	 *
	 * @param s
	 * @param ci
	 * @param sp
	 * @param de
	 * @param type
	 */
	public static void performOperation(SessionToken s, ChangeableInstance ci, Node sp, DataElement de, AccessType type) {
		performOperation(s, ci, sp, de, type, null);
	}

	/**
	 * Deletes an edge between a node and a data element
	 *
	 * @param s
	 * @param ci
	 * @param sp
	 * @param de
	 * @param type
	 * @param um
	 */
	public static void performOperation(SessionToken s, ChangeableInstance ci, Node sp, DataElement de, AccessType type,
			UpdateManager um) {
		// The cast selects the protected overload. Without it, this call would resolve to this
		// same method and recurse.
		performOperation(s, (ChangePrimitives) ci, sp, de, type, um);
	}

	/**
	 * Main internal method for performing the operation, independent of the actual model being changed.
	 *
	 * @param s
	 * @param processGraph
	 * @param sp
	 * @param de
	 * @param type
	 * @param um
	 */
	protected static void performOperation(SessionToken s, ChangePrimitives processGraph, Node sp, DataElement de,
			AccessType type, UpdateManager um) {
		Template template;

		// Lookups always go through a Template. For an instance, that is its template. Any other
		// ChangePrimitives is assumed to be a ChangeableTemplate and fails the cast otherwise.
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			template = (ChangeableTemplate) processGraph;
		}

		logger.info("calling ChangePrimitive deleteDataEdge");
		// The edge is removed before the scan below, so the scan can find remaining accessors
		// without this node's own edge. Reversing the order would let the node itself keep the
		// identifier.
		processGraph.removeDataEdge(sp.getID(), de.getID(), type);

		// If no other node with an executable business process accesses the data element any more,
		// its identifier is reset
		if (sp.getExecutableBusinessProcess() != null
				&& !de.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)) {

			// The identifier is reset only when the deleted edge belonged to a node with an
			// executable business process, and the element's identifier is not the universal one.
			boolean removeIdentifier = true;

			// Every access type is scanned. Once one accessor with an executable business process
			// is found, the flag makes the remaining types skip their scans.
			for (AccessType at : AccessType.values()) {
				// Look for a remaining accessing node with an executable business process
				if (removeIdentifier) {
					for (int nID : template.getNodesForDataElement(de.getID(), at)) {
						Node n = template.getNode(nID);
						if (n.getExecutableBusinessProcess() != null) {
							removeIdentifier = false;
							// This break leaves only the inner loop; the flag stops the outer one.
							break;
						}
					}
				}
			}

			if (removeIdentifier) {
				ProcessModelFactory pmf = null;
				try {
					// The checked lookup failure is rethrown unchecked because this method
					// declares no exceptions.
					pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
				} catch (ServiceNotKnownException snke) {
					throw new RTServiceNotKnownException(snke);
				}

				// This is a copy of the data element in which only the identifier changes, to
				// IDENTIFIER_NOT_SET. Every other property is taken from the existing element.
				DataElement newDataElement = pmf.createDataElement(de.getID(), de.getName(), de.getDataType(),
						de.getDescription(), de.getUDTName(), de.getIconID(),
						ProcessConstants.IDENTIFIER_NOT_SET, de.isPublic(), de.isVirtual(), de.getSupportedPlugins(),
						de.getPluginDatas(), de.getUserAttributes());
				// Only the IDENTIFIER property is applied from the copy.
				processGraph.updateDataElement(newDataElement, DataElementProperty.IDENTIFIER);
			}

		}

		// Both the notifications and the process parameter removal sit inside this check. With a
		// null update manager, the edge is gone but the process input and output parameters stay
		// as they were.
		if (um != null) {
			// Read kinds notify the node's input data and write kinds its output data. The data
			// element notification names the matching reader or writer list.
			switch (type) {
			case READ:
				um.firePropertyChange(sp, NodeProperties.NODE_IN_DATA);
				um.firePropertyChange(de, DataElementProperties.DE_READERS);
				break;
			case WRITE:
				um.firePropertyChange(sp, NodeProperties.NODE_OUT_DATA);
				um.firePropertyChange(de, DataElementProperties.DE_WRITERS);
				break;
			case SYSTEM_READ:
				um.firePropertyChange(sp, NodeProperties.NODE_IN_DATA);
				um.firePropertyChange(de, DataElementProperties.DE_SYSTEM_READERS);
				break;
			case SYSTEM_WRITE:
				um.firePropertyChange(sp, NodeProperties.NODE_OUT_DATA);
				um.firePropertyChange(de, DataElementProperties.DE_SYSTEM_WRITERS);
				break;
			default:
				// The edge is already removed when this throws.
				throw new AssertionError("An unknown access type was found!");
			}
			// Edges at the start node back process input parameters and edges at the end node back
			// output parameters. Both are matched to the data element by name.
			if (template.getNodeType(sp.getID()).equals(ProcessConstants.NodeType.NT_STARTFLOW)) {
				removeProcessInputParameter(processGraph, de.getName(), um);
			} else if (template.getNodeType(sp.getID()).equals(ProcessConstants.NodeType.NT_ENDFLOW)) {
				removeProcessOutputParameter(processGraph, de.getName(), um);
			}
		}
	}

	/**
	 * Checks if enough parameter are given to perform the ChangeOperation.
	 *
	 * @param sp
	 * @param de
	 * @param type
	 * @param template
	 * @param cr
	 * @return <code>true</code> if node, data element and access type are given and the template contains the node and the data element.
	 */
	private static boolean enoughParameter(Node sp, DataElement de, AccessType type, Template template, CheckReport cr) {
		// The null check comes before the membership check, which dereferences all three.
		if (sp == null || de == null || type == null) {
			if (cr != null) {
				LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, FAILURE, new URI[] {},
						"ChangeOp.DataElemNodeReq", GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		// Node and data element must both be present in the template by ID. The report arguments
		// list the data element first.
		if (template.getNode(sp.getID()) == null || template.getDataElement(de.getID()) == null) {
			if (cr != null) {
				LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, FAILURE, new URI[] {},
						"ChangeOp.TemplNotContainDataElemNode", GlobalMessagesLoader.getProvider(), de, sp);
			}
			return false;
		}
		return true;
	}

	/**
	 * Removes the process input parameter with the given name.
	 *
	 * @param processGraph
	 * @param parameterName
	 * @param uManager
	 */
	private static void removeProcessInputParameter(ChangePrimitives processGraph, String parameterName, UpdateManager uManager) {
		// The instance-or-template decision mirrors performOperation: instances are updated
		// through UpdateInstance, templates through UpdateTemplate.
		boolean changeInstance = false;

		// Get correct template
		Template template;

		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
			changeInstance = true;
		} else {
			template = (ChangeableTemplate) processGraph;
			changeInstance = false;
		}

		// Store all INPUT_PARAMETER except the one we want to remove in a new Set
		Set<ProcessModelParameter> processInputParameters = template.getParameters(AccessType.READ);
		// A new set holding every input parameter except those named parameterName is passed on as
		// the full replacement. If no name matches, the unchanged contents are passed. If the only
		// parameter matches, an empty set is passed.
		Set<ProcessModelParameter> newProcessInputParameters = new HashSet<ProcessModelParameter>();

		for (ProcessModelParameter processInputParameter : processInputParameters) {
			if (!processInputParameter.getName().equals(parameterName)) {
				newProcessInputParameters.add(processInputParameter);
			}
		}

		// Remove old INPUT_PARAMETER and add the new set
		if (changeInstance) {
			// The replacement set is passed in the input parameter position, with INPUT_PARAMETER
			// as the property to update.
			UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null, newProcessInputParameters, null, uManager,
					ProcessConstants.InstanceProperty.INPUT_PARAMETER);
		} else {
			UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null, newProcessInputParameters, null, uManager,
					ProcessConstants.TemplateProperty.INPUT_PARAMETER);
		}
	}

	/**
	 * Removes the process output parameter with the given name.
	 *
	 * @param processGraph
	 * @param parameterName
	 * @param uManager
	 */
	private static void removeProcessOutputParameter(ChangePrimitives processGraph, String parameterName, UpdateManager uManager) {
		boolean changeInstance = false;

		// Get correct template
		Template template;

		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
			changeInstance = true;
		} else {
			template = (ChangeableTemplate) processGraph;
			changeInstance = false;
		}

		// Store all OUTPUT_PARAMETER except the one we want to remove in a new Set
		Set<ProcessModelParameter> processOutputParameters = template.getParameters(AccessType.WRITE);
		// A new set holding every output parameter except those named parameterName is passed on
		// as the full replacement. It may be empty.
		Set<ProcessModelParameter> newProcessOutputParameters = new HashSet<ProcessModelParameter>();

		for (ProcessModelParameter processOutputParameter : processOutputParameters) {
			if (!processOutputParameter.getName().equals(parameterName)) {
				newProcessOutputParameters.add(processOutputParameter);
			}
		}
		// Remove old OUTPUT_PARAMETER and add the new set
		if (changeInstance) {
			// The replacement set is passed in the output parameter position, with
			// OUTPUT_PARAMETER as the property to update.
			UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null, null, newProcessOutputParameters, uManager,
					ProcessConstants.InstanceProperty.OUTPUT_PARAMETER);
		} else {
			UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null, null, newProcessOutputParameters, uManager,
					ProcessConstants.TemplateProperty.OUTPUT_PARAMETER);
		}
	}
}
