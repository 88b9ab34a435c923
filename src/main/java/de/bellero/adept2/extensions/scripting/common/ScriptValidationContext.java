package de.bellero.adept2.extensions.scripting.common;

/**
 * Input wrapper for script validation; all required data is provided via this class.
 */
public class ScriptValidationContext {

  private final ImportsCollection imports;

  /**
   * Holds only the process model imports, stored as given and without a null check.
   */
  public ScriptValidationContext(ImportsCollection imports) {
    this.imports = imports;
  }

  /**
   * @return the imports of the process model
   */
  public ImportsCollection getImports() {
    return imports;
  }

}
