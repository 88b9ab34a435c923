package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.util.Map;

/**
 * A {@link DataContext} that can be sent to a remote runtime environment: it holds the input values and the output parameters.
 */
public interface SerialisableDataContext extends DataContext, ParameterDataContext, Serializable
{
	/**
	 * @return the output parameters by name with their data types
	 */
	public Map<String, AdeptDataType> getOutputParameters();
}
