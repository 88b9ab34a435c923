/*
 * Registers a scripting extension named "platform" that gives each script a Services object bound
 * to the session token and ServiceAccess from its contribution context. Scripts look up model
 * factories and services through that object. The one-argument lookups use the class's simple name
 * as the key and delegate to the two-argument forms, which call ServiceAccess. Service lookups
 * also pass the stored session, while model factory lookups do not. The extension lists the core
 * manager and factory classes for scripts to import, and returns null for configuration keys and
 * static imports.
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

public class PlatformExtension extends AbstractScriptingExtension
{
    public PlatformExtension()
    {
        // The string "platform" is the name this extension hands to its base class.
        super("platform");
    }


    @Override
    public String getDescription()
    {
        return "Provides direct access to AristFlow BPM Platform and its services. Use with care!";
    }


    @Override
    public boolean hasDocumentation()
    {
        return true;
    }


    @Override
    public Map<String, String> getConfigurationKeys()
    {
        // No configuration keys are declared, and null is returned here instead of an empty map.
        return null;
    }


    @Override
    public ScriptingExtension.Contribution createContribution(ScriptingExtension.ContributionContext cxt)
            throws ScriptEnvironmentException
    {
        // Each call builds a fresh Services from this context's session and service access, so
        // contributions made for different contexts share no state.
        return new Services(cxt.getSession(), cxt.getServiceAccess());
    }


    @Override
    public List<String> getClassImports()
    {
        // Entries are fully qualified names from getName, so FilterFactory yields its
        // package-qualified name; List.of returns an unmodifiable list.
        return List.of(//
                SessionToken.class.getName(), //
                FilterFactory.class.getName(), //
                LocalisationFactory.class.getName(), //
                ActivityRepository.class.getName(), //
                ActivityModelFactory.class.getName(), //
                DataManager.class.getName(), //
                ExecutionManager.class.getName(), //
                ExecutionFactory.class.getName(), //
                OrgModelManager.class.getName(), //
                ProcessManager.class.getName(), //
                ProcessModelFactory.class.getName(), //
                WorklistManager.class.getName(), //
                WorklistModelFactory.class.getName() //
        );
    }


    @Override
    public List<String> getStaticClassImports()
    {
        return null;
    }


    public static class Services implements ScriptingExtension.Contribution
    {
        private SessionToken   session;
        private ServiceAccess  serviceAccess;


        /**
         * The constructor is package-private, so code outside this package obtains instances only
         * through createContribution.
         */
        Services(SessionToken sess, ServiceAccess serviceAcc)
        {
            this.session = sess;
            this.serviceAccess = serviceAcc;
        }


        public SessionToken getSession()
        {
            return this.session;
        }


        /**
         * Get ModelFactory by type.
         */
        public <T> T getModelFactory(Class<T> modelFactoryType) throws ServiceNotKnownException
        {
            // getSimpleName drops the package, so passing FilterFactory.class looks up the key
            // "FilterFactory" with FilterFactory as the expected type.
            return getModelFactory(modelFactoryType.getSimpleName(), modelFactoryType);
        }


        /**
         * Get ModelFactory.
         */
        public <T> T getModelFactory(String modelFactoryTypeName, Class<T> modelFactoryType) throws ServiceNotKnownException
        {
            // No session is passed for factory lookups, unlike the service methods below.
            return this.serviceAccess.getModelFactory(modelFactoryTypeName, modelFactoryType);
        }


        /**
         * Get Service by type.
         */
        public <T extends ADEPT2Service> T getService(Class<T> serviceType) throws ServiceNotKnownException
        {
            // Passing WorklistManager.class, for example, resolves to
            // getService("WorklistManager", WorklistManager.class).
            return getService(serviceType.getSimpleName(), serviceType);
        }


        /**
         * Get Service.
         */
        public <T extends ADEPT2Service> T getService(String serviceTypeName, Class<T> serviceType) throws ServiceNotKnownException
        {
            // The lookup is keyed by type name and carries this contribution's session token.
            return this.serviceAccess.getServiceOfType(this.session, serviceTypeName, serviceType);
        }


        /**
         * Get Service by name.
         */
        public <T extends ADEPT2Service> T getServiceByName(String serviceName, Class<T> serviceType) throws ServiceNotKnownException
        {
            // The caller's name goes to ServiceAccess.getService instead of getServiceOfType.
            return this.serviceAccess.getService(this.session, serviceName, serviceType);
        }


        /**
         * Closing does nothing; the session and service access are only held as references and are
         * not released here.
         */
        @Override
        public void _close() throws ScriptEnvironmentException {}
    }
}
