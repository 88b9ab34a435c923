/*
 * Builds the server's bootstrap registry from a root configuration and then resolves the security
 * manager it depends on. Every load variant creates an instance under one fixed instance name and
 * calls bootstrap() on it before returning it. The variant taking a Configuration first replaces
 * the shared root configuration manager. The deprecated variant taking a manager continues only if
 * that manager is the very object already stored.
 */
package de.bellero.adept2.core.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationManager;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.registry.BootstrapRegistry;
import de.bellero.adept2.base.registry.FileConfigurationManager;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;

import java.util.logging.Level;

import org.apache.commons.configuration.Configuration;

/**
 * Declares the SecurityManager setting that prepareSecurityManager reads; it names the
 * OrgModelManager instance whose security manager is used, with a default of OrgModelManager.
 */
@ConfigurationDescription(properties = { @Property(name = "SecurityManager", type = Property.Type.STRING, defaultValue = "OrgModelManager", description = "The security manager (instance of organisational model manager) to use for authentication.") })
public final class ServerBootstrap extends BootstrapRegistry
{
    // Shared by both constructors, so every load variant registers under this name.
    private static final String INSTANCE_NAME = "ServerBootstrapRegistry";

    protected ServerBootstrap() throws ConfigurationException
    {
        // Uses the root configuration of whatever root manager the base class already holds.
        super(getRootConfigurationManager().getRootConfiguration(), INSTANCE_NAME);
    }

    protected ServerBootstrap(Configuration rootConfiguration) throws ConfigurationException
    {
        super(rootConfiguration, INSTANCE_NAME);
    }

    public static ServerBootstrap load() throws AbortServiceException
    {
        ServerBootstrap ret = new ServerBootstrap();
        ret.bootstrap();
        return ret;
    }

    public static ServerBootstrap load(Configuration rootConfiguration) throws AbortServiceException
    {
        // The static manager is replaced before construction, so the instance is built from this
        // manager's root configuration rather than from the raw argument.
        rootConfigurationManager = FileConfigurationManager.initialiseConfigurationManager(rootConfiguration);
        ServerBootstrap ret = new ServerBootstrap(rootConfigurationManager.getRootConfiguration());
        ret.bootstrap();
        return ret;
    }

    @Deprecated
    public static synchronized ServerBootstrap load(ConfigurationManager confMgr) throws AbortServiceException
    {
        // Compares references rather than using equals, so an equal but distinct manager is still
        // rejected.
        if (rootConfigurationManager != confMgr)
        {
            String msg = "Cannot bootstrap with another configuration manager than the already created root configuration manager. Please provide the root configuration manager which is the first created configuration manager.";
            throw new AbortServiceException(msg);
        }

        ServerBootstrap ret = new ServerBootstrap();
        ret.bootstrap();
        return ret;
    }

    @Deprecated
    public static ConfigurationManager getConfigurationManager() throws ConfigurationException
    {
        return BootstrapRegistry.getRootConfigurationManager();
    }

    public static void terminate()
    {
        // The null check and shutdown run together under the BootstrapRegistry class lock; if no
        // registry was ever stored, the call does nothing.
        synchronized (BootstrapRegistry.class)
        {
            if (bootstrapRegistry != null)
            {
                bootstrapRegistry.shutdown();
            }
        }
    }

    @Override
    public void prepareSecurityManager() throws ServiceNotKnownException
    {
        String simpleServiceName = configuration.getString("SecurityManager");
        // Combines the fixed base name OrgModelManager with the configured simple name; with the
        // default setting, both parts are OrgModelManager.
        String securityManagerServiceName = getHierarchicalInstanceName("OrgModelManager", simpleServiceName);
        try
        {
            // Gets a session token for this registry's URIs, looks up the service typed as
            // OrgModelManager, and keeps its security manager.
            securityManager = getService(sessionFactory.getSessionToken(getURIs()), securityManagerServiceName, OrgModelManager.class).getSecurityManager();
        }
        catch (ServiceNotKnownException snke)
        {
            String msg = "The security manager could not be prepared but it is crucial for running the server. Aborting start!";
            logger.log(Level.SEVERE, msg, snke);
            // Rethrown after logging, so the caller's start aborts instead of running without a
            // security manager.
            throw snke;
        }
    }
}
