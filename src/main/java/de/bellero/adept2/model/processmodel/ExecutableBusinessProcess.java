/*
 * Describes what a node runs, with a type from EBPType, its execution control properties, a normal
 * and a test configuration, and input and output parameters looked up by access type. These
 * parameters belong to the executed process, while Node declares its own system parameters and the
 * connector mapping from parameter names.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.EBPType;

import java.io.Serializable;
import java.util.Set;

/**
 * What a node executes: an activity, a decision activity or a subprocess.
 */
public interface ExecutableBusinessProcess extends PluginDataContainer, UserAttributeContainer, LocalisedString, Serializable {

	EBPType getType();

	ExecutionControlProperties getExecutionControlProperties();

	Configuration getConfiguration();

	Configuration getTestConfiguration();

	/**
	 * @param name the name of the parameter
	 * @param accessType {@link AccessType#READ} or {@link AccessType#WRITE}
	 * @return the parameter, <code>null</code> if none exists
	 */
	ProcessModelParameter getParameter(String name, AccessType accessType);

	/**
	 * @param accessType {@link AccessType#READ} or {@link AccessType#WRITE}
	 * @return the input or output parameters
	 */
	Set<ProcessModelParameter> getParameters(AccessType accessType);
}
