package de.bellero.adept2.base.osgiframework;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.client.ExecutionClientService;
import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.client.RemoteExecutionClientService;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * This is the abstract implementation of the framework provider. See the interface description for details.
 *
 */
@ConfigurationDescription(properties = {
                @Property(name = AbstractFrameworkProvider.CONF_START_BUNDLES, defaultNull = true, description = "A comma-separated list of names of the "
                                + "bundles that require a client service in the bundle context and therefore "
                                + "their start needs to be deferred and cannot be done by the framework."),
                @Property(name = AbstractFrameworkProvider.CONF_CLIENT_SERVICE_USERNAME, defaultNull = true, description = "The user name of the agent to be used "
                                + "by the client service. If the agent in the client service should be set by another service, do not provide "
                                + "the credentials for the agent."),
                @Property(name = AbstractFrameworkProvider.CONF_CLIENT_SERVICE_ORGPOSID, type = Property.Type.LONG, defaultValue = "" + Long.MIN_VALUE, description = "The ID of the "
                                + "organisational position of the agent to be used by the client service. If the agent in the client "
                                + "service should be set by another service, do not provide the credentials for the agent."),
                @Property(name = AbstractFrameworkProvider.CONF_CLIENT_SERVICE_PASSWORD, type = Property.Type.STRING, defaultNull = true, description = "The encrypted "
                                + "password of the agent to be used by the client service. If the agent in the client service should be "
                                + "set by another service, do not provide the credentials for the agent.")
})
public abstract class AbstractFrameworkProvider extends AbstractAuthenticatedService implements OSGiFrameworkProvider
{


    /**
     * The key for a list of bundle names that must be started after the OSGi framework is started. Leave the empty list for when you don't want to
     * start any bundles.
     */
    public static final String CONF_START_BUNDLES = "StartBundles";


    /** This key is used for retrieving the name of the agent for the client service from the configuration. */
    public static final String CONF_CLIENT_SERVICE_USERNAME = "ClientServiceUserName";

    /**
     * This key is used for retrieving the ID of the organisational position of the agent for the client service from the configuration.
     */
    public static final String CONF_CLIENT_SERVICE_ORGPOSID = "ClientServiceOrgPosID";

    /**
     * This key is used for retrieving the password of the agent for the client service from the configuration. The password should be provided
     * encrypted.
     */
    public static final String CONF_CLIENT_SERVICE_PASSWORD = "ClientServicePassword";


    /** The list of bundles that need to be started manually by this service. */
    protected final List<String> START_BUNDLES;

    /** The user name of the agent to be used when creating the client. */
    protected final String USER_NAME;

    /** The ID of the organisational position. */
    protected final long ORG_POSITION_ID;

    /** The password of the agent to be used when creating the client. It should be provided encrypted. */
    protected final String PASSWORD;


    /**
     * This constructor calls {@link AbstractFrameworkProvider#AbstractFrameworkProvider(Configuration, Registry, String[], String[])} with empty
     * string arrays for
     * other required services.
     *
     * @param conf The configuration of the service.
     * @param registry The registry to retrieve other services from.
     * @throws ConfigurationException If the configuration is invalid.
     */
    protected AbstractFrameworkProvider(Configuration conf, Registry registry) throws ConfigurationException
    {
        // Delegates with no extra required services. The other constructor still adds
        // "ClientService" to the services required at startup.
        this(conf, registry, new String[0], new String[0]);
    }

    /**
     * This constructor calls the constructor of {@link AbstractAuthenticatedService} with the concatenation of the passed
     * {@code startupRequiredServices} array and the {@code ClientService}. In order the authenticate the client service, the configuration should
     * provide the name of
     * the agent ({@value #CONF_CLIENT_SERVICE_USERNAME}), its ID ({@value #CONF_CLIENT_SERVICE_ORGPOSID}) and a password ({@value #CONF_CLIENT_SERVICE_PASSWORD}).
     * The password has to be encoded so that {@link ConfigurationTools#parsePassword} can parse it.
     *
     * @param conf The configuration of the service.
     * @param registry The registry to retrieve other services from.
     * @param startupRequiredServices The names of the services that are required for starting this service.
     * @param runtimeRequiredServices The names of the services that need to be shipped to this service during runtime.
     * @throws ConfigurationException If the configuration is invalid.
     */
    protected AbstractFrameworkProvider(Configuration conf, Registry registry, String[] startupRequiredServices, String[] runtimeRequiredServices) throws ConfigurationException
    {
        // Appending "ClientService" makes it a startup requirement, which initialiseClientService
        // relies on when it looks the service up by that name. For example, {"A"} becomes {"A",
        // "ClientService"}.
        super(conf, registry, ArrayTools.join(new String[][] { startupRequiredServices, { "ClientService" } }), runtimeRequiredServices, OSGiFrameworkProvider.class);

        // START_BUNDLES is never null. An absent key yields an empty list, which makes
        // startBundles do nothing.
        if (conf.containsKey(CONF_START_BUNDLES))
            this.START_BUNDLES = ConfigurationTools.getList(conf, CONF_START_BUNDLES);
        else
            this.START_BUNDLES = Collections.emptyList();


        // Null stands for "not configured". Only if all three credentials are present does
        // initialiseClientService authenticate an agent.
        if (ConfigurationTools.propertyValuePresent(conf, CONF_CLIENT_SERVICE_USERNAME))
            this.USER_NAME = conf.getString(CONF_CLIENT_SERVICE_USERNAME);
        else
            this.USER_NAME = null;


        // Long.MIN_VALUE marks "not configured", matching the property's declared default. A
        // configured value of Long.MIN_VALUE therefore counts as absent and disables
        // authentication.
        if (ConfigurationTools.propertyValuePresent(conf, CONF_CLIENT_SERVICE_ORGPOSID))
            this.ORG_POSITION_ID = conf.getLong(CONF_CLIENT_SERVICE_ORGPOSID);
        else
            this.ORG_POSITION_ID = Long.MIN_VALUE;

        // The password is kept in its encoded form and only decoded during
        // initialiseClientService. A bad encoding therefore fails at start, not here.
        if (ConfigurationTools.propertyValuePresent(conf, CONF_CLIENT_SERVICE_PASSWORD))
            this.PASSWORD = conf.getString(CONF_CLIENT_SERVICE_PASSWORD);
        else
            this.PASSWORD = null;
    }


    /**
     * Logs selected OSGi properties at FINE level. If the log level is set to FINER, all system properties starting with {@code osgi} or
     * {@code org.osgi} are logged instead.
     */
    protected void logOSGiData()
    {
        // All string building is skipped unless FINE is enabled.
        if (logger.isLoggable(Level.FINE))
        {
            StringBuilder data = new StringBuilder("Started the OSGi framework with the following properties:");
            Properties sysProps = System.getProperties();

            // At FINER the full prefix listing replaces the four-key summary, so exactly one of
            // the two messages is logged.
            if (logger.isLoggable(Level.FINER))
            {
                // Properties may hold keys that are not strings, hence the instanceof check before
                // the cast.
                for (Map.Entry<Object, Object> sysProp : sysProps.entrySet())
                    if (sysProp.getKey() instanceof String)
                    {
                        String key = (String) sysProp.getKey();

                        // "org.osgi" needs its own check because it does not start with "osgi".
                        if (key.startsWith("osgi") || key.startsWith("org.osgi"))
                        {
                            data.append('\n');
                            data.append(key);
                            data.append(" = ");
                            data.append(sysProp.getValue());
                        }
                    }

                logger.finer(data.toString());
            }
            else
            {
                // A key that is not set is logged with the text "null".
                String[] keys = new String[] { "osgi.nl", "osgi.os", "osgi.ws", "osgi.arch" };

                for (int i = 0; i < keys.length; i++)
                {
                    data.append('\n');
                    data.append(keys[i]);
                    data.append(" = ");
                    data.append(sysProps.get(keys[i]));
                }

                logger.fine(data.toString());
            }
        }
    }

    /**
     * This registers the client service under all the service types provided by the service. If the agent with the specified credentials is not known,
     * the service cannot be started.
     *
     * @param context The OSGi bundle context to register the implementation of the client service in.
     * @throws AbortServiceException Thrown when: <br>
     *         The password of the agent cannot be parsed.<br>
     *         The agent cannot be authenticated by the security manager.<br>
     *         The data source of the security manager cannot be accessed.
     */
    protected void initialiseClientService(BundleContext context) throws AbortServiceException
    {
        // The client service is fetched and later registered even without credentials. The agent
        // is then left to be set by another service.
        ClientService service = registry.getServiceOfType(createSession(), "ClientService", ClientService.class);

        // If any of the three credentials is missing, authentication is skipped without an error.
        if (USER_NAME != null && ORG_POSITION_ID != Long.MIN_VALUE && PASSWORD != null)
        {
            try
            {
                // The password is decoded only now. A GeneralSecurityException from decoding is
                // reported as a configuration problem, not as an authentication failure.
                @SuppressWarnings("deprecation")
                ClientSessionFactory csf = getSecurityManager().authenticate(USER_NAME, ORG_POSITION_ID, ConfigurationTools.parsePassword(PASSWORD));
                // The client service gets exactly this one authenticated agent.
                service.setAuthenticatedAgents(new ClientSessionFactory[] { csf });
            }
            catch (GeneralSecurityException gse)
            {
                String msg = "Problems parsing the password for the client service. Check the password in "
                                + "the configuration and the used public/private key pair.";
                throw new ConfigurationException(msg, gse);
            }
            catch (AuthenticationException ae)
            {
                String msg = "Cannot authenticate for the client service. Check the username, organisational "
                                + "position and the password for the client service in the configuration.";
                throw new AbortServiceException(msg, ae);
            }
            catch (DataSourceException dse)
            {
                String msg = "Problems accessing the data source of the security manager. Please"
                                + "check its configuration and its data source.";
                throw new AbortServiceException(msg, dse);
            }
        }

        // only register the services of the ClientService if the context does not provide them already
        ServiceReference<?> ref = context.getServiceReference(ModellingClientService.class.getName());

        // ModellingClientService acts as the marker for the whole set. If it is already
        // registered, none of the eight types are registered again, even if some of the others are
        // missing.
        if (ref == null)
        {
            String[] providedServices = new String[] { ActivityManagerService.class.getName(),
                            ADEPT2ClientService.class.getName(),
                            AdministrationService.class.getName(),
                            LocalExecutionClientService.class.getName(),
                            ExecutionClientService.class.getName(),
                            ModellingClientService.class.getName(),
                            WorklistClientService.class.getName(),
                            RemoteExecutionClientService.class.getName() };

            // One registration covers all eight interface names with the same object and no
            // properties. OSGi rejects the registration unless the object is an instance of every
            // listed class.
            context.registerService(providedServices, service, null);
        }
    }

    /**
     * This starts all bundles provided in the configuration that could not have been started automatically by the framework, because the client service
     * was not yet available at that point in time, but is required because of the client services. Bundles that are not provided by the package admin
     * are ignored.
     *
     * @param context The OSGi bundle context to retrieve the package admin from.
     * @throws AbortServiceException <br>
     *         Thrown if no package admin is provided by the framework in the OSGi BundleContext. <br>
     *         Thrown if a {@link BundleException} occurs while trying to start the bundle.
     */
    @SuppressWarnings("boxing")
    protected void startBundles(BundleContext context) throws AbortServiceException
    {
        // With no configured bundles the PackageAdmin is not needed, so a framework without it
        // only fails here when bundles are listed.
        if (START_BUNDLES.size() > 0)
        {
            // A missing reference and a service that is gone by the time it is fetched both abort
            // with the same message.
            ServiceReference<?> ref = context.getServiceReference(PackageAdmin.class.getName());
            if (ref == null)
            {
                String msg = "Cannot retrieve PackageAdmin from framework provider. Please check the "
                                + "framework configuration.";
                throw new AbortServiceException(msg);
            }

            PackageAdmin admin = (PackageAdmin) context.getService(ref);
            if (admin == null)
            {
                String msg = "Cannot retrieve PackageAdmin from framework provider. Please check the "
                                + "framework configuration.";
                throw new AbortServiceException(msg);
            }


            for (String bundleName : START_BUNDLES)
            {
                // A null version range matches every version of the symbolic name. Null is
                // returned when no bundle matches.
                Bundle[] bundles = admin.getBundles(bundleName, null);

                if (bundles != null)
                {
                    // PackageAdmin orders matches by descending version, so bundles[0] is the
                    // highest version. Only that one is started, and the others are just listed in
                    // the log.
                    if (bundles.length > 1)
                    {
                        StringBuilder bundleNames = new StringBuilder();
                        for (Bundle bundle : bundles)
                        {
                            bundleNames.append(bundle.getSymbolicName());
                            bundleNames.append('_');
                            bundleNames.append(bundle.getVersion());
                            bundleNames.append(", ");
                        }
                        // Removes the trailing ", ". For example, "a_2.0.0, a_1.0.0, " becomes
                        // "a_2.0.0, a_1.0.0". This is safe because there are at least two entries.
                        bundleNames.delete(bundleNames.length() - 2, bundleNames.length());

                        String msg = "When requesting the bundle '%s' for starting it, several bundles "
                                        + "have been returned: %s. I will start '%s_%s' ignoring the others.";
                        msg = String.format(msg, bundleName, bundleNames.toString(), bundles[0].getSymbolicName(), bundles[0].getVersion());
                        logger.info(msg);
                    }

                    try
                    {
                        // The first failure aborts the loop, so bundles later in the list are not
                        // attempted. Bundles started before it are not stopped here.
                        bundles[0].start();
                        String msg = String.format("Successfully started bundle '%s'.", bundleName);
                        logger.fine(msg);
                    }
                    catch (BundleException be)
                    {
                        String msg = String.format("Starting bundle '%s' failed.", bundleName);
                        throw new AbortServiceException(msg, be);
                    }
                }
                else
                {
                    // An unknown bundle name is only logged and does not abort the start.
                    String msg = "The bundle context did not provide a bundle for '%s'. Check the "
                                    + "configuration for whether this bundle need to be started. Ignoring it "
                                    + "for now assuming it will not be needed.";
                    logger.info(String.format(msg, bundleName));
                }
            }
        }
    }
}
