package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/**
 * A light weight reference to a stored template with its interface and status.
 */
public interface TemplateReference extends PluginDataContainer, UserAttributeContainer, Serializable {

	UUID getID();

	String getName();

	String getDescription();

	String getProcessType();

	String getVersion();

	QualifiedAgent getSupervisorAgent();

	Set<ProcessModelParameter> getInputParameters();

	Set<ProcessModelParameter> getOutputParameters();

	TemplateBuildtimeState getBuildtimeState();

	boolean isTopLevelUsable();

	TemplateUsage getUsageAsSubprocess();

	boolean isInstantiable(boolean subprocess);

	boolean isOutdated(boolean subprocess);

	boolean areInstancesChangeable(boolean subprocess);

	boolean isDerivable();

	boolean areInstancesMigratableTo(boolean subprocess);
}
