package de.bellero.adept2.model.common.systemdata;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.util.Map;
import java.util.UUID;

/**
 * <p>
 * To fully support the modeling of dependencies, dependencies only relevant to the application and its application components must be able to be
 * modeled as well.
 * </p>
 * <p>
 * This interface shall be implemented inside an AEO projects. The implementing class MUST also be a PropertyChangeListener and it MUST fire a
 * property change event of type "dependencies changed", if at least one of the supported dependency types has changed. In fact not the whole
 * guard set of an activity has changed but only in case specific dependency types are used the guard expression has to be recalculated.
 * </p>
 * 
 */
public interface DependencyProvider {

	/**
	 * @return the application specific parameters that might be displayed in the GUI for modeling
	 */
	public ParameterRef[] getParameters();

	/**
	 * @param qualifiedParamName parameterRef.getQualifiedParamID();
	 * @return this method identifies an application-specific dependency and returns true if the given parameter must have a provider.
	 */
	public boolean parameterExists(String qualifiedParamName);

	/**
	 * @param qualifiedParamName
	 * @return the dependency of the given parameter, or null
	 */
	public Dependency getDependencyOf(String qualifiedParamName);
	
	
	/**
	 * @param qualifiedParamName
	 * @return the {@link ProcessConstants.AdeptDataType} type of the parameter with the given name. 
	 */
	public ProcessConstants.AdeptDataType getDataTypeOf(String qualifiedParamName);

	/**
	 * @param adt
	 *        data type of parameter
	 * @param procIID
	 *        ID of process to which the parameter belongs
	 * @return a map of dependency type-descriptions for the given input parameter/procees instance combination (key=type, value=description). The
	 *         map is empty, if no special dependency type is available for the parameter. The following dependency types are pre-defined:
	 *         <ul>
	 *         <li>DEPENDENCY_TYPE_DATA_ELEMENT</li>
	 *         </ul>
	 */
	public Map<Object, String> getDependencyTypes(ProcessConstants.AdeptDataType adt, UUID procIID);

	/**
	 * @param type the dependency type for which the arguments are needed
	 * @param adt data type of parameter
	 * @param procIID ID of process to which the parameter belongs
	 * @return the possible arguments to a dependency type, dependent on the data type and the process instance (map: [id, description])
	 */
	public Map<Object, String> getDependencyTypeArguments(Object type, ProcessConstants.AdeptDataType adt, UUID procIID);

	/**
	 * Returns a label for the given type for presenting it in the GUI. If this returns null, the id of the type will be used for presentation in
	 * the GUI.
	 * 
	 * @param type the type whose label we want
	 * @return the corresponding label, or null
	 */
	public String getLabelForType(Object type);

	/**
	 * Returns a label for the given type and argument for presentation in the GUI. If this returns null, the id of the argument will be used for
	 * presentation in the GUI.
	 * 
	 * @param type the type to which the argument belongs
	 * @param arg the argument whose label we want
	 * @return the corresponding label, or null
	 */
	public String getLabelForArgument(Object type, Object arg);
	
	/**
	 * @param dep Dependecy
	 * @return Label that describes the given Dependency for the GUI.
	 */
	public String getLabelForTypeAndArgument(Dependency dep);

	/**
	 * Given a dependency, BelleRo BPM Suite wants to render it in the GUI, e.g. as hyperlink,
	 * or button. This requires the id of the dependecy that is needed to satisfcy the dependency 
	 * inside the task agent. This is the same id as the one of a task agents parameter.
	 * 
	 * @param dep the dependency for which its preferred parameter is needed, not null
	 * @return the ID of the parameter that represent the dependency most likely, or null if no parameter can be determined
	 */
	public ParameterRef getPreferredParameter(Dependency dep);

}
