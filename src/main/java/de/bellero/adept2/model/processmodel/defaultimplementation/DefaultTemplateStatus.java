/*
 * Holds the changeable status of a process template. The flags that depend on the use sit in
 * two-element boolean arrays, each with a parallel String array for its comment. The constructor
 * stores the plain values and routes every use dependent flag through its setter, once for each
 * use. Each setter writes the flag and its comment at the same index, so the two arrays stay in
 * step. release moves the buildtime state to RELEASED exactly once.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateStatus;

import java.util.UUID;

/**
 * The default implementation of the status of a process template. The flags that depend on the use
 * of the template are held twice: for the use as top level process (index 0) and as subprocess
 * (index 1), each with a comment.
 */
public class DefaultTemplateStatus implements TemplateStatus
{

	private static final long		serialVersionUID		= -7410926585139906722L;

	private UUID					templateID;
	private TemplateBuildtimeState	buildtimeState;
	private TemplateUsage			usageAsSubprocess;
	private boolean					topLevelUsable;
	private boolean					derivable;
	private String					derivableComment;
	/**
	 * Each boolean array has a comment array of the same size next to it, and both are indexed the
	 * same way: 0 for top level, 1 for subprocess.
	 */
	private final boolean[]			outdated				= new boolean[2];
	private final String[]			outdatedComment			= new String[2];
	private final boolean[]			instantiable			= new boolean[2];
	private final String[]			instantiableComment		= new String[2];
	private final boolean[]			migratableTo			= new boolean[2];
	private final String[]			migratableToComment		= new String[2];
	private final boolean[]			changeable				= new boolean[2];
	private final String[]			changeableComment		= new String[2];
	private String					starterRule;

	/**
	 * The arguments follow the order of {@code ProcessModelFactory.createTemplateStatus}: for each
	 * use dependent flag first the top level value, then the subprocess value, each followed by its
	 * comment.
	 */
	public DefaultTemplateStatus(UUID templateID, TemplateBuildtimeState buildtimeState, TemplateUsage usageAsSubprocess,
			boolean topLevelUsable, boolean derivable, String derivableComment, boolean outdated, String outdatedComment,
			boolean outdatedAsSubprocess, String outdatedAsSubprocessComment, boolean instantiable, String instantiableComment,
			boolean instantiableAsSubprocess, String instantiableAsSubprocessComment, boolean migratableTo, String migratableToComment,
			boolean migratableToAsSubprocess, String migratableToAsSubprocessComment, boolean changeable, String changeableComment,
			boolean changeableAsSubprocess, String changeableAsSubprocessComment, String starterRule)
	{
		// Unlike DefaultTemplateReference, the constructor takes each use dependent pair top level
		// value first, each value followed by its comment.
		this.templateID = templateID;
		this.buildtimeState = buildtimeState;
		this.usageAsSubprocess = usageAsSubprocess;
		this.topLevelUsable = topLevelUsable;
		this.derivable = derivable;
		this.derivableComment = derivableComment;
		// The second setter argument picks the slot: false writes index 0 (top level), true writes
		// index 1 (subprocess).
		setOutdated(outdated, false, outdatedComment);
		setOutdated(outdatedAsSubprocess, true, outdatedAsSubprocessComment);
		setInstantiable(instantiable, false, instantiableComment);
		setInstantiable(instantiableAsSubprocess, true, instantiableAsSubprocessComment);
		setInstancesMigratableTo(migratableTo, false, migratableToComment);
		setInstancesMigratableTo(migratableToAsSubprocess, true, migratableToAsSubprocessComment);
		setInstancesChangeable(changeable, false, changeableComment);
		setInstancesChangeable(changeableAsSubprocess, true, changeableAsSubprocessComment);
		this.starterRule = starterRule;
	}

	/**
	 * true (subprocess) maps to 1 and false (top level) to 0; all use dependent getters and
	 * setters share this mapping.
	 */
	private static int index(boolean subprocess)
	{
		return subprocess ? 1 : 0;
	}

	@Override
	public UUID getTemplateID()
	{
		return templateID;
	}

	@Override
	public void updateID(UUID newID)
	{
		// Only the ID is replaced; all flags, comments and the starter rule stay as they are.
		this.templateID = newID;
	}

	@Override
	public TemplateBuildtimeState getBuildtimeState()
	{
		return buildtimeState;
	}

	@Override
	public void release() throws InvalidTemplateStateException
	{
		// A second release throws, and the message names the template ID. Any other current state,
		// null included, becomes RELEASED. No method of this class leaves RELEASED again.
		if (buildtimeState == TemplateBuildtimeState.RELEASED)
			throw new InvalidTemplateStateException(String.format("The template '%s' is already released.", templateID));
		buildtimeState = TemplateBuildtimeState.RELEASED;
	}

	@Override
	public String getStarterRule()
	{
		return starterRule;
	}

	@Override
	public void setStarterRule(String starterRule)
	{
		this.starterRule = starterRule;
	}

	@Override
	public boolean isTopLevelUsable()
	{
		return topLevelUsable;
	}

	@Override
	public void setTopLevelUsage(boolean usable)
	{
		this.topLevelUsable = usable;
	}

	@Override
	public TemplateUsage getUsageAsSubprocess()
	{
		return usageAsSubprocess;
	}

	@Override
	public void setSubprocessUsage(TemplateUsage usage)
	{
		this.usageAsSubprocess = usage;
	}

	@Override
	public boolean isDerivable()
	{
		return derivable;
	}

	@Override
	public String getDerivableComment()
	{
		return derivableComment;
	}

	@Override
	public void setDerivable(boolean derivable, String comment)
	{
		// Flag and comment are always replaced together; passing a null comment drops the previous
		// one.
		this.derivable = derivable;
		this.derivableComment = comment;
	}

	@Override
	public boolean isInstantiable(boolean subprocess)
	{
		return instantiable[index(subprocess)];
	}

	@Override
	public String getInstantiableComment(boolean subprocess)
	{
		return instantiableComment[index(subprocess)];
	}

	@Override
	public void setInstantiable(boolean instantiable, boolean subprocess, String comment)
	{
		// Both arrays are written at the same index, which keeps the flag and its comment paired.
		this.instantiable[index(subprocess)] = instantiable;
		this.instantiableComment[index(subprocess)] = comment;
	}

	@Override
	public boolean isOutdated(boolean subprocess)
	{
		return outdated[index(subprocess)];
	}

	@Override
	public String getOutdatedComment(boolean subprocess)
	{
		return outdatedComment[index(subprocess)];
	}

	@Override
	public void setOutdated(boolean outdated, boolean subprocess, String comment)
	{
		// Same pairing as the other setters: slot 0 for top level, slot 1 for subprocess.
		this.outdated[index(subprocess)] = outdated;
		this.outdatedComment[index(subprocess)] = comment;
	}

	@Override
	public boolean areInstancesChangeable(boolean subprocess)
	{
		return changeable[index(subprocess)];
	}

	@Override
	public String getInstancesChangeableComment(boolean subprocess)
	{
		return changeableComment[index(subprocess)];
	}

	@Override
	public void setInstancesChangeable(boolean changeable, boolean subprocess, String comment)
	{
		this.changeable[index(subprocess)] = changeable;
		this.changeableComment[index(subprocess)] = comment;
	}

	@Override
	public boolean areInstancesMigratableTo(boolean subprocess)
	{
		return migratableTo[index(subprocess)];
	}

	@Override
	public String getInstancesMigratableToComment(boolean subprocess)
	{
		return migratableToComment[index(subprocess)];
	}

	@Override
	public void setInstancesMigratableTo(boolean migratable, boolean subprocess, String comment)
	{
		this.migratableTo[index(subprocess)] = migratable;
		this.migratableToComment[index(subprocess)] = comment;
	}

	@Override
	public String toString()
	{
		// Prints the simple class name, the template ID and the buildtime state.
		return String.format("%s [%s, %s]", getClass().getSimpleName(), templateID, buildtimeState);
	}
}
