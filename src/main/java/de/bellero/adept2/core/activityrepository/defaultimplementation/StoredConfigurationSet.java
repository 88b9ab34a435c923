/*
 * Presents a stored configuration set as a view laid over a given operation. Each getter starts
 * from the operation's own inherited value and has the ViewBuilder wrap it once per level the set
 * defines: set-wide, then per component, then per exact operation, so the most specific level ends
 * up outermost. The stored set itself is only read.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ConfigurationSet;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.activitymodel.defaultimplementation.InheritedParameterTemplateCollection;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;

import java.util.Collection;
import java.util.Map;

/**
 * The view of a stored configuration set for an operation: the values of the set, of the
 * executable component of the operation and of the operation itself are stacked in this order on
 * top of the values of the operation.
 */
final class StoredConfigurationSet extends SerialisablePluginDataContainer implements ConfigurationSet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is not serialised and a deserialised view holds a null builder; getName,
	 * getStaffAssignmentRule and getStorageCS do not use it.
	 */
	private final transient ViewBuilder builder;
	private final StorageConfigurationSet cs;

	StoredConfigurationSet(ViewBuilder builder, StorageConfigurationSet cs)
	{
		// cs is dereferenced here, so a null set fails with a NullPointerException before any
		// field is assigned.
		super(cs, cs.getUserAttributes());
		this.builder = builder;
		this.cs = cs;
	}

	@Override
	public String getName()
	{
		return cs.getName();
	}

	private static String ecName(Operation operation)
	{
		return operation.getExecutableComponentDescription().getName();
	}

	@Override
	public InheritedConfigurationDescription getConfigurationDescription(Operation operation)
	{
		String ecName = ecName(operation);
		InheritedConfigurationDescription ret = operation.getConfigurationDescription();
		// A missing level is skipped rather than wrapped. Example: if only the per-operation
		// description exists, the result is the operation's description wrapped exactly once.
		for (StorageConfigurationDescription level : new StorageConfigurationDescription[] { cs.getConfigurationDescription(),
				cs.getConfigurationDescription(ecName), cs.getConfigurationDescription(ecName, operation.getName()) })
			if (level != null)
				ret = builder.configurationDescription(ret, level);
		return ret;
	}

	@Override
	public InheritedActivityConfiguration getConfiguration(Operation operation)
	{
		String ecName = ecName(operation);
		return stack(operation.getConfiguration(), cs.getConfiguration(), cs.getConfiguration(ecName),
				cs.getConfiguration(ecName, operation.getName()));
	}

	@Override
	public InheritedActivityConfiguration getTestConfiguration(Operation operation)
	{
		String ecName = ecName(operation);
		return stack(operation.getTestConfiguration(), cs.getTestConfiguration(), cs.getTestConfiguration(ecName),
				cs.getTestConfiguration(ecName, operation.getName()));
	}

	private InheritedActivityConfiguration stack(InheritedActivityConfiguration base, StorageConfiguration... levels)
	{
		InheritedActivityConfiguration ret = base;
		// Each wrap casts the current value to InheritedConfiguration, so the operation's base
		// configuration must be one too before the first wrap.
		for (StorageConfiguration level : levels)
			if (level != null)
				ret = builder.activityConfiguration((InheritedConfiguration) ret, level);
		return ret;
	}

	@Override
	public InheritedCollection<String, ParameterTemplate> getParameterTemplates(Operation operation)
	{
		String ecName = ecName(operation);
		InheritedCollection<String, ParameterTemplate> ret = operation.getParameterTemplates();
		for (Map<String, StorageParameterTemplate> level : java.util.List.of(cs.getParameterTemplates(),
				cs.getParameterTemplates(ecName), cs.getParameterTemplates(ecName, operation.getName())))
		{
			// An empty map adds no wrapper layer, so when all three levels are empty the
			// operation's own collection is returned unchanged.
			if (level == null || level.isEmpty())
				continue;
			// The level's templates are built against every template visible so far and then
			// wrapped together with the previous collection.
			Collection<ParameterTemplate> templates = builder.parameterTemplates(ret.getAll(), level);
			ret = new InheritedParameterTemplateCollection(ret, null, templates);
		}
		return ret;
	}

	@Override
	public String getStaffAssignmentRule(Operation operation)
	{
		// The lookup runs from the most specific rule to the least: this exact operation first,
		// then the set-wide rule, then the operation's own rule. Unlike the other getters, it has
		// no per-component level. Example: with no operation rule and a set-wide rule r, the
		// result is r.
		String rule = cs.getStaffAssignmentRule(ecName(operation), operation.getName());
		if (rule == null)
			rule = cs.getStaffAssignmentRule();
		return rule == null ? operation.getStaffAssignmentRule() : rule;
	}

	@Override
	public StorageConfigurationSet getStorageCS()
	{
		return cs;
	}
}
