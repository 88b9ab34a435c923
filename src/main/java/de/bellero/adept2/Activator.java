/*
 * Supplies engine start-up parameters and publishes the platform to the OSGi registry.
 * getInitParameter derives a default data directory from the installation location and collects
 * the "arflow." properties of the HttpService reference. registerPlatform registers one client
 * service object under every client interface name and the platform under its own name in this
 * bundle's context. AbstractActivator's lazy service getters and getAfPlatform then find them
 * there. This activator must have been started before registerPlatform is called.
 */
package de.bellero.adept2;

import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.client.ExecutionClientService;
import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.client.RemoteExecutionClientService;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.types.Pair;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

/**
 * Custom activator for ADEPT2 EE.
 */
public class Activator extends AbstractActivator
{
    /**
     * Returns the data directory path, which is null if no default can be determined, paired with
     * every HttpService property whose key begins with "arflow.".
     */
    public Pair<String, Map<String, String>> getInitParameter()
    {
        // data directory
        String dataDirPath = null;

        // custom arflow init parameters to pass to the engine
        Map<String, String> initParams = new HashMap<String, String>();

        File dDir = null;

        try
        {
            // set the user data directory
            URL url = Platform.getInstallLocation().getURL();
            // Raw spaces would make the URI constructor throw, so they are escaped first; for
            // example "file:/opt/My App/" becomes "file:/opt/My%20App/".
            URI uri = new URI(url.toString().replace(" ", "%20"));

            dataDirPath = new StringBuilder(new File(uri).getAbsolutePath()).append(File.separator).append("data")
                    .toString();
            dDir = FileTools.getDir(dataDirPath, true);
            // If FileTools returns null, the path is reset to null so that callers get no default
            // rather than an unusable path.
            if (dDir != null)
            {
                dataDirPath = dDir.getAbsolutePath();
            }
            else
            {
                String msg = "Cannot create data directory '%s' below the installation directory. No default data directory is available. It has to be explicitly set via a system property or the servlet config.";
                msg = String.format(msg, dataDirPath);
                logger.info(msg);
                dataDirPath = null;
            }
        }
        catch (URISyntaxException urise)
        {
            // Only the URI constructor throws here, and it runs before dataDirPath is assigned, so
            // the path stays null.
            String msg = "Cannot convert installation location URL to URI. The default data directory will not be set.";
            logger.log(Level.INFO, msg, urise);
        }

        // get more arflow init parameters from the http service
        ServiceReference<HttpService> httpServ =
                getBundle().getBundleContext().getServiceReference(HttpService.class);
        // If no HttpService is registered, the map stays empty.
        if (httpServ != null)
        {
            String prefix = "arflow.";

            for (String key : httpServ.getPropertyKeys())
            {
                if (!key.startsWith(prefix))
                {
                    continue;
                }

                Object value = httpServ.getProperty(key);
                if (value != null)
                {
                    // Converting to a string keeps the cast below valid for any property type;
                    // null values are stored as null entries.
                    value = value.toString();
                }
                initParams.put(key, (String) value);
            }
        }

        return Pair.pair(dataDirPath, initParams);
    }

    public static Activator getDefault()
    {
        // This is null before this activator's start has run and after its stop.
        return getActivator(Activator.class);
    }

    /**
     * Registers the {@link BelleRoPlatform} and the ADEPT2-EE {@link ClientService} so that it can be obtained via
     * {@link AbstractActivator#getServiceFromBundle(Class)}.
     * 
     * @param platform
     *            The platform to register.
     * @param clientService
     *            The client service to register for all provided client service interfaces.
     */
    public static void registerPlatform(BelleRoPlatform platform, ClientService clientService)
    {
        // Every name is registered against the same object, so each lazy getter in
        // AbstractActivator resolves to this one clientService, which must implement all of these
        // interfaces.
        String[] providedServices =
        {
            ActivityManagerService.class.getName(),
            ADEPT2ClientService.class.getName(),
            AdministrationService.class.getName(),
            LocalExecutionClientService.class.getName(),
            ExecutionClientService.class.getName(),
            ModellingClientService.class.getName(),
            WorklistClientService.class.getName(),
            RemoteExecutionClientService.class.getName(),
        };

        // getDefault returns null unless Activator has been started, so the call fails before
        // that.
        BundleContext context = getDefault().getBundle().getBundleContext();
        context.registerService(providedServices, clientService, null);

        context.registerService(BelleRoPlatform.class.getName(), platform, null);
    }
}
