/*
 * Mutable status record of one template. Every flag that can be set takes a free-text comment in
 * the same call. The flags split by the subprocess argument keep separate values and comments for
 * top-level and subprocess use. updateID changes the template ID the status belongs to.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.filter.UseInFilter;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;

import java.io.Serializable;
import java.util.UUID;

/**
 * The status of a template: its buildtime state and how it may be used. Most properties exist twice, for the use as
 * top level process (<code>subprocess == false</code>) and as subprocess (<code>subprocess == true</code>), each with a
 * comment.
 */
public interface TemplateStatus extends Serializable {

	UUID getTemplateID();

	void updateID(UUID newID);

	TemplateBuildtimeState getBuildtimeState();

	/**
	 * Sets the buildtime state to {@link TemplateBuildtimeState#RELEASED}.
	 *
	 * @throws InvalidTemplateStateException if the template is already released
	 */
	void release() throws InvalidTemplateStateException;

	String getStarterRule();

	void setStarterRule(String starterRule);

	boolean isTopLevelUsable();

	void setTopLevelUsage(boolean usable);

	TemplateUsage getUsageAsSubprocess();

	void setSubprocessUsage(TemplateUsage usage);

	boolean isDerivable();

	String getDerivableComment();

	/**
	 * Derivable has no subprocess split, so one value and one comment apply to both uses.
	 */
	void setDerivable(boolean derivable, String comment);

	@UseInFilter
	boolean isInstantiable(boolean subprocess);

	String getInstantiableComment(boolean subprocess);

	/**
	 * Arguments come in the order value, subprocess, comment. setOutdated, setInstancesChangeable
	 * and setInstancesMigratableTo use the same order, so a swapped pair of booleans compiles but
	 * sets the other flag.
	 */
	void setInstantiable(boolean instantiable, boolean subprocess, String comment);

	@UseInFilter
	boolean isOutdated(boolean subprocess);

	String getOutdatedComment(boolean subprocess);

	void setOutdated(boolean outdated, boolean subprocess, String comment);

	boolean areInstancesChangeable(boolean subprocess);

	String getInstancesChangeableComment(boolean subprocess);

	void setInstancesChangeable(boolean changeable, boolean subprocess, String comment);

	boolean areInstancesMigratableTo(boolean subprocess);

	String getInstancesMigratableToComment(boolean subprocess);

	void setInstancesMigratableTo(boolean migratable, boolean subprocess, String comment);
}
