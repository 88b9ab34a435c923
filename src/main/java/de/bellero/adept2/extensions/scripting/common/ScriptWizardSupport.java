package de.bellero.adept2.extensions.scripting.common;

/**
 * This interface can be provided by {@link ScriptEngineAdapter}s to support the script wizard in the Workflow Studio.
 */
public interface ScriptWizardSupport {

  /**
   * Determines whether a given identifier string is a valid identifier.
   *
   * @param identifier
   *          a string that contains an identifier
   */
  boolean isIdentifierValid(String identifier);

  /**
   * Transforms a given identifier string into a valid identifier. An invalid identifier might be contained in an
   * {@link ProcessModelParameter} or {@link ModelData}. The returned String must not contain any invalid chars. The
   * correct behaviour when receiving a valid identifier shall be to return the identifier itself.
   *
   * @param identifier
   *          an identifier
   * @return a valid identifier
   */
  String mendIdentifier(String identifier);

  /**
   * Transforms a given parameter name to a good looking and working access. For example, for a certain script engine,
   * it might be possible to access a parameter "AAA" with double square brackets, e.g. "[[AAA]]", as named access or
   * represent "[[BBB]]" as "BBB" if this is a valid identifier in the used script language. If the given parameter name
   * is not an identifier and no direct access by name is possible, a (programming) language specific access method
   * shall be returned, e.g. Java:"getParameter("BBB")", Python: "[BBB]" or in case of Groovy "Data.BBB". Implementers
   * of this method shall always return the best looking and working solution for a certain script engine!
   *
   * @param parameterName
   *          the parameter name
   * @return a string with the access method
   */
  String toParameterAccess(String parameterName);

  /**
   * Creates an expression to unpack the value of a given UDT parameter into its sub parameters if applicable for the
   * script engine.
   *
   * @param parameterName
   *          the name of a UDT parameter to unpack
   * @return the unpacking expression
   * @throws UnsupportedOperationException
   *           if the script engine does not support unpacking
   */
  default String toUnpackUdtValue(String parameterName) {
    // By default unpacking is rejected. Script engines that can unpack UDT parameter values must
    // override this, and callers must expect the exception.
    throw new UnsupportedOperationException("Unpacking not supported by this script engine.");
  }

  /**
   * Creates an expression to access a given {@link ProcessContextField} from the script context.
   *
   * @param whichField
   *          an enum value determining which process context field is needed;
   *          might be completely unsupported by certain script engines
   */
  String toProcessContextAccess(ProcessContextField whichField);

  /**
   * Creates an expression to access a given script configuration value.
   *
   * @param name
   *          the key of the configuration value
   */
  String toScriptConfigurationAccess(String name);

}
