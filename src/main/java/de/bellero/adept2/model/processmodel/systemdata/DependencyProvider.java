/*
 * Defines what a consumer of system data must offer so its parameters can be bound to
 * dependencies. Callers list the parameters, ask for a parameter's dependency and full data type,
 * and get the dependency types offered for a data type. They then get the arguments of a chosen
 * type and finally bind a parameter with injectDependency. Parameters are addressed by qualified
 * name.
 */
package de.bellero.adept2.model.processmodel.systemdata;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.types.Pair;

import java.util.Map;
import java.util.UUID;

/**
 * Provides the parameters of a consumer of system data (e.g. a node) and the {@link Dependency dependencies} they
 * can be bound to.
 */
public interface DependencyProvider {

	ParameterRef[] getParameters();

	boolean parameterExists(String parameterName);

	Dependency getDependencyOf(String parameterName);

	/**
	 * @param parameterName the qualified name of a parameter
	 * @return the data type and the name of the user defined type of the parameter
	 */
	Pair<AdeptDataType, String> getCompleteDataTypeOf(String parameterName);

	/**
	 * The keys are the dependency type objects that getDependencyTypeArguments and getLabelForType
	 * take as their first argument.
	 */
	Map<Object, String> getDependencyTypes(AdeptDataType dataType, UUID identifierID);

	Map<Dependency, String> getDependencyTypeArguments(Object dependencyType, AdeptDataType dataType, UUID identifierID);

	/**
	 * Overload that selects the user defined type by name instead of by identifier ID.
	 */
	Map<Dependency, String> getDependencyTypeArguments(Object dependencyType, AdeptDataType dataType, String udtName);

	String getLabelForType(Object dependencyType);

	String getLabelForArgument(Dependency dependency);

	String getLabelForTypeAndArgument(Dependency dependency);

	ParameterRef getPreferredParameter(Dependency dependency);

	/**
	 * Binds a parameter to a dependency.
	 *
	 * @param parameterName the qualified name of the parameter
	 * @param dependency the dependency
	 */
	void injectDependency(String parameterName, Dependency dependency);
}
