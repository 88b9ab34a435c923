/*
 * Scripting extension named "platform" that gives each script context a Services object bound to
 * that context's session and ServiceAccess. It also lists the platform's managers, model factories
 * and session token type as class imports for scripts. Services resolves model factories and
 * session-scoped services either by a given type name or by the class's simple name, and delegates
 * every lookup to the stored ServiceAccess.
 */
package de.bellero.adept2.extensions.scripting.ext.platform;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.extensions.scripting.common.AbstractScriptingExtension;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;

import java.util.List;
import java.util.Map;

public class PlatformExtension extends AbstractScriptingExtension {

  public PlatformExtension() {
    // The name handed to the base class identifies this extension among the scripting extensions.
    super("platform");
  }

  @Override
  public String getDescription() {
    return "Provides direct access to AristFlow BPM Platform and its services. Use with care!";
  }

  @Override
  public boolean hasDocumentation() {
    return true;
  }

  @Override
  public Map<String, String> getConfigurationKeys() {
    // No configuration keys are declared; the result is null, not an empty map.
    return null;
  }

  @Override
  public ScriptingExtension.Contribution createContribution(ScriptingExtension.ContributionContext context)
      throws ScriptEnvironmentException {
    // Each call builds a fresh Services from that context's session and service access, so nothing
    // is shared between script contexts.
    return new Services(context.getSession(), context.getServiceAccess());
  }

  @Override
  public List<String> getClassImports() {
    // Fully qualified names of the types scripts reach through Services; List.of yields an
    // immutable list.
    return List.of(
        SessionToken.class.getName(),
        FilterFactory.class.getName(),
        LocalisationFactory.class.getName(),
        ActivityRepository.class.getName(),
        ActivityModelFactory.class.getName(),
        DataManager.class.getName(),
        ExecutionManager.class.getName(),
        ExecutionFactory.class.getName(),
        OrgModelManager.class.getName(),
        ProcessManager.class.getName(),
        ProcessModelFactory.class.getName(),
        WorklistManager.class.getName(),
        WorklistModelFactory.class.getName());
  }

  @Override
  public List<String> getStaticClassImports() {
    // No static imports are contributed, and null is returned instead of an empty list.
    return null;
  }

  /**
   * Object handed to scripts; the package-private constructor means only code in this package,
   * such as the extension, creates it.
   */
  public static class Services implements ScriptingExtension.Contribution {

    private SessionToken session;
    private ServiceAccess serviceAccess;

    Services(SessionToken session, ServiceAccess serviceAccess) {
      this.session = session;
      this.serviceAccess = serviceAccess;
    }

    public SessionToken getSession() {
      return session;
    }

    /**
     * The lookup key is the class's simple name, e.g. ActivityModelFactory.class is looked up as
     * "ActivityModelFactory", so this works only for factories registered under that name.
     */
    public <T> T getModelFactory(Class<T> modelFactoryType) throws ServiceNotKnownException {
      return getModelFactory(modelFactoryType.getSimpleName(), modelFactoryType);
    }

    public <T> T getModelFactory(String modelFactoryTypeName, Class<T> modelFactoryType)
        throws ServiceNotKnownException {
      return serviceAccess.getModelFactory(modelFactoryTypeName, modelFactoryType);
    }

    /**
     * Same simple-name rule as for factories, e.g. ProcessManager.class resolves "ProcessManager",
     * using the session captured at construction.
     */
    public <T extends ADEPT2Service> T getService(Class<T> serviceType) throws ServiceNotKnownException {
      return getService(serviceType.getSimpleName(), serviceType);
    }

    public <T extends ADEPT2Service> T getService(String serviceTypeName, Class<T> serviceType)
        throws ServiceNotKnownException {
      return serviceAccess.getServiceOfType(session, serviceTypeName, serviceType);
    }

    /**
     * Unlike getService, the name goes to ServiceAccess.getService rather than getServiceOfType;
     * both pass the stored session.
     */
    public <T extends ADEPT2Service> T getServiceByName(String serviceName, Class<T> serviceType)
        throws ServiceNotKnownException {
      return serviceAccess.getService(session, serviceName, serviceType);
    }

    /**
     * No resources are held, and the session and service access are left untouched.
     */
    @Override
    public void _close() throws ScriptEnvironmentException {
      // nothing to do here
    }

  }

}
