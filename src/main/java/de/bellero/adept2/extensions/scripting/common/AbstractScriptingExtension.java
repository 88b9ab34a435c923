package de.bellero.adept2.extensions.scripting.common;

import de.bellero.adept2.util.types.Pair;

import java.util.List;
import java.util.Map;

/**
 * Abstract base class for {@link ScriptingExtension}s. This class should be inherited.
 */
public abstract class AbstractScriptingExtension
    implements ScriptingExtension {

  /**
   * Set once in the constructor; getName always returns this value.
   */
  private final String itsName;

  /**
   * Constructs a new AbstractScriptingExtension.
   * 
   * @param name name of the scripting extension (never <code>null</code> or empty).
   */
  protected AbstractScriptingExtension(String name) {
    super();
    itsName = name;
  }

  @Override
  public String getName() {
    return itsName;
  }

  @Override
  public Map<String, String> getConfigurationKeys() {
    // Returns null, meaning this extension offers no configuration keys.
    return null;
  }

  @Override
  public List<String> getClassImports() {
    // Returns null, meaning this extension contributes no class imports.
    return null;
  }

  @Override
  public List<Pair<String, String>> getStaticImports() {
    // Returns null, meaning this extension contributes no static imports.
    return null;
  }

  @Override
  public boolean shouldRetry(Throwable ex) {
    // By default no exception outside the configured list leads to a retry.
    return false;
  }

  @Override
  public void shutdown() {

  }

}
