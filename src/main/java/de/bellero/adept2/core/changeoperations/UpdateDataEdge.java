package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataEdgeProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateProperty;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * 
 * Operation to change a data edge. The following properties of the affected data edge can be changed:<br>
 * <ul>
 * 	<li> {@link ProcessConstants.DataEdgeProperty#OPTIONAL OPTIONAL} </li>
 * </ul>
 * 
 *
 */
public class UpdateDataEdge 
{


	/**
	 * The logger.
	 */
	protected static final Logger logger = LoggerTools.getLogger( UpdateDataEdge.class );
	
	
	/**
	 * This name is used when requesting the process model factory from the registry.
	 */
	private static final String MY_INSTANCE_NAME = "UpdateDataEdge";
	
	/**
	 * Every report entry written by this operation uses this check ID.
	 */
	private static final String CHECK_ID = "Update DataEdge";
	
	
	
	/**
	 * Precondition check for change operation {@link UpdateDataEdge}.
	 * Check if one of the given data edge properties can be changed without a {@link CheckReport}.
	 * This means, no further information about why or why not the preconditions are fulfilled can be retrieved.
	 * 
	 * @param template  The affected template.
	 * @param nodeID  The ID of a node.
	 * @param dataElementID  The ID of a data element.
	 * @param type  The {@link ActivityConstants.AccessType}.
	 * @param dataEdgeProperties  The properties to update, where TYPE and USER_ATTRIBUTE cannot be changed with this operation.
	 * 
	 * @return  {@code true}, if the operation is possible with the given parameters, {@code false} otherwise. 
	 * 
	 * @throws IllegalArgumentException Thrown, if TYPE or USER_ATTRIBUTE is among the given properties.
	 */
	public static boolean isPossible ( Template template, int nodeID, int dataElementID, AccessType type, DataEdgeProperty ... dataEdgeProperties )
	{
		for ( DataEdgeProperty dataEdgeProperty : dataEdgeProperties )
		{
			// Only this report-less overload rejects TYPE and USER_ATTRIBUTE, and it throws. The
			// report overload turns TYPE into a FAILURE result and does not check USER_ATTRIBUTE.
			if ( dataEdgeProperty == DataEdgeProperty.TYPE || dataEdgeProperty == DataEdgeProperty.USER_ATTRIBUTE )
				throw new IllegalArgumentException( "The given property/properties can't be changed with this operation." );
		}

		// The null report means no identifiers or entries are built during the check.
		return isPossible( template, nodeID, dataElementID, type, null, dataEdgeProperties );
	}
	
	/**
	 * Precondition check for change operation {@link UpdateDataEdge}.
	 * Check if one of the given data edge properties can be changed. 
	 * 
	 * @param template  The affected template.
	 * @param nodeID  The ID of a node.
	 * @param dataElementID  The ID of a data element.
	 * @param type  The {@link ActivityConstants.AccessType}.
	 * @param checkReport Output parameter. May be {@code null}.
	 * @param dataEdgeProperties  The properties to update, where TYPE cannot be changed with this operation.
	 * 
	 * @return  {@code true}, if the operation is possible with the given parameters, {@code false} otherwise. 
	 */
	public static boolean isPossible ( Template template, int nodeID, int dataElementID, AccessType type, 
			                            CheckReport checkReport, DataEdgeProperty ... dataEdgeProperties )
	{
		// Check, if the template contains the given nodeID, data element ID and data edge 
		if ( !enoughParameter ( nodeID, dataElementID, type, template, checkReport ) )
			return false;		
		
		// Type of data edge can't be changed, you have to drop one data edge and create another
		for( DataEdgeProperty dataEdgeProperty : dataEdgeProperties )
		{
			// A single TYPE anywhere in the list fails the whole check, even when other properties
			// are valid. An empty property list passes as long as the edge exists and the node has
			// no executable business process.
			if ( dataEdgeProperty == DataEdgeProperty.TYPE )
			{
				// Identifiers are built only when a report exists, because they need the report's
				// base URI.
				if ( checkReport != null )
				{
					URI[] affectedElements = new URI[] {
						ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), template.getNode( nodeID )),
						ProcessElementIdentifierTools.getDataElementIdentifier( checkReport.getBase(), template.getDataElement( dataElementID ))
					};
					LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, 
							ResultType.FAILURE, affectedElements, 
							"ChangeOp.EdgeTypeNoChange", GlobalMessagesLoader.getProvider() );
				}
				// The check returns on the first TYPE found, so only one entry is added.
				return false;
			}
		}
		
		// If the executableBusinessProcess is assigned to this node, the data edge can't be changed
		Node node = template.getNode( nodeID );
		// Any node with an executable business process is rejected, whatever properties are
		// requested.
		if ( node.getExecutableBusinessProcess() != null )
		{
			if ( checkReport != null )
			{
				URI[] affectedElements = new URI[] {
					ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), template.getNode( nodeID )),
					ProcessElementIdentifierTools.getEBPIdentifier( checkReport.getBase(), template.getNode( nodeID ), template.getNode( nodeID ).getExecutableBusinessProcess() )
				};
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, 
						ResultType.FAILURE, affectedElements, 
						"ChangeOp.EdgeNoOpt", GlobalMessagesLoader.getProvider() );
			}
			return false;
		}
		
		// Everything OK
		return true;
	}
	
	/**
	 * Precondition check for change operation {@link UpdateDataEdge}.
	 * Checks, if one of the given data edge properties can be changed.
	 * This means, no further information about why or why not the preconditions are fulfilled can be retrieved.
	 * 
	 * @param instance  The affected process model instance.
	 * @param nodeID  The ID of a node.
	 * @param dataElementID  The ID of a data element.
	 * @param type  The {@link ActivityConstants.AccessType}.
	 * @param dataEdgeProperties  The properties to update, where TYPE cannot be changed with this operation.
	 * 
	 * @return  {@code true}, if the operation is possible with the given parameters, {@code false} otherwise. 
	 */
	public static boolean isPossible ( ChangeableInstance instance, int nodeID, int dataElementID, 
            						AccessType type, DataEdgeProperty ... dataEdgeProperties )
	{
		// The null report means no identifiers or entries are built during the check.
		return isPossible( instance, nodeID, dataElementID, type, null, dataEdgeProperties );
	}
	
	/**
	 * Precondition check for change operation {@link UpdateDataEdge}.
	 * Checks, if one of the given data edge properties can be changed.
	 * 
	 * @param instance  The affected process model instance.
	 * @param nodeID  The ID of a node.
	 * @param dataElementID  The ID of a data element.
	 * @param type  The {@link ActivityConstants.AccessType}.
	 * @param checkReport Output parameter. May be {@code null}.
	 * @param dataEdgeProperties  The properties to update, where TYPE cannot be changed with this operation.
	 * 
	 * @return  {@code true}, if the operation is possible with the given parameters, {@code false} otherwise. 
	 */
	public static boolean isPossible ( ChangeableInstance instance, int nodeID, int dataElementID, 
									AccessType type, CheckReport checkReport, DataEdgeProperty ... dataEdgeProperties )
	{
		// Existence checks and template-level rules run against the instance's template. Only the
		// node-state rule below is specific to instances.
		Template template = instance.getTemplate();	
		
		// Check, if the template contains the given nodeID, data element ID and data edge
		if ( !enoughParameter ( nodeID, dataElementID, type, template, checkReport ) )
			return false;
		
		// Only nodes in one of these states may have their data edges changed
		if ( instance.getNodeState( nodeID ) != NodeState.NS_ACTIVATED &&
			 instance.getNodeState( nodeID ) != NodeState.NS_ACTIVATED_SUPPR &&
			 instance.getNodeState( nodeID ) != NodeState.NS_NOT_ACTIVATED )
		{
			// This runs after enoughParameter, so the node is known to exist. A failing node state
			// stops the check before the template rules, so the report gets only the state entry.
			if( checkReport != null )
			{
				// The node identifier is qualified with "NodeState", so the entry refers to the
				// node's state rather than to the node as a whole.
				URI[] affectedElements = new URI[] { 
					ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), template.getNode( nodeID ), "NodeState")
				};
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, 
						ResultType.FAILURE, affectedElements, 
						"ChangeOp.EdgeNodeWrongState", GlobalMessagesLoader.getProvider(), template.getNode( nodeID ), NonLocalisedString.nonLoc( instance.getNodeState( nodeID ) ) );				
			}
			return false;
		}
		
		// Check, if the template contains the given nodeID, data element ID and data edge
		// Type of data edge can't be changed, you have to drop one data edge and create another
		// If the executableBusinessProcess is assigned to this node, the data edge can't be changed
		return isPossible( template, nodeID, dataElementID, type, checkReport, dataEdgeProperties );
	}
	
	
	
	/**
	 * Change operation {@link UpdateDataEdge}.
	 * 
	 * Update the properties of the given data edge in the given template.
	 * If the optional flag of a data edge of the start or end node is changed, 
	 * the corresponding process input or output parameter is updated as well.
	 * 
	 * @param session  The session for this operation.
	 * @param template  The template, which will be modified.
	 * @param nodeID  The ID of the node, of which a data edge will be changed.
	 * @param dataElementID  The ID of the data element, of which a data edge will be changed.
	 * @param type The {@link ActivityConstants.AccessType}.
	 * @param dataEdge  The new data edge.
	 * @param dataEdgeProperties  The properties to be updated.
	 */
	public static void performOperation 
	( 
		SessionToken session, ChangeableTemplate template, int nodeID, int dataElementID, AccessType type, DataEdge dataEdge, 
		DataEdgeProperty ... dataEdgeProperties 
	)
	{
		// A null update manager means no property-change events are fired.
		performOperation( session, template, nodeID, dataElementID, type, dataEdge, null, dataEdgeProperties );
	}
	
	/**
	 * Change operation {@link UpdateDataEdge}.
	 * 
	 * Update the properties of the given data edge in the given template.
	 * If the optional flag of a data edge of the start or end node is changed, 
	 * the corresponding process input or output parameter is updated as well.
	 * 
	 * @param session  The session for this operation.
	 * @param template  The template, which will be modified.
	 * @param nodeID  The ID of the node, of which a data edge will be changed.
	 * @param dataElementID  The ID of the data element, of which a data edge will be changed.
	 * @param type The {@link ActivityConstants.AccessType}.
	 * @param dataEdge  The new data edge.
	 * @param updateManager  The update manager. May be {@code null}.
	 * @param dataEdgeProperties  The properties to be updated.
	 */
	public static void performOperation
	(
		SessionToken session, ChangeableTemplate template, int nodeID, int dataElementID, AccessType type, DataEdge dataEdge, 
		UpdateManager updateManager, DataEdgeProperty... dataEdgeProperties 
	)
	{
		// The cast is required: with a ChangeableTemplate argument, overload resolution would pick
		// this same method again and recurse forever instead of reaching the ChangePrimitives
		// helper.
		performOperation( session, (ChangePrimitives)template, nodeID, dataElementID, type, dataEdge, updateManager, dataEdgeProperties );
	}
	
	/**
	 * Change operation {@link UpdateDataEdge}.
	 * 
	 * Update the properties of the given data edge in the given process model instance.
	 * 
	 * @param session  The session for this operation.
	 * @param instance  The process model instance, which will be modified.
	 * @param nodeID  The ID of the node, of which a data edge will be changed.
	 * @param dataElementID  The ID of the data element, of which a data edge will be changed.
	 * @param type  The {@link ActivityConstants.AccessType}.
	 * @param dataEdge  The new data edge.
	 * @param dataEdgeProperties  The properties to be updated.
	 */
	public static void performOperation
	(
		SessionToken session, ChangeableInstance instance, int nodeID, int dataElementID, AccessType type, 
		DataEdge dataEdge, DataEdgeProperty... dataEdgeProperties 
	)
	{
		// A null update manager means no property-change events are fired.
		performOperation( session, instance, nodeID, dataElementID, type, dataEdge, null, dataEdgeProperties );
	}
	
	/**
	 * Change operation {@link UpdateDataEdge}.
	 * 
	 * Update the properties of the given data edge in the given process model instance.
	 * 
	 * @param session  The session for this operation.
	 * @param instance  The process model instance, which will be modified.
	 * @param nodeID  The ID of the node, of which a data edge will be changed.
	 * @param dataElementID  The ID of the data element, of which a data edge will be changed.
	 * @param type  The {@link ActivityConstants.AccessType}.
	 * @param dataEdge  The new data edge.
	 * @param updateManager  The update manager. May be {@code null}.
	 * @param dataEdgeProperties  The properties to be updated.
	 */
	public static void performOperation
	(
		SessionToken session, ChangeableInstance instance, int nodeID, int dataElementID, AccessType type, 
		DataEdge dataEdge, UpdateManager updateManager, DataEdgeProperty... dataEdgeProperties 
	)
	{
		// The cast is required: with a ChangeableInstance argument, overload resolution would pick
		// this same method again and recurse forever instead of reaching the ChangePrimitives
		// helper.
		performOperation( session, (ChangePrimitives)instance, nodeID, dataElementID, type, dataEdge, updateManager, dataEdgeProperties );
	}
	
	
	
	/**
	 * Helper method to centralize update operation.
	 * 
	 * @param session  The session for this operation.
	 * @param processGraph  The process graph, which will be modified.
	 * @param nodeID  The ID of the node, of which a data edge will be changed.
	 * @param dataElementID  The ID of the data element, of which a data edge will be changed.
	 * @param type  The {@link ActivityConstants.AccessType}.
	 * @param dataEdge  The new data edge.
	 * @param updateManager  The update manager. May be {@code null}.
	 * @param dataEdgeProperties  The properties to be updated.
	 */
	protected static void performOperation
	( 
		SessionToken session, ChangePrimitives processGraph, int nodeID, int dataElementID, AccessType type, DataEdge dataEdge,
		UpdateManager updateManager, DataEdgeProperty... dataEdgeProperties 
	)
	{		
		// Start node, end node, data elements and parameters are always read from the template,
		// also when an instance is changed.
		Template template;
		if ( processGraph instanceof ChangeableInstance )
			template = ( (ChangeableInstance)processGraph ).getTemplate();
		else
			template = (ChangeableTemplate)processGraph;
		
		logger.info( "calling change primitive updateDataEdge" );
		// The primitive is applied before the parameter sync and the events, so both see the
		// updated edge.
		processGraph.updateDataEdge( nodeID, dataElementID, type, dataEdge, dataEdgeProperties );
		
		// If the optional flag of a non-system data edge of the start or end node changed,
		// the corresponding process input or output parameter is updated.
		if( !type.equals( AccessType.SYSTEM_READ ) && !type.equals( AccessType.SYSTEM_WRITE ) )			
		{
			// System reads and writes never touch process parameters.
			boolean input = false;
			boolean output = false;
			
			// The else-if makes the two flags exclusive: a node ID matching the start node is
			// treated as input only.
			if( nodeID == template.getStartNode().getID() )
				input = true;
			else if( nodeID == template.getEndNode().getID() )
				output = true;
			
			boolean changed = false;
			for ( DataEdgeProperty property : dataEdgeProperties )
			{
				// Only a change to OPTIONAL affects process parameters. Other properties leave
				// them as they are.
				if ( property.equals( DataEdgeProperty.OPTIONAL ) )
				{
					changed = true;
					break;
				}
			}
			
			if( changed )
			{
				if ( input || output )
				{			
					// The parameter takes its optional flag from the passed-in edge, not from the
					// graph.
					updateProcessParameters( session, processGraph, input, output, 
							template.getDataElement( dataElementID ), dataEdge.isOptional(), updateManager );
				}
			}
		}		
		
		// Handle update events
		if ( updateManager != null )
		{
			// One edge event is fired per mapped property, then a single PROCESS event if any
			// property was given. An empty property array fires nothing. The edge is looked up on
			// the template, also for instances.
			DataEdgeProperties[] deProperties = ChangeOperationTools.getCorrespondingDataEdgeProperties( dataEdgeProperties );
			for ( DataEdgeProperties deProperty : deProperties )
				updateManager.firePropertyChange( template.getDataEdge( nodeID, dataElementID, type ), deProperty );
			if ( dataEdgeProperties.length > 0 )
				updateManager.firePropertyChange( template, ProcessProperties.PROCESS );
		}
	}
	
	
	/**
	 * Helper method to update the process parameters caused by modifying a process-input- or process-output-node
	 * 
	 * @param session  The session for this operation.
	 * @param processGraph  The template or instance, which will be modified.
	 * @param startNode  {@code true}, if the modification concerns the process start node.
	 * @param endNode  {@code true}, if the modification concerns the process end node.
	 * @param dataElement  The affected data element.
	 * @param isOptional  {@code true}, if the data element is optional.
	 * @param updateManager  The update manager. May be {@code null}.
	 */
	private static void updateProcessParameters( SessionToken session, ChangePrimitives processGraph, 
							boolean startNode, boolean endNode, DataElement dataElement, 
							boolean isOptional, UpdateManager updateManager )
	{
		boolean isInstance = false;
		Template template;
		if ( processGraph instanceof ChangeableInstance )
		{
			template = ( (ChangeableInstance)processGraph ).getTemplate();
			isInstance = true;
		}
		else
			template = (ChangeableTemplate)processGraph;
		
		// This stays null unless the start node is affected, and the null is passed through
		// unchanged below.
		Set<ProcessModelParameter> newProcessInputParameters = null;
		
		if ( startNode )
		{
			Set<ProcessModelParameter> processInputParameters = template.getParameters( AccessType.READ );
			newProcessInputParameters = new HashSet<ProcessModelParameter>();
			ProcessModelParameter oldParam = null;
			// Parameters are matched to the data element by name. The new set copies every
			// non-matching parameter and drops all matching ones. Precondition: a READ parameter
			// with that name exists; otherwise oldParam stays null and the next line throws
			// NullPointerException.
			for( ProcessModelParameter processInputParameter : processInputParameters )
			{
				// Find the changed parameter and save as {@code oldParam} to create the new param.
				if ( !processInputParameter.getName().equals( dataElement.getName() ) )
					newProcessInputParameters.add( processInputParameter );
				else 
					oldParam = processInputParameter;
			}
			// The new parameter keeps name, data type, UDT name and identifier ID. Only the
			// optional flag and the description change.
			String newName = oldParam.getName();
			ProcessConstants.AdeptDataType newType = oldParam.getDataType();
			String newUDTName = oldParam.getUDTName();
			UUID newIdentifierID = oldParam.getIdentifierID();
			
			ProcessModelFactory pmf;
			try
			{
				// The checked ServiceNotKnownException is rethrown unchecked because this method
				// declares no checked exceptions.
				pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory( MY_INSTANCE_NAME );
			}
			catch ( ServiceNotKnownException snke )
			{
				throw new RTServiceNotKnownException( snke );
			}
			// The description is always regenerated, e.g. "Process input parameter to supply data
			// element 'amount'" for a parameter named amount. Any earlier description is lost.
			String description = "Process input parameter to supply data element '";
			description += newName;
			description += "'";
			ProcessModelParameter newProcessInputParameter = 
				pmf.createProcessModelParameter(newName, description, 
						newType, newUDTName, newIdentifierID, 
						isOptional, false, false, null, null, null, null);
							
			newProcessInputParameters.add( newProcessInputParameter );
		}
		
		Set<ProcessModelParameter> newProcessOutputParameters = null;
		
		if ( endNode )
		{
			Set<ProcessModelParameter> processOutputParameters = template.getParameters( AccessType.WRITE );
			newProcessOutputParameters = new HashSet<ProcessModelParameter>();
			ProcessModelParameter oldParam = null;
			// Same name matching as for inputs. Precondition: a WRITE parameter with the data
			// element's name exists, or oldParam stays null and the next line after the loop
			// throws NullPointerException.
			for ( ProcessModelParameter processOutputParameter : processOutputParameters )
			{
				// Find the changed parameter and save as {@code oldParam} to create the new param.
				if ( !processOutputParameter.getName().equals( dataElement.getName() ) )
					newProcessOutputParameters.add( processOutputParameter );
				else 
					oldParam = processOutputParameter;
			}
			String newName = oldParam.getName();
			ProcessConstants.AdeptDataType newType = oldParam.getDataType();
			String newUDTName = oldParam.getUDTName();
			UUID newIdentifierID = oldParam.getIdentifierID();
			
			ProcessModelFactory pmf;
			try
			{
				pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory( MY_INSTANCE_NAME );
			}
			catch ( ServiceNotKnownException snke )
			{
				throw new RTServiceNotKnownException( snke );
			}
			// For example "Process output parameter to supply data element 'amount'". Any earlier
			// description is replaced.
			String description = "Process output parameter to supply data element '";
			description += newName;
			description += "'";
			ProcessModelParameter newProcessOutputParameter = 
				pmf.createProcessModelParameter(newName, description, 
						newType, newUDTName, newIdentifierID, 
						isOptional, false, false, null, null, null, null);
			newProcessOutputParameters.add( newProcessOutputParameter );
		}
		
		// Instances are updated through UpdateInstance and templates through UpdateTemplate. Only
		// the property for the affected side is passed, so a null set is not applied.
		if ( isInstance )
		{
			if ( startNode )
			{					
				if ( endNode )
				{
					UpdateInstance.performOperation( (ChangeableInstance)processGraph, null, null, newProcessInputParameters, newProcessOutputParameters, updateManager,
							InstanceProperty.INPUT_PARAMETER, InstanceProperty.OUTPUT_PARAMETER );	
				}
				else
					UpdateInstance.performOperation( (ChangeableInstance)processGraph, null, null, newProcessInputParameters, null, updateManager,
								InstanceProperty.INPUT_PARAMETER);
			}
			else
			{
				// This branch relies on endNode being true; the only caller invokes this method
				// when input or output is set.
				UpdateInstance.performOperation( (ChangeableInstance)processGraph, null, null, null, newProcessOutputParameters, updateManager,
							InstanceProperty.OUTPUT_PARAMETER);				
			}
		}
		else
		{
			if ( startNode )
			{					
				if ( endNode )
				{
					UpdateTemplate.performOperation( (ChangeableTemplate)template, null, null, null, newProcessInputParameters, newProcessOutputParameters, updateManager,
							TemplateProperty.INPUT_PARAMETER, TemplateProperty.OUTPUT_PARAMETER );	
				}
				else
					UpdateTemplate.performOperation( (ChangeableTemplate)template, null, null, null, newProcessInputParameters, null, updateManager,
								TemplateProperty.INPUT_PARAMETER);
			}
			else
			{
				// This branch relies on endNode being true; the only caller invokes this method
				// when input or output is set.
				UpdateTemplate.performOperation( (ChangeableTemplate)template, null, null, null, null, newProcessOutputParameters, updateManager,
							TemplateProperty.OUTPUT_PARAMETER);				
			}
		}	
	}
	
	
	// *********************************** Private methods ***********************************//
	
	private static boolean enoughParameter( int nodeID, int dataElemID, AccessType type, Template template, CheckReport checkReport )
	{
		// Check, if the template contains the given nodeID
		if ( template.getNode( nodeID ) == null )
		{
			// The entries carry no affected identifiers, because the missing element cannot be
			// turned into one.
			if ( checkReport != null )
			{
				LocalisedCheckReport.addLocalisedReportEntry( 
						checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
						"ChangeOp.TemplNotContainNode", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc( nodeID ) );				
			}
			return false;
		}
		
		// Check, if the template contains the given data element ID
		if ( template.getDataElement( dataElemID ) == null )
		{
			if ( checkReport != null )
			{
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
						"ChangeOp.TemplNotContainDataElem", GlobalMessagesLoader.getProvider(), NonLocalisedString.nonLoc( dataElemID ) );
			}
			return false;
		}
		
		// Check, if the template contains the data edge between nodeID, data elemID and AccessType type
		if ( template.getDataEdge( nodeID, dataElemID, type ) == null )
		{
			if ( checkReport != null )
			{
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
						"ChangeOp.EdgeTemplNotContainEdge", GlobalMessagesLoader.getProvider() );
			}
			return false;
		}
		
		// Reached only when node, data element and edge all exist. Checks stop at the first
		// missing item, so this method adds at most one entry.
		return true;
	}
}
