/*
 * Wraps one or more script errors in a single exception. The first error supplies the message and
 * cause passed to the superclass, and it is the one used when the message text is built. Line and
 * column numbers are shown one-based in that text.
 */
package de.bellero.adept2.extensions.scripting.common;

import de.bellero.adept2.util.ArrayTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Exception thrown on script errors; its {@link #scriptErrors} contains all the errors that occurred.
 */
public class ScriptExecutionException extends Exception {

  /**
   * Each constructor puts at least one entry here, and the array and list constructors read entry
   * 0 first, so empty input to them throws before this is set.
   */
  private final List<ScriptError> scriptErrors;

  public ScriptExecutionException(String message) {
    this(message, null);
  }

  public ScriptExecutionException(String message, Throwable cause) {
    super(message, cause);
    scriptErrors = new ArrayList<>();
    scriptErrors.add(new ScriptError(message, cause));
  }

  public ScriptExecutionException(String message, int lineNumber, int columnNumber, Throwable cause) {
    super(message, cause);
    scriptErrors = new ArrayList<>();
    scriptErrors.add(new ScriptError(message, null, lineNumber, columnNumber, cause));
  }

  public ScriptExecutionException(ScriptError... scriptMessages) {
    super(scriptMessages[0].getMessage(), scriptMessages[0].getThrowable());
    scriptErrors = ArrayTools.toList(scriptMessages);
  }

  public ScriptExecutionException(List<ScriptError> scriptErrors) {
    super(scriptErrors.get(0).getMessage(), scriptErrors.get(0).getThrowable());
    // Copied, so later changes to the caller's list do not show here.
    this.scriptErrors = new ArrayList<>(scriptErrors);
  }

  @Override
  public String getMessage() {
    String msg = getMessageWithoutDetails();
    ScriptError scriptError = scriptErrors.get(0);
    if (scriptError.getDetails() != null) {
      // Details follow after a blank line; getMessageWithoutDetails omits them.
      msg += "\n\n" + scriptError.getDetails();
    }
    return msg;
  }

  public String getMessageWithoutDetails() {
    ScriptError scriptError = scriptErrors.get(0);
    StringBuilder msg = new StringBuilder(scriptError.getMessage());
    if (scriptError.getLineNumber() > -1) {
      msg.append(" (at line ").append(scriptError.getLineNumber() + 1);
      if (scriptError.getColumnNumber() > -1) {
        msg.append(", column ").append(scriptError.getColumnNumber() + 1);
      }
      msg.append(')');
    }
    return msg.toString();
  }

  public List<ScriptError> getScriptErrors() {
    // Read-only view over the internal list.
    return Collections.unmodifiableList(scriptErrors);
  }

}
