package de.bellero.adept2.core.worklistmanager.escalationmeasures;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.model.common.plugindata.InstantiateProcessMeasureData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.apache.commons.configuration2.Configuration;

/**
 * This {@link EscalationHandling} implementation instantiates a
 * ProcessInstance when the deadline occurs. The data of the escalated worklist
 * item is passed to the new instance as input parameters.
 * <p>
 * The instantiated process must be valid, the input paramters checked by
 * {@link #isValidEscalationProcess(TemplateReference, ProcessModelFactory)}.
 * 
 */
public class InstantiateProcessMeasure extends AbstractEscalationHandling {
    
    /**
     * Classpath resource, relative to this class's package, holding the reference parameter set
     * that escalation templates must match.
     */
    private static final String ESCALATION_API_TEMPLATE = "EscalationTemplateProcess.template";
    
    private static final String PROC_PARAM_NAME_TITLE                       = "Title";
    private static final String PROC_PARAM_NAME_DUE_DATE                    = "DueDate";
    private static final String PROC_PARAM_NAME_PRIORITY                    = "Priority";
    private static final String PROC_PARAM_NAME_STAFF_ASSIGNMENT_RULE       = "StaffAssignmentRule";
    private static final String PROC_PARAM_NAME_ASSIGNED_AGENT_ID           = "AssignedAgentID";
    private static final String PROC_PARAM_NAME_ASSIGNED_ORG_POSITION_ID    = "AssignedOrgPositionID";
    private static final String PROC_PARAM_NAME_ASSIGNMENT_DATE             = "AssignmentDate";
    private static final String PROC_PARAM_NAME_INSTANCE_ID                 = "InstanceID";
    private static final String PROC_PARAM_NAME_NODE_ID                     = "NodeID";
    private static final String PROC_PARAM_NAME_NODE_ITERATION              = "NodeIteration";
    private static final String PROC_PARAM_NAME_EXECUTION_MANAGER_URI       = "ExecutionManagerURI";
    
    /**
     * Loaded lazily by isValidEscalationProcess and then shared by all instances. It stays null
     * while loading fails, so the next call tries again.
     */
    private static Template apiTemplate;
    
	/**
	 * Creates the escalation measure.
	 *
	 * @param config configuration
	 * @param wlm the worklist manager
	 * @throws SecurityTokenIntegrityException if session cannot be initialized
	 */
	public InstantiateProcessMeasure(Configuration config, AbstractWorklistManager wlm) throws SecurityTokenIntegrityException {
		super(config, wlm, "InstantiateProcessMeasure");
	}
	
	public InstantiateProcessMeasure(Configuration config, AbstractWorklistManager wlm, Registry r) throws SecurityTokenIntegrityException {
		this(config, wlm);
	}

	

	/**
	 * Starts a process instance of the template defined in the
	 * {@link InstantiateProcessMeasureData} of the item. The data of the item
	 * and its {@link ADEPT2EBPReference} are set as input parameters of the new
	 * instance. Only ADEPT2 and LWP activity references are supported, for all
	 * others a warning is logged.
	 */
	@Override
	@SneakyThrows
	public void deadlineReached( WorklistItem item,
								 String staffAssignmentRule,
								 long deadline,
								 EscalationMeasures measures,
								 SessionToken wmSession,
								 PolicyResolution orgModel ) {

		// load parameters
		InstantiateProcessMeasureData data = ModelViewer.createView( item.getPluginData( this.id ).getPluginData(),
																	 InstantiateProcessMeasureData.class );

		// @SneakyThrows lets checked exceptions that are not caught below, such as those from
		// creating the data container, leave this method undeclared.
		UUID templateID = data.getTemplateID();

		// if the activity is no ADEPT2- or LWP-Activity, the measure does
		// nothing
		// -> log warning
		String refType = item.getActivityReference().getActivityReferenceType();
		// Only these two reference types are handled. The cast below relies on both being
		// ADEPT2EBPReference; any other type is only logged in the else branch.
		if( "de.bellero.ADEPT2ActivityReference".equals( refType ) ||
			"de.bellero.LWPActivityReference".equals( refType ) ) {
			
			// retrieve activity reference for setting the escalation parameters
			ADEPT2EBPReference activity = (ADEPT2EBPReference) item.getActivityReference();

			SessionToken session = this.createSessionToken();

			// retrieve instance control
			InstanceControl instCtrl;
			try {
				URI[] emURIs = activity.getExecutionManagerURIs();
				// The execution manager is located through the URIs of the escalated activity, so
				// the new instance is started by the same manager that runs that activity.
				instCtrl = this.getExecutionMananger( session, emURIs ).getInstanceControl();
			} catch( ServiceNotKnownException snke ) {
				String msg = "Could not retrieve execution manager for creating a data container to create a new instance of template '%s'.";
				throw new InternalServiceException( String.format( msg, templateID ), snke );
			}

			// create data container for instance creation
			try (IoTools.Quiet< InstanceDataContainer > idc_ = IoTools.quiet( this.logger,
																			  instCtrl.createInstanceDataContainer( session, templateID ) ) ) {
				// The container is closed when this try block ends, including on the early returns
				// below.
				InstanceDataContainer idc = idc_.getWrapped();

				// set the escalation parameters for instantiation
				try {
					// Every name set here must be an input of the template. A missing name or
					// wrong type aborts the measure with a log entry and no instance is started.
					idc.setString( PROC_PARAM_NAME_TITLE, item.getTitle() );
					idc.setInteger( PROC_PARAM_NAME_DUE_DATE, item.getDueDate() );
					idc.setInteger( PROC_PARAM_NAME_PRIORITY, item.getPriority() );
					idc.setString( PROC_PARAM_NAME_STAFF_ASSIGNMENT_RULE, staffAssignmentRule );
					
					// Without an assigned agent, the three assignment parameters are not set at
					// all.
					if( item.getAssignedAgent() != null ) {
						idc.setInteger( PROC_PARAM_NAME_ASSIGNED_AGENT_ID, item.getAssignedAgent().getAgentID() );
						idc.setInteger( PROC_PARAM_NAME_ASSIGNED_ORG_POSITION_ID, item.getAssignedAgent().getOrgPositionID() );
						idc.setInteger( PROC_PARAM_NAME_ASSIGNMENT_DATE, item.getAssignmentDate() );
					}
					
					idc.setString( PROC_PARAM_NAME_INSTANCE_ID, activity.getInstanceID().toString() );
					idc.setInteger( PROC_PARAM_NAME_NODE_ID, activity.getNodeID() );
					idc.setInteger( PROC_PARAM_NAME_NODE_ITERATION, activity.getNodeIteration() );
					// Only the first execution manager URI is passed on, so the array must not be
					// empty.
					idc.setURI( PROC_PARAM_NAME_EXECUTION_MANAGER_URI, activity.getExecutionManagerURIs()[0] );
				} catch( InvalidDataTypeException | NoSuchParameterException ex ) {
					String msg = String.format( "The template with ID '%s' has an invalid API, cannot use it as escalation measure.",
												data.getTemplateID() );
					this.logger.log( Level.SEVERE, msg, ex );
					return;
				}

				// create execution context
				Registry r = this.worklistManager.getRegistry();
				// A fresh session token is created for the execution context instead of reusing
				// the earlier one.
				session = this.createSessionToken();
				ExecutionContext ec;
				try {
					ExecutionFactory execFact = r.getModelFactory( "ExecutionFactory", ExecutionFactory.class );

					// The context runs as the agent of the new session token and carries the
					// filled data container as instance input.
					ec = execFact.getExecutionContext( this.sessionFactory.checkAndGetAgent( session ), idc, null, null, null );
				} catch( ServiceNotKnownException snke ) {
					String msg = "Could not retrieve execution factory for creating the execution context for starting an instance of template '%s'.";
					throw new InternalServiceException( String.format( msg, templateID ), snke );
				} catch( SecurityTokenIntegrityException stie ) {
					String msg = "Failed to verify the security token providing the agent to start an instance. The user is not authenticated properly at the corresponding security manager.";
					throw new ServiceAccessControlException( msg, stie );
				}

				// start the process
				session = this.createSessionToken();
				try {
					try {
						// If startInstance raises an undeclared checked exception wrapped in
						// UndeclaredThrowableException, the combined create-and-start call is
						// tried. Exceptions from that second call are handled by the outer catch
						// clauses.
						instCtrl.startInstance( session, templateID, ec, null, null );
					} catch( UndeclaredThrowableException ex ) {
						// fall back to creating and starting the instance in one call
						instCtrl.createAndStartInstance( session, templateID, ec, null, null );
					}
				} catch( InvalidTemplateStateException ex ) {
					// Template state or input errors are only logged. The deadline is still
					// treated as handled and no retry happens here.
					String msg = "The process template to be instantiated for escalation has an invalid status.";
					this.logger.log( Level.SEVERE, msg, ex );
					return;
				} catch( InvalidDataContainerException ex ) {
					String msg = "The process to be instantiated does not have the right input parameters.";
					this.logger.log( Level.SEVERE, msg, ex );
					return;
				}
			}
		} else {
			String msg = new StringBuilder( "Unknown/unsupported activity reference type encountered: " ).append( refType ).toString();
			this.logger.warning( msg );
		}
	}

	/**
	 * Check whether a specific process template is a valid InstantiateProcess
	 * Measure. The template must include the needed parameters to get caller
	 * activity reference data from the parameters.
	 *
	 * @param templateRef the template reference to check
	 * @param pmf a ProcessModelFactory to load EscalationTemplateProcess
	 * @return true if template has needed parameters
	 */
	@SneakyThrows
	public static boolean isValidEscalationProcess(TemplateReference templateRef, ProcessModelFactory pmf) {
		// load API Template
		if( apiTemplate == null ) {
			// First call, or a call after a failed load: parse the API template. Parse and IO
			// errors are printed and leave apiTemplate null.
			ProcessModelXMLImport xmlImport = new ProcessModelXMLImport( pmf );
			try( InputStream templStream = InstantiateProcessMeasure.class.getResourceAsStream( ESCALATION_API_TEMPLATE ) ) {
				apiTemplate = xmlImport.getTemplateFromStream( templStream );
			} catch( VersionException ex ) {
				ex.printStackTrace();
			} catch( XMLFormatException ex ) {
				ex.printStackTrace();
			} catch( IOException ex ) {
				ex.printStackTrace();
			}
		}

		// apiTemplate is null, if template is invalid
		if( apiTemplate == null )
			return false;

		// Input parameters of the candidate, keyed by name. With duplicate names, the last one
		// wins.
		Map< String, ProcessModelParameter > params = new HashMap< String, ProcessModelParameter >();
		for( ProcessModelParameter param : templateRef.getInputParameters() ) {
			params.put( param.getName(), param );
		}
		// Every READ parameter of the API template must exist in the candidate with the same data
		// type and optionality. For user-defined types the UDT name must match as well.
		for( ProcessModelParameter param : apiTemplate.getParameters( ActivityConstants.AccessType.READ ) ) {
			if( !params.containsKey( param.getName() ) )
				return false;

			ProcessModelParameter param2 = params.get( param.getName() );

			// parameter attributes must be equal
			if( !param.getName().equals( param2.getName() ) ||
				param.getDataType() != param2.getDataType() ||
				param.isOptional() != param2.isOptional() ||
				( param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED && !param.getUDTName().equals( param2.getUDTName() ) ) ) {
				return false;
			}

			// Matched parameters are removed, so anything left afterwards is an extra input.
			params.remove( param.getName() );
		}

		// check that template has no additional parameters
		if( !( params.size() == 0 ) )
			return false;

		return true;

	}

}
