/*
 * Holds one operation of an activity model as a mutable object: its identity, descriptions,
 * parameters grouped first by access type and then by name, activity type and application
 * configuration, test settings, and the plugin data and user attributes managed by the inherited
 * SerialisablePluginDataContainer. The package-private constructors mean only code in this package
 * creates instances. The full constructor replaces every null argument except id and
 * componentVersionID with the same default the field initializer uses. Most setters reject null
 * through checkForIllegalNullArgument, which throws NullArgumentException. Several getters return
 * read-only views, so changes must go through the matching set, add and remove methods.
 */
package de.bellero.adept2.model.activitymodelbak.defaultimplementation;

import de.bellero.adept2.model.activitymodelbak.OldActivityModelParameter;
import de.bellero.adept2.model.activitymodelbak.OldApplicationConfigurationDescription;
import de.bellero.adept2.model.activitymodelbak.OldOperation;
import de.bellero.adept2.model.activitymodelbak.OldParameterChangePolicy;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.TestMode;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.UUIDTools;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

public class DefaultOperation extends SerialisablePluginDataContainer implements OldOperation
{
	private static final long									serialVersionUID						= 8549789363774720266L;

	/**
	 * Starts as a fresh random UUID; the full constructor overwrites it with its argument as
	 * given, including null.
	 */
	protected UUID												id										= UUIDTools.createRandomUUID();

	protected String											name									= "";

	protected String											description								= "";

	protected String											developerDescription					= "";

	protected UUID												componentVersionID						= UUIDTools.createRandomUUID();

	protected OldParameterChangePolicy							parameterChangePolicy					= OldParameterChangePolicy.GENERIC;

	protected boolean											abstractOperation						= false;

	/**
	 * Two-level map from access type to parameter name to parameter. setParameter creates each
	 * inner map on first use and keys entries by parameter.getName(), so a second parameter with
	 * the same name replaces the first.
	 */
	protected Map<AccessType, Map<String, OldActivityModelParameter>>	parameters								= new HashMap<AccessType, Map<String, OldActivityModelParameter>>();

	protected String											activityTypeID							= "";

	protected TestMode											testMode								= TestMode.TEST_FLAG;

	protected String											staffAssignmentRule						= "";

	/**
	 * The full constructor also falls back to "NullContext" when it receives null.
	 */
	protected String											guiContextID							= "NullContext";

	protected ExecutionControlProperties						executionControlProperties				= new ExecutionControlProperties(
																												false, false,
																												false);

	/**
	 * No initializer, so the field starts false unless the full constructor or setSupportsViewOnly
	 * sets it.
	 */
	protected boolean											supportsViewOnly;

	protected Set<UUID>											codeIDs									= new HashSet<UUID>();

	protected OldApplicationConfigurationDescription						applicationConfigurationDescription		= new DefaultApplicationConfigurationDescription(
																												new HashMap<>(),
																												new HashSet<>(),
																												new HashMap<>());

	protected Map<String, String>								activityTypeConfiguration				= new HashMap<String, String>();

	protected Set<String>										fixedActivityTypeConfigurationFields	= new HashSet<String>();

	protected Map<String, String>								testApplicationConfiguration			= new HashMap<String, String>();

	protected Map<String, String>								testActivityTypeConfiguration			= new HashMap<String, String>();

	/**
	 * Collections passed in are stored by reference rather than copied, so later changes the
	 * caller makes to those maps and sets show up in this operation.
	 */
	DefaultOperation(UUID id, String name, String descritpion, String developerDescription, UUID componentVersionID,
			OldParameterChangePolicy parameterChangePolicy, boolean abstractOperation,
			Map<AccessType, Map<String, OldActivityModelParameter>> parameters, String activityTypeID,
			TestMode testMode, String staffAssignmentRule, String guiContextID,
			ExecutionControlProperties executionControlProperties, boolean supportsViewOnly, Set<UUID> codeIDs,
			OldApplicationConfigurationDescription applicationConfigurationDescription,
			Map<String, String> activityTypeConfiguration, Set<String> fixedActivityTypeConfigurationFields,
			Map<String, String> testApplicationConfiguration, Map<String, String> testActivityTypeConfiguration,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes)
	{
		// Delegating to the no-arg constructor runs the superclass constructor and all field
		// initializers first, so the inherited container is ready before addSupportedPlugin and
		// setUserAttributes are called further down.
		this();

		this.id = id;

		if (name != null)
		{
			this.name = name;
		}
		else
		{
			this.name = "";
		}

		if (descritpion != null)
		{
			this.description = descritpion;
		}
		else
		{
			this.description = "";
		}

		if (developerDescription != null)
		{
			this.developerDescription = developerDescription;
		}
		else
		{
			this.developerDescription = "";
		}

		// Unlike most other arguments, this one has no null fallback and is stored as passed.
		this.componentVersionID = componentVersionID;

		if (parameterChangePolicy != null)
		{
			this.parameterChangePolicy = parameterChangePolicy;
		}
		else
		{
			this.parameterChangePolicy = OldParameterChangePolicy.GENERIC;
		}

		this.abstractOperation = abstractOperation;

		if (parameters != null)
		{
			this.parameters = parameters;
		}
		else
		{
			this.parameters = new HashMap<AccessType, Map<String, OldActivityModelParameter>>();
		}

		if (activityTypeID != null)
		{
			this.activityTypeID = activityTypeID;
		}
		else
		{
			this.activityTypeID = "";
		}

		if (testMode != null)
		{
			this.testMode = testMode;
		}
		else
		{
			this.testMode = TestMode.TEST_FLAG;
		}

		if (staffAssignmentRule != null)
		{
			this.staffAssignmentRule = staffAssignmentRule;
		}
		else
		{
			this.staffAssignmentRule = "";
		}

		if (guiContextID != null)
		{
			this.guiContextID = guiContextID;
		}
		else
		{
			this.guiContextID = "NullContext";
		}

		if (executionControlProperties != null)
		{
			this.executionControlProperties = executionControlProperties;
		}
		else
		{
			this.executionControlProperties = new ExecutionControlProperties(false, false, false);
		}

		this.supportsViewOnly = supportsViewOnly;

		if (codeIDs != null)
		{
			this.codeIDs = codeIDs;
		}
		else
		{
			this.codeIDs = new HashSet<UUID>();
		}

		if (applicationConfigurationDescription != null)
		{
			this.applicationConfigurationDescription = applicationConfigurationDescription;
		}
		else
		{
			this.applicationConfigurationDescription = new DefaultApplicationConfigurationDescription(
					new HashMap<>(), new HashSet<>(),
					new HashMap<>());
		}

		if (activityTypeConfiguration != null)
		{
			this.activityTypeConfiguration = activityTypeConfiguration;
		}
		else
		{
			this.activityTypeConfiguration = new HashMap<String, String>();
		}

		if (fixedActivityTypeConfigurationFields != null)
		{
			this.fixedActivityTypeConfigurationFields = fixedActivityTypeConfigurationFields;
		}
		else
		{
			this.fixedActivityTypeConfigurationFields = new HashSet<String>();
		}

		if (testApplicationConfiguration != null)
		{
			this.testApplicationConfiguration = testApplicationConfiguration;
		}
		else
		{
			this.testApplicationConfiguration = new HashMap<String, String>();
		}

		if (testActivityTypeConfiguration != null)
		{
			this.testActivityTypeConfiguration = testActivityTypeConfiguration;
		}
		else
		{
			this.testActivityTypeConfiguration = new HashMap<String, String>();
		}

		// only add plugin data for the supported plugins
		if (supportedPlugins != null)
		{
			// Each entry maps a key to a set of plugin ids, and the key is passed unchanged as the
			// first argument of addSupportedPlugin. Only ids that also appear in pluginData are
			// added, so pluginData must be non-null whenever some set here is non-empty. For
			// example, {"k" -> {"a","b"}} with pluginData holding only "a" gives one call:
			// addSupportedPlugin("k", "a", data of "a").
			for (Entry<String, Set<String>> pdcEntry : supportedPlugins.entrySet())
			{
				for (String pluginID : pdcEntry.getValue())
				{
					if (pluginData.containsKey(pluginID))
					{
						addSupportedPlugin(pdcEntry.getKey(), pluginID, pluginData.get(pluginID));
					}
				}
			}
		}

		// User attributes are always set, as an empty map when null is given, so the inherited
		// attributes are never left unset by this constructor.
		if (userAttributes != null)
		{
			setUserAttributes(userAttributes);
		}
		else
		{
			setUserAttributes(new HashMap<String, String>());
		}
	}

	/**
	 * Keeps every field initializer default; it is also the first step of the full constructor.
	 */
	DefaultOperation()
	{}

	@Override
	public Map<String, String> getActivityTypeConfiguration()
	{
		// The view reflects later changes to the backing map, but writing through it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableMap(this.activityTypeConfiguration);
	}

	@Override
	public void setActivityTypeConfigurationField(String name, String value)
	{
		// Both name and value must be non-null; an existing field with the same name is
		// overwritten.
		this.checkForIllegalNullArgument(name, "name");
		this.checkForIllegalNullArgument(value, "value");
		this.activityTypeConfiguration.put(name, value);
	}

	@Override
	public void removeActivityTypeConfigurationField(String name)
	{
		// Removing a name that is not present leaves the map unchanged.
		this.activityTypeConfiguration.remove(name);
	}

	@Override
	public String getActivityTypeID()
	{
		return this.activityTypeID;
	}

	@Override
	public void setActivityTypeID(String activityTypeID)
	{
		this.checkForIllegalNullArgument(activityTypeID, "activityTypeID");
		this.activityTypeID = activityTypeID;
	}

	@Override
	public OldApplicationConfigurationDescription getApplicationConfigurationDescription()
	{
		return this.applicationConfigurationDescription;
	}

	@Override
	public void setApplicationConfigurationDescription(OldApplicationConfigurationDescription configurationDescription)
	{
		this.checkForIllegalNullArgument(configurationDescription, "configurationDescription");
		this.applicationConfigurationDescription = configurationDescription;
	}

	@Override
	public Set<String> getFixedActivityTypeConfigurationFields()
	{
		return Collections.unmodifiableSet(this.fixedActivityTypeConfigurationFields);
	}

	@Override
	public void addFixedActivityTypeConfigurationField(String name)
	{
		// No null check here, and adding a name that is already present has no effect because the
		// set ignores duplicates.
		this.fixedActivityTypeConfigurationFields.add(name);
	}

	@Override
	public void removeFixedActivityTypeConfigurationField(String name)
	{
		this.fixedActivityTypeConfigurationFields.remove(name);
	}

	@Override
	public Set<UUID> getCodeIDs()
	{
		// Returns the live set itself, unlike the configuration getters, so callers can change the
		// code ids directly.
		return this.codeIDs;
	}

	@Override
	public void addCodeID(UUID codeID)
	{
		this.codeIDs.add(codeID);
	}

	@Override
	public void removeCodeID(UUID codeID)
	{
		this.codeIDs.remove(codeID);
	}

	@Override
	public UUID getComponentVersionID()
	{
		return this.componentVersionID;
	}

	@Override
	public void setComponentVersionID(UUID versionID)
	{
		// Accepts null, unlike most other setters in this class.
		this.componentVersionID = versionID;
	}

	@Override
	public String getDescription()
	{
		return this.description;
	}

	@Override
	public void setDescription(String description)
	{
		this.checkForIllegalNullArgument(description, "description");
		this.description = description;
	}

	@Override
	public String getDeveloperDescription()
	{
		return this.developerDescription;
	}

	@Override
	public void setDeveloperDescription(String developerDescription)
	{
		this.checkForIllegalNullArgument(developerDescription, "developerDescription");
		this.developerDescription = developerDescription;
	}

	@Override
	public ExecutionControlProperties getExecutionControlProperties()
	{
		return this.executionControlProperties;
	}

	@Override
	public void setExecutionControlProperties(ExecutionControlProperties properties)
	{
		this.checkForIllegalNullArgument(properties, "properties");
		this.executionControlProperties = properties;
	}

	@Override
	public boolean supportsViewOnly()
	{
		return this.supportsViewOnly;
	}

	@Override
	public void setSupportsViewOnly(boolean supportsViewOnly)
	{
		this.supportsViewOnly = supportsViewOnly;
	}

	@Override
	public TestMode getTestMode()
	{
		return this.testMode;
	}

	@Override
	public void setTestMode(TestMode testMode)
	{
		// Same effect as checkForIllegalNullArgument, with the message built inline.
		if (testMode == null)
		{
			throw new NullArgumentException("The parameter 'testMode' must not be null.");
		}

		this.testMode = testMode;
	}

	@Override
	public String getGUIContextID()
	{
		return this.guiContextID;
	}

	@Override
	public void setGUIContextID(String guiContextID)
	{
		this.checkForIllegalNullArgument(guiContextID, "guiContextID");
		this.guiContextID = guiContextID;
	}

	@Override
	public UUID getID()
	{
		return this.id;
	}

	@Override
	public void setID(UUID id)
	{
		// No null check, so the id can be set to null.
		this.id = id;
	}

	@Override
	public String getOperationName()
	{
		return this.name;
	}

	@Override
	public void setOperationName(String name)
	{
		this.checkForIllegalNullArgument(name, "name");
		this.name = name;
	}

	@Override
	public OldParameterChangePolicy getParameterChangePolicy()
	{
		return this.parameterChangePolicy;
	}

	@Override
	public void setParameterChangePolicy(OldParameterChangePolicy changePolicy)
	{
		this.checkForIllegalNullArgument(changePolicy, "changePolicy");
		this.parameterChangePolicy = changePolicy;
	}

	@Override
	public Map<String, OldActivityModelParameter> getParameters(AccessType accessType)
	{
		this.checkForIllegalNullArgument(accessType, "accessType");

		// Only the access types listed by AccessType.activityRelatedValues() are allowed; any
		// other non-null value causes an IllegalArgumentException whose message begins with
		// "DataType.".
		if (!Arrays.asList(AccessType.activityRelatedValues()).contains(accessType))
		{
			String msg = "DataType.%s not supported in activity model!";
			msg = String.format(msg, accessType);
			throw new IllegalArgumentException(msg);
		}

		// An access type that has no parameters yet yields an immutable empty map, never null.
		if (!this.parameters.containsKey(accessType))
		{
			return Collections.emptyMap();
		}

		// Read-only view of the inner map, so parameters can only change through setParameter and
		// removeParameter.
		return Collections.unmodifiableMap(this.parameters.get(accessType));
	}

	@Override
	public void setParameter(OldActivityModelParameter parameter, AccessType accessType)
	{
		// accessType is checked before parameter, so when both are null the message names
		// accessType.
		this.checkForIllegalNullArgument(accessType, "accessType");
		this.checkForIllegalNullArgument(parameter, "parameter");

		if (!Arrays.asList(AccessType.activityRelatedValues()).contains(accessType))
		{
			String msg = "DataType.%s not supported in activity model!";
			msg = String.format(msg, accessType);
			throw new IllegalArgumentException(msg);
		}

		// An existing inner map is updated in place; a parameter with the same name is replaced.
		if (this.parameters.containsKey(accessType))
		{
			this.parameters.get(accessType).put(parameter.getName(), parameter);
		}
		else
		{
			// The first parameter for an access type creates that type's inner map, which keeps
			// getParameters returning the empty map until then.
			Map<String, OldActivityModelParameter> accessTypeParameters = new HashMap<String, OldActivityModelParameter>();
			accessTypeParameters.put(parameter.getName(), parameter);
			this.parameters.put(accessType, accessTypeParameters);
		}
	}

	@Override
	public void removeParameter(String parameterName, AccessType accessType)
	{
		// Null checks are done inline here with their own messages, accessType first and then the
		// parameter name.
		if (accessType == null)
		{
			throw new NullArgumentException("The parameter accessType must not be null.");
		}
		if (parameterName == null)
		{
			throw new NullArgumentException("The parameter 'parameter' must not be null!");
		}

		if (!Arrays.asList(AccessType.activityRelatedValues()).contains(accessType))
		{
			String msg = "DataType.%s not supported in activity model!";
			msg = String.format(msg, accessType);
			throw new IllegalArgumentException(msg);
		}

		// Removing from an access type that has no map yet, or a name that is not in it, does
		// nothing and raises no error.
		if (this.parameters.containsKey(accessType))
		{
			this.parameters.get(accessType).remove(parameterName);
		}
	}

	@Override
	public String getStaffAssignmentRule()
	{
		return this.staffAssignmentRule;
	}

	@Override
	public void setStaffAssignmentRule(String staffAssignmentRule)
	{
		this.checkForIllegalNullArgument(staffAssignmentRule, "staffAssignmentRule");
		this.staffAssignmentRule = staffAssignmentRule;
	}

	@Override
	public boolean isAbstract()
	{
		return this.abstractOperation;
	}

	@Override
	public void setAbstract(boolean isAbstract)
	{
		// Stored as passed; the constructor takes the same flag through its abstractOperation
		// argument.
		this.abstractOperation = isAbstract;
	}

	@Override
	public Map<String, String> getTestActivityTypeConfiguration()
	{
		// Read-only view; fields are changed with setTestActivityTypeConfigurationField and
		// removeTestActivityTypeConfigurationField.
		return Collections.unmodifiableMap(this.testActivityTypeConfiguration);
	};

	@Override
	public Map<String, String> getTestApplicationConfiguration()
	{
		// Read-only view over the test application configuration, backed by the same map the set
		// and remove methods below change.
		return Collections.unmodifiableMap(this.testApplicationConfiguration);
	};

	@Override
	public void setTestApplicationConfigurationField(String name, String value)
	{
		// Both name and value must be non-null; a field with the same name is overwritten.
		this.checkForIllegalNullArgument(name, "name");
		this.checkForIllegalNullArgument(value, "value");
		this.testApplicationConfiguration.put(name, value);
	}

	@Override
	public void removeTestApplicationConfigurationField(String name)
	{
		// No null check; a missing name leaves the map unchanged.
		this.testApplicationConfiguration.remove(name);
	}

	@Override
	public void setTestActivityTypeConfigurationField(String name, String value)
	{
		// Same rules as setTestApplicationConfigurationField, applied to the test activity type
		// configuration.
		this.checkForIllegalNullArgument(name, "name");
		this.checkForIllegalNullArgument(value, "value");
		this.testActivityTypeConfiguration.put(name, value);
	}

	@Override
	public void removeTestActivityTypeConfigurationField(String name)
	{
		// Removing a name that is not present does nothing.
		this.testActivityTypeConfiguration.remove(name);
	}

	/**
	 * Shared null guard for the setters; parameterName is placed in the message in single quotes,
	 * so it should match the caller's parameter name.
	 */
	private void checkForIllegalNullArgument(Object argument, String parameterName)
	{
		if (argument == null)
		{
			throw new NullArgumentException("The parameter '" + parameterName + "' must not be null.");
		}
	}
}
