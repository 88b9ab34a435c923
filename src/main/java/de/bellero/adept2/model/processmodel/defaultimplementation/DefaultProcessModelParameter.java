/*
 * Defines the default process-model parameter, which adds no state or behaviour of its own to
 * DefaultParameter and exists so a parameter can be typed as ProcessModelParameter while reusing
 * the shared parameter implementation.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultParameter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Map;
import java.util.UUID;

/**
 * The default implementation of a parameter of the process model (a parameter of an executable business process, a
 * template or a system parameter of a node).
 */
public class DefaultProcessModelParameter extends DefaultParameter implements ProcessModelParameter
{
	private static final long serialVersionUID = 1L;

	public DefaultProcessModelParameter(String name, String description, ProcessConstants.AdeptDataType dataType, String udtName,
			UUID identifierID, boolean isOptional, boolean isVirtual, boolean isFailure, String defaultValue,
			ActivityConfiguration configuration, PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		// Every argument is handed on unchanged and in the same order, so any checking, defaulting
		// or copying of these values happens only in DefaultParameter.
		super(name, description, dataType, udtName, identifierID, isOptional, isVirtual, isFailure, defaultValue, configuration,
				pluginData, userAttributes);
	}
}
