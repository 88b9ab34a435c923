/*
 * Walks the parameter references of a string through the inherited parser and builds a copy in
 * which the caller can replace each reference found. Calls alternate: findNext locates a
 * reference, and replaceWith may then substitute it. Once findNext returns false, the rest of the
 * input is appended and the processed string is complete. A reference left unreplaced is copied as
 * it stands by the next appendReplacement or by the tail.
 */
package de.bellero.adept2.model.common.paramref;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;

import java.util.EnumSet;
import java.util.regex.Matcher;

/**
 * Replaces the input/output parameter references of a string one by one, see
 * {@link ParameterRefReplacer}.
 */
public class IOParameterRefReplacer extends IOParameterRefParser {

  /**
   * Receives the text before each replaced match together with its replacement, and finally the
   * tail.
   */
  private StringBuffer processedString;
  /**
   * Keeps the tail from being appended a second time if findNext is called again after the end.
   */
  private boolean finished = false;

  IOParameterRefReplacer(String parameterisedString, EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes) {
    super(parameterisedString, consideredDataTypes);
    processedString = new StringBuffer();
  }

  @Override
  public boolean findNext() {
    boolean found = super.findNext();
    // The unmatched tail is appended once, when the search runs out.
    if (found == false && finished == false) {
      finished = true;
      matcher.appendTail(processedString);
    }
    return found;
  }

  /**
   * Replaces the reference found last by the given string.
   */
  public void replaceWith(String string) {
    ArgChecks.notNull(string, "string");

    // Refuses to replace anything before a reference has been found.
    if (paramRef == null) {
      throw new IllegalStateException("no matched parameter ref");
    }
    // Group 1 of the match (the escaping backslashes) is unescaped and kept in front of the
    // replacement.
    String start = ParameterRefTools.unescapeIdentifier(this.matcher.group(1));
    // quoteReplacement makes dollar signs and backslashes literal. A value of "$1" is therefore
    // inserted as it is, not read as a group reference.
    matcher.appendReplacement(processedString, Matcher.quoteReplacement(start + string));
  }

  /**
   * @return the string with the replacements made so far; complete after {@link #findNext()}
   *         returned <code>false</code>
   */
  public String getProcessedString() {
    return processedString.toString();
  }
}
