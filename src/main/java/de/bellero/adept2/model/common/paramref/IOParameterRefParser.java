package de.bellero.adept2.model.common.paramref;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;

import java.util.EnumSet;
import java.util.regex.Matcher;

/**
 * A stateful cursor over one string. Each findNext advances the shared matcher, so one instance
 * serves a single pass.
 */
public class IOParameterRefParser {

  Matcher matcher;
  IOParameterRef paramRef;
  EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes;
  
  IOParameterRefParser(String parameterisedString, EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes) {
    ArgChecks.notNull(parameterisedString, "parameterisedString");
    ArgChecks.notNull(consideredDataTypes, "consideredDataTypes");
    
    this.consideredDataTypes = consideredDataTypes;
    matcher = ParameterRefTools.IO_PARAMETER_REF_PATTERN.matcher(parameterisedString);
  }
  
  /**
   * Finds the next occurrence of a parameter reference in the parameterised string.
   * @return true if a parameter reference was found
   */
  public boolean findNext() {
    while (true) {
      boolean found = matcher.find();
      if (found == false) {
        return false;
      }
      
      // Matches for which parsing returns null are skipped and the search goes on with the next
      // match.
      paramRef = ParameterRefTools.parseIOParameterReference(matcher.group(), consideredDataTypes);
      if (paramRef != null) {
        return true;
      }
    }
  }
  
  /**
   * Returns the {@link IOParameterRef} of the most recently matched reference. 
   * @return {@link IOParameterRef}
   */
  public IOParameterRef getParameterRef() {
    // Throws until the first successful findNext. After findNext returns false, the last reference
    // is still returned.
    if (paramRef == null) {
      throw new IllegalStateException("no matched parameter ref");
    }
    return paramRef;
  }
  
  /**
   * Returns the {@link ProcessConstants.AdeptDataType} of the most recently matched reference. 
   * Equivalent to getParameterRef().getDataType().
   * @return {@link ProcessConstants.AdeptDataType}
   */
  public ProcessConstants.AdeptDataType getDataType() {
    if (paramRef == null) {
      throw new IllegalStateException("no matched parameter ref");
    }
    return paramRef.getDataType();
  }
  
  /**
   * Returns the name of the referenced input parameter.
   * @return input parameter name
   */
  public String getInputName() {
    if (paramRef == null) {
      throw new IllegalStateException("no matched parameter ref");
    }
    return paramRef.getName();
  }
  
  /**
   * Returns the name of the referenced output parameter.
   * @return output parameter name
   */
  public String getOutputName() {
    if (paramRef == null) {
      throw new IllegalStateException("no matched parameter ref");
    }
    return paramRef.getOutputName();
  }

  /**
   * Index of the first character of the matched reference.
   * @return int
   */
  public int getStart() {
    if (paramRef == null) {
      throw new IllegalStateException("no matched parameter ref");
    }
    // Matcher.start throws IllegalStateException once the most recent find has failed, even though
    // paramRef is still set.
    return matcher.start();
  }
  
  /**
   * Index of the first character after the matched reference.
   * @return int
   */
  public int getEnd() {
    if (paramRef == null) {
      throw new IllegalStateException("no matched parameter ref");
    }
    return matcher.end();
  }

}
