package de.bellero.adept2.app.editorclient;

import de.bellero.adept2.AbstractActivator;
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

import org.osgi.framework.BundleContext;

/**
 * The client activator
 * 
 */
public class Activator extends AbstractActivator {

    /**
     * Return the default instance of the activator. If the activator has not been initialized, a fallback is returned instead.
     * 
     * @return the default instance of the activator
     */
    public static AbstractActivator getDefault() {
        // Never null: if this activator has not been initialized, a fallback activator is returned
        // instead, so callers work before or outside bundle start.
        return AbstractActivator.getActivatorOrFallback(Activator.class);
    }

    /**
     * Registers the given {@link BelleRoPlatform} and the given {@link ClientService} in the OSGi registry {@link BundleContext} under the corresponding
     * interface type
     * 
     * @param platform
     * @param clientService
     */
    public static void registerPlatform(BelleRoPlatform platform, ClientService clientService) {
        // The one client service object is registered under all eight interface names, so it must
        // implement every one of them or OSGi rejects the registration.
        String[] providedServices = { ActivityManagerService.class.getName(), ADEPT2ClientService.class.getName(), AdministrationService.class.getName(),
                LocalExecutionClientService.class.getName(), ExecutionClientService.class.getName(), ModellingClientService.class.getName(),
                WorklistClientService.class.getName(), RemoteExecutionClientService.class.getName() };

        // register the client service implementation with the correct interfaces
        BundleContext context = getDefault().getBundle().getBundleContext();
        // No service properties are attached; lookups find the service only by interface name.
        context.registerService(providedServices, clientService, null);

        // register the platform
        context.registerService(BelleRoPlatform.class.getName(), platform, null);
    }

}
