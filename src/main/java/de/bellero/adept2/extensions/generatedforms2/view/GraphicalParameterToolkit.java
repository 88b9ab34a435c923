package de.bellero.adept2.extensions.generatedforms2.view;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.net.URI;

/**
 * A factory for specific {@link GraphicalParameter}s. They are categorized by the different basic data types and their parameter definition.
 * 
 */
public interface GraphicalParameterToolkit
{

  /**
   * Creates a {@link GraphicalParameter} for the {@link DataType} {@link DataType#BOOLEAN}.
   * 
   * @param parameter
   *        The parameter definition of the parameter.
   * @param isNull
   *        Indicates whether the value is null.
   * @param valueI
   *        The value to be rendered.
   * @param editable
   *        The editability of the resulting parameter.
   * @param contextEnabled
   *        The status of the parameter enablement.
   * 
   * @return The newly created and initialized {@link GraphicalParameter} instance.
   */
  GraphicalParameter<?> createBooleanParameter(ProcessModelParameter parameter, boolean isNull,
      Boolean valueI, boolean editable, boolean contextEnabled);

  /**
   * Creates a {@link GraphicalParameter} for the {@link DataType} {@link DataType#INTEGER}.
   * 
   * @param parameter
   *        The parameter definition of the parameter.
   * @param isNull
   *        Indicates whether the value is null.
   * @param valueI
   *        The value to be rendered.
   * @param editable
   *        The editability of the resulting parameter.
   * @param contextEnabled
   *        The status of the parameter enablement.
   * 
   * @return The newly created and initialized {@link GraphicalParameter} instance.
   */
  GraphicalParameter<?> createIntegerParameter(ProcessModelParameter parameter, boolean isNull,
      Long valueI, boolean editable, boolean contextEnabled);

  /**
   * Creates a {@link GraphicalParameter} for the {@link DataType} {@link DataType#FLOAT}.
   * 
   * @param parameter
   *        The parameter definition of the parameter.
   * @param isNull
   *        Indicates whether the value is null.
   * @param valueI
   *        The value to be rendered.
   * @param editable
   *        The editability of the resulting parameter.
   * @param contextEnabled
   *        The status of the parameter enablement.
   * 
   * @return The newly created and initialized {@link GraphicalParameter} instance.
   */
  GraphicalParameter<?> createFloatParameter(ProcessModelParameter parameter, boolean isNull,
      Double valueI, boolean editable, boolean contextEnabled);

  /**
   * Creates a {@link GraphicalParameter} for the {@link DataType} {@link DataType#STRING}.
   * 
   * @param parameter
   *        The parameter definition of the parameter.
   * @param isNull
   *        Indicates whether the value is null.
   * @param valueI
   *        The value to be rendered.
   * @param editable
   *        The editability of the resulting parameter.
   * @param contextEnabled
   *        The status of the parameter enablement.
   * 
   * @return The newly created and initialized {@link GraphicalParameter} instance.
   */
  GraphicalParameter<?> createStringParameter(ProcessModelParameter parameter, boolean isNull,
      String valueI, boolean editable, boolean contextEnabled);

  /**
   * Creates a {@link GraphicalParameter} for the {@link DataType} {@link DataType#DATE}.
   * 
   * @param parameter
   *        The parameter definition of the parameter.
   * @param isNull
   *        Indicates whether the value is null.
   * @param valueI
   *        The value to be rendered.
   * @param editable
   *        The editability of the resulting parameter.
   * @param contextEnabled
   *        The status of the parameter enablement.
   * 
   * @return The newly created and initialized {@link GraphicalParameter} instance.
   */
  GraphicalParameter<?> createDateParameter(ProcessModelParameter parameter, boolean isNull,
      Long valueI, boolean editable, boolean contextEnabled);

  /**
   * Creates a {@link GraphicalParameter} for the {@link DataType} {@link DataType#URI}.
   * 
   * @param parameter
   *        The parameter definition of the parameter.
   * @param isNull
   *        Indicates whether the value is null.
   * @param valueI
   *        The value to be rendered.
   * @param editable
   *        The editability of the resulting parameter.
   * @param contextEnabled
   *        The status of the parameter enablement.
   * 
   * @return The newly created and initialized {@link GraphicalParameter} instance.
   */
  GraphicalParameter<?> createURIParameter(ProcessModelParameter parameter, boolean isNull,
      URI valueI, boolean editable, boolean contextEnabled);

  /**
   * Creates a {@link GraphicalParameter} for the {@link DataType} {@link DataType#UDT}.
   * 
   * @param parameter
   *        The parameter definition of the parameter.
   * @param isNull
   *        Indicates whether the value is null.
   * @param valueI
   *        The value to be rendered.
   * @param editable
   *        The editability of the resulting parameter.
   * @param contextEnabled
   *        The status of the parameter enablement.
   * @param existing
   *        {@code true} iff the domain model value associated with the parameter already exists
   * 
   * @return The newly created and initialized {@link GraphicalParameter} instance.
   */
  GraphicalParameter<?> createUDTParameter(ProcessModelParameter parameter, boolean isNull,
      UDTValue valueI, boolean editable, boolean contextEnabled, boolean existing);

}
