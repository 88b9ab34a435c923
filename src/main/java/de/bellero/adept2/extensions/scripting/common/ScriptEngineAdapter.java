package de.bellero.adept2.extensions.scripting.common;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Closeable;
import java.util.List;

/**
 * Interface for adapting a script engine.
 *
 */
public interface ScriptEngineAdapter extends Closeable {

    /**
     * Get the script engine name.
     *
     * @return The name of the script engine
     *
     */
    String getEngineName();

    /**
     * Get the script engine version
     *
     * @return The version of the script engine
     *
     */
    String getEngineVersion();

    /**
     * Gets the supported language name
     *
     * @return The name of the scripting language
     *
     */
    String getLanguageName();

    /**
     * Gets the supported language version
     *
     * @return The version of the scripting language
     *
     */
    String getLanguageVersion();

    /**
     * Converts a value from the script engine with the specified conversion.
     *
     * @param toConvert The value to convert
     * @param dataType The A³ data type
     * @param targetName The name of the variable in the ScriptAdapter
     * @param convertToSnakeCase Whether conversions to Cache should convert to snake-case (i.e. lower case and
     *            underscores)
     * @return The converted object
     */
    Object convertFromScript( Object toConvert, AdeptDataType dataType, String targetName, boolean convertToSnakeCase ) throws ConversionException;

    /**
     * Converts a value into the script language with the specified conversion.
     *
     * @param toConvert The value to convert
     * @param dataType The A³ data type
     * @param targetName The name of the variable in the Scripting Engine
     * @param convertToCamelCase Whether conversions from Cache should convert from snake-case to camel-case
     * @return The converted object
     */
    Object convertToScript( Object toConvert, AdeptDataType dataType, String targetName, boolean convertToCamelCase ) throws ConversionException;

    /**
     * Validate the script (syntax etc.)
     *
     * @param script The script to check
     * @param validationContext the validation context
     * @return A list of script errors - empty if no errors were found
     */
    List<ScriptError> validateScript( String script, ScriptValidationContext validationContext );

    /**
     * Execute the specified script with the specified adapters
     *
     * @param script The script to execute
     * @param executionContext the execution context
     * @throws ScriptEnvironmentException In case of issues in the execution environment
     * @throws ScriptExecutionException In case of a direct execution error in the script
     */
    void executeScript( String script, ScriptExecutionContext executionContext ) throws ScriptEnvironmentException, ScriptExecutionException;

    /**
     * An interface to take care of the data transfer between the process and the script.
     * Implementations of this are used to inject runtime data to the script engine
     * and to convert between A³ and script engine data.
     */
    public interface DataAdapter {

        /**
         * Get the script-enabled data value of the specified input parameter
         *
         * @param inputParamName The name of the input parameter
         * @return The converted value
         */
        Object getInputValue( String inputParamName );

        /**
         * Set the converted script data for the specified output parameter to the A³ process context
         *
         * @param outParamName The name of the output parameter
         * @param scriptValue The value to set
         */
        void setOutputValue( String outParamName, Object scriptValue );

    }

}
