package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.EdgeProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nl.GlobalMessagesLoader;

/**
 * Change operation that attaches an executable business process to an activity node of a template
 * or instance. The isPossibleId methods only check the change, and performOperation applies it
 * without checks.
 */
public class AssignExecutableBusinessProcess {

	
	/** Instance name used when requesting the process model factory. */
	private static final String MY_INSTANCE_NAME = "AssignExecutableBusinessProcess";
	
	/** Check ID used for the check report entries. */
	private static final String CHECK_ID = "Assign Executable Business Process";
	

	/**
	 * Checks whether the specified Executable Business Process can be attached to 
	 * the specified node when connecting its parameters with the given mappings.
	 * <p>
	 * There are tasks, that must be solved to be able to perform the operation:
	 * <ol>
	 * <li>clean up former attached business process</li>
	 * <li>connect parameter with the specified mapping</li>
	 * <li>handle unattached parameter</li>
	 * <li>go through old mapping and check if data elements are going to get used otherwise, therefore can be reused</li>
	 * <li>if- and loop-control after operation is called again</li>
	 * </ol>
	 * @param pg the template
	 * @param activityNode the activity
	 * @param ebp the executable business process 
	 * @param paramsWithoutExistingDataElements parameters that needs new data elements
	 * @param paramsWithExistingDataElements parameters mapped with existing data elements
	 * @return true if the operation is possible
	 */
	public static boolean isPossibleId(Template pg, Node activityNode, ExecutableBusinessProcess ebp, 
				Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements, 
				Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements) {
		// Without a check report, failures are only signalled by the return value.
		return AssignExecutableBusinessProcess.isPossibleId(pg, activityNode, ebp, paramsWithoutExistingDataElements, 
				paramsWithExistingDataElements, (CheckReport) null);
	}
	
	
	/**
	 * Checks whether the specified Executable Business Process can be attached to 
	 * the specified node when connecting its parameters with the given mappings.
	 * The check report can be filled with the correct entries.
	 * <p>
	 * There are tasks, that must be solved to be able to perform the operation:
	 * <ol>
	 * <li>clean up former attached business process</li>
	 * <li>connect parameter with the specified mapping</li>
	 * <li>handle unattached parameter</li>
	 * <li>go through old mapping and check if data elements are going to get used otherwise, therefore can be reused</li>
	 * <li>if- and loop-control after operation is called again</li>
	 * </ol>
	 * @param pg the template
	 * @param activityNode the activity
	 * @param ebp the executable business process 
	 * @param paramsWithoutExistingDataElements parameters that needs new data elements
	 * @param paramsWithExistingDataElements parameters mapped with existing data elements
	 * @param cr the check report to be filled
	 * @return true if the operation is possible
	 */
	public static boolean isPossibleId(Template pg, Node activityNode, ExecutableBusinessProcess ebp, 
				Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements, 
				Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements,
				CheckReport cr) {
		// Both mapping arguments must be non-null because their entry sets are iterated. An empty
		// map adds no checks.
		boolean isPossible = true;
		URI [] toAffected;
		
		// check parameter number
		if (!enoughParameter(activityNode, ebp, pg, cr)) return false;
		// go through parameters without existing data elements
		for (Map.Entry<AccessType, Map<ProcessModelParameter, DataMappingType>> mapping : paramsWithoutExistingDataElements.entrySet()) {
			
			AccessType type = mapping.getKey();
			
			// do only check regular access types
			if( !AccessType.isActivityRelatedValue(type)) {
				
				if( cr != null) {
					
					toAffected = new URI[1];
					toAffected[0] = ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(), activityNode);
				
					LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, ResultType.FAILURE, toAffected, 
							"ChangeOp.AccessTypeUnequal", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc( type));
				}
				
				return false;
			}
			
			// check special case, write access
			if (mapping.getKey() != AccessType.WRITE) {
				
				Map<ProcessModelParameter, DataMappingType> paramMap = mapping.getValue();
				
				for (Map.Entry<ProcessModelParameter, DataMappingType> entry : paramMap.entrySet()) {
					
					if (entry.getValue() == DataMappingType.DISABLE) {
						
						// if parameter is not optional, we cannot disable it
						if (!entry.getKey().isOptional()) {
							
							isPossible = false;
							
							if( cr != null) {
							
								toAffected = new URI[1];
								toAffected[0] = ProcessElementIdentifierTools.getParameterIdentifier(
										cr.getBase(), activityNode, ebp, entry.getKey());
								
								LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, ResultType.FAILURE, toAffected, 
										"ChangeOp.NoOptParam", GlobalMessagesLoader.getProvider(), 
										activityNode, entry.getKey(), ebp);
							}
							
							// Stops at the first non-optional disabled parameter. Together with
							// the outer break this yields at most one such report entry.
							break;
						}
					}
				}
			}
			
			if (!isPossible) {
				break;
			}
		}
		// go through parameters with existing data elements
		if (isPossible) {
	
			for (Map.Entry<AccessType, Map<ProcessModelParameter, Integer>> mapping : paramsWithExistingDataElements.entrySet()) {
				
				if( !AccessType.isActivityRelatedValue( mapping.getKey())) {
					
					if( cr != null) {
					
						toAffected = new URI[1];
						toAffected[0] = ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(), activityNode);
					
						LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, ResultType.FAILURE, toAffected, 
								"ChangeOp.AccessTypeUnequal", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc( mapping.getKey()));
					}
					
					return false;
				}
				
				Map<ProcessModelParameter, Integer> paramMap = mapping.getValue();
				
				for (Map.Entry<ProcessModelParameter, Integer> paramToCheck : paramMap.entrySet()) {
					
					DataElement dataElement = pg.getDataElement(paramToCheck.getValue());
					
					// check id and type
					if( paramToCheck.getKey().getDataType() != dataElement.getDataType()
					 || paramToCheck.getKey().isVirtual() != dataElement.isVirtual()
					 || !(paramToCheck.getKey().getIdentifierID().equals(dataElement.getIdentifierID())
					  || dataElement.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)
					  || dataElement.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET))) {
						
						isPossible = false;
						
						if( cr != null) {
						
							toAffected = new URI[2];
							toAffected[0] = ProcessElementIdentifierTools.getParameterIdentifier(
									cr.getBase(), activityNode, ebp, paramToCheck.getKey());
							toAffected[1] = ProcessElementIdentifierTools.getDataElementIdentifier(
									cr.getBase(), dataElement);
							
							LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, ResultType.FAILURE, toAffected, 
									"ChangeOp.ParamUnequalDataElem", GlobalMessagesLoader.getProvider(), 
									activityNode, dataElement, paramToCheck.getKey(), ebp);
						}
					}
					
					// check user defined type
					else if( paramToCheck.getKey().getDataType() == AdeptDataType.USERDEFINED) {
						
						if( !paramToCheck.getKey().getUDTName().equals( dataElement.getUDTName())) {
							
							isPossible = false;
							
							if( cr != null) {
								
								toAffected = new URI[3];
								toAffected[0] = ProcessElementIdentifierTools.getNodeIdentifier(
										cr.getBase(), activityNode, "userDefinedType");
								toAffected[1] = ProcessElementIdentifierTools.getEBPIdentifier(
										cr.getBase(), activityNode, ebp);
								toAffected[2] = ProcessElementIdentifierTools.getDataElementIdentifier(
										cr.getBase(), dataElement, "userDefinedType");
								
								LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, ResultType.FAILURE, toAffected, 
										"ChangeOp.ParamUnequalDataElemUdt", GlobalMessagesLoader.getProvider(), 
										activityNode, dataElement, paramToCheck.getKey(), ebp);
							}
							
						}
					}
					
					// check double mapping
					for (Map.Entry<ProcessModelParameter, Integer> paramToCheck2 : paramMap.entrySet()) {
						
						if (!paramToCheck2.getKey().equals(paramToCheck.getKey())
								&& paramToCheck2.getValue().equals(paramToCheck.getValue())) {
							
							isPossible = false;
							
							if( cr != null) {
							
								toAffected = new URI[3];
								toAffected[0] = ProcessElementIdentifierTools.getParameterIdentifier(
										cr.getBase(), activityNode, ebp, paramToCheck.getKey());
								toAffected[1] = ProcessElementIdentifierTools.getDataElementIdentifier(
										cr.getBase(), dataElement);
								toAffected[2] = ProcessElementIdentifierTools.getParameterIdentifier(
										cr.getBase(), activityNode, ebp, paramToCheck2.getKey());
								
								LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, ResultType.FAILURE, toAffected, 
										"ChangeOp.ParamUsed", GlobalMessagesLoader.getProvider(), 
										activityNode, dataElement, paramToCheck.getKey(), paramToCheck2.getKey(), ebp);
							}
							
							break;
						}
					}
				}
				
				// All failures of one access type are collected into the report before returning.
				// Later access types are not checked.
				if( !isPossible) {
					return isPossible;
				}
			}
		}
		
		return isPossible;
	}
	
	
	/**
	 * Checks whether the specified Executable Business Process can be attached to 
	 * the specified node when connecting its parameters with the given mappings.
	 * <p>
	 * There are tasks, that must be solved to be able to perform the operation:
	 * <ol>
	 * <li>clean up former attached business process</li>
	 * <li>connect parameter with the specified mapping</li>
	 * <li>handle unattached parameter</li>
	 * <li>go through old mapping and check if data elements are going to get used otherwise, therefore can be reused</li>
	 * <li>if- and loop-control after operation is called again</li>
	 * </ol>
	 * @param inst the instance
	 * @param activityNode the activity
	 * @param ebp the executable business process 
	 * @param paramsWithoutExistingDataElements parameters that needs new data elements
	 * @param paramsWithExistingDataElements parameters mapped with existing data elements
	 * @return true if the operation is possible
	 */
	public static boolean isPossibleId(ChangeableInstance inst, Node activityNode, ExecutableBusinessProcess ebp, 
			Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
			Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements ) {
		
		return AssignExecutableBusinessProcess.isPossibleId(inst, activityNode, ebp, paramsWithoutExistingDataElements, 
				paramsWithExistingDataElements, null);
	}
	
	
	/**
	 * Checks whether the specified Executable Business Process can be attached to 
	 * the specified node when connecting its parameters with the given mappings.
	 * The check report can be filled with the correct entries.
	 * <p>
	 * There are tasks, that must be solved to be able to perform the operation:
	 * <ol>
	 * <li>clean up former attached business process</li>
	 * <li>connect parameter with the specified mapping</li>
	 * <li>handle unattached parameter</li>
	 * <li>go through old mapping and check if data elements are going to get used otherwise, therefore can be reused</li>
	 * <li>if- and loop-control after operation is called again</li>
	 * </ol>
	 * @param inst the instance
	 * @param activityNode the activity
	 * @param ebp the executable business process 
	 * @param paramsWithoutExistingDataElements parameters that needs new data elements
	 * @param paramsWithExistingDataElements parameters mapped with existing data elements
	 * @param cr the check report to be filled
	 * @return true if the operation is possible
	 */
	public static boolean isPossibleId(ChangeableInstance inst, Node activityNode, ExecutableBusinessProcess ebp, 
			Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
			Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements,
			CheckReport cr) {
		
		URI [] toAffected;

		// check parameters
		if( !enoughParameter(activityNode, ebp, inst.getTemplate(), cr)) {
			return false;
		}

		// check node state
		if (inst.getNodeState(activityNode.getID()) != ProcessConstants.NodeState.NS_ACTIVATED 
				&& inst.getNodeState(activityNode.getID()) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
				&& inst.getNodeState(activityNode.getID()) != ProcessConstants.NodeState.NS_NOT_ACTIVATED) {
			
			if( cr != null) {
				
				toAffected = new URI[1];
				toAffected[0] = ProcessElementIdentifierTools.getNodeIdentifier(cr.getBase(), activityNode);
				
				LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, ResultType.FAILURE, toAffected, 
						"ChangeOp.WrongActNodeState", GlobalMessagesLoader.getProvider(), 
						activityNode, NonLocalisedString.nonLoc( inst.getNodeState(activityNode.getID())));
			}
			
			return false;
		}
		
		Template pg = inst.getTemplate();
		
		boolean isPossible = AssignExecutableBusinessProcess.isPossibleId(pg, activityNode, ebp, paramsWithoutExistingDataElements, 
				paramsWithExistingDataElements, cr);
		
		return isPossible;
	}
	
	
	/**
	 * Tries to add the new Business Process and sets the parameters with the mappings.
	 * <p>
	 * There are tasks, that must be solved to be able to perform the operation:
	 * <ol>
	 * <li>clean up former attached business process</li>
	 * <li>connect parameter with the specified mapping</li>
	 * <li>handle unattached parameter</li>
	 * <li>go through old mapping and check if data elements are going to get used otherwise, therefore can be reused</li>
	 * <li>if- and loop-control after operation is called again</li>
	 * </ol>
	 * @param ss the session token
	 * @param tpl the template
	 * @param activityNode the activity
	 * @param ebp the executable business process 
	 * @param paramsWithoutExistingDataElements parameters that needs new data elements
	 * @param paramsWithExistingDataElements parameters mapped with existing data elements
	 */
	public static void performOperation(SessionToken ss, ChangeableTemplate tpl, Node activityNode, 
			ExecutableBusinessProcess ebp, 
			Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
			Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements) {
		
		AssignExecutableBusinessProcess.performOperation(ss, tpl, activityNode, ebp, paramsWithoutExistingDataElements, 
				paramsWithExistingDataElements, null);
	}
	
	
	/**
	 * Tries to add the new Business Process and sets the parameters with the mappings.
	 * The update manager can be used to processed.
	 * <p>
	 * There are tasks, that must be solved to be able to perform the operation:
	 * <ol>
	 * <li>clean up former attached business process</li>
	 * <li>connect parameter with the specified mapping</li>
	 * <li>handle unattached parameter</li>
	 * <li>go through old mapping and check if data elements are going to get used otherwise, therefore can be reused</li>
	 * <li>if- and loop-control after operation is called again</li>
	 * </ol>
	 * @param ss the session token
	 * @param tpl the template
	 * @param activityNode the activity
	 * @param ebp the executable business process 
	 * @param paramsWithoutExistingDataElements parameters that needs new data elements
	 * @param paramsWithExistingDataElements parameters mapped with existing data elements
	 * @param um the update manager
	 */
	public static void performOperation(SessionToken ss, ChangeableTemplate tpl, Node activityNode, 
					ExecutableBusinessProcess ebp, 
					Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements, 
					Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements,
					UpdateManager um) {
		
		// The cast selects the ChangePrimitives overload. Without it, overload resolution would
		// pick this same method and recurse.
		AssignExecutableBusinessProcess.performOperation(ss, (ChangePrimitives) tpl, activityNode, ebp, paramsWithoutExistingDataElements, 
				paramsWithExistingDataElements, um);
	}
	
	
	/**
	 * Tries to add the new Business Process and sets the parameters with the mappings.
	 * <p>
	 * There are tasks, that must be solved to be able to perform the operation:
	 * <ol>
	 * <li>clean up former attached business process</li>
	 * <li>connect parameter with the specified mapping</li>
	 * <li>handle unattached parameter</li>
	 * <li>go through old mapping and check if data elements are going to get used otherwise, therefore can be reused</li>
	 * <li>if- and loop-control after operation is called again</li>
	 * </ol>
	 * @param ss the session token
	 * @param inst the instance
	 * @param activityNode the activity
	 * @param ebp the executable business process 
	 * @param paramsWithoutExistingDataElements parameters that needs new data elements
	 * @param paramsWithExistingDataElements parameters mapped with existing data elements
	 */
	public static void performOperation(SessionToken ss, ChangeableInstance inst, Node activityNode, 
			ExecutableBusinessProcess ebp, 
			Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
			Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements ) {
		
		AssignExecutableBusinessProcess.performOperation(ss, inst, activityNode, ebp, paramsWithoutExistingDataElements, 
				paramsWithExistingDataElements, null);
	}
	
	
	/**
	 * Tries to add the new Business Process and sets the parameters with the mappings.
	 * The update manager can be used to processed.
	 * <p>
	 * There are tasks, that must be solved to be able to perform the operation:
	 * <ol>
	 * <li>clean up former attached business process</li>
	 * <li>connect parameter with the specified mapping</li>
	 * <li>handle unattached parameter</li>
	 * <li>go through old mapping and check if data elements are going to get used otherwise, therefore can be reused</li>
	 * <li>if- and loop-control after operation is called again</li>
	 * </ol>
	 * @param ss the session token
	 * @param inst the instance
	 * @param activityNode the activity
	 * @param ebp the executable business process 
	 * @param paramsWithoutExistingDataElements parameters that needs new data elements
	 * @param paramsWithExistingDataElements parameters mapped with existing data elements
	 * @param um the update manager
	 */
	public static void performOperation(SessionToken ss, ChangeableInstance inst, Node activityNode, 
			ExecutableBusinessProcess ebp, 
			Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
			Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements,
			UpdateManager um ) {
	
		// The cast selects the ChangePrimitives overload. Without it, overload resolution would
		// pick this same method and recurse.
		AssignExecutableBusinessProcess.performOperation(ss, (ChangePrimitives) inst, activityNode, ebp, paramsWithoutExistingDataElements,
				paramsWithExistingDataElements, um);
	}
	
	
	/**
	 * Performs the operation without any checks.
	 * <p>
	 * There are tasks, that must be solved to be able to perform the operation:
	 * <ol>
	 * <li>clean up former attached business process</li>
	 * <li>connect parameter with the specified mapping</li>
	 * <li>handle unattached parameter</li>
	 * <li>go through old mapping and check if data elements are going to get used otherwise, therefore can be reused</li>
	 * <li>if- and loop-control after operation is called again</li>
	 * </ol>
	 * @param ss the session token
	 * @param pg the template or instance
	 * @param activityNode the activity
	 * @param ebp the executable business process 
	 * @param paramsWithoutExistingDataElements parameters that needs new data elements
	 * @param paramsWithExistingDataElements parameters mapped with existing data elements
	 * @param um the update manager
	 */
	protected static void performOperation(SessionToken ss, ChangePrimitives pg, Node activityNode,
			ExecutableBusinessProcess ebp,
			Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutExistingDataElements,
			Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements,
			UpdateManager um) {
		
		Template tpl;
		
		// cast to correct type
		if (pg instanceof ChangeableInstance) {
			tpl = ((ChangeableInstance) pg).getTemplate();
		}
		else {
			tpl = (ChangeableTemplate) pg;
		}
		
		boolean removeOldEBP = false;
		boolean removeOldDataMapping = false;

		// find lowest free id for connector
		int lowestFreeConnectorID = 0;
		
		// store mapping parameter to connector
		Map<AccessType, Map<String, Integer>> mappingParamConnector = new HashMap<AccessType, Map<String, Integer>>();
		Map<String, Integer> readMapping = new HashMap<String, Integer>();
		Map<String, Integer> writeMapping = new HashMap<String, Integer>();
		
		Map<AccessType, Set<ProcessModelParameter>> systemParameter = new HashMap<AccessType, Set<ProcessModelParameter>>();
		
		// store used connector ids
		Set<Integer> connectorIDs = new HashSet<Integer>();
		for (AccessType type : AccessType.systemRelatedValues()) {
			connectorIDs.addAll(activityNode.getConnectorMapping(type).values());
		}
		
		// Disabled connectors of a previous business process are recycled only if the node already
		// has one.
		if(activityNode.getExecutableBusinessProcess() != null) {
			removeOldEBP = true;
		}
		
		// store read data elements and connectors of the old mapping
		Map<Integer, Integer> mappingReadDataElementConnector = new HashMap<Integer, Integer>();
		int[] oldReadDataElementIDs = tpl.getDataElementsForNode(activityNode.getID(), AccessType.READ);
		if (oldReadDataElementIDs.length != 0) {
			for (int oldReadDataElementID : oldReadDataElementIDs) {
				mappingReadDataElementConnector.put(oldReadDataElementID, tpl.getConnector(activityNode.getID(), oldReadDataElementID, AccessType.READ));
			}
			removeOldDataMapping = true;
		}
		
		// store write data elements and connectors of the old mapping
		Map<Integer, Integer> mappingWriteDataElementConnector = new HashMap<Integer, Integer>();
		int[] oldWriteDataElementIDs = tpl.getDataElementsForNode(activityNode.getID(), AccessType.WRITE);
		if (oldWriteDataElementIDs.length != 0) {
			for (int oldWriteDataElementID : oldWriteDataElementIDs) {
				mappingWriteDataElementConnector.put(oldWriteDataElementID, tpl.getConnector(activityNode.getID(), oldWriteDataElementID, AccessType.WRITE));
			}
			removeOldDataMapping = true;
		}
		
		// remove the old mapping
		if( removeOldEBP) {
			
			// Recycling must run before the unattached parameters are connected further down. It
			// removes every parameter that gets a recycled connector from the caller's map, so
			// that parameter is not connected a second time. The caller's maps are therefore
			// changed by this operation.
			for (Map.Entry<AccessType, Map<ProcessModelParameter, DataMappingType>> mapping : paramsWithoutExistingDataElements.entrySet()) {
				
				switch (mapping.getKey()) {
					case READ: recycleDisabledConnectors(pg, activityNode, mapping.getValue(), readMapping, connectorIDs, mapping.getKey()); break;
					case WRITE: recycleDisabledConnectors(pg, activityNode, mapping.getValue(), writeMapping, connectorIDs, mapping.getKey()); break;
					case SYSTEM_READ:
					// The checks reject system access types, so reaching this branch means the
					// operation ran without a successful check.
					case SYSTEM_WRITE: throw new AssertionError("isPossible should have failed, illegal access type " + mapping.getKey());
					default: throw new AssertionError("An unknown access type was found!");
				}
			}
		}
		
		if (removeOldDataMapping) {

			// Unused edges are deleted first. This prunes the old element-to-connector maps, so
			// the following loop only reserves and reuses connectors of data elements that stay
			// mapped. Only access types present as keys are visited, so edges of an access type
			// missing from the map are left alone.
			for (Map.Entry<AccessType, Map<ProcessModelParameter, Integer>> mapping : paramsWithExistingDataElements.entrySet()) {
				
				switch (mapping.getKey()) {
					case READ: deleteUnusedDataEdges(ss, pg, activityNode, mapping.getValue(), mappingReadDataElementConnector, mapping.getKey(), um); break;
					case WRITE: deleteUnusedDataEdges(ss, pg, activityNode, mapping.getValue(), mappingWriteDataElementConnector, mapping.getKey(), um); break;
					case SYSTEM_READ:
					case SYSTEM_WRITE: throw new AssertionError("isPossible should have failed, illegal access type " + mapping.getKey());
					default: throw new AssertionError("An unknown access type was found!");
				}
			}
			
			for (Map.Entry<AccessType, Map<ProcessModelParameter, Integer>> mapping : paramsWithExistingDataElements.entrySet()) {
				
				switch (mapping.getKey()) {
					case READ: mapStillUsedDataElements(ss, pg, mapping.getValue(), readMapping, connectorIDs, mappingReadDataElementConnector, activityNode.getID(), mapping.getKey(), um); break;
					case WRITE: mapStillUsedDataElements(ss, pg, mapping.getValue(), writeMapping, connectorIDs, mappingWriteDataElementConnector, activityNode.getID(), mapping.getKey(), um); break;
					case SYSTEM_READ:
					case SYSTEM_WRITE: throw new AssertionError("isPossible should have failed, illegal access type " + mapping.getKey());
					default: throw new AssertionError("An unknown access type was found!");
				}
			}
		}
		
		// connect the unattached parameters
		for (Map.Entry<AccessType, Map<ProcessModelParameter, DataMappingType>> mapping : paramsWithoutExistingDataElements.entrySet()) {
			
			switch (mapping.getKey()) {
				case READ: 
					// The opposite access type's mapping is passed along so that a NEW_DATAELEMENT
					// parameter with the same name on both sides can share one data element.
					// Sharing only happens for whichever access type is processed second, because
					// only then does the first one's connector exist in the opposite mapping.
					Map<ProcessModelParameter, DataMappingType> paramWithoutExistingInMap = paramsWithoutExistingDataElements.get(AccessType.WRITE);
					lowestFreeConnectorID = mapRemainingParamsWithoutExistingDataElements(ss, pg, activityNode, 
							mapping.getValue(), readMapping, connectorIDs, mapping.getKey(), lowestFreeConnectorID, writeMapping, paramWithoutExistingInMap, um); 
					break;
				case WRITE:
					paramWithoutExistingInMap = paramsWithoutExistingDataElements.get(AccessType.READ);
					lowestFreeConnectorID = mapRemainingParamsWithoutExistingDataElements(ss, pg, activityNode, 
							mapping.getValue(), writeMapping, connectorIDs, mapping.getKey(), lowestFreeConnectorID, readMapping, paramWithoutExistingInMap, um); 
					break;
				case SYSTEM_READ:
				case SYSTEM_WRITE: throw new AssertionError("isPossible should have failed, illegal access type " + mapping.getKey());
				default: throw new AssertionError("An unknown access type was found!");
			}
		}
		
		
		// Parameters bound to existing elements are connected last, continuing from the connector
		// ID left by the new-element pass.
		for (Map.Entry<AccessType, Map<ProcessModelParameter, Integer>> mapping : paramsWithExistingDataElements.entrySet()) {
			
			switch (mapping.getKey()) {
				case READ: lowestFreeConnectorID = mapRemainingParamsWithExistingDataElements(ss, pg, activityNode, mapping.getValue(), readMapping, connectorIDs, mapping.getKey(), lowestFreeConnectorID, um); break;
				case WRITE: lowestFreeConnectorID = mapRemainingParamsWithExistingDataElements(ss, pg, activityNode, mapping.getValue(), writeMapping, connectorIDs, mapping.getKey(), lowestFreeConnectorID, um); break;
				case SYSTEM_READ:
				case SYSTEM_WRITE: throw new AssertionError("isPossible should have failed, illegal access type " + mapping.getKey());
				default: throw new AssertionError("An unknown access type was found!");
			}
		}
		
		mappingParamConnector.put(AccessType.READ, readMapping);
		mappingParamConnector.put(AccessType.WRITE, writeMapping);
		
		// System parameters are carried over from the old node unchanged.
		for (AccessType type : AccessType.systemRelatedValues()) {
			systemParameter.put(type, activityNode.getSystemParameters(type));
		}
		
		// add the new Executable Business Process
		ProcessModelFactory pmf;
		try {
			pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
		// The replacement node keeps the old ID and all other attributes. Only the business
		// process and the regular connector mapping differ, and only the
		// EXECUTABLE_BUSINESS_PROCESS property is applied.
		Node updateNode = pmf.createNode(activityNode.getID(), activityNode.getName(), activityNode.getDescription(),
				activityNode.getStaffAssignmentRule(), ebp, activityNode.isAutoStartEnabled(), activityNode.getIconID(),
				activityNode.getGroupName(), activityNode.getGroupExecutionContext(), mappingParamConnector, 
				systemParameter, activityNode.getSupportedPlugins(), activityNode.getPluginDatas(), activityNode.getUserAttributes());
		UpdateNode.performOperation(pg, updateNode, um, NodeProperty.EXECUTABLE_BUSINESS_PROCESS);
		
		// update the edge labels only for decision activities
		if (um != null && ebp instanceof DecisionActivity) {
			
			// fire a label change for every outgoing control and loop edge
			for (int succ : tpl.getSuccByEdgeType(activityNode.getID(), EdgeType.ET_CONTROL, EdgeType.ET_LOOP)) {
				
				// A successor reached by a control edge is preferred, and the loop edge is used
				// only when no control edge exists.
				Edge controlEdge = tpl.getEdge(activityNode.getID(), succ, EdgeType.ET_CONTROL);
				if( controlEdge == null) {
					controlEdge = tpl.getEdge(activityNode.getID(), succ, EdgeType.ET_LOOP);
				}
				um.firePropertyChange(controlEdge, EdgeProperties.EDGE_LABEL);
			}
		}
	}


	/**
	 * Method to get the disabled connectors to get rid of them or if they should be used later for new added business process.
	 */
	private static void recycleDisabledConnectors(ChangePrimitives pg, Node activityNode, Map<ProcessModelParameter, DataMappingType> paramMap, 
			Map<String, Integer> mappingParamConnector, Set<Integer> connectorIDs, AccessType type) {
	
		Template tpl;
		
		// cast to correct type
		if (pg instanceof ChangeableInstance) {
			tpl = ((ChangeableInstance) pg).getTemplate();
		}
		else {
			tpl = (ChangeableTemplate) pg;
		}
		int[] oldDisabledConnectors = tpl.getDisabledConnectors(activityNode.getID(), type);
		List<ProcessModelParameter> disabledParameter = new LinkedList<ProcessModelParameter>();
		
		// sort disabled parameter from paramMap
		for (Map.Entry<ProcessModelParameter, DataMappingType> mapping : paramMap.entrySet()) {
			
			if (mapping.getValue() == DataMappingType.DISABLE) {
				disabledParameter.add(mapping.getKey());
			}
		}
		
		// delete disabled connectors or use it for new mapping
		for (int disabledConnector : oldDisabledConnectors) {
			
			// Old disabled connectors are handed to newly disabled parameters in the map's
			// iteration order. Connectors left over once no disabled parameters remain are
			// removed. Example: old disabled connectors {4, 7} and one new disabled parameter A
			// gives A connector 4, and connector 7 is removed from the node.
			if (disabledParameter.size() > 0) {
				
				ProcessModelParameter param = disabledParameter.get(0);
				// The connector is reserved so the free-ID search cannot hand it out again, and
				// the parameter is dropped from paramMap so it is not disabled a second time
				// later.
				connectorIDs.add(disabledConnector);
				mappingParamConnector.put(param.getName(), disabledConnector);
				disabledParameter.remove(param);
				paramMap.remove(param);
			}
			else {
				pg.removeDisabledConnector(activityNode.getID(), disabledConnector);
			}
		}
	}
	
	
	/**
	 * Method to get rid of the data edges to data elements that are not used by the new business process.
	 */
	private static void deleteUnusedDataEdges(SessionToken ss, ChangePrimitives pg, Node activityNode, Map<ProcessModelParameter, Integer> paramMap, 
			Map<Integer, Integer> mappingDataElementConnector, AccessType at, UpdateManager um) {
	
		Template tpl;
		
		// cast to correct type
		if (pg instanceof ChangeableInstance) {
			tpl = ((ChangeableInstance) pg).getTemplate();
		}
		else {
			tpl = (ChangeableTemplate) pg;
		}
		
		Iterator<Integer> elementIter = mappingDataElementConnector.keySet().iterator();
		
		// check every data element, if it gets reused in the new business process
		// otherwise delete the data edge to the unused data element
		while (elementIter.hasNext()) {
			
			int oldDataElementID = elementIter.next();
			
			// data element not used again
			if (!paramMap.containsValue(oldDataElementID)) {
				
				// delete data edge
				elementIter.remove();
				DeleteDataEdge.performOperation(ss, pg, activityNode, tpl.getDataElement(oldDataElementID), at, um);
			}
		}
	}
	
	
	/**
	 * Method to reuse data elements, that were mapped before, new insert.
	 */
	private static void mapStillUsedDataElements(SessionToken ss, ChangePrimitives pg, Map<ProcessModelParameter, Integer> paramMap, 
			Map<String, Integer> mappingParamConnector, Set<Integer> connectorIDs, Map<Integer, Integer> mappingDataElementConnector,
			int nodeID, AccessType at, UpdateManager um) {
	
		Template tpl;
		
		// cast to correct type
		if (pg instanceof ChangeableInstance) {
			tpl = ((ChangeableInstance) pg).getTemplate();
		}
		else {
			tpl = (ChangeableTemplate) pg;
		}
		
		// check every data element, if it gets reused in the new business process
		// if so, store the mapping for the data element under the new name/parameter name
		for (Map.Entry<Integer, Integer> oldMapping : mappingDataElementConnector.entrySet()) {
			
			// get the connector id for this mapping
			int connectorID = oldMapping.getValue();
			connectorIDs.add(connectorID);
			
			Iterator<Map.Entry<ProcessModelParameter, Integer>> paramMapIter = paramMap.entrySet().iterator();
			
			// recycle old data elements
			while (paramMapIter.hasNext()) {
				Map.Entry<ProcessModelParameter, Integer> mapping = paramMapIter.next();
				ProcessModelParameter param = mapping.getKey();
				
				// A parameter mapped to an old data element takes over that element's old
				// connector, so the existing data edge is kept rather than recreated.
				if (mapping.getValue().intValue() == oldMapping.getKey().intValue()) {
					mappingParamConnector.put(param.getName(), connectorID);
					// check if the data element needs a identifier mapping
					DataElement data = tpl.getDataElement(oldMapping.getKey());
					// An element without an identifier takes the parameter's identifier. A
					// temporary copy differing only in its identifier is passed to
					// UpdateDataElement, and only the IDENTIFIER property is applied.
					if (data.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET)) {
						// create temporary data element with new identifier
						UUID identifierID = param.getIdentifierID();
						ProcessModelFactory pmf;
						try {
							pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
						} catch (ServiceNotKnownException e) {
							throw new RTServiceNotKnownException(e);
						}
						DataElement tempDataElement = pmf.createDataElement(data.getID(), data.getName(), data.getDataType(),
								data.getDescription(), data.getUDTName(), data.getIconID(), identifierID, data.isPublic(), data.isVirtual(),
								data.getSupportedPlugins(), data.getPluginDatas(), data.getUserAttributes());
						UpdateDataElement.performOperation(ss, pg, tempDataElement, um, DataElementProperty.IDENTIFIER);
					}
					// The kept edge's optional flag is brought in line with the new parameter,
					// because the old edge may have been created for a parameter with a different
					// optionality.
					updateDataEdgeOptionalAttribute(ss, pg, nodeID, at, um, data.getID(), param);
					
					// delete parameter from map, so it wont be used again
					paramMapIter.remove();
				}
			}
		}
	}
	
	
	/**
	 * Method to add new data elements for given parameter and connect them with the given mapping.
	 * @return the lowest free connector id
	 */
	private static int mapRemainingParamsWithoutExistingDataElements(SessionToken ss, ChangePrimitives pg, Node activityNode, 
			Map<ProcessModelParameter, DataMappingType> paramMap, Map<String, Integer> mappingParamConnector, Set<Integer> connectorIDs, 
			AccessType at, int lowestFreeConnectorID, Map<String, Integer> oppositeMapping, 
			Map<ProcessModelParameter, DataMappingType> paramWithoutExistingInMap, UpdateManager um) {
		
		// connector id for the new parameter
		int connectorID = lowestFreeConnectorID;
		
		// connect unconnected parameter with data elements
		for (Map.Entry<ProcessModelParameter, DataMappingType> unattachedParam : paramMap.entrySet()) {
			
			ProcessModelParameter param = unattachedParam.getKey();
			
			// find free connector id
			while (connectorIDs.contains(connectorID)) {
				connectorID++;
			}
			
			// store mapping
			mappingParamConnector.put(param.getName(), connectorID);
			
			switch (unattachedParam.getValue()) {
				// create new data element
				case NEW_DATAELEMENT:
					
					// check whether parameter was in the different mapping anyway
					DataElement dataWithID = null;
					// The name is looked up in the opposite mapping, and the data element is taken
					// from the opposite connector of this node. If that lookup gives null, a new
					// element is created below.
					if (oppositeMapping.containsKey(param.getName()) && paramWithoutExistingInMap != null) {
						
						ProcessModelParameter oppParam = null;
						
						for (ProcessModelParameter tempParam : paramWithoutExistingInMap.keySet()) {
							if (tempParam.getName().equals(param.getName())) {
								oppParam = tempParam;
							}
						}
						
						// One element is shared for read and write only when data type and
						// identifier both match. Otherwise each side gets its own new element.
						if ((oppParam != null) && param.getDataType().equals(oppParam.getDataType())
								&& param.getIdentifierID().equals(oppParam.getIdentifierID())) {
							
							int oppConnectorID = oppositeMapping.get(oppParam.getName());
							Template tpl;
							
							// cast to correct type
							if (pg instanceof ChangeableInstance) {
								tpl = ((ChangeableInstance) pg).getTemplate();
							}
							else {
								tpl = (ChangeableTemplate) pg;
							}
							dataWithID = tpl.getDataElement(activityNode.getID(), oppConnectorID);
						}
					}
					
					if (dataWithID == null) {
						// create new data element
						ProcessModelFactory pmf;
						try {
							pmf = ModelFactoryRegistry.getModelFactoryRegistry()
									.getProcessModelFactory(MY_INSTANCE_NAME);
						}
						catch (ServiceNotKnownException snke) {
							throw new RTServiceNotKnownException(snke);
						}
						DataElement newData = pmf.createDataElement(Integer.MIN_VALUE, param.getName(), param.getDataType(),
								param.getDescription(), param.getUDTName(), null, param.getIdentifierID(), false,
								param.isVirtual(), new HashMap<>(), new HashMap<>(), new HashMap<>());
						// The element returned by InsertDataElement is connected, not newData.
						dataWithID = InsertDataElement.performOperation(ss, pg, newData, um);
					}
					
					// create new data edge
					InsertDataEdge.performOperation(ss, pg, activityNode, dataWithID, param, connectorID, at, um);
					// The counter moves past the used ID instead of adding it to connectorIDs. The
					// returned value lets the next call start above every ID handed out here.
					// Example: reserved {0, 1, 3} and a start of 0 give the IDs 2 and then 4.
					connectorID++;
					break;
					
				// set connector to disable
				case DISABLE:
					pg.addDisabledConnector(activityNode.getID(), connectorID);
					connectorID++;
					break;
					
				// CONNECT_LATER still consumes a connector ID, which keeps the connector recorded
				// in the mapping but creates no edge and no disabled connector.
				case CONNECT_LATER: connectorID++; break;
				// Any mapping type other than new element, disable or connect later is rejected.
				default: throw new RuntimeException("DataMappingType not supported");
			}
		}
		
		return connectorID;
	}
	
	
	/**
	 * Connects parameters to existing data elements, each with the next free connector ID, and
	 * returns the lowest ID not yet handed out.
	 */
	private static int mapRemainingParamsWithExistingDataElements(SessionToken ss, ChangePrimitives pg, Node node,
				Map<ProcessModelParameter, Integer> paramMap, Map<String, Integer> mappingParamConnector,
				Set<Integer> connectorIDs, AccessType at, int lowestFreeConnectorID, UpdateManager um) {
	
		Template tpl;
		
		// cast to correct type
		if (pg instanceof ChangeableInstance) {
			tpl = ((ChangeableInstance) pg).getTemplate();
		}
		else {
			tpl = (ChangeableTemplate) pg;
		}
		
		int connectorID = lowestFreeConnectorID;
		
		// connect unconnected parameter with data elements
		for (Map.Entry<ProcessModelParameter, Integer> unattachedParam : paramMap.entrySet()) {
			
			DataElement data = tpl.getDataElement(unattachedParam.getValue());
			
			// find free connector id
			while (connectorIDs.contains(connectorID)) {
				connectorID++;
			}
			
			// store mapping
			mappingParamConnector.put(unattachedParam.getKey().getName(), connectorID);
			
			// create new data edge
			InsertDataEdge.performOperation(ss, pg, node, data, unattachedParam.getKey(), connectorID, at, um);
			connectorID++;
		}
		
		return connectorID;
	}
	
	
	/**
	 * Updates the optional attribute of a data edge. 
	 */
	private static void updateDataEdgeOptionalAttribute(SessionToken ss, ChangePrimitives pg, int nodeID, AccessType at,
			UpdateManager um, int dataElementID, ProcessModelParameter param) {
		
		// update the optional attribute of the data edge
		ProcessModelFactory pmf;
		try {
			pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
		}
		catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
		// The dummy edge carries only the access type and optional flag, since only the OPTIONAL
		// property is applied to the existing edge.
		DataEdge dummyDataEdge = null;
		// if the parameter is optional, the edge must be marked as optional
		if (param.isOptional()) {
			dummyDataEdge = pmf.createDataEdge(at, true, new HashMap<>());
		}
		else {
			dummyDataEdge = pmf.createDataEdge(at, false, new HashMap<>());
		}
		UpdateDataEdge.performOperation(ss, pg, nodeID, dataElementID, at, dummyDataEdge, um, DataEdgeProperty.OPTIONAL);
	}


	/**
	 * Checks whether correct parameter are sent for the operation.
	 * @param activityNode the activity
	 * @param ebp the executable business process
	 * @param pg the template
	 * @param cr the check report to be filled, may be null
	 * @return true if the parameters are valid
	 */
	private static boolean enoughParameter(Node activityNode, ExecutableBusinessProcess ebp, Template pg, CheckReport cr) {
		
		URI [] toAffected;
		
		// check Activity and EBP NOT NULL
		if (activityNode == null || ebp == null) {
			
			if( cr != null) {
				
				toAffected = new URI[0];
				LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, ResultType.FAILURE, toAffected,
						"ChangeOp.NoStartEnd", GlobalMessagesLoader.getProvider());
			}
			
			return false;
		}
		
		// check Activity in Template
		if (pg.getNode(activityNode.getID()) == null) {
			
			if( cr != null) {
				
				toAffected = new URI[0];
				 
				LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, ResultType.FAILURE, toAffected,
						"ChangeOp.TemplNotContainNode", GlobalMessagesLoader.getProvider(), activityNode);
			}
			
			return false;
		}

		// check if EBP is a subprocess with non changeable template
		if (ebp instanceof EmbeddedProcess && !(((EmbeddedProcess) ebp).getTemplate() instanceof ChangeableTemplate)) {
			
			if( cr != null) {
				
				toAffected = new URI[0];
				LocalisedCheckReport.addLocalisedReportEntry(cr, CHECK_ID, ResultType.FAILURE, toAffected,
						"ChangeOp.NoChangeableTempl", GlobalMessagesLoader.getProvider());
			}
			
			return false;
		}
		
		return true;
	}
	
}
