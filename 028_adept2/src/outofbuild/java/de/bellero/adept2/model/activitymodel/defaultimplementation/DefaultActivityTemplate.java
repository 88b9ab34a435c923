/*
 * Holds the build-time data of an activity template on top of what DefaultBuildtimeActivity
 * stores: developer description, state, licence text, a configuration description, parameter
 * templates keyed by template name, identifiers keyed by ID, and a staff assignment rule. The
 * constructor hands the shared activity data to the superclass, then checks and stores the
 * template-specific values. It turns the two incoming collections into maps and rejects duplicate
 * keys. Getters hand out fresh maps, so callers cannot change the stored ones. subEquals and
 * subHashCode extend the superclass's equality and hash with the same seven fields.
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
import java.util.UUID;

/**
 * The default implementation of {@link ActivityTemplate}.
 */
public class DefaultActivityTemplate
extends DefaultBuildtimeActivity<ATParameter>
implements ActivityTemplate
{
//--------------------------------- serial version ----------------------------------------

	/**
	 * Change this ID when the serialised form of this class changes.
	 */
	private static final long serialVersionUID = 6755241945592465434L;

//---------------------------------------- attributes -------------------------------------------

	protected String developerDescription;
	/**
	 * Compared by identity in subEquals, not through HashCalc.equals.
	 */
	protected State state;
	protected String licenceInformation;
	protected ConfigurationDescription configurationDescription;
	/**
	 * Keyed by ATParameterTemplate.getTemplateName(), so each template name appears at most once.
	 */
	protected HashMap<String, ATParameterTemplate> parameterTemplates;
	/**
	 * Keyed by Identifier.getID(); the constructor ensures no two identifiers share an ID.
	 */
	protected HashMap<UUID, Identifier> identifiers;
     protected String staffAssignmentRule;

//---------------------------- constructor --------------------------------------------------

	public DefaultActivityTemplate(UUID id, String executableComponentName,
		String operationName, String configurationSetName, String name, String description,
		String developerDescription, State state, String implementationClass,
		Map<ActivityConstants.ActivityModelEntityType,List<String>> separatedClassPaths,
		ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature,
		String guiContextID, ExecutionControlProperties executionControlProperties,
		boolean supportsViewOnly, boolean supportsTestExecution, UUID iconID,
		Map<ActivityConstants.LocallyOverrideableActivityAttribute, ActivityConstants.ActivityModelEntityType> attributeOrigins, String licenceInformation,
		ConfigurationDescription configurationDescription,
		ActivityConfiguration configuration,
		ActivityConfiguration testConfiguration,
		ParameterChangePolicy parameterChangePolicy,
		Collection<ATParameter> inputParameters,
		Collection<ATParameter> outputParameters,
		Collection<ATParameterTemplate> parameterTemplates,
		String staffAssignmentRule,
		Collection<Identifier> identifiers,
		PluginDataContainer pluginData,
		Map<String,String> userAttributes)
	{
		// The superclass gets everything not specific to templates, including the input and output
		// parameters, before the fields below are checked and set.
		super(id, executableComponentName, operationName, configurationSetName, name, description,
			implementationClass, separatedClassPaths, classLoaderUsage, systemComponentSignature,
			guiContextID, executionControlProperties, supportsViewOnly, supportsTestExecution,
			iconID, attributeOrigins, configuration, testConfiguration, parameterChangePolicy,
			inputParameters, outputParameters, pluginData, userAttributes);

		ArgChecks.notNull(developerDescription, "developerDescription");
		this.developerDescription = developerDescription;

		ArgChecks.notNull(state, "state");
		this.state = state;

		ArgChecks.notNull(licenceInformation, "licenceInformation");
		this.licenceInformation = licenceInformation;

		// A new DefaultConfigurationDescription is built from the argument instead of storing the
		// caller's object.
		this.configurationDescription =
			new DefaultConfigurationDescription(configurationDescription);

		// A null collection gives an empty map, so later code never has to handle a missing map.
		if(parameterTemplates == null)
		{
			this.parameterTemplates = new HashMap<>();
		}
		else
		{
			ArgChecks.noNulls(parameterTemplates, "parameterTemplates");

			// Presized to the collection's size, because each template adds exactly one entry
			// unless a duplicate aborts construction.
			this.parameterTemplates = new HashMap<>(parameterTemplates.size());
			for(ATParameterTemplate tpl : parameterTemplates)
			{
				// Duplicates are found by name alone: two different template objects both named
				// "input" make the second one throw, with "input" in the message.
				if(this.parameterTemplates.containsKey(tpl.getTemplateName()))
				{
					String msg = "Parameter templates with duplicate names not allowed: %s";
					msg = String.format(msg, tpl.getTemplateName());
					throw new IllegalArgumentException(msg);
				}
				this.parameterTemplates.put(tpl.getTemplateName(), tpl);
			}
		}

		ArgChecks.notNull(staffAssignmentRule, "staffAssignmentRule");
        this.staffAssignmentRule = staffAssignmentRule;

   		// Unlike parameterTemplates, there is no null branch here, so a null collection does not
   		// become an empty map.
   		ArgChecks.noNulls(identifiers, "identifiers");
		this.identifiers = new HashMap<>(identifiers.size());
		for(Identifier identifier : identifiers)
		{
			// put returns the entry already stored under the same ID, so a non-null result means
			// the ID occurred twice; the message does not name the ID.
			Identifier old = this.identifiers.put(identifier.getID(), identifier);
			if(old != null)
			{
				String msg = "the collection of identifiers contains duplicates!";
				throw new IllegalArgumentException(msg);
			}
		}
	} // constructor

	// ------------------------- implementation of ActivityTemplate ----------------------

	@Override
	public String getDeveloperDescription()
	{
		return developerDescription;
	}

	@Override
	public State getState()
	{
		return state;
	}

	@Override
	public String getLicenceInformation()
	{
		return licenceInformation;
	}

	@Override
	public ConfigurationDescription getConfigurationDescription()
	{
		// Each call builds another DefaultConfigurationDescription from the stored one, so
		// changing the returned object leaves this template unchanged.
		return new DefaultConfigurationDescription(this.configurationDescription);
	}

	@Override
	public Map<String, ATParameterTemplate> getParameterTemplates()
	{
		// A new HashMap with the same entries; adding or removing keys in it does not affect the
		// stored map, though the template objects are shared.
		return new HashMap<>(parameterTemplates);
	}

	@Override public String getStaffAssignmentRule()
	{
		return staffAssignmentRule;
	}

	@Override
	public Map<UUID, Identifier> getIdentifiers()
	{
		// Same as getParameterTemplates: a fresh map over the same Identifier objects.
		return new HashMap<>(identifiers);
	}

	// --------------------------- overridden methods from DefaultBuildtimeActivity -------------------------------

	@Override
	public boolean subEquals(Object obj)
	{
		boolean ret = super.subEquals(obj);
		if (!ret)
		{
			return ret;
		}

		// The cast assumes obj is a DefaultActivityTemplate whenever super.subEquals returned
		// true; otherwise it would throw ClassCastException.
		DefaultActivityTemplate other = (DefaultActivityTemplate) obj;

		// The cheap scalar fields are compared first; the early returns below skip the costlier
		// map comparisons once a difference is found.
		ret &= HashCalc.equals(developerDescription, other.developerDescription);
		ret &= (state == other.state);
		ret &= HashCalc.equals(licenceInformation, other.licenceInformation);
		if (!ret)
		{
			return ret;
		}

		ret &= HashCalc.equals(configurationDescription, other.configurationDescription);
		if (!ret)
		{
			return ret;
		}

		ret &= HashCalc.equals(parameterTemplates, other.parameterTemplates);
		ret &= HashCalc.equals(identifiers, other.identifiers);
		ret &= HashCalc.equals(staffAssignmentRule, other.staffAssignmentRule);

		return ret;
	}

	@Override
	public int subHashCode()
	{
		// Seeded with the runtime class, then fed the superclass hash and the same fields
		// subEquals compares, so objects equal under subEquals get equal hashes; a field added to
		// one method must be added to the other.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());

		hash.feed(developerDescription);
		hash.feed(state);
		hash.feed(licenceInformation);

		hash.feed(configurationDescription);

		hash.feed(parameterTemplates);
		hash.feed(identifiers);
		hash.feed(staffAssignmentRule);

		return hash.hashCode();
	}
}
