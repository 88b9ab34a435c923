/*
 * Read-only contract of a process-model activity: names of its component, operation and
 * configuration, its class-loading setup, view-only and test support, and where locally
 * overridable attributes come from. The last four methods are redeclared from supertypes with
 * ActivityConfiguration and ProcessModelParameter as return types.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An activity executed by a node: an operation of an executable component with its configuration.
 */
public interface Activity extends ExecutableBusinessProcess, AbstractActivity {

	UUID getID();

	String getExecutableComponentName();

	String getOperationName();

	String getConfigurationName();

	String getActivityName();

	String getDescription();

	String getImplementationClass();

	List<String> getClassPath();

	/**
	 * Class path entries keyed by activity model entity type, alongside the flat list from
	 * getClassPath.
	 */
	Map<ActivityModelEntityType, List<String>> getSeparatedClassPaths();

	ClassLoaderUsage getClassLoaderUsage();

	byte[] getSystemComponent();

	String getGUIContextID();

	boolean supportsViewOnly();

	boolean supportsTestExecution();

	UUID getIconID();

	/**
	 * @return the entity of the activity model each locally overridable attribute stems from
	 */
	Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> getAttributeOrigins();

	ParameterChangePolicy getParameterChangePolicy();

	@Override
	ActivityConfiguration getConfiguration();

	@Override
	ActivityConfiguration getTestConfiguration();

	/**
	 * Looks up one parameter by name and access type; getParameters returns all parameters of one
	 * access type.
	 */
	@Override
	ProcessModelParameter getParameter(String name, AccessType accessType);

	@Override
	Set<ProcessModelParameter> getParameters(AccessType accessType);
}
