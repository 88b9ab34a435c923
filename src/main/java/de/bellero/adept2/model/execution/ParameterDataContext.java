package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Map;

/**
 * An {@link InputDataContext} that knows its parameters and their data types.
 */
public interface ParameterDataContext extends InputDataContext, PluginDataContainer
{
	/**
	 * @return the parameters by name with their data types
	 */
	public Map<String, AdeptDataType> getParameters();
}
