/*
 * Read-only contract for an activity, shared by its build-time and run-time forms. It combines
 * identity, implementation and class-loading settings, configuration and typed parameters with the
 * plug-in data and user attributes inherited from its super-interfaces. Parameters are always
 * looked up together with an access type. The class path is offered both merged and split by the
 * model entity type that defines each part, just as getAttributeOrigins records which entity type
 * supplies each locally overrideable attribute.
 */
package de.bellero.adept2.model.common;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The attributes shared by activities at build time and at run time.
 */
public interface AbstractActivity extends PluginDataContainer, UserAttributeContainer
{
	public UUID getID();

	public String getExecutableComponentName();

	public String getOperationName();

	public String getConfigurationName();

	public String getActivityName();

	public String getDescription();

	public String getImplementationClass();

	/**
	 * @return the class path of all entity types
	 */
	public List<String> getClassPath();

	/**
	 * @return the class path separated by the entity type it is defined at
	 */
	public Map<ActivityModelEntityType, List<String>> getSeparatedClassPaths();

	public ClassLoaderUsage getClassLoaderUsage();

	/**
	 * @return the signature of the system component or <code>null</code> if the activity is no
	 *         system component
	 */
	public byte[] getSystemComponent();

	public String getGUIContextID();

	public ExecutionControlProperties getExecutionControlProperties();

	public boolean supportsViewOnly();

	public UUID getIconID();

	/**
	 * Returns an ActivityConfiguration, so an entry may resolve from an input parameter or a
	 * process configuration entry rather than from a constant value.
	 */
	public ActivityConfiguration getConfiguration();

	/**
	 * @return the parameters of the given access type
	 */
	public Set<? extends Parameter> getParameters(AccessType accessType);

	/**
	 * @return the parameter of the given name and access type or <code>null</code>
	 */
	public Parameter getParameter(String name, AccessType accessType);

	/**
	 * @return the entity type each locally overrideable attribute takes its value from
	 */
	public Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> getAttributeOrigins();
}
