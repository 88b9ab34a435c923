package de.bellero.adept2.extensions.scripting.engines.bsh;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.ParseException;
import bsh.Parser;
import bsh.TokenMgrError;

import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptError;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionContext;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionException;
import de.bellero.adept2.extensions.scripting.common.ScriptValidationContext;
import de.bellero.adept2.extensions.scripting.engines.AbstractScriptEngineAdapter;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code ScriptEngineAdapter} implementation for the BeanShell Java-like scripting language.
 */
public class BshScriptEngineAdapter extends AbstractScriptEngineAdapter {

	/**
	 * BeanShell messages carry 1-based positions, such as "line 3, column 7", which these patterns
	 * extract.
	 */
	private static Pattern LINE_PATTERN = Pattern.compile("line (\\d+)");
	private static Pattern COLUMN_PATTERN = Pattern.compile("column (\\d+)");

	/**
	 * Creates a new instance.
	 *
	 * @param classLoader the classLoader used to load required classes
	 * @param logger      the logger used in this instance
	 */
	public BshScriptEngineAdapter(ClassLoader classLoader, Logger logger) {
		super(classLoader, logger);
	}


	/** {@inheritDoc} */
	@Override
	public String getEngineName() {
		return "BeanShell";
	}

	/** {@inheritDoc} */
	@Override
	public String getEngineVersion() {
		return "2.0b4";
	}

	/** {@inheritDoc} */
	@Override
	public String getLanguageName() {
		return "BeanShell Scripting Language";
	}

	/** {@inheritDoc} */
	@Override
	public String getLanguageVersion() {
		return "2";
	}

	/** {@inheritDoc} */
	@Override
	public List<ScriptError> validateScript(String script, ScriptValidationContext context) {
		List<ScriptError> scriptMessages = new ArrayList<>();

		Parser parser = new Parser(new StringReader(script));

		try {
			// Line() returns true at end of input. Each parsed statement's node is popped so the
			// node stack does not grow. Parsing stops at the first error, so at most one error is
			// reported.
			while (!parser.Line()) {
				parser.popNode();
			}
			return scriptMessages;
		} catch (ParseException ex) {
			// ParseException is handled as an EvalError, so it goes through the same message
			// cleanup.
			scriptMessages.add(processEvalError(ex));
		} catch (TokenMgrError ex) {
			// A lexer error is not an EvalError and has no node, so its position can come only
			// from the message text.
			int lineNumber = parseLineNumber(ex.getMessage());
			int columnNumber = parseColumnNumber(ex.getMessage());

			scriptMessages.add(new ScriptError(ex.getMessage(), lineNumber, columnNumber, ex));
		}

		return scriptMessages;
	}

	/** {@inheritDoc} */
	@Override
	public void executeScript(String script, ScriptExecutionContext context) throws ScriptEnvironmentException, ScriptExecutionException {
		Interpreter interpreter = new Interpreter();
		interpreter.setClassLoader(getClassLoader());
		// Reaching the end of the script must not end the process, and results must not be echoed.
		interpreter.setExitOnEOF(false);
		interpreter.setStrictJava(false);
		interpreter.setShowResults(false);

		Map<String, Object> dataContext;
		try {
			Map<String, Object> confContext = prepareScriptConfigurationContext(context);
			// Naming rules for scripts: configuration is "_conf", data parameters are "$" plus
			// their name, and contributions are "_" plus their name. A contribution named
			// "process" is bound later and replaces "_process".
			interpreter.set("_conf", Collections.unmodifiableMap(confContext));

			dataContext = prepareDataContext(context);

			for (Map.Entry<String, Object> dataEntry : dataContext.entrySet()) {
				interpreter.set("$" + dataEntry.getKey(), dataEntry.getValue());
			}

			interpreter.set("_exec", context.getExecutionControl());
			interpreter.set("_log", context.getLog());

			Map<String, Object> bshProcessContext = new HashMap<>(context.getContributions().size());
			for (String var : context.getProcessContext().keySet()) {
				bshProcessContext.put(var, context.getProcessContext().get(var));
			}
			interpreter.set("_process", Collections.unmodifiableMap(bshProcessContext));

			for (String var : context.getContributions().keySet()) {
				interpreter.set("_" + var, context.getContributions().get(var));
			}

		} catch (EvalError ex) {
			String msg = "Failed to prepare BSH interpreter for execution.";
			throw new ScriptExecutionException(msg, ex);
		}

		try {
			interpreter.eval(script);
		} catch (EvalError ex) {
			throw new ScriptExecutionException(processEvalError(ex));
		}

		try {
			for (ProcessModelParameter outParam : context.getOutputParameters()) {
				// Output values are read back from the same "$" names the inputs were bound to.
				Object value = interpreter.get("$" + outParam.getName());
				dataContext.put(outParam.getName(), value);
			}
		} catch (EvalError ex) {
			String msg = "Failed to get all values for output parameters from the BSH interpreter.";
			throw new ScriptExecutionException(msg, ex);
		}

		writeDataContextOutput(context, dataContext);
	}

	/**
	 * Convert exceptions thrown by the BSH interpreter in a {@code ScriptError}.
	 *
	 * @param ex the exception to process
	 * @return the script error
	 */
	private ScriptError processEvalError(EvalError ex) {
		String msg = ex.getMessage();
		int lineNumber = parseLineNumber(msg);
		// The position in the message is preferred. The interpreter's own line number is 1-based,
		// so one is subtracted.
		if(lineNumber < 0) {
			try {
				lineNumber = ex.getErrorLineNumber()-1;
			} catch(NullPointerException e) {
				//Some exception do not provide line number
			}
		}
		int columnNumber = parseColumnNumber(msg);
		// Drops the echoed source up to "'' " and a following colon, so "...``x = ;'' :
		// Encountered..." becomes "Encountered...".
		int i = msg.indexOf("'' ");
		if (i > -1) {
			msg = msg.substring(i+3).trim();
			if(msg.startsWith(":")) {
				msg = msg.substring(1).trim();
			}
		}

		return new ScriptError(msg, lineNumber, columnNumber, ex);
	}

	/**
	 * Parse the line number given by the BSH interpreter from the error message
	 *
	 * @param msg the error message
	 * @return the line number or -1 when not parsable
	 */
	private int parseLineNumber(String msg) {
		int lineNumber = -1;

		Matcher matcher = LINE_PATTERN.matcher(msg);
		if (matcher.find()) {
			// Converts to 0-based, so "line 3" gives 2.
			lineNumber = Integer.parseInt(matcher.group(1)) - 1;
		}

		return lineNumber;
	}

	/**
	 * Parse the column number given by the BSH interpreter from the error message
	 *
	 * @param msg the error message
	 * @return the column number or -1 when not parsable
	 */
	private int parseColumnNumber(String msg) {
		int columnNumber = -1;

		Matcher matcher = COLUMN_PATTERN.matcher(msg);
		if (matcher.find()) {
			// Converts to 0-based, so "column 7" gives 6.
			columnNumber = Integer.parseInt(matcher.group(1)) - 1;
		}

		return columnNumber;
	}

}
