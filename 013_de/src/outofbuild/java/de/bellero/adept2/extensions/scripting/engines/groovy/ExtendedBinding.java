package de.bellero.adept2.extensions.scripting.engines.groovy;

import de.bellero.adept2.extensions.scripting.common.ScriptExecutionContext;
import de.bellero.adept2.util.ArgChecks;

import groovy.lang.Binding;

import java.util.logging.Logger;

/**
 * Extends the default Groovy {@link Binding} object by allowing us to verify that all variables that start with
 * '$' refer to valid input or output parameters.
 */
public class ExtendedBinding extends Binding
{

  private final ScriptExecutionContext context;
  private final Logger logger;


  /**
   * Creates an extended binding object.
   *
   * @param context  the script execution context in which this binding exists.
   * @param logger   the logger to which warnings are reported.
   */
  public ExtendedBinding(ScriptExecutionContext context, Logger logger)
  {
    this.context = ArgChecks.notNull(context, "context");
    this.logger = ArgChecks.notNull(logger, "logger");
  }


  /**
   * A '$' name that matches no parameter only logs a warning, and the value is still stored. Names
   * without '$' are never checked.
   */
  @Override
  public void setVariable(String name, Object value)
  {
    // Verify that the '$' prefix is only used to refer to activity input or output parameters.
    if (name.startsWith("$"))
    {
      // A bare "$" gives an empty parameter name, which matches only a parameter with an empty
      // name.
      String paramName = name.substring("$".length());

      // Input and output lists are both scanned on every '$' assignment, so a name present in
      // either one passes.
      boolean inputExists = context.getInputParameters().stream().anyMatch(p -> p.getName().equals(paramName));
      boolean outputExists = context.getOutputParameters().stream().anyMatch(p -> p.getName().equals(paramName));

      if (!inputExists && !outputExists)
      {
        String msg = "Variable '%s' refers to a missing input or output parameter '%s'. "
                + "Refer to an existing parameter or remove the '$'. "
                + "This prefix should only be used to access the values of input and output parameters.";
        msg = String.format(msg, name, paramName);
        logger.warning(msg);
      }
    }

    super.setVariable(name, value);
  }


  /**
   * Sets a variable without any name checks.
   *
   * @param name   the variable name.
   * @param value  the value.
   */
  void setVariableUnchecked(String name, Object value)
  {
    // Package-private, so values bound by the engine itself, including '$' parameters, avoid the
    // warning.
    super.setVariable(name, value);
  }

}
