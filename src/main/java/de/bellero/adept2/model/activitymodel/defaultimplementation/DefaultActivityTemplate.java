/*
 * Holds the template-only data of an activity on top of the buildtime activity base: developer
 * description, state, licence information, configuration description, parameter templates keyed by
 * template name, identifiers keyed by their ID, and a staff assignment rule. The constructor
 * rejects nulls and duplicate keys before anything can be read. The getters for the maps and the
 * configuration description each return a new object, so changing the result does not change the
 * stored state. subEquals and subHashCode extend the base class comparison and hash with exactly
 * these fields.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.defaultimplementation.DefaultBuildtimeActivity;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfigurationDescription;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Default implementation of {@link ActivityTemplate}. See the interface for
 * documentation.
 * 
 */
public class DefaultActivityTemplate
extends DefaultBuildtimeActivity<ATParameter>
implements ActivityTemplate
{
	private static final long serialVersionUID = 6755241945592465434L;
	
	// --------------------------------------------------------------------------
	//
	// Variables & constants
	//
	// --------------------------------------------------------------------------
	
	protected String developerDescription;
	protected State state;
	protected String licenceInformation;
	protected ConfigurationDescription configurationDescription;
	
	protected HashMap<String, ATParameterTemplate> parameterTemplates;
	protected HashMap<UUID, Identifier> identifiers;
	protected String staffAssignmentRule;
	
	// --------------------------------------------------------------------------
	//
	// Constructor
	//
	// --------------------------------------------------------------------------
	
	public DefaultActivityTemplate( UUID id, String executableComponentName, String operationName,
			String configurationSetName, String name, String description, String developerDescription, State state,
			String implementationClass, Map<ActivityConstants.ActivityModelEntityType, List<String>> separatedClassPaths,
			ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID,
			ExecutionControlProperties executionControlProperties, boolean supportsViewOnly,
			boolean supportsTestExecution, UUID iconID,
			Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> attributeOrigins,
			String licenceInformation, ConfigurationDescription configurationDescription,
			ActivityConfiguration configuration, ActivityConfiguration testConfiguration,
			ParameterChangePolicy parameterChangePolicy, Collection<ATParameter> inputParameters,
			Collection<ATParameter> outputParameters, Collection<ATParameterTemplate> parameterTemplates,
			String staffAssignmentRule, Collection<Identifier> identifiers, PluginDataContainer pluginData,
			Map<String, String> userAttributes )
	{
		super( id, executableComponentName, operationName, configurationSetName, name, description, implementationClass,
			separatedClassPaths, classLoaderUsage, systemComponentSignature, guiContextID,
			executionControlProperties, supportsViewOnly, supportsTestExecution, iconID, attributeOrigins,
			configuration, testConfiguration, parameterChangePolicy, inputParameters, outputParameters, pluginData,
			userAttributes );
		
		ArgChecks.notNull( developerDescription, "developerDescription" );
		this.developerDescription = developerDescription;
		
		ArgChecks.notNull( state, "state" );
		this.state = state;
		
		ArgChecks.notNull( licenceInformation, "licenceInformation" );
		this.licenceInformation = licenceInformation;

		// The stored description is a new DefaultConfigurationDescription built from the argument,
		// and getConfigurationDescription wraps it again, so the caller's object and the stored
		// one stay separate.
		this.configurationDescription = new DefaultConfigurationDescription( configurationDescription );

		// A null collection gives an empty template map rather than a null field, so later calls
		// to getParameterTemplates, subEquals and subHashCode never see null here.
		if( parameterTemplates != null )
		{
			// no null elements allowed
			ArgChecks.noNulls( parameterTemplates, "parameterTemplates" );

			// initialize the parameter template map
			this.parameterTemplates = new HashMap<String, ATParameterTemplate>( parameterTemplates.size() );

			// no duplicate names allowed
			for( ATParameterTemplate tpl : parameterTemplates )
			{
				// Duplicates are detected by template name. For templates named "a", "b", "a", the
				// first two are stored and the third throws with "a" in the message.
				if( this.parameterTemplates.containsKey( tpl.getTemplateName() ) )
				{
					String msg = "Parameter templates with duplicate names not allowed: %s";
					msg = String.format( msg, tpl.getTemplateName() );
					throw new IllegalArgumentException( msg );
				}

				this.parameterTemplates.put( tpl.getTemplateName(), tpl );
			}
		}
		else
		{
			this.parameterTemplates = new HashMap<String, ATParameterTemplate>();
		}

		ArgChecks.notNull( staffAssignmentRule, "staffAssignmentRule" );
		this.staffAssignmentRule = staffAssignmentRule;

		// Unlike parameterTemplates, there is no empty default for identifiers, and
		// identifiers.size() is called directly on the argument.
		ArgChecks.noNulls(  identifiers,"identifiers" );

		// no duplicate identifier IDs allowed
		this.identifiers = new HashMap<>( identifiers.size() );
		for( Identifier identifier : identifiers )
		{
			// HashMap.put returns the value previously stored under the key. Because noNulls has
			// already rejected null elements, a non-null result can only mean that this ID was
			// seen before.
			Identifier old = this.identifiers.put( identifier.getID(), identifier );
			if( old != null )
			{
				String msg = "the collection of identifiers contains duplicates!";
				throw new IllegalArgumentException( msg );
			}
		}
	}
	
	// --------------------------------------------------------------------------
	//
	// Methods of the 'ActivityTemplate'-interface
	//
	// --------------------------------------------------------------------------
	
	@Override
	public String getDeveloperDescription()
	{
		return this.developerDescription;
	}
	
	@Override
	public State getState()
	{
		return this.state;
	}
	
	@Override
	public String getLicenceInformation()
	{
		return this.licenceInformation;
	}
	
	@Override
	public ConfigurationDescription getConfigurationDescription()
	{
		return new DefaultConfigurationDescription( this.configurationDescription );
	}
	
	@Override
	public Map<String, ATParameterTemplate> getParameterTemplates()
	{
		// This is a new map holding the same template objects, so adding or removing entries in it
		// leaves this template unchanged.
		return new HashMap<String, ATParameterTemplate>( this.parameterTemplates );
	}
	
	@Override
	public String getStaffAssignmentRule()
	{
		return this.staffAssignmentRule;
	}
	
	@Override
	public Map<UUID, Identifier> getIdentifiers()
	{
		// A new map is returned for the same reason as in getParameterTemplates; the Identifier
		// objects themselves are shared.
		return new HashMap<UUID, Identifier>( this.identifiers );
	}

	@Override
	public boolean subEquals( Object obj )
	{
		// The cast below is reached only after the superclass comparison returned true for obj.
		boolean ret = super.subEquals( obj );
		if( ret == false )
			return ret;

		DefaultActivityTemplate other = (DefaultActivityTemplate) obj;

		ret &= Objects.equals( this.developerDescription, other.developerDescription );
		// State is compared with ==, so two states match only when they are the same reference.
		ret &= this.state == other.state;
		ret &= Objects.equals( this.licenceInformation, other.licenceInformation );
		// The early returns stop the comparison at the first mismatch, before the configuration
		// description and the two maps are compared.
		if( ret == false )
			return ret;

		ret &= Objects.equals( this.configurationDescription, other.configurationDescription );
		if( ret == false )
			return ret;

		ret &= Objects.equals( this.parameterTemplates, other.parameterTemplates );
		ret &= Objects.equals( this.identifiers, other.identifiers );
		ret &= Objects.equals( this.staffAssignmentRule, other.staffAssignmentRule );

		return ret;
	}

	@Override
	public int subHashCode()
	{
		// The hash is seeded with the runtime class and then fed the same fields that subEquals
		// compares. Any field added to or removed from one of the two methods must also change in
		// the other, or equal objects could hash differently.
		HashCalc hash = new HashCalc( this.getClass() );

		hash.feed( super.subHashCode() );

		hash.feed( this.developerDescription );
		hash.feed( this.state );
		hash.feed( this.licenceInformation );
		hash.feed( this.configurationDescription );
		hash.feed( this.parameterTemplates );
		hash.feed( this.identifiers );
		hash.feed( this.staffAssignmentRule );

		return hash.hashCode();
	}

}
