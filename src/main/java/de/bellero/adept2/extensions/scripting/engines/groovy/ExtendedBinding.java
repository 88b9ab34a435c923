package de.bellero.adept2.extensions.scripting.engines.groovy;

import de.bellero.adept2.extensions.scripting.common.ScriptExecutionContext;
import de.bellero.adept2.util.ArgChecks;

import groovy.lang.Binding;

import java.util.logging.Logger;

/**
 * <p>
 * Extended version of binding that offers referencing input and output
 * parameters of a script. The prefix '$' can be used to access an input or
 * output parameter of the same name. Already defined bindings should not use
 * this prefix to keep the different kind of data apart.
 * </p>
 */
public class ExtendedBinding extends Binding {

	private final ScriptExecutionContext context;
	private final Logger logger;

	/**
	 * Binding with the context providing access to input parameters. The context
	 * is used to support the '$' prefix that accesses a parameter.
	 * 
	 * @param context The script execution context from which the input parameters
	 *                are retrieved. Must not be <code>null</code>.
	 * @param logger  The logger for warnings. Must not be <code>null</code>.
	 */
	public ExtendedBinding(ScriptExecutionContext context, Logger logger) {
		super();
		this.context = ArgChecks.notNull(context, "context");
		this.logger = ArgChecks.notNull(logger, "logger");
	}

	/**
	 * A '$' name that matches no input or output parameter is only logged as a warning. It is
	 * still stored, and names without '$' are stored with no check.
	 */
	@Override
	public void setVariable(String name, Object value) {
		// check name and generate warning for unsuspecting users about potentially
		// accessing an invalid or unbound parameter
		if (name.startsWith("$")) {
			// For example "$amount" is looked up as parameter "amount" in both the input and
			// output lists.
			String paramName = name.substring("$".length());

			boolean inputExists = context.getInputParameters().stream().anyMatch(p -> p.getName().equals(paramName));
			boolean outputExists = context.getOutputParameters().stream().anyMatch(p -> p.getName().equals(paramName));
			if (!inputExists && !outputExists) {
				String msg = "Variable '%s' refers to a missing input or output parameter '%s'. Refer to an existing parameter or remove the '$'. This prefix should only be used to access the values of input and output parameters.";
				msg = String.format(msg, name, paramName);
				logger.warning(msg);
			}
		}
		super.setVariable(name, value);
	}

	/**
	 * Invokes {@link #setVariable(String, Object)} from {@link Binding} without the
	 * checks of parameter prefixes. Intended for setting pre-defined variables.
	 */
	void setVariableUnchecked(String name, Object value) {
		// Skips the scan of the parameter lists. Used for the '$' input values and the '_'
		// variables the adapter registers before the script runs.
		super.setVariable(name, value);
	}
}
