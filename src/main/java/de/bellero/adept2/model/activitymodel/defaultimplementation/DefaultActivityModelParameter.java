package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;

import java.util.Map;
import java.util.UUID;

/**
 * Parameter that can inherit values from a parent parameter. With a parent, data type, UDT name,
 * identifier, virtual and failure always come from the parent. Description, developer description,
 * optional and default value come from the parent only while they are marked as inherited. The
 * configuration and its description merge parent and own values each time they are read.
 */
public class DefaultActivityModelParameter
extends AbstractActivityModelParameter
implements ActivityModelParameter
{
	private static final long serialVersionUID = 6611987807168670979L;

	/**
	 * The activity model parameter this parameter is inherited from.
	 */
	protected ActivityModelParameter parent;
	
	/**
	 * Stores the configuration ID for inherited configurations, see
	 * setConfiguration() for more information.
	 */
	protected String originID;
	
	/**
	 * Both are stored wrapped with a null parent, so they hold only this parameter's own values.
	 * The parent part is added on read.
	 */
	protected InheritedConfigurationDescription configurationDescription;
	protected InheritedActivityConfiguration configuration;
	
	/**
	 * Constructor for an instance of the {@link DefaultActivityModelParameter}
	 * class.
	 */
	public DefaultActivityModelParameter( String name, String description, String developerDescription, ProcessConstants.AdeptDataType dataType,
			String udtName, UUID identifierID, Boolean isOptional, Boolean isVirtual, Boolean isFailure, String defaultValue,
			InheritedConfigurationDescription configurationDescription, InheritedActivityConfiguration configuration,
			PluginDataContainer pluginData, Map<String, String> userAttributes )
	{
		// note that there is no parent
		this( null, name, description, developerDescription, dataType, udtName, identifierID, isOptional, isVirtual, isFailure,
			defaultValue, configurationDescription, configuration, pluginData, userAttributes );
	}
	
	/**
	 * Constructor for an instance of the {@link DefaultActivityModelParameter}
	 * class.
	 */
	public DefaultActivityModelParameter( ActivityModelParameter parent, String name, String description,
			String developerDescription, ProcessConstants.AdeptDataType dataType, String udtName, UUID identifierID, Boolean isOptional,
			Boolean isVirtual, Boolean isFailure, String defaultValue,
			InheritedConfigurationDescription configurationDescription, InheritedActivityConfiguration configuration,
			PluginDataContainer pluginData, Map<String, String> userAttributes )
	{
		super( name, description, developerDescription, dataType, udtName, identifierID, isOptional, isVirtual, isFailure,
			defaultValue, pluginData, userAttributes );
		
		this.parent = parent;
		
		this.setConfigurationDescription( configurationDescription );
		// originID is still null on this path, so the stored configuration carries no origin ID.
		this.setConfiguration( configuration );
	}
	
	/**
	 * Copy-like constructor: this constructor takes a {@link ActivityModelParameter}
	 * object and tries to copy the "own" values from it (values which are not
	 * inherited) to the new instance.
	 * <br><br>
	 * The values which are inherited from the {@code parent} object will be
	 * removed from (or will never be added to) the new instance.
	 * 
	 * @param parent
	 *     The parent object (the parameter in the parent activity model). May
	 *     be {@code null} if {@code template} is given, in which case all
	 *     values are taken from the template.
	 * 
	 * @param template
	 *     The template object ({@code parent} is the parent of the template).
	 *     {@code template} provides the values which not inherited from the
	 *     parent object. Can be {@code null}, in which case the parent will be
	 *     used as template.
	 */
	public DefaultActivityModelParameter( ActivityModelParameter parent, ActivityModelParameter template )
	{
		// With fakeParent false and no parent, data type, identifier, virtual and failure are
		// copied from the template.
		this( parent, template, false );
	}
	
	/**
	 * Copy-like constructor: this constructor takes a {@link ActivityModelParameter}
	 * object and tries to copy the "own" values from it (values which are not
	 * inherited) to the new instance.
	 * <br><br>
	 * The values which are inherited from the {@code parent} object will be
	 * removed from (or will never be added to) the new instance.
	 * 
	 * @param parent
	 *     The parent object (the parameter in the parent activity model). May
	 *     be {@code null} if {@code template} is given.
	 * 
	 * @param template
	 *     The template object ({@code parent} is the parent of the template).
	 *     {@code template} provides the values which not inherited from the
	 *     parent object. Can be {@code null}, in which case the parent will be
	 *     used as template.
	 * 
	 * @param fakeParent
	 *     If {@code true}, data type, identifier, virtual and failure are not
	 *     copied from the template, even if there is no parent.
	 */
	protected DefaultActivityModelParameter( ActivityModelParameter parent, ActivityModelParameter template,
			boolean fakeParent )
	{
		super( template, (template != null) ? template.getUserAttributes() : null );
		
		// The parent must be set before the setters below run. setDataType, setIdentifierID,
		// setVirtual and setFailure check it and throw IllegalStateException when a parent exists.
		this.parent = parent;
		
		if( template != null )
		{
			this.setName( template.getName() );
		}
		else
		{
			// If template is null, parent must not be null, otherwise this throws
			// NullPointerException.
			this.setName( parent.getName() );
		}
		
		if( template != null && !template.isDescriptionInherited() )
		{
			this.setDescription( template.getDescription() );
		}
		else
		{
			this.removeOwnDescription();
		}
		
		if( template != null && !template.isDeveloperDescriptionInherited() )
		{
			this.setDeveloperDescription( template.getDeveloperDescription() );
		}
		else
		{
			this.removeOwnDeveloperDescription();
		}
		
		// When there is no parent and fakeParent is false, template must not be null. With a
		// parent, only the removeOwn branch is possible, because the setters would throw.
		if( !this.hasParent() && !fakeParent )
		{
			this.setDataType( template.getDataType(), template.getUDTName() );
			
			this.setIdentifierID( template.getIdentifierID() );
			
			this.setVirtual( template.isVirtual() );
			
			this.setFailure( template.isFailure() );
		}
		else
		{
			this.removeOwnDataType();
			
			this.removeOwnIdentifierID();
			
			this.removeOwnVirtual();
			
			this.removeOwnFailure();
		}
		
		if( template != null && !template.isOptionalInherited() )
		{
			this.setOptional( template.isOptional() );
		}
		else
		{
			this.removeOwnOptional();
		}
		
		if( template != null && !template.isDefaultValueInherited() )
		{
			this.setDefaultValue( template.getDefaultValue() );
		}
		else
		{
			this.removeOwnDefaultValue();
		}
		
		// setConfiguration reads this.originID, which is still null here. The four-argument
		// constructor assigns it only after this call.
		this.setConfigurationDescription( (template != null) ? template.getConfigurationDescription() : null );
		
		this.setConfiguration( (template != null) ? template.getConfiguration() : null );
	}
	
	/**
	 * Copy-like constructor: this constructor takes a {@link ActivityModelParameter}
	 * object and tries to copy the "own" values from it (values which are not
	 * inherited) to the new instance.
	 * <br><br>
	 * The values which are inherited from the {@code parent} object will be
	 * removed from (or will never be added to) the new instance, except from
	 * configuration values.
	 * 
	 * @param parent
	 *     The parent object (the parameter in the parent activity model). May
	 *     be {@code null} if {@code template} is given.
	 * 
	 * @param originID
	 *     The ID of the configuration containing the configuration values of the parent
	 * 
	 * @param template
	 *     The template object ({@code parent} is the parent of the template).
	 *     {@code template} provides the values which not inherited from the
	 *     parent object. Can be {@code null}, in which case the parent will be
	 *     used as template.
	 * 
	 * @param isChild
	 *     This is just a flag to check if the passed parent ist the parent or child of the template.
	 */
	public DefaultActivityModelParameter( ActivityModelParameter parent, String originID, ActivityModelParameter template, boolean isChild )
	{
		// isChild is passed on as fakeParent. When it is true, data type, identifier, virtual and
		// failure are left unset even without a parent.
		this( parent, template, isChild );
		
		// This is assigned after the configuration was stored, so the configuration is stored
		// again with the origin ID.
		this.originID = originID;
		this.setConfiguration( (template != null) ? template.getConfiguration() : null );
	}
	
	/**
	 * @return
	 *     {@code true} if this object inherits some values from {@code parent}
	 *     and {@code false} otherwise.
	 */
	private boolean hasParent()
	{
		if( this.parent != null )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public String getDescription()
	{
		// The inherited flag counts only when a parent exists. Without one, the own value is
		// returned even if the flag is set.
		if( this.hasParent() && this.isDescriptionInherited() )
		{
			return this.parent.getDescription();
		}
		else
		{
			return super.getDescription();
		}
	}
	
	@Override
	public void setDescription( String description )
	{
		super.setDescription( description );
	}
	
	@Override
	public String getDeveloperDescription()
	{
		if( this.hasParent() && this.isDeveloperDescriptionInherited() )
		{
			return this.parent.getDeveloperDescription();
		}
		else
		{
			// Reads the field directly instead of going through the super getter.
			return this.developerDescription;
		}
	}
	
	@Override
	public void setDeveloperDescription( String developerDescription )
	{
		// Null is rejected here, while setDescription leaves that to the super implementation.
		ArgChecks.notNull( developerDescription, "developerDescription" );
		
		this.developerDescription = developerDescription;
	}
	
	@Override
	public ProcessConstants.AdeptDataType getDataType()
	{
		if( this.hasParent() )
		{
			return this.parent.getDataType();
		}
		else
		{
			return super.getDataType();
		}
	}
	
	@Override
	public String getUDTName()
	{
		if( this.hasParent() )
		{
			return this.parent.getUDTName();
		}
		else
		{
			return super.getUDTName();
		}
	}
	
	@Override
	public void setDataType( ProcessConstants.AdeptDataType dataType, String udtName )
	{
		// This is allowed with a parent only while the parent's data type is null. Even then,
		// getDataType keeps returning the parent's type as long as the parent exists.
		if( this.hasParent() && this.parent.getDataType() != null )
		{
			throw new IllegalStateException( "data type is already set in parent!" );
		}
		
		super.setDataType( dataType, udtName );
	}
	
	@Override
	public UUID getIdentifierID()
	{
		if( this.hasParent() )
		{
			return this.parent.getIdentifierID();
		}
		else
		{
			return super.getIdentifierID();
		}
	}
	
	@Override
	public void setIdentifierID( UUID identifierID )
	{
		// Identifier, virtual and failure are fixed by the parent, so setting them always throws
		// when a parent exists.
		if( this.hasParent() )
		{
			throw new IllegalStateException( "already set in parent" );
		}
		
		super.setIdentifierID( identifierID );
	}
	
	@Override
	public boolean isOptional()
	{
		if( this.hasParent() && this.isOptionalInherited() )
		{
			return this.parent.isOptional();
		}
		else
		{
			return super.isOptional();
		}
	}
	
	@Override
	public boolean isVirtual()
	{
		if( this.hasParent() )
		{
			return this.parent.isVirtual();
		}
		else
		{
			return super.isVirtual();
		}
	}
	
	@Override
	public void setVirtual( boolean isVirtual )
	{
		if( this.hasParent() )
		{
			throw new IllegalStateException( "already set in parent" );
		}
		
		super.setVirtual( isVirtual );
	}
	
	@Override
	public boolean isFailure()
	{
		if( this.hasParent() )
		{
			return this.parent.isFailure();
		}
		else
		{
			return super.isFailure();
		}
	}
	
	@Override
	public void setFailure( boolean isFailure )
	{
		if( this.hasParent() )
		{
			throw new IllegalStateException( "already set in parent" );
		}
		
		super.setFailure( isFailure );
	}
	
	@Override
	public String getDefaultValue()
	{
		if( this.hasParent() && this.isDefaultValueInherited() )
		{
			return this.parent.getDefaultValue();
		}
		else
		{
			return super.getDefaultValue();
		}
	}
	
	@Override
	public InheritedConfigurationDescription getConfigurationDescription()
	{
		InheritedConfigurationDescription parentDesc = null;
		if( this.hasParent() )
		{
			parentDesc = this.parent.getConfigurationDescription();
		}
		
		// A new merged object is built on every call. The parent part is null when there is no
		// parent.
		return new DefaultInheritedConfigurationDescription( parentDesc, this.configurationDescription );
	}
	
	@Override
	public void setConfigurationDescription( InheritedConfigurationDescription description )
	{
		this.configurationDescription = new DefaultInheritedConfigurationDescription( null, description );
	}
	
	@Override
	public InheritedActivityConfiguration getConfiguration()
	{
		InheritedActivityConfiguration parentConf = null;
		
		if( this.hasParent() )
		{
			parentConf = this.parent.getConfiguration();
		}
		
		// The merged view is built with a null origin ID. The origin ID is carried only by the
		// stored own configuration.
		return new DefaultInheritedActivityConfiguration( parentConf, null, this.configuration );
	}
	
	@Override
	public void setConfiguration( InheritedActivityConfiguration config )
	{
		// Uses originID as it is at the moment of the call.
		this.configuration = new DefaultInheritedActivityConfiguration( null, originID, config );
	}
	
}
