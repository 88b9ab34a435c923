package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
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
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public class UpdateDataElement {
	/**
	 * The logger that prints information to the logging handlers.
	 */
	protected static final Logger logger = LoggerTools.getLogger(UpdateDataElement.class);

	/**
	 * Check identifier attached to every report entry this class adds.
	 */
	private static final String CHECK_ID = "Update Data Element";

	/**
	 * Checks if the operation is possible for the given template.
	 * 
	 * @param template
	 *            the template to be checked by the check.
	 * @param dataElement
	 *            the data element which should be updated.
	 * @param dataElementProperties
	 *            the properties of the data element which should updated.
	 * @return <code>true</code> if the operation is possible; <code>false</code> otherwise.
	 */
	public static boolean isPossible(Template template, DataElement dataElement,
			ProcessConstants.DataElementProperty... dataElementProperties) {
		// No report; failures are only visible through the return value.
		return isPossible(template, dataElement, null, dataElementProperties);
	}

	/**
	 * Checks if the operation is possible for the given template.
	 * 
	 * @param template
	 *            the template to be checked by the check.
	 * @param dataElement
	 *            the data element which should be updated. dataElement is <code>null</code> or not contained in
	 *            template, the parameter dataElement == null.
	 * @param checkReport
	 *            The report where all encountered errors are stored. Can be <code>null</code>.
	 * @param dataElementProperties
	 *            the properties of the data element which should updated.
	 * @return <code>true</code> if the operation is possible; <code>false</code> otherwise.
	 */
	public static boolean isPossible(Template template, DataElement dataElement, CheckReport checkReport,
			DataElementProperty... dataElementProperties) {
		boolean isPossible = true;

		// Check if correct parameter are given

		if (!enoughParameter(dataElement, template, checkReport)) {
			return false;
		}

		// It's always correct, if only those properties are changed that are
		// irrelevant for the control flow.
		boolean onlyIrrelevantProperties = true;
		// An empty property array leaves the flag true, so the check succeeds once the data
		// element is known to the template.
		for (DataElementProperty property : dataElementProperties) {
			if (property != ProcessConstants.DataElementProperty.NAME
					&& property != ProcessConstants.DataElementProperty.DESCRIPTION
					&& property != ProcessConstants.DataElementProperty.PUBLIC) {
				onlyIrrelevantProperties = false;
			}
		}

		// NAME, DESCRIPTION and PUBLIC alone never need the connected-node check below.
		if (onlyIrrelevantProperties) {
			return true;
		}

		// Check if there is no connected, executable activity.

		for (AccessType accessType : AccessType.values()) {
			int[] connectedNodes;
			// Every connected node of each access type is inspected. Once isPossible is false, the
			// remaining nodes and access types are skipped, so at most one failure entry is
			// reported.
			if ((isPossible) && ((connectedNodes = template.getNodesForDataElement(dataElement.getID(), accessType)).length != 0)) {
				for (int i = 0; (isPossible) && (i < connectedNodes.length); i++) {
				int nodeID = connectedNodes[i];
				String message = null;
				Node node = template.getNode(nodeID);

				// System data edges block the update whatever the node is; other edges block it
				// only when the node has an executable business process.
				if ((accessType == AccessType.SYSTEM_READ) || (accessType == AccessType.SYSTEM_WRITE)) {
					isPossible = false; // Not allowed here
					message = "ChangeOp.DataElemSysEdge";
				} else {
					if (template.getNode(nodeID).getExecutableBusinessProcess() != null) {
						isPossible = false; // Not allowed here
						message = "ChangeOp.DataElemAct";
					}
				}

				if ((!isPossible) && (checkReport != null)) {
					// The report names both the data element and the blocking data edge.
					URI[] affectedElements = new URI[] {
							ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement),
							ProcessElementIdentifierTools.getDataEdgeIdentifier(checkReport.getBase(), node, dataElement, accessType) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, UpdateDataElement.CHECK_ID,
							CheckReport.ResultType.FAILURE, affectedElements, message, GlobalMessagesLoader.getProvider(), node,
							dataElement);
				}
				}
			}
		}

		return isPossible;
	}

	/**
	 * Checks if the operation is possible for the given instance.
	 * 
	 * @param instance
	 *            the instance to be checked by the check.
	 * @param dataElement
	 *            the data element which should be updated. dataElement is <code>null</code> or not contained in
	 *            instance.template, the parameter dataElement == null.
	 * @param dataElementProperties
	 *            the properties of the data element which should updated.
	 * @return <code>true</code> if the operation is possible; <code>false</code> otherwise.
	 */
	public static boolean isPossible(ChangeableInstance instance, DataElement dataElement,
			ProcessConstants.DataElementProperty... dataElementProperties) {
		// No report; failures are only visible through the return value.
		return UpdateDataElement.isPossible(instance, dataElement, null, dataElementProperties);
	}

	/**
	 * Checks if the operation is possible for the given instance.
	 * 
	 * @param instance
	 *            the instance to be checked by the check.
	 * @param dataElement
	 *            the data element which should be updated. dataElement is <code>null</code> or not contained in
	 *            instance.template, the parameter dataElement == null.
	 * @param checkReport
	 *            The report where all encountered errors are stored. Can be <code>null</code>.
	 * @param dataElementProperties
	 *            the properties of the data element which should updated.
	 * @return <code>true</code> if the operation is possible; <code>false</code> otherwise.
	 */
	public static boolean isPossible(ChangeableInstance instance, DataElement dataElement, CheckReport checkReport,
			ProcessConstants.DataElementProperty... dataElementProperties) {
		// Check if correct parameters are given
		Template template = instance.getTemplate();
		if (!enoughParameter(dataElement, template, checkReport)) {
			return false;
		}

		// Check if all writing nodes are in a valid state

		for (AccessType writingAccessType : AccessType.dataFlowWriteAccess()) {
			int[] writingNodes = template.getNodesForDataElement(dataElement.getID(), writingAccessType);
			for (int writingNodeID : writingNodes) {
				// Only NS_ACTIVATED, NS_ACTIVATED_SUPPR and NS_NOT_ACTIVATED are accepted for
				// writers. Any other state fails at the first offending node, without checking the
				// rest.
				if ((instance.getNodeState(writingNodeID) != ProcessConstants.NodeState.NS_ACTIVATED)
						&& (instance.getNodeState(writingNodeID) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR)
						&& (instance.getNodeState(writingNodeID) != ProcessConstants.NodeState.NS_NOT_ACTIVATED)) {
					if (checkReport != null) {
						Node writingNode = template.getNode(writingNodeID);
						URI[] affectedElements = new URI[] { ProcessElementIdentifierTools
								.getNodeIdentifier(checkReport.getBase(), writingNode, "NodeState") };
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, UpdateDataElement.CHECK_ID,
								CheckReport.ResultType.FAILURE, affectedElements, "ChangeOp.DataElemUpdNodeWrongState",
								GlobalMessagesLoader.getProvider(), writingNode,
								NonLocalisedString.nonLoc(instance.getNodeState(writingNodeID)));
					}
					// The first writer in a wrong state ends the check immediately.
					return false;
				}
			}
		}
		// The instance must also pass every template-level check, so both sets of rules apply.
		return UpdateDataElement.isPossible(template, dataElement, checkReport, dataElementProperties);
	}

	/**
	 * Updates the change attribute of the data element specified by dataElement to the values given in dataElement and
	 * dataElementProperties.
	 * <p>
	 * When updating the data elements type, the input and output parameters of the corresponding template will be
	 * updated to avoid inconsistencies.
	 * 
	 * @param securitySession
	 *            the session token
	 * @param template
	 *            The changeable template.
	 * @param dataElement
	 *            The updated data element.
	 * @param dataElementProperties
	 *            The properties of the data element that has to be updated.
	 * 
	 * @return The updated data element of the template.
	 * 
	 * @see #performOperation(SessionToken, ChangeableTemplate, DataElement, UpdateManager,
	 *      ProcessConstants.DataElementProperty...)
	 */
	public static DataElement performOperation(SessionToken securitySession, ChangeableTemplate template,
			DataElement dataElement, ProcessConstants.DataElementProperty... dataElementProperties) {
		// A null update manager means no property-change events are fired.
		return performOperation(securitySession, template, dataElement, null, dataElementProperties);
	}

	/**
	 * Updates the change attribute of the data element specified by dataElement to the values given in dataElement and
	 * dataElementProperties.
	 * <p>
	 * When updating the data elements type, the input and output parameters of the corresponding template will be
	 * updated to avoid inconsistencies.
	 * 
	 * @param securitySession
	 *            the session token
	 * @param template
	 *            The changeable template.
	 * @param dataElement
	 *            The updated data element.
	 * @param updateManager
	 *            The updateManager, that informs all registered components about the updated element.
	 * @param dataElementProperties
	 *            The properties of the data element that has to be updated.
	 * 
	 * @return The updated data element of the template.
	 * 
	 * @see UpdateManager
	 */
	public static DataElement performOperation(SessionToken securitySession, ChangeableTemplate template,
			DataElement dataElement, UpdateManager updateManager, ProcessConstants.DataElementProperty... dataElementProperties) {
		// The cast selects the protected ChangePrimitives overload. Without it, overload
		// resolution would pick this same method again and recurse without end.
		return performOperation(securitySession, (ChangePrimitives) template, dataElement, updateManager, dataElementProperties);
	}

	/**
	 * Updates the change attribute of the data element specified by dataElement to the values given in dataElement and
	 * dataElementProperties.
	 * <p>
	 * When updating the data elements type, the input and output parameters of the corresponding template will be
	 * updated to avoid inconsistencies.
	 * 
	 * @param securitySession
	 *            the session token
	 * @param instance
	 *            The changeable instance
	 * @param dataElement
	 *            The updated data element.
	 * @param dataElementProperties
	 *            The properties of the data element that has to be updated.
	 * 
	 * @return The updated data element of the instance's parent template.
	 * 
	 * @see #performOperation(SessionToken, ChangeableInstance, DataElement, UpdateManager,
	 *      ProcessConstants.DataElementProperty...)
	 */
	public static DataElement performOperation(SessionToken securitySession, ChangeableInstance instance, DataElement dataElement,
			ProcessConstants.DataElementProperty... dataElementProperties) {
		// A null update manager means no property-change events are fired.
		return performOperation(securitySession, instance, dataElement, null, dataElementProperties);
	}

	/**
	 * Updates the change attribute of the data element specified by dataElement to the values given in dataElement and
	 * dataElementProperties.
	 * <p>
	 * When updating the data elements type, the input and output parameters of the corresponding template will be
	 * updated to avoid inconsistencies.
	 * 
	 * @param securitySession
	 *            the session token
	 * @param instance
	 *            The changeable instance
	 * @param dataElement
	 *            The updated data element.
	 * @param updateManager
	 *            The updateManager, that informs all registered components about the updated element.
	 * @param dataElementProperties
	 *            The properties of the data element that has to be updated.
	 * 
	 * @see UpdateManager
	 * 
	 * @return The updated data element of the instance's parent template.
	 */
	public static DataElement performOperation(SessionToken securitySession, ChangeableInstance instance, DataElement dataElement,
			UpdateManager updateManager, ProcessConstants.DataElementProperty... dataElementProperties) {
		// The cast selects the protected ChangePrimitives overload rather than this method, which
		// would otherwise call itself.
		return performOperation(securitySession, (ChangePrimitives) instance, dataElement, updateManager, dataElementProperties);
	}

	/**
	 * Updates the change attribute of the data element specified by dataElement to the values given in dataElement and
	 * dataElementProperties.
	 * <p>
	 * When updating the data elements type, the input and output parameters of the corresponding template will be
	 * updated to avoid inconsistencies.
	 * 
	 * @param token
	 *            The session token
	 * @param processGraph
	 *            The changeable template or instance.
	 * @param dataElement
	 *            The updated data element.
	 * @param updateManager
	 *            The updateManager, that informs all registered components about the updated element.
	 * @param dataElementProperties
	 *            The properties of the data element that has to be updated.
	 * 
	 * @return The updated data element.
	 * 
	 * @see UpdateManager
	 */
	protected static DataElement performOperation(SessionToken token, ChangePrimitives processGraph, DataElement dataElement,
			UpdateManager updateManager, ProcessConstants.DataElementProperty... dataElementProperties) {
		Template template;
		// For an instance, data elements and parameters are read from its template, while the
		// change itself goes through the instance.
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			template = (ChangeableTemplate) processGraph;
		}

		// Read before any change is applied, because the comparisons below need the values as they
		// were. The data element must exist in the template, as enoughParameter ensures; the
		// result is dereferenced without a null check.
		DataElement oldDataElement = template.getDataElement(dataElement.getID());

		// Process updating the data element

		logger.info("calling change primitive updateDataElement");

		// Inform the update manager (that informs every registered
		// component)
		if (updateManager != null) {
			UpdateManager.DataElementProperties[] dataElementProperties2 = ChangeOperationTools
					.getCorrespondingDataElementProperties(dataElementProperties);
			for (UpdateManager.DataElementProperties dataElementProperty : dataElementProperties2) {
				// Listeners are notified before processGraph.updateDataElement runs, so the
				// element passed here is the one still held by the template. A property that has
				// no UpdateManager counterpart produces no event.
				updateManager.firePropertyChange(template.getDataElement(dataElement.getID()), dataElementProperty);
			}
		}

		// Check if the input or output parameters have to be changed

		if (((dataElement.getName() != null) && !dataElement.getName().equals(oldDataElement.getName()))
				|| ((dataElement.getDataType() != null) && !dataElement.getDataType().equals(oldDataElement.getDataType()))
				|| ((dataElement.getIdentifierID() != null) && !dataElement.getIdentifierID().equals(oldDataElement.getIdentifierID()))
				|| ((dataElement.getUDTName() != null) && !dataElement.getUDTName().equals(oldDataElement.getUDTName()))
				|| (oldDataElement.isVirtual() != dataElement.isVirtual())) {

			// Reached only when name, type, identifier, UDT name or the virtual flag differ. A
			// null name, type, identifier or UDT name in the given element counts as unchanged,
			// and a description change never gets here. A write by the start node makes the
			// element a process input parameter; a read by the end node makes it an output
			// parameter.
			int[] readerNodeIDs = template.getNodesForDataElement(dataElement.getID(), AccessType.READ);
			int[] writerNodeIDs = template.getNodesForDataElement(dataElement.getID(), AccessType.WRITE);

			boolean input = false;
			boolean output = false;

			for (int writer : writerNodeIDs) {
				if (writer == template.getStartNode().getID()) {
					input = true;
					break;
				}
			}

			for (int reader : readerNodeIDs) {
				if (reader == template.getEndNode().getID()) {
					output = true;
					break;
				}
			}

			// Update input- and output-parameters if necessary
			if (input || output) {
				// The process parameters are rewritten before the data element itself, using
				// oldDataElement's name to find the parameter to replace.
				UpdateDataElement.updateProcessParameters(token, processGraph, input, output, oldDataElement, dataElement,
						updateManager, dataElementProperties);
			}
		}

		// Applied last, after the notifications and any parameter update.
		return processGraph.updateDataElement(dataElement, dataElementProperties);
	}

	/**
	 * Updates the input and output parameters of a template
	 * 
	 * @param securitySession
	 *            the session token
	 * @param processGraph
	 *            the process graph for which the parameters should be updated.
	 * @param startNode
	 *            if the start node is concerned by the change of the data element.
	 * @param endNode
	 *            if the end node is concerned by the change of the data element.
	 * @param updateManager
	 *            the updateManager, that informs all registered components about the updated element.
	 * @param dataElementProperties
	 *            The properties of the data element that has to be updated.
	 */
	private static void updateProcessParameters(SessionToken securitySession, ChangePrimitives processGraph, boolean startNode,
			boolean endNode, DataElement oldDataElement, DataElement newDataElement, UpdateManager updateManager,
			ProcessConstants.DataElementProperty... dataElementProperties) {

		// Get the template, for which the parameters have to changed

		boolean isInstance = false;
		Template template;
		// The same instance-or-template split as in performOperation decides whether
		// UpdateInstance or UpdateTemplate applies the new parameter sets.
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
			isInstance = true;
		} else {
			template = (ChangeableTemplate) processGraph;
		}

		Set<ProcessModelParameter> processInputParameters = null;
		Set<ProcessModelParameter> processOutputParameters = null;

		if (startNode) {
			// The parameters are copied into a new set, so the template's own set is left alone
			// until UpdateTemplate or UpdateInstance applies the new one.
			processInputParameters = new HashSet<>(template.getParameters(AccessType.READ));
			ProcessModelParameter newProcessParameter = UpdateDataElement.createNewParameter(securitySession, true, oldDataElement,
					newDataElement, processInputParameters, dataElementProperties);
			// createNewParameter has already removed the matching old parameter from this set, so
			// the result replaces it rather than sitting beside it.
			processInputParameters.add(newProcessParameter);
		}

		if (endNode) {
			processOutputParameters = new HashSet<>(template.getParameters(AccessType.WRITE));
			ProcessModelParameter newProcessParameter = UpdateDataElement.createNewParameter(securitySession, false, oldDataElement,
					newDataElement, processOutputParameters, dataElementProperties);
			processOutputParameters.add(newProcessParameter);
		}

		// Now call the update operations for instances or templates, to really
		// change the the changeable representation
		if (isInstance) {
			// null is passed for a parameter set that is not affected, together with only the
			// matching InputParameter or OutputParameter property. That way the set that is not
			// being replaced stays untouched.
			if (startNode) {
				if (endNode) {
					UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null, processInputParameters,
							processOutputParameters, updateManager, ProcessConstants.InstanceProperty.INPUT_PARAMETER,
							ProcessConstants.InstanceProperty.OUTPUT_PARAMETER);
				} else // only startNode
				{
					UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null, processInputParameters, null,
							updateManager, ProcessConstants.InstanceProperty.INPUT_PARAMETER);
				}
			} else// only endNode
			{
				UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null, null, processOutputParameters,
						updateManager, ProcessConstants.InstanceProperty.OUTPUT_PARAMETER);
			}
		} else // isTemplate
		{
			if (startNode) {
				if (endNode) {
					UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null, processInputParameters,
							processOutputParameters, updateManager, ProcessConstants.TemplateProperty.INPUT_PARAMETER,
							ProcessConstants.TemplateProperty.OUTPUT_PARAMETER);
				} else// only startNode
				{
					UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null, processInputParameters, null,
							updateManager, ProcessConstants.TemplateProperty.INPUT_PARAMETER);
				}
			} else// only endNode
			{
				UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null, null, processOutputParameters,
						updateManager, ProcessConstants.TemplateProperty.OUTPUT_PARAMETER);
			}
		}
	}

	/**
	 * Creates a new process parameter and removes the old one from the set of process parameters
	 * 
	 * @param securitySession
	 *            the session token
	 * @param inputParameter
	 *            is true, if the new process parameter has to be an input parameter, and false, if it has to be an
	 *            output parameter
	 * @param oldDataElement
	 *            the old data element.
	 * @param newDataElement
	 *            the new data element.
	 * @param processParameters
	 *            the process parameter that are concerned by the change.
	 * @param dataElementProperties
	 *            the properties of the data element that has to be updated.
	 * @return the new process model parameter.
	 */
	private static ProcessModelParameter createNewParameter(SessionToken securitySession, boolean inputParameter,
			DataElement oldDataElement, DataElement newDataElement, Set<ProcessModelParameter> processParameters,
			ProcessConstants.DataElementProperty... dataElementProperties) {

		// Get reference to the Old Parameter and then delete it from the set of parameters
		ProcessModelParameter oldProcParam = null;

		String newName = "FIXME! Programming error in UpdateDataElement";
		AdeptDataType newType = AdeptDataType.USERDEFINED;
		String newUDTName = "FIXME! Programming error in UpdateDataElement";
		boolean isVirtual = false;
		UUID newIdentifierID = ProcessConstants.IDENTIFIER_NOT_SET;

		// If the set holds several parameters, iteration order is the HashSet's, but a name match
		// stops the loop at once.
		for (Iterator<ProcessModelParameter> iterator = processParameters.iterator(); iterator.hasNext();) {
			oldProcParam = iterator.next();

			// A parameter is matched to the data element by its old name only. Only the first
			// match is removed and used as the base.
			if (oldProcParam.getName().equals(oldDataElement.getName())) {
				// This mutates the caller's set, which the caller relies on before adding the
				// replacement.
				iterator.remove();

				newName = oldProcParam.getName();
				newType = oldProcParam.getDataType();
				newUDTName = oldProcParam.getUDTName();
				isVirtual = oldProcParam.isVirtual();
				newIdentifierID = oldProcParam.getIdentifierID();

				break;
			}
		}

		// Apply Changed values
		for (DataElementProperty property : dataElementProperties) {
			// A property absent from dataElementProperties keeps the old parameter's value. For
			// example, with only TYPE given, the name, UDT name, identifier and virtual flag are
			// copied from the old parameter.
			switch (property) {
				case NAME:
					newName = newDataElement.getName();
					break;
				case TYPE:
					newType = newDataElement.getDataType();
					break;
				case USER_DEFINED_TYPE:
					newUDTName = newDataElement.getUDTName();
					break;
				case IDENTIFIER:
					// An unset identifier on the data element becomes UNIVERSAL_IDENTIFIER_ID on
					// the parameter, not IDENTIFIER_NOT_SET.
					newIdentifierID = (newDataElement.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET))
							? ProcessConstants.UNIVERSAL_IDENTIFIER_ID : newDataElement.getIdentifierID();
					break;
				case VIRTUAL:
					isVirtual = newDataElement.isVirtual();
					break;
				// Properties with no parameter counterpart, such as DESCRIPTION or PUBLIC, are
				// ignored apart from a finest-level log entry.
				default:
					String msg = String.format("Unsupported data element property %s!", property);
					logger.finest(msg);
			}
		}

		// Create new process model parameter
		ProcessModelFactory pmf;
		try {
			pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory("UpdateDataElement");
		} catch (ServiceNotKnownException snke) {
			// Wrapped in an unchecked exception, so a missing factory service propagates out of
			// performOperation without a declared exception.
			throw new RTServiceNotKnownException(snke);
		}
		// Description, optional and failure flags, default value, configuration and user
		// attributes are always taken from the old parameter. The old parameter itself is also
		// handed to the factory.
		return pmf.createProcessModelParameter(newName, oldProcParam.getDescription(), newType, newUDTName, newIdentifierID,
				oldProcParam.isOptional(), isVirtual, oldProcParam.isFailure(), oldProcParam.getDefaultValue(),
				oldProcParam.getConfiguration(), oldProcParam, oldProcParam.getUserAttributes());
	}

	/**
	 * Shared precondition for every isPossible variant: a non-null data element that the template
	 * contains. Each failure adds one report entry with no affected URIs, if a report is given.
	 */
	private static boolean enoughParameter(DataElement dataElement, Template template, CheckReport checkReport) {
		if (dataElement == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, UpdateDataElement.CHECK_ID,
						CheckReport.ResultType.FAILURE, new URI[] {}, "ChangeOp.DataElemReq", GlobalMessagesLoader.getProvider());
			}
			return false;
		}
		// The lookup is by ID only, so an element with a matching ID counts as contained even if
		// its other values differ.
		if (template.getDataElement(dataElement.getID()) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, UpdateDataElement.CHECK_ID,
						CheckReport.ResultType.FAILURE, new URI[] {}, "ChangeOp.TemplNotContainDataElem",
						GlobalMessagesLoader.getProvider(), dataElement);
			}
			return false;
		}
		return true;
	}
}
