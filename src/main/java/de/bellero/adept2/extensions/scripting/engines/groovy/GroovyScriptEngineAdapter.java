package de.bellero.adept2.extensions.scripting.engines.groovy;

import de.bellero.adept2.extensions.scripting.common.LibDirAware;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptError;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionContext;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionException;
import de.bellero.adept2.extensions.scripting.common.ScriptValidationContext;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.extensions.scripting.engines.AbstractScriptEngineAdapter;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.types.Pair;

import groovy.lang.Binding;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.GroovySystem;
import groovy.lang.Script;
import groovy.util.GroovyScriptEngine;
import groovy.util.ResourceException;
import groovy.util.ScriptException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.control.messages.ExceptionMessage;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SimpleMessage;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.syntax.SyntaxException;

/**
 * Each validation or execution builds its own engine, compiler configuration and filtering class
 * loader, and cleans them up afterwards.
 */
public class GroovyScriptEngineAdapter extends AbstractScriptEngineAdapter implements LibDirAware {

	static final String ROOT_SCRIPT_CLASSNAME = "_Script_";
	/**
	 * The root script is compiled into a class named ROOT_SCRIPT_CLASSNAME. extractErrors looks
	 * for that class name in stack traces to find the failing line.
	 */
	static final String ROOT_SCRIPT_NAME = ROOT_SCRIPT_CLASSNAME + ".groovy";
	/**
	 * The excerpt shows up to 3 lines before and 3 after the error line, so at most 7 lines.
	 */
	private static final int LINES_AROUND_ERROR = 3;

	private String libDir;

	public GroovyScriptEngineAdapter(ClassLoader classLoader, Logger logger) {
		super(classLoader, logger);
	}

	@Override
	public String getEngineName() {
		return "Groovy Script Engine";
	}

	@Override
	public String getEngineVersion() {
		return GroovySystem.getVersion();
	}

	@Override
	public String getLanguageName() {
		return "Groovy";
	}

	@Override
	public String getLanguageVersion() {
		return GroovySystem.getVersion();
	}

	@Override
	public void setLibDir(String libDir) {
		this.libDir = libDir;
	}

	@Override
	public List<ScriptError> validateScript(String script, ScriptValidationContext context) {
		/*
		 * no traceback on compilation errors. validation is Groovy-specific
		 */
		List<ScriptError> scriptErrors = null;
		try {
			// imports, variables
			ImportCustomizer importCustomizer = new ImportCustomizer();
			// This import setup also appears in executeScript. Keep both the same so that a script
			// that validates also compiles for execution.
			importCustomizer.addImports(context.getImports().getClassImports()
					.toArray(i -> new String[i]));
			importCustomizer.addStarImports(context.getImports().getPackageImports().toArray(i -> new String[i]));
			for (Pair<String, String> staticImport : context.getImports().getStaticImports()) {
				importCustomizer.addStaticImport(staticImport.getFirst(), staticImport.getSecond());
			}
			importCustomizer
					.addStaticStars(context.getImports().getStaticClassImports().toArray(i -> new String[i]));

			// compiler configuration of a potential script
			CompilerConfiguration compilerConfiguration = new CompilerConfiguration();
			// Makes unpack(...) from ExtendedScript available to every script.
			compilerConfiguration.setScriptBaseClass(ExtendedScript.class.getName());
			compilerConfiguration.addCompilationCustomizers(importCustomizer);

			// compile the script
			GroovyScriptEngine gse = new GroovyScriptEngine(
					new CustomResourceConnector(script, this.libDir), new FilteringClassLoader(getClassLoader()));
			gse.setConfig(compilerConfiguration);

			ExtendedScript parsedScript = null;
			try {
				// createScript compiles the script but does not run it.
				parsedScript = (ExtendedScript) gse.createScript(ROOT_SCRIPT_NAME, null);
			} finally {
				// This also runs when compilation fails. parsedScript is then still null, so only
				// the class loader cache is cleared.
				cleanUp(gse, parsedScript);
			}

		} catch (ResourceException | ScriptException | GroovyRuntimeException ex) {
			scriptErrors = extractErrors(ex, script, null, null);
		}

		return scriptErrors;
	}

	@Override
	public void executeScript(String script, ScriptExecutionContext context)
			throws ScriptEnvironmentException, ScriptExecutionException {
		/*
		 * Load input values into a dataContext and register it into the binding model.
		 * Then when script execution finished you can extract the values again to write
		 * the results. Information is also written into a run-time execution log.
		 * Groovy-specific.
		 */
		ExtendedBinding binding = new ExtendedBinding(context, this.logger);
		try {
			// add all pre-defined variables
			Map<String, Object> confContext = prepareScriptConfigurationContext(context);
			// Wrapped read-only so that scripts cannot change the configuration they are given.
			binding.setVariableUnchecked("_conf", Collections.unmodifiableMap(confContext));
			// register input parameters
			Map<String, Object> dataContext;
			dataContext = prepareDataContext(context);

			for (Map.Entry<String, Object> dataEntry : dataContext.entrySet()) {
				// Inputs become "$name". The outputs are read back under the same prefix after the
				// run.
				binding.setVariableUnchecked("$" + dataEntry.getKey(), dataEntry.getValue());
			}

			// report back to the engine on the execution of the script
			binding.setVariableUnchecked("_exec", context.getExecutionControl());

			// write log
			binding.setVariableUnchecked("_log", context.getLog());

			// define read-only context
			Map<String, Object> pc = new HashMap<>(context.getProcessContext().size());

			// Copied and then wrapped read-only, so a script neither sees nor makes changes to the
			// context's own map.
			for (String processKey : context.getProcessContext().keySet()) {
				pc.put(processKey, context.getProcessContext().get(processKey));
			}

			binding.setVariableUnchecked("_process", Collections.unmodifiableMap(pc));

			// contributed extensions
			for (Map.Entry<String, ScriptingExtension.Contribution> entry : context.getContributions().entrySet()) {
				String contributionName = entry.getKey();
				// Contribution "x" becomes variable "_x". Names with a single leading underscore
				// are left out of the variable list in error details.
				binding.setVariableUnchecked("_" + contributionName, context.getContributions().get(contributionName));
			}

			// compiler configuration
			// imports, variables
			ImportCustomizer importCustomizer = new ImportCustomizer();
			importCustomizer.addImports(context.getImports().getClassImports()
					.toArray(i -> new String[i]));
			importCustomizer.addStarImports(context.getImports().getPackageImports().toArray(i -> new String[i]));
			for (Pair<String, String> staticImport : context.getImports().getStaticImports()) {
				importCustomizer.addStaticImport(staticImport.getFirst(), staticImport.getSecond());
			}
			importCustomizer
					.addStaticStars(context.getImports().getStaticClassImports().toArray(i -> new String[i]));

			// compiler configuration of a potential script
			CompilerConfiguration compilerConfiguration = new CompilerConfiguration();
			compilerConfiguration.setScriptBaseClass(ExtendedScript.class.getName());
			compilerConfiguration.addCompilationCustomizers(importCustomizer);

			// compile and execute the script
			GroovyScriptEngine gse = new GroovyScriptEngine(
					new CustomResourceConnector(script, this.libDir), new FilteringClassLoader(getClassLoader()));
			gse.setConfig(compilerConfiguration);

			ExtendedScript parsedScript = null;
			try {
				// The binding is handed over at creation, so the script sees all the variables
				// registered above.
				parsedScript = (ExtendedScript) gse.createScript(ROOT_SCRIPT_NAME, binding);

				parsedScript.run();
			} catch (Exception ex) {
				String msg = "An exception occured during script execution.";
				logger.log(Level.FINER, msg, ex);
				List<ScriptError> scriptErrors = extractErrors(ex, script, binding,
						prepareMaskedScriptConfigurationContext(context));
				throw new ScriptExecutionException(scriptErrors);
			} finally {
				cleanUp(gse, parsedScript);
			}

			// register output parameters
			for (ProcessModelParameter outParam : context.getOutputParameters()) {
				String variableName = "$" + outParam.getName();
				Object value = null;

				// Binding.getVariable throws MissingPropertyException for unknown names. An output
				// the script never assigned is therefore written as null.
				if (binding.hasVariable(variableName)) {
					value = binding.getVariable(variableName);
				}

				dataContext.put(outParam.getName(), value);
			}

			writeDataContextOutput(context, dataContext);
		} catch (RuntimeException ex) {
			StringBuilder msg = new StringBuilder();
			msg.append(ex.getClass().getSimpleName());

			msg.append(": ").append(ex.getMessage());
			if (ex.getCause() != null) {
				msg.append(" (caused by ").append(ex.getCause().getMessage()).append(')');
			}
			throw new ScriptExecutionException(msg.toString(), ex);
		} catch (AssertionError ex) {
			StringBuilder msg = new StringBuilder().append(ex.getMessage());
			if (ex.getCause() != null) {
				msg.append(" (caused by ").append(ex.getCause().getMessage()).append(')');
			}
			throw new ScriptExecutionException(msg.toString(), ex);
		}
	}

	/**
	 * Removes the artifacts that were used for validating or running the script to
	 * free memory. This needs to be called also when an exception occurred, as
	 * otherwise a memory leak can happen.
	 * 
	 * @param groovyScriptEngine The engine for a single compilation and/or
	 *                           execution.
	 * @param parsedScript       The script that was created.
	 */
	private void cleanUp(GroovyScriptEngine groovyScriptEngine, Script parsedScript) {
		// Both steps are needed so that the compiled script classes can be unloaded after every
		// run.
		groovyScriptEngine.getGroovyClassLoader().clearCache();
		if (parsedScript != null) {
			InvokerHelper.removeClass(parsedScript.getClass());
		}
	}

	/**
	 * Extracts text information of interest from the exception to be output to the
	 * user for analysing the problem with the script. For compilation errors one
	 * error description is created per error. Otherwise, a short description is
	 * provided.
	 * 
	 * @param ex              The exception with potential problems. Must not be
	 *                        <code>null</code>.
	 * @param script          The content of the script to create the location
	 *                        information for showing it to the user. Must not be
	 *                        <code>null</code>.
	 * @param binding         The runtime binding for determining the relevant
	 *                        variables for the output to the user. Determines
	 *                        whether context is during validation or execution.
	 * @param maskedScriptConf Version of the runtime script configuration where
	 *                        all values are masked, e.g. for connection
	 *                        credentials, due to being provided to the user during
	 *                        analysing the problems with a script. Can be
	 *                        <code>null</code> when validating.
	 * @return A list of error descriptions. Normally size 1, but may be up to the
	 *         number of errors in case of compilation problems. Surrounding script
	 *         lines are added depending on the location of the error and number of
	 *         output lines plus the variables at runtime are provided in the
	 *         execution context.
	 */
	private List<ScriptError> extractErrors(Exception ex, String script, Binding binding,
			Map<String, Object> maskedScriptConf) {
		List<ScriptError> errors = new ArrayList<>();
		if (ex instanceof MultipleCompilationErrorsException) {
			// compilation errors
			MultipleCompilationErrorsException mcee = (MultipleCompilationErrorsException) ex;
			// Each compilation error becomes its own ScriptError.
			for (int i = 0; i < mcee.getErrorCollector().getErrorCount(); i++) {
				Message error = mcee.getErrorCollector().getError(i);
				ScriptError scriptError;
				if (error instanceof SimpleMessage) {
					// note: binding is null during validation, so no means for outputting variables
					// exist here
					scriptError = new ScriptError(((SimpleMessage) error).getMessage());
				} else if (error instanceof ExceptionMessage) {
					scriptError = new ScriptError(((ExceptionMessage) error).getCause().getMessage());
				} else if (error instanceof SyntaxErrorMessage) {
					SyntaxException cause = ((SyntaxErrorMessage) error).getCause();

					String originalMessage = cause.getOriginalMessage();

					if (originalMessage == null) {
						originalMessage = "";
					}

					// remove the file info that is not of interest
					int fileMarkerIndex = originalMessage.lastIndexOf("File:");
					// Everything from the last "File:" onwards is dropped, because the file name
					// is always the generated root script.
					if (fileMarkerIndex > -1) {
						originalMessage = originalMessage.substring(0, fileMarkerIndex);
					}

					originalMessage = originalMessage.trim();

					String errorMessage = "Syntax error: " + originalMessage;
					// Groovy lines and columns are 1-based and are converted to zero-based here.
					// For example, line 3, column 5 becomes 2 and 4.
					int lineNumber = cause.getLine() - 1;
					int columnNumber = cause.getStartColumn() - 1;
					String errorDetails = buildErrorDetails(errorMessage, lineNumber, columnNumber, script, binding,
							maskedScriptConf);

					scriptError = new ScriptError(errorMessage, errorDetails, lineNumber,
							cause.getStartColumn() - 1, null);
				} else {
					scriptError = new ScriptError("unspecified error");
				}
				errors.add(scriptError);
			}
			return errors;
		}

		// thrown at runtime
		String msg = null;
		int lineNumber = -1;
		int columnNumber = -1;

		if (ex instanceof GroovyRuntimeException) {
			GroovyRuntimeException gre = (GroovyRuntimeException) ex;
			// The node line, if present, takes priority over the line found in the stack trace
			// below.
			msg = gre.getMessageWithoutLocationText();
			if (gre.getNode() != null) {
				lineNumber = gre.getNode().getLineNumber() - 1;
			}
		}

		if (msg == null) {
			msg = ex.getMessage();
		}

		if (msg != null) {
			// Drops the generated class name, so "No such property: x for class: _Script_" becomes
			// "No such property: x".
			int i = msg.indexOf("for class");
			if (-1 < i) {
				msg = msg.substring(0, i).trim();
			}
		} else {
			// With no message at all, only the simple name of the exception class is reported.
			msg = ex.getClass().getSimpleName();
		}

		if (-1 == lineNumber) {
			// lineNumber is zero-based
			// search for _Script_ to find the line with the issue
			for (StackTraceElement ste : ex.getStackTrace()) {
				// Only frames of the root script class carry lines of the user's script. The first
				// such frame is the innermost one.
				if (ste.getClassName().equals(ROOT_SCRIPT_CLASSNAME)) {
					lineNumber = ste.getLineNumber() - 1;
					break;
				}
			}
		}

		String errorDetails = null;
		// If no line is known, no details are built. Runtime errors always keep column -1.
		if (-1 < lineNumber) {
			errorDetails = buildErrorDetails(msg, lineNumber, columnNumber, script, binding, maskedScriptConf);
		}
		errors.add(new ScriptError(msg, errorDetails, lineNumber, columnNumber, ex));

		return errors;
	}

	/**
	 * Creates the error details with the text of the error as well as the relevant
	 * context.
	 * 
	 * @param errorMessage    The error message.
	 * @param errorLine       The line number of the error [zero-based].
	 * @param errorColumn     The column number of the error [zero-based].
	 * @param script          The content of the script to create surrounding
	 *                        location details.
	 * @param binding         The runtime binding for determining the relevant
	 *                        variables for the output to the user. Determines
	 *                        whether context is during validation or execution.
	 * @param maskedScriptConf Version of the runtime script configuration where
	 *                        all values are masked, e.g. for connection
	 *                        credentials, due to being provided to the user during
	 *                        analysing the problems with a script. Can be
	 *                        <code>null</code> when validating.
	 * @return The error details.
	 */
	private String buildErrorDetails(String errorMessage, int errorLine, int errorColumn, String script,
			Binding binding, Map<String, Object> maskedScriptConf) {
		StringBuilder details = new StringBuilder();
		details.append("Error Details:\n");
		details.append("  Message: ").append(errorMessage).append("\n");

		if (errorLine >= 0) {
			details.append("  Line Number: ").append(errorLine + 1).append("\n");
		}

		if (errorColumn >= 0) {
			details.append("  Column Number: ").append(errorColumn + 1).append("\n");
		}

		if (errorLine >= 0) {
			details.append("  Script Excerpt:\n");

			details.append("----- excerpt start -----");

			// The excerpt shows line numbers 1-based and marks the error line with "->". For
			// example, errorLine 9 shows lines 7 to 13, with the arrow at 10.
			Stream<String> lines = script.lines();
			AtomicInteger currentLine = new AtomicInteger(-1);

			// peek runs before skip, so currentLine holds the index of each line that reaches
			// forEach. With errorLine 1, skip is 0 and lines 0 to 6 are shown.
			lines
					.peek(scriptLine -> currentLine.incrementAndGet())
					.skip(Math.max(0, errorLine - LINES_AROUND_ERROR))
					.limit(2 * LINES_AROUND_ERROR + 1)
					.forEach(line -> {
						// Line numbers are right-aligned to width 4.
						details.append("\n").append(String.format("%4d", currentLine.get() + 1));
						if (currentLine.get() == errorLine) {
							details.append(" ->");
						} else {
							details.append("   ");
						}

						details.append(" | ").append(line);
					});
			details.append("\n----- excerpt end -----");
		}

		// The binding is null during validation, so there are no variables to list.
		if (binding != null) {
			details.append("\n  Variables:\n");

			binding.getVariables().forEach((k, v) -> {
				String key = (String) k;
				Object value = v;

				// skip "_", "__" and the pre-defined variables with a single leading underscore
				if (key.equals("_") || key.equals("__")
						|| (key.startsWith("_") && !key.startsWith("__"))) {
					// allow _conf and _process
					if (!key.equals("_conf") && !key.equals("_process")) {
						return;
					}
				}

				if (key.equals("_conf")) {
					// The real configuration is replaced by the masked copy. It prints as null
					// when maskedScriptConf is null.
					value = maskedScriptConf;
				}

				details.append("    ").append(key).append(": ").append(value).append("\n");
			});
		}

		return details.toString();
	}

	/**
	 * Classloader that refuses to load classes whose names contain "$$".
	 */
	private static class FilteringClassLoader extends ClassLoader {
		public FilteringClassLoader(ClassLoader parent) {
			super(parent);
		}

		@Override
		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Any name containing "$$" fails here and is never passed to the parent loader.
			if (name.contains("$$")) {
				throw new ClassNotFoundException(name);
			} else {
				return super.loadClass(name, resolve);
			}
		}
	}
}
