/*
 * Rebuilds the parameterised string during the scan: replaceWith swaps the reference just found by
 * findNext, and the first findNext that finds nothing appends the remaining text.
 * getProcessedString is complete only after findNext has returned false.
 */
package de.bellero.adept2.model.common.paramref;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;

import java.util.EnumSet;
import java.util.regex.Matcher;

public class ParameterRefReplacer extends ParameterRefParser {

  private StringBuffer processedString;
  private boolean finished = false;

  ParameterRefReplacer(String parameterisedString, EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes) {
    super(parameterisedString, consideredDataTypes);
    processedString = new StringBuffer();
  }
  
  @Override
  public boolean findNext() {
    boolean found = super.findNext();
    // The flag keeps later calls past the end from appending the tail a second time.
    if (found == false && finished == false) {
      finished = true;
      matcher.appendTail(processedString);
    }
    return found;
  }
  
  public void replaceWith(String string) {
    ArgChecks.notNull(string, "string");
    
    if (paramRef == null) {
      throw new IllegalStateException("no matched parameter ref");
    }
    String start = ParameterRefTools.unescapeIdentifier(this.matcher.group(1));
    // The match's first group is unescaped and re-added because it is part of the replaced match.
    // Quoting makes '$' and '\' literal.
    string = Matcher.quoteReplacement(start+string);
    matcher.appendReplacement(processedString, string);
  }
  
  public String getProcessedString() {
    return processedString.toString();
  }
}
