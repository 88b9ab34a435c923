package de.bellero.adept2.model.common;

/**
 * Defines the allowed actions to execute on a node's additional parameters.
 * 
 */
public enum ParameterChangePolicy 
{
  /**
   * Nothing is blocked.
   */
  GENERIC((byte)1), 
  
  /**
   * Only adding and changing additional parameters is allowed.
   */
  ADD_CHANGE_PARAMETERS((byte)2), 
  
  /**
   * Only adding additional parameters is allowed.
   */
  ADD_PARAMETERS((byte)3), 
  
  /**
   * Only changing additional parameters is allowed.
   */
  CHANGE_PARAMETERS((byte)4), 
  
  /**
   * Only adding additional parameters as virtual ones is allowed.
   */
  ADD_VIRTUAL((byte)5), 
  
  /**
   * No modifications of additional parameters are allowed.
   */
  FIXED((byte)6);
  
  /**
   * The codes 1 to 6 must stay distinct for valueOf(byte); 0 or any other byte maps to null.
   */
  private final byte code;

  
  private ParameterChangePolicy(byte code)
  {
    this.code = code;
  }

  
  public byte getCode()
  {
    return code;
  }

  
  /**
   * Convenience method to obtain an <code>ParameterChangePolicy</code>-enum value  for
   * a given <code>byte</code>-code.
   *
   * @param code
   *          byte-code of a <code>ParameterChangePolicy</code>
   * @return <code>ParameterChangePolicy</code> with given code; <code>null</code> if no
   *         <code>ParameterChangePolicy</code> with that code exists
   */
  public static ParameterChangePolicy valueOf(byte code)
  {
    // This overloads the enum's own valueOf(String) by parameter type, so both remain usable.
    for(ParameterChangePolicy pcp : values() )
      if( code == pcp.getCode() )
        return pcp;
    return null;
  }

}
