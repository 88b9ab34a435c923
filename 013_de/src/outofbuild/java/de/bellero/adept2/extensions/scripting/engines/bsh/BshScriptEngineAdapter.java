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
 * An engine adapter for running BeanShell ({@code bsh}) scripts in ADEPT.
 */
public class BshScriptEngineAdapter extends AbstractScriptEngineAdapter
{

  /**
   * Matches the first "line N" in a parser message. N is 1-based and gets converted to 0-based by
   * parseLineNumber.
   */
  private static Pattern LINE_PATTERN = Pattern.compile("line (\\d+)");
  private static Pattern COLUMN_PATTERN = Pattern.compile("column (\\d+)");


  /**
   * Creates a BeanShell script engine adapter.
   *
   * @param classLoader the class loader for the created BSH interpreters.
   * @param logger      the logger.
   */
  public BshScriptEngineAdapter(ClassLoader classLoader, Logger logger)
  {
    super(classLoader, logger);
  }


  @Override
  public String getEngineName()
  {
    return "BeanShell";
  }


  @Override
  public String getEngineVersion()
  {
    return "2.0b4";
  }


  @Override
  public String getLanguageName()
  {
    return "BeanShell Scripting Language";
  }


  @Override
  public String getLanguageVersion()
  {
    return "2";
  }


  @Override
  public List<ScriptError> validateScript(String script, ScriptValidationContext context)
  {
    List<ScriptError> scriptMessages = new ArrayList<>();
    Parser parser = new Parser(new StringReader(script));
    // We have to process through the file, obtaining every possible parsing error.
    // Unfortunately, there is no Parser.validate() method...
    try
    {
      // Line() returns true at end of input, so an empty script yields an empty list. popNode
      // discards each parsed statement so the node stack does not grow. The first error ends the
      // loop, so at most one error is ever reported.
      while (!parser.Line())
        parser.popNode();
    }
    catch (ParseException ex)
    {
      scriptMessages.add(processEvalError(ex));
    }
    catch (TokenMgrError ex)
    {
      // TokenMgrError is not an EvalError, so its location is read from the message alone. Line
      // and column stay -1 if the message has no position.
      int lineNumber = parseLineNumber(ex.getMessage());
      int columnNumber = parseColumnNumber(ex.getMessage());
      scriptMessages.add(new ScriptError(ex.getMessage(), lineNumber, columnNumber, ex));
    }
    return scriptMessages;
  }


  @Override
  public void executeScript(String script, ScriptExecutionContext context)
          throws ScriptEnvironmentException, ScriptExecutionException
  {
    Interpreter interpreter = new Interpreter();

    // Scripts resolve classes through the adapter's class loader rather than the interpreter's
    // default one.
    interpreter.setClassLoader(getClassLoader());
    // Don't quit the JVM upon EOF.
    interpreter.setExitOnEOF(false);
    // Allow some more Java-style freedom.
    interpreter.setStrictJava(false);
    // Turn off system messages.
    interpreter.setShowResults(false);

    // Prepare the data context for writing into the interpreter.
    Map<String, Object> dataContext;
    try
    {
      // Prepare the configuration context to be written into the interpreter.
      Map<String, Object> confContext = prepareScriptConfigurationContext(context);
      // Scripts get a read-only view of the configuration under "_conf".
      interpreter.set("_conf", Collections.unmodifiableMap(confContext));
      // Extract the input parameters from the activity in context.
      dataContext = prepareDataContext(context);
      // Write input parameters to interpreter.
      for (Map.Entry<String, Object> dataEntry : dataContext.entrySet())
        interpreter.set("$" + dataEntry.getKey(), dataEntry.getValue());

      // The execution control object can be accessed via the variable '_exec'.
      interpreter.set("_exec", context.getExecutionControl());
      // The process context log writer can be accessed via the variable '_log'.
      interpreter.set("_log", context.getLog());
      // The process context can be accessed via the variable '_process'.
      Map<String, Object> bshProcessContext = new HashMap<>(context.getContributions().size());
      // The script sees a copy of the process context, wrapped read-only.
      for (String var : context.getProcessContext().keySet())
        bshProcessContext.put(var, context.getProcessContext().get(var));
      interpreter.set("_process", Collections.unmodifiableMap(bshProcessContext));

      // Process model contributions can be accessed via the name of the script engine property that registered the
      // contribution. A contribution that was registered under name {@code "invoker"} can be accessed from within the
      // script via the variable {@code "_invoker"}.
      for (String var : context.getContributions().keySet())
        interpreter.set("_" + var, context.getContributions().get(var));
    }
    catch (EvalError ex)
    {
      // Setup failures are wrapped separately, so they are not reported as errors in the script
      // text.
      String msg = "Failed to prepare BSH interpreter for execution.";
      throw new ScriptExecutionException(msg, ex);
    }

    try
    {
      // Run the script in the interpreter.
      interpreter.eval(script);
    }
    catch (EvalError ex)
    {
      // A script failure becomes a ScriptError with a 0-based position where one can be found.
      throw new ScriptExecutionException(processEvalError(ex));
    }
    // This code executes once the script has finished executing.
    try
    {
      // Extract the output parameters from the activity in context.
      for (ProcessModelParameter outParam : context.getOutputParameters())
      {
        // Read output parameter from interpreter.
        Object value = interpreter.get("$" + outParam.getName());
        // Insert the value into the data context to write back.
        dataContext.put(outParam.getName(), value);
      }
    }
    catch (EvalError ex)
    {
      String msg = "Failed to get all values for output parameters from the BSH interpreter.";
      throw new ScriptExecutionException(msg, ex);
    }

    // The data context still holds the input values, with output values put over any input of the
    // same name.
    writeDataContextOutput(context, dataContext);
  }


  /**
   * Builds a ScriptError whose line and column are 0-based, or -1 when unknown. The message line
   * wins over the exception's own line number.
   */
  private ScriptError processEvalError(EvalError ex)
  {
    String msg = ex.getMessage();

    // Try to extract line number and column number from the message.
    int lineNumber = parseLineNumber(msg);
    // If we could not get the line number from the error message, try to get it from the exception.
    if (lineNumber < 0)
    {
      try
      {
        // getErrorLineNumber is 1-based, so it is shifted to match the 0-based parsed lines.
        lineNumber = ex.getErrorLineNumber() - 1;
      }
      // If getErrorLineNumber() throws a NullPointerException, we just keep the error of -1.
      catch (NullPointerException npe)
      {
        // This space intentionally left blank.
      }
    }
    int columnNumber = parseColumnNumber(msg);

    // Process the error message a little... remove all obviously redundant information.
    int i = msg.indexOf("'' ");
    // Drops everything up to and including the first "'' ", then a leading colon. For example "x
    // '' : bad token" becomes "bad token".
    if (i > -1)
    {
      // This is a redundant reference to the empty string. Remove it.
      msg = msg.substring(i + 3).trim();
      if (msg.startsWith(":"))
        msg = msg.substring(1).trim();
    }

    return new ScriptError(msg, lineNumber, columnNumber, ex);
  }


  /**
   * "at line 3, column 7" yields 2. A message without "line N" yields -1. Digits beyond int range
   * make parseInt throw NumberFormatException.
   */
  private int parseLineNumber(String msg)
  {
    int lineNumber = -1;

    Matcher matcher = LINE_PATTERN.matcher(msg);
    if (matcher.find())
      lineNumber = Integer.parseInt(matcher.group(1)) - 1;

    return lineNumber;
  }


  /**
   * "at line 3, column 7" yields 6, or -1 when no column is given.
   */
  private int parseColumnNumber(String msg)
  {
    int columnNumber = -1;

    Matcher matcher = COLUMN_PATTERN.matcher(msg);
    if (matcher.find())
      columnNumber = Integer.parseInt(matcher.group(1)) - 1;

    return columnNumber;
  }

}
