/*
 * Keeps variables known by name, a view of their values and a runtime flag; a variable is added by
 * name, data type and in-use state.
 */
package de.bellero.adept2.extensions.xorsupport.model.dynamic;

import de.bellero.adept2.extensions.xorsupport.model.meta.DataType;

import java.util.Map;

public interface VariableManager
{
	public Map<String, Object> getValueView();

	public Variable addVariable( String name, DataType dataType, boolean inUse );

	public boolean removeVariable( Variable var );

	public boolean isAtRuntime();

	public void setAtRuntime( boolean atRuntime_ );

	public Map<String, Variable> getKnownVariables();
}
