package de.bellero.adept2.model.common.paramref;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;

import java.util.EnumSet;
import java.util.regex.Matcher;

/**
 * A stateful cursor over one string. Each findNext advances the shared matcher, so one instance
 * serves a single pass.
 */
public class ParameterRefParser {
  
  /**
   * Kept only for getParameterisedString; the matcher keeps its own reference.
   */
  String parameterisedString;
  Matcher matcher;
  ParameterRef paramRef;
  EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes;
  
  ParameterRefParser(String parameterisedString, EnumSet<ProcessConstants.AdeptDataType> consideredDataTypes) {
    ArgChecks.notNull(parameterisedString, "parameterisedString");
    ArgChecks.notNull(consideredDataTypes, "consideredDataTypes");
    
    this.parameterisedString = parameterisedString;
    matcher = ParameterRefTools.PARAMETER_REF_PATTERN.matcher(parameterisedString);
    this.consideredDataTypes = consideredDataTypes;
  }

  /**
   * Get the underlying string.
   * @return {@link String}
   */
  public String getParameterisedString() {
    return parameterisedString;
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
      
      // Matches for which parsing returns null are skipped, so only accepted references stop the
      // loop.
      paramRef = ParameterRefTools.parseParameterReference(matcher.group(), consideredDataTypes);
      if (paramRef != null) {
        return true;
      }
    }
  }
  
  /**
   * Returns the {@link ParameterRef} of the most recently matched reference. 
   * @return {@link ParameterRef}
   */
  public ParameterRef getParameterRef() {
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
   * Returns the UDT name of the most recently matched reference, or null if it is no UDT reference.
   * Equivalent to getParameterRef().getUdtName().
   * @return {@link String}
   */
  public String getUdtName() {
    if (paramRef == null) {
      throw new IllegalStateException("no matched parameter ref");
    }
    return paramRef.getUdtName();
  }
  
  /**
   * Returns name of the most recently matched reference. 
   * Equivalent to getParameterRef().getName().
   * @return name
   */
  public String getName() {
    if (paramRef == null) {
      throw new IllegalStateException("no matched parameter ref");
    }
    return paramRef.getName();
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
