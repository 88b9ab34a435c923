/*
 * Turns stored activity-model records into view objects: an executable component description, an
 * operation below it, and activity template definitions below an operation and a configuration
 * set. Each builder reads every attribute of the storage form and hands it to the
 * ActivityModelFactory. Attributes flagged as inherited are passed as null, so the view can take
 * them from its parent. The part helpers for configuration descriptions, configurations,
 * parameters and parameter templates are shared by all three builders. They create their parts
 * without a parent, except parameter templates, which can be chained to parent templates of the
 * same name.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultInheritedConfiguration;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultInheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultStorageExecutableComponentDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Builds the (inheriting) views of the activity model from their storage forms: an executable
 * component description, its operations and their activity template definitions, each view having
 * the view of its parent as parent. The parts of a view (configuration description, configurations,
 * parameters, parameter templates) hold the stored values as their own values; the views combine
 * them with those of their parents. Only the configuration set view stacks its levels on the
 * values of the operation itself.
 */
final class ViewBuilder
{
	/**
	 * Creates every view and most parts; only the configuration set view and the plain inherited
	 * configuration and description parts are instantiated directly with new.
	 */
	private final ActivityModelFactory factory;

	ViewBuilder(ActivityModelFactory factory)
	{
		this.factory = factory;
	}

	/**
	 * Top of the hierarchy: its configuration description and parameter templates get no parent,
	 * and the storage object itself is handed to the factory along with the values read from it.
	 */
	ExecutableComponentDescription buildECD(StorageExecutableComponentDescription ecd)
	{
		// the revision is only known to the default storage form
		long revision = ecd instanceof DefaultStorageExecutableComponentDescription
				? ((DefaultStorageExecutableComponentDescription) ecd).getRevision() : 0;
		// Any storage form other than DefaultStorageExecutableComponentDescription yields revision
		// 0 here.
		return factory.createExecutableComponentDescription(ecd.getName(), ecd.getDeveloperDescription(), revision, ecd.getState(),
				ecd.getImplementationClass(), ecd.getClassPath(), ecd.getClassLoaderUsage(), ecd.getSystemComponent(), ecd.getGUIContextID(),
				ecd.getExecutionControlProperties(), ecd.getIconID(), ecd.getLicenceInformation(),
				configurationDescription(null, ecd.getConfigurationDescription()), parameterTemplates(null, ecd.getParameterTemplates()),
				ecd, ecd.getUserAttributes());
	}

	/**
	 * The component view must be built first, since it is passed in as the operation's parent.
	 */
	Operation buildOperation(ExecutableComponentDescription ecd, StorageOperation op)
	{
		// Created without a parent, like every part the operation view receives here.
		InheritedConfigurationDescription cd = configurationDescription(null, op.getConfigurationDescription());
		// Read and write parameters are fetched as separate maps through AccessType and passed as
		// two collections; the configuration and test configuration each get their own part, which
		// is empty if the stored one is null.
		return factory.createOperation(ecd, op.getName(), op.getDescription(), op.getDeveloperDescription(), op.getRevision(), op.getState(),
				op.getImplementationClass(), op.getClassPath(), op.getClassLoaderUsage(), op.getSystemComponent(), op.getGUIContextID(),
				op.getExecutionControlProperties(), op.supportsViewOnly(), op.supportsTestExecution(), op.getIconID(),
				op.getLicenceInformation(), cd, activityConfiguration(null, op.getConfiguration()),
				activityConfiguration(null, op.getTestConfiguration()), op.getParameterChangePolicy(),
				parameters(op.getParameters(AccessType.READ)), parameters(op.getParameters(AccessType.WRITE)),
				parameterTemplates(null, op.getParameterTemplates()), op.getStaffAssignmentRule(), op,
				op.getUserAttributes());
	}

	ConfigurationSet buildCS(StorageConfigurationSet cs)
	{
		// The set view is not made by the factory; it receives this builder together with the
		// stored set.
		return new StoredConfigurationSet(this, cs);
	}

	/**
	 * Each attribute that has an inherited flag is passed as null when the flag is set; for
	 * example, isIconIDInherited() true gives a null icon ID whatever getIconID() holds. The ID,
	 * name, revision, state and class path have no flag and are always passed as stored. The
	 * operation and configuration set views must already exist.
	 */
	ActivityTemplateDefinition buildATD(Operation op, ConfigurationSet cs, StorageActivityTemplateDefinition atd)
	{
		return factory.createActivityTemplateDefinition(op, cs, atd.getID(), atd.getName(), atd.isDescriptionInherited() ? null
				: atd.getDescription(), atd.isDeveloperDescriptionInherited() ? null : atd.getDeveloperDescription(), atd.getRevision(),
				atd.getState(), atd.isImplementationClassInherited() ? null : atd.getImplementationClass(), atd.getClassPath(),
				atd.isClassLoaderUsageInherited() ? null : atd.getClassLoaderUsage(),
				atd.isSystemComponentInherited() ? null : atd.getSystemComponent(), atd.isGUIContextIDInherited() ? null : atd.getGUIContextID(),
				atd.areExecutionControlPropertiesInherited() ? null : atd.getExecutionControlProperties(),
				atd.isSupportsViewOnlyInherited() ? null : atd.supportsViewOnly(),
				atd.isSupportsTestExecutionInherited() ? null : atd.supportsTestExecution(), atd.isIconIDInherited() ? null : atd.getIconID(),
				atd.isLicenceInformationInherited() ? null : atd.getLicenceInformation(),
				configurationDescription(null, atd.getConfigurationDescription()), activityConfiguration(null, atd.getConfiguration()),
				activityConfiguration(null, atd.getTestConfiguration()),
				atd.isParameterChangePolicyInherited() ? null : atd.getParameterChangePolicy(), parameters(atd.getParameters(AccessType.READ)),
				parameters(atd.getParameters(AccessType.WRITE)), parameterTemplates(null, atd.getParameterTemplates()),
				atd.isStaffAssignmentRuleInherited() ? null : atd.getStaffAssignmentRule(), atd, atd.getUserAttributes());
	}

	// ---------------------------------------------------------------- parts

	/**
	 * @return a description holding the stored entries as own entries below the given parent
	 */
	InheritedConfigurationDescription configurationDescription(InheritedConfigurationDescription parent,
			StorageConfigurationDescription description)
	{
		// A null stored description becomes a new, empty, modifiable map, so the view always has
		// an entry map; a non-null description passes its own map straight on.
		Map<String, ConfigurationEntry> entries = description == null ? new HashMap<String, ConfigurationEntry>() : description.getEntries();
		return new DefaultInheritedConfigurationDescription(parent, entries);
	}

	InheritedConfiguration configuration(InheritedConfiguration parent, StorageConfiguration configuration)
	{
		// Without a stored configuration the part still exists, with no values and nothing fixed
		// for children, so it shows only what the parent provides.
		if (configuration == null)
			return new DefaultInheritedConfiguration(parent, new HashMap<String, String>(), new HashSet<String>());
		return new DefaultInheritedConfiguration(parent, configuration.getValues(), configuration.getFixedForChildren());
	}

	InheritedActivityConfiguration activityConfiguration(InheritedConfiguration parent, StorageConfiguration configuration)
	{
		// Unlike configuration(), this method copies the stored values, mappings and fixed names
		// into fresh collections, so the part never holds the stored maps themselves; a null
		// configuration leaves all four empty.
		Map<String, String> values = new HashMap<String, String>();
		Map<String, String> fromParameters = new HashMap<String, String>();
		Map<String, String> fromConfigurations = new HashMap<String, String>();
		java.util.Set<String> fixed = new HashSet<String>();
		if (configuration != null)
		{
			values.putAll(configuration.getValues());
			fixed.addAll(configuration.getFixedForChildren());
			// Only the activity storage form carries the mappings from input parameters and from
			// process configurations; for a plain StorageConfiguration both maps stay empty.
			if (configuration instanceof StorageActivityConfiguration)
			{
				fromParameters.putAll(((StorageActivityConfiguration) configuration).getFromInputParameters());
				fromConfigurations.putAll(((StorageActivityConfiguration) configuration).getFromProcessConfigurations());
			}
		}
		return factory.createInheritedActivityConfiguration(parent, values, fromParameters, fromConfigurations, fixed);
	}

	private Collection<ActivityModelParameter> parameters(Map<String, StorageActivityModelParameter> parameters)
	{
		// One parameter view per stored entry, in the iteration order of the map's values; a null
		// map yields an empty list, never null.
		List<ActivityModelParameter> ret = new ArrayList<ActivityModelParameter>();
		if (parameters == null)
			return ret;
		for (StorageActivityModelParameter p : parameters.values())
		{
			// The data-type flag governs both the data type and the UDT name, so both are null or
			// both are taken as stored.
			ret.add(factory.createParameter(p.getName(), p.isDescriptionInherited() ? null : p.getDescription(),
					p.isDeveloperDescriptionInherited() ? null : p.getDeveloperDescription(), p.isDataTypeInherited() ? null : p.getDataType(),
					p.isDataTypeInherited() ? null : p.getUDTName(), p.isIdentifierIDInherited() ? null : p.getIdentifierID(),
					p.isOptionalInherited() ? null : p.isOptional(), p.isVirtualInherited() ? null : p.isVirtual(),
					p.isFailureInherited() ? null : p.isFailure(), p.isDefaultValueInherited() ? null : p.getDefaultValue(),
					configurationDescription(null, p.getConfigurationDescription()), activityConfiguration(null, p.getConfiguration()), p,
					p.getUserAttributes()));
		}
		return ret;
	}

	/**
	 * @param parents
	 *          the templates of the parent view by name; a stored template inherits from the one of
	 *          the same name
	 */
	Collection<ParameterTemplate> parameterTemplates(Map<String, ParameterTemplate> parents, Map<String, StorageParameterTemplate> templates)
	{
		// A null template map yields an empty list; when parents is null, no template gets a
		// parent.
		List<ParameterTemplate> ret = new ArrayList<ParameterTemplate>();
		if (templates == null)
			return ret;
		for (StorageParameterTemplate t : templates.values())
		{
			// For example, a stored template named "input" finds the parent view's "input"
			// template. If the parents hold no such name, the template has no parent, and its
			// description and configuration parts start a new chain.
			ParameterTemplate parent = parents == null ? null : parents.get(t.getTemplateName());
			InheritedConfigurationDescription cd = configurationDescription(parent == null ? null : parent.getConfigurationDescription(),
					t.getConfigurationDescription());
			// Unlike the parameters' activity configurations, this is a plain inherited
			// configuration linked to the parent template's configuration.
			InheritedConfiguration conf = configuration(parent == null ? null : parent.getConfiguration(), t.getConfiguration());
			// Here the UDT name has its own inherited flag, unlike for parameters.
			ret.add(factory.createParameterTemplate(parent, t.getTemplateName(),
					t.isTemplateDescriptionInherited() ? null : t.getTemplateDescription(), t.isAccessTypeInherited() ? null : t.getAccessType(),
					t.isNameInherited() ? null : t.getName(), t.isDescriptionInherited() ? null : t.getDescription(),
					t.isDataTypeInherited() ? null : t.getDataType(), t.isUDTNameInherited() ? null : t.getUDTName(),
					t.isIdentifierIDInherited() ? null : t.getIdentifierID(), t.isOptionalInherited() ? null : t.isOptional(),
					t.isVirtualInherited() ? null : t.isVirtual(), t.isFailureInherited() ? null : t.isFailure(),
					t.isDefaultValueInherited() ? null : t.getDefaultValue(), cd, conf, t, t.getUserAttributes()));
		}
		return ret;
	}
}
