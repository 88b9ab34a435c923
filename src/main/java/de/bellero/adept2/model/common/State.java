package de.bellero.adept2.model.common;

/**
 * This enumeration defines the global (external) states of a
 * process schema type.
 * 
 */
public enum State 
{
  /**
   * The corresponding type is still in development.
   */
  IN_DEVELOPMENT((byte)1), 
  /**
   * The corresponding type is in production.
   */
  IN_PRODUCTION((byte)2), 
  /**
   * The corresponding type is old and out-dated.
   */
  OUTDATED((byte)3);
  
  /**
   * The codes 1 to 3 must stay distinct; valueOf(byte) maps any other code, such as 0, to null.
   */
  private final byte code;

  
  private State(byte code)
  {
    this.code = code;
  }

  
  public byte getCode()
  {
    return code;
  }

  
  /**
   * Convenience method to obtain a state-enum value  for
   * a given <code>byte</code>-code.
   *
   * @param code byte-code of a state
   * @return state with given code; {@code null} if no state with that code exists
   */
  public static State valueOf(byte code)
  {
    for(State p : values() )
      if( code == p.getCode() )
        return p;
    return null;
  }

}
