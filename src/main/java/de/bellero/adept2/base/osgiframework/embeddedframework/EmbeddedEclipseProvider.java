package de.bellero.adept2.base.osgiframework.embeddedframework;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.osgiframework.AbstractFrameworkProvider;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.BelleRoExpressionEngine;
import de.bellero.adept2.util.ConfigurationTools;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.BundleContext;

/**
 * This class starts an embedded Eclipse platform and registers the client service in its context.
 * <p>
 * If the credentials of the agent to be used by the provided {@code ClientService} are given, the agent is authenticated and set in the client service
 * before the client service is registered. Afterwards the configured bundles that require the client service are started.
 * </p>
 *
 */
@ConfigurationDescription(properties = {
                @Property(name = EmbeddedEclipseProvider.CONF_SYSTEM_PROPERTY + ".<PropertyName>", documentationOnly = true, description = "Sets a system property of the "
                                + "designated name to the corresponding value. This can then be used directly as system property by the started embedded Eclipse platform."),
                @Property(name = EmbeddedEclipseProvider.CONF_FRAMEWORK_ARGUMENTS, documentationOnly = true, description = "A comma-separated list of arguments that are "
                                + "provide like command-line arguments to the started embedded Eclipse platform. Each list entry is one argument.")
})
public class EmbeddedEclipseProvider extends AbstractFrameworkProvider
{


    /**
     * This prefix is used in the configuration for specifying system properties that should be set for the configured embedded Eclipse platform. The
     * key-value pairs with the suffixed keys will be stored into the system properties using {@link System#setProperty(String, String)}.
     * <p>
     * See also {@link BelleRoExpressionEngine}.
     * </p>
     */
    public static final String CONF_SYSTEM_PROPERTY = "SystemProperty";

    /**
     * This is the key under which the list of all arguments is expected. These arguments are provided to the embedded Eclipse platform like command
     * line arguments.
     */
    public static final String CONF_FRAMEWORK_ARGUMENTS = "FrameworkArguments";

    /**
     * This is the array of all arguments that will be provided to the embedded Eclipse platform like command line arguments. It is retrieved from the
     * configuration.
     */
    protected final String[] args;

    /** The context of the started Eclipse platform. */
    protected BundleContext context;


    /**
     * Creates a provider for an embedded Eclipse platform.
     * <p>
     * This sets system properties based on the values contained in the configuration under the prefix {@value #CONF_SYSTEM_PROPERTY} and reads the
     * arguments for the embedded Eclipse platform from the configuration at {@value #CONF_FRAMEWORK_ARGUMENTS}. If a property is mapped to several
     * values, these are joined to a string separating the elements with commas and then put into the system properties.
     * </p>
     *
     * @param conf The configuration containing all details.
     * @param registry The registry having all required services.
     * @throws ConfigurationException If the configuration is invalid.
     */
    public EmbeddedEclipseProvider(Configuration conf, Registry registry) throws ConfigurationException
    {
        // The base class reads the bundle list and agent credentials first. The system properties
        // are set next, before start launches the platform, so Eclipse sees them at startup.
        super(conf, registry);

        // These are JVM-wide system properties, set during construction even if start is never
        // called.
        setAndParseSystemProperties(conf);
        args = parseArguments(conf);
    }

    /**
     * This goes over all properties with the prefix defined by {@value #CONF_SYSTEM_PROPERTY} and sets the corresponding system
     * property to the value the configuration mapped to the designated key.
     *
     * @param conf The configuration containing all details.
     */
    protected void setAndParseSystemProperties(Configuration conf)
    {
        // subset strips the prefix, so the remaining key is used directly as the system property
        // name.
        conf = BelleRoExpressionEngine.setExpressionEngine(conf.subset(EmbeddedEclipseProvider.CONF_SYSTEM_PROPERTY));

        Iterator<String> keys = conf.getKeys();
        while (keys.hasNext())
        {
            String key = keys.next();
            String value;
            String[] strings = conf.getStringArray(key);

            if (strings != null)
            {
                // Several values are joined with commas, e.g. ["a", "b", "c"] gives "a,b,c". A
                // single value is used unchanged.
                if (1 < strings.length)
                {
                    StringBuilder builder = new StringBuilder();

                    for (String s : strings)
                        builder.append(s).append(',');
                    if (builder.length() > 0)
                        builder.delete(builder.length() - 1, builder.length());

                    value = builder.toString();
                }
                else
                    value = strings[0];
            }
            else
                value = null;

            // Overwrites any existing system property of the same name.
            System.setProperty(key, value);
        }
    }

    /**
     * Obtains the arguments entered in the configuration by reading the list that is mapped to the key {@value #CONF_FRAMEWORK_ARGUMENTS}.
     *
     * @param conf The configuration containing all details.
     * @return All arguments obtained from the configuration.
     */
    protected String[] parseArguments(Configuration conf)
    {
        // Each list entry becomes one command-line argument, e.g. "-console,-clean" gives
        // {"-console", "-clean"}.
        List<String> retList = ConfigurationTools.getList(conf, EmbeddedEclipseProvider.CONF_FRAMEWORK_ARGUMENTS);
        return retList.toArray(new String[retList.size()]);
    }

    @SuppressWarnings("boxing")
    @Override
    public void start() throws AbortServiceException
    {
        // The base service is started before the platform is started.
        super.start();

        try
        {
            // The null means no runnable is handed over to be run at the end of startup.
            context = EclipseStarter.startup(args, null);
        }
        catch (Exception e)
        {
            // A failed startup still runs the full shutdown, including the base service, before
            // the exception is wrapped and thrown.
            shutdown(true);
            throw new AbortServiceException(e);
        }

        // Once the platform runs, any failure in logging, client registration or bundle starting
        // shuts everything down again. AbortServiceException is rethrown unchanged, and runtime
        // exceptions are wrapped.
        try
        {
            logOSGiData();
            initialiseClientService(context);

            startBundles(context);
        }
        catch (AbortServiceException ase)
        {
            shutdown(true);
            throw ase;
        }
        catch (RuntimeException re)
        {
            shutdown(true);
            throw new AbortServiceException(re);
        }
    }

    @Override
    public void shutdown(boolean emergency)
    {
        // Active sessions are awaited before the platform is stopped. The base shutdown runs last.
        super.awaitActiveSessions(emergency);

        try
        {
            // A failure is only logged so that the base shutdown still runs. This also applies
            // when start calls shutdown after a failed platform startup.
            EclipseStarter.shutdown();
        }
        catch (Exception e)
        {
            String msg = "Exception occured when shutting down the Eclipse platform. Continuing with shutdown.";
            logger.log(Level.WARNING, msg, e);
        }

        super.shutdown(emergency);
    }

    /**
     * This returns the bundle context of the started embedded Eclipse platform. It can be used to start further bundles that were not started by the
     * framework automatically during startup.
     *
     * @return The bundle context that can be used to start further bundles or register/retrieve services.
     */
    @Override
    public BundleContext getBundleContext()
    {
        // Null before start has run.
        return context;
    }
}
