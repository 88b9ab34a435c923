package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class performs the update of a node's parameter mapping.
 */
public class UpdateDataElementParameterMapping {

	/** The name of this class */
	private static final String MY_INSTANCE_NAME = "UpdateDataElementParameterMapping";

	/**
	 * Updates the mapping between
	 * {@link de.bellero.adept2.model.processmodel.ProcessModelParameter}s of the given template
	 * and the data elements of the node identified by the specified node identifier.
	 *
	 * @param session
	 *            The session used for the sub-operations.
	 * @param template
	 *            the edited template
	 * @param node
	 *            the edited node
	 * @param paramsWithoutExistingDataElements
	 *            A map containing the parameters for which no existing data elements will be bound.
	 * @param paramsWithExistingDataElements
	 *            A map containing IDs of existing data elements which will be bound with the
	 *            specified parameters instead of the currently bound ones. Each entry of the map
	 *            represents the assignment of a parameter with a corresponding access type. The
	 *            <code>Integer</code> represents an existing
	 *            {@link de.bellero.adept2.model.processmodel.DataElement}.
	 */
	public static void performOperation(SessionToken session,
											ChangeableTemplate template,
											Node node,
											Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
											Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements) {

		// Passes a null update manager to the full overload, so the sub-operations receive no
		// update manager either.
		performOperation(session, template, node, paramsWithoutExistingDataElements, paramsWithExistingDataElements,
				null);
	}

	/**
	 * Updates the mapping between
	 * {@link de.bellero.adept2.model.processmodel.ProcessModelParameter}s of the given template
	 * and the data elements of the node identified by the specified node identifier.
	 *
	 * @param session
	 *            The session used for the sub-operations.
	 * @param template
	 *            the edited template
	 * @param node
	 *            the edited node
	 * @param paramsWithoutExistingDataElements
	 *            A map containing the parameters for which no existing data elements will be bound.
	 * @param paramsWithExistingDataElements
	 *            A map containing IDs of existing data elements which will be bound with the
	 *            specified parameters instead of the currently bound ones. Each entry of the map
	 *            represents the assignment of a parameter with a corresponding access type. The
	 *            <code>Integer</code> represents an existing
	 *            {@link de.bellero.adept2.model.processmodel.DataElement}.
	 * @param updateManager
	 *            The update manager.
	 */
	public static void performOperation(SessionToken session,
											ChangeableTemplate template,
											Node node,
											Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
											Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements,
											UpdateManager updateManager) {

		// The cast selects the protected ChangePrimitives overload. Without it, overload
		// resolution would pick this same method and recurse without end.
		performOperation(session, (ChangePrimitives) template, node, paramsWithoutExistingDataElements,
				paramsWithExistingDataElements, updateManager);
	}

	/**
	 * Updates the mapping between
	 * {@link de.bellero.adept2.model.processmodel.ProcessModelParameter}s of the given instance
	 * and the data elements of the node identified by the specified node identifier.
	 *
	 * @param session
	 *            The session used for the sub-operations.
	 * @param instance
	 *            the edited instance
	 * @param node
	 *            the edited node
	 * @param paramsWithoutExistingDataElements
	 *            A map containing the parameters for which no existing data elements will be bound.
	 * @param paramsWithExistingDataElements
	 *            A map containing IDs of existing data elements which will be bound with the
	 *            specified parameters instead of the currently bound ones. Each entry of the map
	 *            represents the assignment of a parameter with a corresponding access type. The
	 *            <code>Integer</code> represents an existing
	 *            {@link de.bellero.adept2.model.processmodel.DataElement}.
	 */
	public static void performOperation(SessionToken session,
											ChangeableInstance instance,
											Node node,
											Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
											Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements) {

		// Passes a null update manager to the full overload, so the sub-operations receive no
		// update manager either.
		performOperation(session, instance, node, paramsWithoutExistingDataElements,
				paramsWithExistingDataElements, null);
	}

	/**
	 * Updates the mapping between
	 * {@link de.bellero.adept2.model.processmodel.ProcessModelParameter}s of the given instance
	 * and the data elements of the node identified by the specified node identifier.
	 *
	 * @param session
	 *            The session used for the sub-operations.
	 * @param instance
	 *            the edited instance
	 * @param node
	 *            the edited node
	 * @param paramsWithoutExistingDataElements
	 *            A map containing the parameters for which no existing data elements will be bound.
	 * @param paramsWithExistingDataElements
	 *            A map containing IDs of existing data elements which will be bound with the
	 *            specified parameters instead of the currently bound ones. Each entry of the map
	 *            represents the assignment of a parameter with a corresponding access type. The
	 *            <code>Integer</code> represents an existing
	 *            {@link de.bellero.adept2.model.processmodel.DataElement}.
	 * @param updateManager
	 *            The update manager.
	 */
	public static void performOperation(SessionToken session,
											ChangeableInstance instance,
											Node node,
											Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
											Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements,
											UpdateManager updateManager) {

		// The cast selects the protected ChangePrimitives overload. Without it, overload
		// resolution would pick this same method and recurse without end.
		performOperation(session, (ChangePrimitives) instance, node, paramsWithoutExistingDataElements,
				paramsWithExistingDataElements, updateManager);
	}

	/**
	 * Updates the mapping between
	 * {@link de.bellero.adept2.model.processmodel.ProcessModelParameter}s of the given process
	 * graph and the data elements of the node identified by the specified node identifier.
	 *
	 * @param session
	 *            The session used for the sub-operations.
	 * @param processGraph
	 *            the edited process graph
	 * @param node
	 *            the edited node
	 * @param paramsWithoutExistingDataElements
	 *            A map containing the parameters for which no existing data elements will be bound.
	 * @param paramsWithExistingDataElements
	 *            A map containing IDs of existing data elements which will be bound with the
	 *            specified parameters instead of the currently bound ones. Each entry of the map
	 *            represents the assignment of a parameter with a corresponding access type. The
	 *            <code>Integer</code> represents an existing
	 *            {@link de.bellero.adept2.model.processmodel.DataElement}.
	 * @param updateManager
	 *            The update manager.
	 */
	protected static void performOperation(SessionToken session,
											ChangePrimitives processGraph,
											Node node,
											Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
											Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements,
											UpdateManager updateManager) {

		// Both maps must hold an entry for every AccessType, even if that entry is an empty map.
		// updateOuterMapping iterates both of them without a null check. For each access type,
		// existing-element bindings are applied before the other mapping kinds.
		for (AccessType accessType : AccessType.values()) {
			Map<ProcessModelParameter, Integer> dataExistMapping = paramsWithExistingDataElements.get(accessType);
			Map<ProcessModelParameter, DataMappingType> dataNotExistMapping = paramsWithoutExistingDataElements
				.get(accessType);
			updateOuterMapping(session, processGraph, node, dataExistMapping, dataNotExistMapping, accessType,
						updateManager);
		}
	}

	/**
	 * Rebinds the connectors of one access type. Parameters mapped to existing data elements are
	 * handled first, then parameters whose connector gets a new element, is disabled or is left
	 * for later. Reads go against the template, while every change goes through processGraph.
	 */
	private static void updateOuterMapping(SessionToken session,
											ChangePrimitives processGraph,
											Node node,
											Map<ProcessModelParameter, Integer> dataExistMapping,
											Map<ProcessModelParameter, DataMappingType> dataNotExistMapping,
											AccessType type,
											UpdateManager updateManager) {

		// For an instance, lookups use its template rather than the instance itself.
		Template template;
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			template = (ChangeableTemplate) processGraph;
		}

		// Each value must be the ID of a data element that exists in the template.
		for (Map.Entry<ProcessModelParameter, Integer> entry : dataExistMapping.entrySet()) {
			ProcessModelParameter param = entry.getKey();
			int connectorID = node.getConnector(param.getName(), type);
			DataElement dataElement = template.getDataElement(entry.getValue());
			// The edge is looked up before any deletion below. A non-null edge means the node
			// already uses the target element for this access type, possibly on another connector.
			DataEdge dataEdge = template.getDataEdge(node.getID(), dataElement.getID(), type);

			// An element still bound to this connector keeps its edge if any entry in
			// dataExistMapping targets it. That way the entry that targets it can later reconnect
			// the existing edge instead of inserting a new one.
			if (template.getDataElement(node.getID(), connectorID) != null) {
				DataElement oldDataElement = template.getDataElement(node.getID(), connectorID);
				if (!dataExistMapping.containsValue(oldDataElement.getID())) {
					DeleteDataEdge.performOperation(session, processGraph, node, oldDataElement, type,
							updateManager);
				}
			}
			// Reusing the existing edge keeps one edge per node, element and access type. That
			// edge is moved to the connector of this parameter.
			if (dataEdge != null) {
				// data edge connecting the node and the target data element already exists
				ReconnectDataEdge.performOperation(session, processGraph, node.getID(), dataElement.getID(),
						dataEdge, param, updateManager);

			} else {
				// node is not connected with the target data element -> create a new
				// data edge
				InsertDataEdge.performOperation(session, processGraph, node, dataElement, param,
						connectorID, type, updateManager);
			}
		}

		// Runs after every existing-element binding of this access type, so the element IDs in
		// dataExistMapping are still protected from deletion here.
		for (Iterator<Map.Entry<ProcessModelParameter, DataMappingType>> iterator = dataNotExistMapping
			.entrySet().iterator(); iterator.hasNext();) {

			Map.Entry<ProcessModelParameter, DataMappingType> entry = iterator.next();

			ProcessModelParameter param = entry.getKey();
			int connectorID = node.getConnector(param.getName(), type);

			// An unbound connector may be disabled. The disabling is lifted so the chosen mapping
			// type starts from a plain connector; DISABLE adds it back below.
			if (template.getDataElement(node.getID(), connectorID) == null) {
				for (int disabledConnectorID : template.getDisabledConnectors(node.getID(), type)) {
					if (connectorID == disabledConnectorID) {
						// edit an already disabled connector
						processGraph.removeDisabledConnector(node.getID(), connectorID);
						// A connector ID is expected at most once among the disabled connectors,
						// so the search stops at the first match.
						break;
					}
				}
			} else {
				/* Another data element is already connected to this node connector.
				 * First disconnect it. */
				DataElement oldDataElement = template.getDataElement(node.getID(), connectorID);
				// Same rule as for existing elements: an old element that is also a target in
				// dataExistMapping keeps its edge.
				if (!dataExistMapping.containsValue(oldDataElement.getID())) {
					DeleteDataEdge.performOperation(session, processGraph, node, oldDataElement, type,
							updateManager);
				}
			}

			// A null mapping type throws NullPointerException from the enum switch. A constant
			// without a case here throws RuntimeException.
			switch (entry.getValue()) {
				case NEW_DATAELEMENT:

					// create a new data element based on the parameter
					ProcessModelFactory pmf;
					try {
						// The factory is looked up again for each new element. The checked lookup
						// failure is rethrown unchecked, because this method declares no
						// exceptions.
						pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(
								MY_INSTANCE_NAME);
					} catch (ServiceNotKnownException snke) {
						throw new RTServiceNotKnownException(snke);
					}

					// The new element copies the name, type, description, UDT name, identifier and
					// virtual flag of the parameter, and starts with empty maps.
					DataElement newData = pmf.createDataElement(Integer.MIN_VALUE, param.getName(),
							param.getDataType(), param.getDescription(), param.getUDTName(), null,
							param.getIdentifierID(), false, param.isVirtual(), new HashMap<>(),
							new HashMap<>(), new HashMap<>());

					// The edge must use the element returned here, not newData, because the
					// insertion supplies the element's ID.
					DataElement dataWithID = InsertDataElement.performOperation(session, processGraph,
							newData, updateManager);

					// connect the new dataElement
					InsertDataEdge.performOperation(session, processGraph, node, dataWithID, param,
							connectorID, type, updateManager);
					break;

				// Any previous binding of this connector has been removed above, unless its
				// element is a target in dataExistMapping.
				case DISABLE:
					// disable dataconnector
					processGraph.addDisabledConnector(node.getID(), connectorID);
					break;

				// The connector is left as the step above left it: unbound and not disabled,
				// unless its old element was kept.
				case CONNECT_LATER:
					// nothing to do
					break;

				default:
					// Reached only by a DataMappingType constant that has no case above.
					throw new RuntimeException("DataMappingType not supported");
			}
		}
	}
}
