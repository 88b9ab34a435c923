package de.bellero.adept2.model.common;

/**
 * Defines in which way the used types are restricted. All states of this
 * enumeration are complementary in a sense of that not all of them are 
 * necessary for a restriction set.
 *
 */
public enum RestrictionType {
  
  /**
   * defines the upper and lower bound (inclusively) of a number as "x-y" or
   * smaller or equals as "-x", later or equals as "y-" or exactly a number as
   * "x"
   */
  RANGE("range"), 
  
  /**
   * defines a n-tuple as a list of allowed values.
   */
  ONEOF("oneof"), 
  
  /**
   * uses a regular expression to evaluate a text field.
   */
  PATTERN("pattern"), 
  
  /**
   * number or range of the length of a text field
   */
  LENGTH("length");
  
  /**
   * The tokens are lower case, but lookup ignores case.
   */
  private String token;
  
  private RestrictionType(String token) {
    this.token = token;
  }
  
  public String token() {
    return this.token;
  }
  
  public static RestrictionType getTypeFor(String token) {
    for(RestrictionType type : values()) {
      // Example: "Range" gives RANGE; a null or unknown token gives null, since
      // equalsIgnoreCase(null) is false.
      if(type.token().equalsIgnoreCase(token)) {
        return type;
      }
    }
    return null;
  }

}
