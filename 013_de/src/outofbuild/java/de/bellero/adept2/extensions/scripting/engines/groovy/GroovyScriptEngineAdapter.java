/*
 * Compiles and runs Groovy scripts for the scripting extension, and turns their failures into
 * ScriptError lists. validateScript and executeScript build the same setup: an ImportCustomizer
 * from the context's imports, a CompilerConfiguration with ExtendedScript as the script base
 * class, and a GroovyScriptEngine fed by a CustomResourceConnector built from the script text and
 * libDir. executeScript also fills an ExtendedBinding with configuration, data, log, process and
 * contribution variables, runs the script, and writes output parameters back. Compile or runtime
 * failures pass through extractErrors and buildErrorDetails, and cleanUp follows every compile
 * attempt.
 */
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
 * Implements a script engine adapter for the scripting engine Groovy.
 */
public class GroovyScriptEngineAdapter extends AbstractScriptEngineAdapter implements LibDirAware {
	/**
	 * Class name the script is compiled under; extractErrors matches stack frames against it to
	 * find the failing line, so it must stay equal to ROOT_SCRIPT_NAME without its extension.
	 */
	static final String ROOT_SCRIPT_CLASSNAME = "_Script_";
	static final String ROOT_SCRIPT_NAME = ROOT_SCRIPT_CLASSNAME + ".groovy";

	/**
	 * Lines shown before and after the error line in the excerpt, so the window holds at most 7
	 * lines.
	 */
	private static final int LINES_AROUND_ERROR = 3;

	/**
	 * Handed to every CustomResourceConnector; null until setLibDir is called.
	 */
	private String libDir;

	/**
	 * Creates a new GroovyScriptEngineAdapter with the given parameters.
	 *
	 * @param classLoader
	 *            the classloader to be used when loading resources
	 *
	 * @param logger
	 *            the logger of the engine
	 */
	public GroovyScriptEngineAdapter(ClassLoader classLoader, Logger logger) {
		super(classLoader, logger);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEngineName() {
		return "Groovy Script Engine";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEngineVersion() {
		return GroovySystem.getVersion();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLanguageName() {
		return "Groovy";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLanguageVersion() {
		return GroovySystem.getVersion();
	}

	@Override
	public void setLibDir(String libDir) {
		this.libDir = libDir;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ScriptError> validateScript(String script, ScriptValidationContext context) {
		// Stays null when compilation succeeds, so a null result means no errors were found.
		List<ScriptError> scriptErrors = null;

		try {
			// Create the import customizer to declare all the imports.
			ImportCustomizer importCustomizer = new ImportCustomizer();
			importCustomizer.addImports(context.getImports().getClassImports().toArray(String[]::new));
			importCustomizer.addStarImports(context.getImports().getPackageImports().toArray(String[]::new));

			for (Pair<String, String> staticImport : context.getImports().getStaticImports()) {
				importCustomizer.addStaticImport(staticImport.getFirst(), staticImport.getSecond());
			}

			importCustomizer.addStaticStars(context.getImports().getStaticClassImports().toArray(String[]::new));

			// Set the compiler configuration in the engine.
			CompilerConfiguration compilerConfiguration = new CompilerConfiguration();
			compilerConfiguration.setScriptBaseClass(ExtendedScript.class.getName());
			compilerConfiguration.addCompilationCustomizers(importCustomizer);

			// Load the script in a groovy script engine and check
			// for any parsing or compile time errors.
			GroovyScriptEngine gse = new GroovyScriptEngine(new CustomResourceConnector(script, libDir),
					new FilteringClassLoader(getClassLoader()));
			gse.setConfig(compilerConfiguration);

			ExtendedScript parsedScript = null;
			try {
				// With a null binding this only parses and compiles; run is never called, so the
				// script's code does not execute.
				parsedScript = (ExtendedScript) gse.createScript(ROOT_SCRIPT_NAME, null);
			} finally {
				// make sure that we do not populate caches
				// unnecessarily
				cleanUp(gse, parsedScript);
			}
		} catch (ResourceException | ScriptException | GroovyRuntimeException ex) {
			// Null binding and configuration leave the variables section out of the error details.
			scriptErrors = extractErrors(ex, script, null, null);
		}

		return scriptErrors;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeScript(String script, ScriptExecutionContext context)
			throws ScriptEnvironmentException, ScriptExecutionException {
		// Create the binding holding the script variables.
		ExtendedBinding binding = new ExtendedBinding(context, super.logger);

		try {
			// conf
			Map<String, Object> confContext = prepareScriptConfigurationContext(context);
			binding.setVariableUnchecked("_conf", Collections.unmodifiableMap(confContext));

			// data
			Map<String, Object> dataContext = prepareDataContext(context);
			for (Map.Entry<String, Object> dataEntry : dataContext.entrySet()) {
				// Each data entry becomes a variable named with a "$" prefix, e.g. key "amount"
				// becomes "$amount", the form produced by toParameterAccess.
				binding.setVariableUnchecked("$" + dataEntry.getKey(), dataEntry.getValue());
			}

			// exec
			binding.setVariableUnchecked("_exec", context.getExecutionControl());

			// log
			binding.setVariableUnchecked("_log", context.getLog());

			// process
			Map<String, Object> pc = new HashMap<>(context.getProcessContext().size());

			// Copies the process context into a fresh map before wrapping it, so _process is
			// read-only and detached from the context's own map.
			for (String var : context.getProcessContext().keySet()) {
				pc.put(var, context.getProcessContext().get(var));
			}
			binding.setVariableUnchecked("_process", Collections.unmodifiableMap(pc));

			// contributions
			for (Map.Entry<String, ScriptingExtension.Contribution> entry : context.getContributions().entrySet()) {
				String var = entry.getKey();
				// A contribution under key "x" is bound as "_x".
				binding.setVariableUnchecked("_" + var, context.getContributions().get(var));
			}

			// Create the import customizer to declare all the imports.
			ImportCustomizer importCustomizer = new ImportCustomizer();
			importCustomizer.addImports(context.getImports().getClassImports().toArray(String[]::new));
			importCustomizer.addStarImports(context.getImports().getPackageImports().toArray(String[]::new));

			for (Pair<String, String> staticImport : context.getImports().getStaticImports()) {
				importCustomizer.addStaticImport(staticImport.getFirst(), staticImport.getSecond());
			}

			importCustomizer.addStaticStars(context.getImports().getStaticClassImports().toArray(String[]::new));

			// Set the compiler configuration in the engine.
			CompilerConfiguration compilerConfiguration = new CompilerConfiguration();
			compilerConfiguration.setScriptBaseClass(ExtendedScript.class.getName());
			compilerConfiguration.addCompilationCustomizers(importCustomizer);

			// Load the script in a groovy script engine and execute it.
			GroovyScriptEngine gse = new GroovyScriptEngine(new CustomResourceConnector(script, libDir),
					new FilteringClassLoader(getClassLoader()));
			gse.setConfig(compilerConfiguration);

			// Execute the script.
			ExtendedScript parsedScript = null;
			try {
				// Unlike validation, the binding is passed here so the script sees all variables
				// set above.
				parsedScript = (ExtendedScript) gse.createScript(ROOT_SCRIPT_NAME, binding);
				parsedScript.run();
			} catch (Exception ex) {
				String msg = "An exception occured during script execution.";

				logger.log(Level.FINER, msg, ex);

				// The masked configuration is passed so error details print it in place of the
				// real _conf values.
				List<ScriptError> scriptErrors = extractErrors(ex, script, binding,
						prepareMaskedScriptConfigurationContext(context));

				throw new ScriptExecutionException(scriptErrors);
			} finally {
				// make sure that we do not populate caches
				// unnecessarily
				cleanUp(gse, parsedScript);
			}

			/*
			 * Write the output (returned) parameters to the process instance.
			 */
			for (ProcessModelParameter outParam : context.getOutputParameters()) {
				String variableName = "$" + outParam.getName();
				Object value = null;
				// An output parameter the script never assigned is still written, with a null
				// value.
				if (binding.hasVariable(variableName)) {
					value = binding.getVariable(variableName);
				}
				dataContext.put(outParam.getName(), value);
			}

			// Runs only after the script finished without an exception.
			writeDataContextOutput(context, dataContext);
		} catch (RuntimeException ex) {
			// wrap runtime exceptions
			StringBuilder msg = new StringBuilder(ex.getClass().getSimpleName());
			msg.append(": ").append(ex.getMessage());
			if (null != ex.getCause()) {
				msg.append(" (caused by ").append(ex.getCause().getMessage()).append(')');
			}
			throw new ScriptExecutionException(msg.toString(), ex);
		} catch (AssertionError ex) {
			// AssertionError is an Error, not an Exception, so neither the inner catch nor the
			// RuntimeException catch sees it; its message is used without the class name.
			StringBuilder msg = new StringBuilder(ex.getMessage());
			if (null != ex.getCause()) {
				msg.append(" (caused by ").append(ex.getCause().getMessage()).append(')');
			}
			throw new ScriptExecutionException(msg.toString(), ex);
		}
	}

	/**
	 * Clears the class loader's cache and removes the script class from Groovy's runtime registry;
	 * parsedScript is null when compilation failed, so only the cache is cleared then.
	 */
	private void cleanUp(GroovyScriptEngine groovyScriptEngine, Script parsedScript) {
		groovyScriptEngine.getGroovyClassLoader().clearCache();

		if (parsedScript != null) {
			InvokerHelper.removeClass(parsedScript.getClass());
		}
	}

	private List<ScriptError> extractErrors(Exception ex, String script, Binding binding,
			Map<String, Object> maskedScriptConf) {
		List<ScriptError> errors = new ArrayList<>();

		// Compile failures yield one ScriptError per collected message.
		if (ex instanceof org.codehaus.groovy.control.MultipleCompilationErrorsException) {
			MultipleCompilationErrorsException mcee = (MultipleCompilationErrorsException) ex;
			for (int i = 0; i < mcee.getErrorCollector().getErrorCount(); i++) {
				Message error = mcee.getErrorCollector().getError(i);
				ScriptError scriptError;

				if (error instanceof SimpleMessage) {
					scriptError = new ScriptError(((SimpleMessage) error).getMessage());
				} else if (error instanceof ExceptionMessage) {
					scriptError = new ScriptError(((ExceptionMessage) error).getCause().getMessage());
				} else if (error instanceof SyntaxErrorMessage) {
					SyntaxException cause = ((SyntaxErrorMessage) error).getCause();

					String originalMessage = cause.getOriginalMessage();
					if (null == originalMessage) {
						originalMessage = "";
					}
					// Drops the location suffix from the last "File:" onward, keeping only the
					// description.
					int li = originalMessage.lastIndexOf("File:");
					if (li > -1) {
						originalMessage = originalMessage.substring(0, li);
					}
					originalMessage = originalMessage.trim();

					String errorMessage = "Syntax error: " + originalMessage;
					int lineNumber = cause.getLine() - 1;
					int columnNumber = cause.getStartColumn() - 1;
					String errorDetails = buildErrorDetails(errorMessage, lineNumber, columnNumber, script, binding,
							maskedScriptConf);

					scriptError = new ScriptError(errorMessage, errorDetails, lineNumber, cause.getStartColumn() - 1,
							null);
				} else {
					scriptError = new ScriptError("unspecified error");
				}

				errors.add(scriptError);
			}
		} else {
			// a runtime exception occurred
			String msg = null;
			int lineNumber = -1;
			int columnNumber = -1;

			if (ex instanceof GroovyRuntimeException) {
				GroovyRuntimeException gre = (GroovyRuntimeException) ex;
				// Message without location text; the line comes from the AST node when there is
				// one.
				msg = gre.getMessageWithoutLocationText();
				if (null != gre.getNode()) {
					lineNumber = gre.getNode().getLineNumber() - 1;
				}
			}

			if (null == msg) {
				msg = ex.getMessage();
			}
			if (null != msg) {
				// Cuts everything from "for class" on, e.g. "No such property: x for class: Foo"
				// becomes "No such property: x".
				int i = msg.indexOf("for class");
				if (-1 < i) {
					msg = msg.substring(0, i).trim();
				}
			} else {
				// no error message at all
				msg = ex.getClass().getSimpleName();
			}

			if (-1 == lineNumber) {
				// search the stack trace for the root script and get line number
				for (StackTraceElement ste : ex.getStackTrace()) {
					if (ste.getClassName().equals(ROOT_SCRIPT_CLASSNAME)) {
						lineNumber = ste.getLineNumber() - 1;
						break;
					}
				}
			}

			String errorDetails = null;
			if (-1 < lineNumber) {
				errorDetails = buildErrorDetails(msg, lineNumber, columnNumber, script, binding, maskedScriptConf);
			}

			// add error
			errors.add(new ScriptError(msg, errorDetails, lineNumber, columnNumber, ex));
		}

		return errors;
	}

	/**
	 * Returns a text block with the message, 1-based line and column when non-negative, a numbered
	 * excerpt around the error line, and the binding's variables when a binding is given.
	 */
	private String buildErrorDetails(String errorMessage, int errorLine, int errorColumn, String script,
			Binding binding, Map<String, Object> maskedScriptConf) {
		StringBuilder details = new StringBuilder();
		details.append("Error Details:\n");

		// construct the message
		details.append("  Message: ").append(errorMessage).append("\n");
		if (0 <= errorLine) {
			details.append("  Line Number: ").append(errorLine + 1).append("\n");
		}
		if (0 <= errorColumn) {
			details.append("  Column Number: ").append(errorColumn + 1).append("\n");
		}

		if (0 <= errorLine) {
			details.append("  Script Excerpt:\n");
			details.append("----- excerpt start -----");
			Stream<String> lines = script.lines();
			// Starts at -1 so the first peek makes it 0; peek sits before skip, so skipped lines
			// are counted too and the counter holds the 0-based index of each printed line.
			AtomicInteger currentLine = new AtomicInteger(-1); // start counting lines at 0

			lines.peek(l -> currentLine.incrementAndGet()) //
					.skip(Math.max(0, errorLine - LINES_AROUND_ERROR)) //
					.limit(1 + LINES_AROUND_ERROR * 2) //
					.forEach(line -> {
						// Right-aligns the 1-based line number in four characters; the error line
						// gets the " ->" marker.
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

		if (null != binding) {
			details.append("\n  Variables:\n");
			binding.getVariables().forEach((k, v) -> {
				String key = (String) k;
				Object value = v;

				// skip adept2 internal and helper variables
				if (key.equals("_") || key.equals("__") //
						|| (key.startsWith("_") && !key.startsWith("__")) //
								&& !key.equals("_conf") && !key.equals("_process") //
				) {
					return;
				} else if (key.equals("_conf")) {
					// _conf is shown as the masked map, which is null when none was passed.
					value = maskedScriptConf;
				}

				details.append("    ").append(key).append(": ").append(value).append("\n");
			});
		}

		return details.toString();
	}

	/**
	 * Delegates to the parent but refuses any class name containing "$$", so engine lookups for
	 * such names fail with ClassNotFoundException.
	 */
	private static class FilteringClassLoader extends ClassLoader {
		public FilteringClassLoader(ClassLoader parent) {
			super(parent);
		}

		@Override
		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Refuse to load classes whose names contain "$$".
			if (name.contains("$$")) {
				throw new ClassNotFoundException(name);
			}
			return super.loadClass(name, resolve);
		}
	}
}
