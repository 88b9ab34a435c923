/*
 * Holds an immutable snapshot of a template's data and status flags; the superclass keeps the
 * supported plugins, plugin data and user attributes. Every value is fixed in the constructor, and
 * the parameter sets are copied there. Each use dependent flag lives in a two-element array, and
 * the getters pick the slot through index(). subEquals compares every field. subHashCode feeds
 * only a subset of those fields, which keeps equal objects at equal hash codes.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.HashCalc;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The default implementation of a reference to a process template: the data of the template without
 * its structure, together with the flags of its status. The use dependent flags are held for the use
 * as subprocess (index 1) and as top level process (index 0).
 */
public class DefaultTemplateReference extends SerialisablePluginDataContainer implements TemplateReference
{

	private static final long					serialVersionUID	= 1843392049318846631L;

	private final UUID							id;
	private final String						processType;
	private final String						version;
	private final String						name;
	private final String						description;
	private final QualifiedAgent				supervisorAgent;
	private final HashSet<ProcessModelParameter>	inputParameters;
	private final HashSet<ProcessModelParameter>	outputParameters;
	private final boolean						topLevelUsable;
	private final TemplateUsage					usageAsSubprocess;
	private final TemplateBuildtimeState		buildtimeState;
	private final boolean						derivable;
	/**
	 * In all four arrays slot 0 holds the top level value and slot 1 the subprocess value, as
	 * index() maps them.
	 */
	private final boolean[]						outdated			= new boolean[2];
	private final boolean[]						instantiable		= new boolean[2];
	private final boolean[]						migratableTo		= new boolean[2];
	private final boolean[]						changeable			= new boolean[2];

	/**
	 * The arguments follow the order of {@code ProcessModelFactory.createTemplateReference}: for each
	 * use dependent flag first the subprocess value, then the top level value.
	 */
	public DefaultTemplateReference(UUID id, String processType, String version, String name, String description,
			QualifiedAgent supervisorAgent, Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData, Map<String, String> userAttributes,
			boolean topLevelUsable, TemplateUsage usageAsSubprocess, TemplateBuildtimeState buildtimeState, boolean derivable,
			boolean outdatedAsSubprocess, boolean outdated, boolean instantiableAsSubprocess, boolean instantiable,
			boolean migratableToAsSubprocess, boolean migratableTo, boolean changeableAsSubprocess, boolean changeable)
	{
		// Plugin related data goes to the superclass, which takes part in subEquals and
		// subHashCode through the super calls.
		super(supportedPlugins, pluginData, userAttributes);
		this.id = id;
		this.processType = processType;
		this.version = version;
		this.name = name;
		this.description = description;
		this.supervisorAgent = supervisorAgent;
		// Copying decouples the stored set from the caller's set, so later changes by the caller
		// do not show here; a null set becomes an empty one.
		this.inputParameters = inputParameters == null ? new HashSet<>() : new HashSet<>(inputParameters);
		this.outputParameters = outputParameters == null ? new HashSet<>() : new HashSet<>(outputParameters);
		this.topLevelUsable = topLevelUsable;
		this.usageAsSubprocess = usageAsSubprocess;
		this.buildtimeState = buildtimeState;
		this.derivable = derivable;
		// The constructor takes each pair subprocess value first, which is the reverse of
		// DefaultTemplateStatus. All of these arguments are booleans, so a swapped pair compiles
		// and silently exchanges the two uses.
		this.outdated[1] = outdatedAsSubprocess;
		this.outdated[0] = outdated;
		this.instantiable[1] = instantiableAsSubprocess;
		this.instantiable[0] = instantiable;
		this.migratableTo[1] = migratableToAsSubprocess;
		this.migratableTo[0] = migratableTo;
		this.changeable[1] = changeableAsSubprocess;
		this.changeable[0] = changeable;
	}

	/**
	 * Maps the use to its array slot: true (subprocess) gives 1, false (top level) gives 0. Every
	 * use dependent getter goes through it.
	 */
	private static int index(boolean subprocess)
	{
		return subprocess ? 1 : 0;
	}

	@Override
	public UUID getID()
	{
		return id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public String getProcessType()
	{
		return processType;
	}

	@Override
	public String getVersion()
	{
		return version;
	}

	@Override
	public QualifiedAgent getSupervisorAgent()
	{
		return supervisorAgent;
	}

	@Override
	public Set<ProcessModelParameter> getInputParameters()
	{
		// Returns a read-only view of the internal set, so callers cannot change the parameters of
		// this reference.
		return Collections.unmodifiableSet(inputParameters);
	}

	@Override
	public Set<ProcessModelParameter> getOutputParameters()
	{
		return Collections.unmodifiableSet(outputParameters);
	}

	@Override
	public TemplateBuildtimeState getBuildtimeState()
	{
		return buildtimeState;
	}

	@Override
	public boolean isTopLevelUsable()
	{
		return topLevelUsable;
	}

	@Override
	public TemplateUsage getUsageAsSubprocess()
	{
		return usageAsSubprocess;
	}

	@Override
	public boolean isInstantiable(boolean subprocess)
	{
		return instantiable[index(subprocess)];
	}

	@Override
	public boolean isOutdated(boolean subprocess)
	{
		return outdated[index(subprocess)];
	}

	@Override
	public boolean areInstancesChangeable(boolean subprocess)
	{
		return changeable[index(subprocess)];
	}

	@Override
	public boolean isDerivable()
	{
		return derivable;
	}

	@Override
	public boolean areInstancesMigratableTo(boolean subprocess)
	{
		return migratableTo[index(subprocess)];
	}

	@Override
	public boolean subEquals(Object obj)
	{
		// super.subEquals must reject obj first; after that the cast below assumes obj is a
		// DefaultTemplateReference.
		if (!super.subEquals(obj))
			return false;
		DefaultTemplateReference other = (DefaultTemplateReference) obj;
		// The flag arrays go through Arrays.equals, which compares element by element; equals on
		// an array only compares identity.
		return Objects.equals(id, other.id) && Objects.equals(processType, other.processType) && Objects.equals(version, other.version)
				&& Objects.equals(name, other.name) && Objects.equals(description, other.description)
				&& Objects.equals(supervisorAgent, other.supervisorAgent) && inputParameters.equals(other.inputParameters)
				&& outputParameters.equals(other.outputParameters) && topLevelUsable == other.topLevelUsable
				&& usageAsSubprocess == other.usageAsSubprocess && buildtimeState == other.buildtimeState && derivable == other.derivable
				&& java.util.Arrays.equals(outdated, other.outdated) && java.util.Arrays.equals(instantiable, other.instantiable)
				&& java.util.Arrays.equals(migratableTo, other.migratableTo) && java.util.Arrays.equals(changeable, other.changeable);
	}

	@Override
	public int subHashCode()
	{
		// Only id, version, buildtime state and the superclass hash are fed. All of them are also
		// compared in subEquals, so equal references always hash equally, even though many unequal
		// ones share a hash.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(id);
		hash.feed(version);
		hash.feed(buildtimeState);
		return hash.hashCode();
	}

	@Override
	public String toString()
	{
		// Prints the simple class name, then the ID, name and version in square brackets,
		// separated by commas.
		return String.format("%s [%s, %s, %s]", getClass().getSimpleName(), id, name, version);
	}
}
