package de.bellero.adept2.extensions.scripting.common;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.types.Pair;

import java.util.List;
import java.util.Map;

/**
 * Interface for scripting extensions.
 */
public interface ScriptingExtension {

  /**
   * @return a descriptive name of this contribution; e.g. displayed in a configuration dialog
   */
  String getName();

  /**
   * @return a descriptive text of this contribution to help administrators understanding what it can do for the user
   *
   */
  String getDescription();

  /**
   * Can be used to provide keys for script configuration values and appropriate help texts shown in the editor.
   *
   * @return a map of the key of the property of {@link ScriptExecutionContext#getScriptConfiguration()} to a help text
   *         describing it, or null if this contribution does not need configuration values
   */
  default public Map<String, String> getConfigurationKeys() {
    // Returns null, not an empty map, to signal that no configuration values are needed, so
    // callers must check for null.
    return null;
  }

  /**
   * By default an extension reports that it has no documentation. Override this to return true
   * when it provides some.
   */
  public default boolean hasDocumentation() {
    return false;
  }

  /**
   * Generates a new {@link Contribution} prepared with the {@link ContributionContext}. The temporary lifetime of the
   * contribution shall end after calling {@link Contribution#_close()}.
   *
   * @param cc
   *          information to create the contribution
   * @return an {@link Contribution} object
   */
  Contribution createContribution(ContributionContext cc) throws ScriptEnvironmentException;

  /**
   * @return a list of COMPLETE class names specified as imports; wildcards and packages must be specified with
   *         {@link #getPackageImports()}.
   *
   */
  default public List<String> getClassImports() {
    // Returns null when there are no class imports. Callers must handle null as well as an empty
    // list.
    return null;
  }

  /**
   * @return a list of package/wildcard imports; e.g. "java.io.*" for all classes or a specific package, e.g.
   *         "java.math";
   */
  default public List<String> getPackageImports() {
    // Returns null when there are no package imports. Entries may be wildcards such as "java.io.*"
    // or plain package names.
    return null;
  }

  /**
   * @return a list of Pair where the first member of the pair is the class and the second member is the field or method
   *         to be imported statically
   */
  default public List<Pair<String, String>> getStaticImports() {
    // Returns null when there are no static imports. In each pair the class comes first and the
    // field or method name second.
    return null;
  }

  /**
   * @return a list of canonical class names to be imported statically meaning, all members of this class shall be
   *         imported
   */
  default public List<String> getStaticClassImports() {
    // Returns null when there are no static class imports. Each entry imports all members of that
    // class.
    return null;
  }

  /**
   * determines whether the script execution shall be retried if the contribution throws a
   * {@link Throwable} during the execution for which this method is called.
   */
  public boolean shouldRetry(Throwable t);

  /**
   * called to shutdown the {@link ScriptingExtension} and let it clean up its resources
   */
  public void shutdown();

  /**
   * An unchanging holder of everything createContribution receives. Each value is set once in the
   * constructor and returned unchanged.
   */
  public static class ContributionContext {
    private final SessionToken session;
    private final ServiceAccess serviceAccess;
    private final Configuration configuration;
    private final EBPInstanceReference ebpInstanceReference;
    private final boolean testMode;

    /**
     * Arguments are stored without null checks.
     */
    public ContributionContext(SessionToken session, ServiceAccess serviceAccess, Configuration configuration, EBPInstanceReference ebpInstanceReference,
        boolean testMode) {
      this.session = session;
      this.serviceAccess = serviceAccess;
      this.configuration = configuration;
      this.ebpInstanceReference = ebpInstanceReference;
      this.testMode = testMode;
    }

    public SessionToken getSession() {
      return session;
    }

    public ServiceAccess getServiceAccess() {
      return serviceAccess;
    }

    public Configuration getConfiguration() {
      return configuration;
    }

    public EBPInstanceReference getEbpInstanceReference() {
      return ebpInstanceReference;
    }

    /**
     * Tells the contribution whether it is being created in test mode.
     */
    public boolean isTestMode() {
      return testMode;
    }

  }

  /**
   * A contribution lives only for one script execution, and calling _close ends that lifetime.
   * _close may throw ScriptEnvironmentException.
   */
  public static interface Contribution {
    /**
     * Called to perform clean-up to which the script-implementers may or may not have access to.
     */
    public void _close() throws ScriptEnvironmentException;
  }

}
