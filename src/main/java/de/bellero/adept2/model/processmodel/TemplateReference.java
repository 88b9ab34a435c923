/*
 * Read-only summary of a stored template, enough to list, filter and choose templates without
 * loading the graph: identity, name, description, process type, version, supervisor, input and
 * output parameters, buildtime state and usage flags. The getters marked @UseInFilter are the ones
 * annotated for filtering; the rest carry the same annotation only where shown.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.filter.UseInFilter;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/**
 * A light weight reference to a stored template with its interface and status.
 */
public interface TemplateReference extends PluginDataContainer, UserAttributeContainer, Serializable {

	@UseInFilter
	UUID getID();

	@UseInFilter
	String getName();

	@UseInFilter
	String getDescription();

	@UseInFilter
	String getProcessType();

	String getVersion();

	@UseInFilter
	QualifiedAgent getSupervisorAgent();

	Set<ProcessModelParameter> getInputParameters();

	Set<ProcessModelParameter> getOutputParameters();

	TemplateBuildtimeState getBuildtimeState();

	boolean isTopLevelUsable();

	@UseInFilter
	TemplateUsage getUsageAsSubprocess();

	/**
	 * These flags take subprocess to choose between use as top level process (false) and as
	 * subprocess (true), matching TemplateStatus; isTopLevelUsable and isDerivable have no such
	 * split.
	 */
	boolean isInstantiable(boolean subprocess);

	boolean isOutdated(boolean subprocess);

	boolean areInstancesChangeable(boolean subprocess);

	boolean isDerivable();

	boolean areInstancesMigratableTo(boolean subprocess);
}
