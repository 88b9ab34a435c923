package de.bellero.adept2.app.activityrepositoryeditor;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.core.client.ADEPT2ClientService;

import java.net.URL;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractActivator {

	// Properties from the extension instances
	private static final String ATT_CONTENT_FILE = "contentFile";
	private static final String ATT_ENTITY = "entity";
	private static final String ATT_ACTIVITY_TYPE = "activityType";

	private static final String ACTIVITY_TYPE_GENERAL = "General";

	/**
	 * Returns the currently running activator instance.
	 * 
	 * @return the currently running activator instance
	 */
	public static AbstractActivator getDefault() {
		return getActivatorOrFallback(Activator.class);
	}

	/**
	 * Returns the full client service of the platform.
	 * 
	 * @return the client service of the running activator instance
	 */
	public static ADEPT2ClientService getService() {
		return getDefault().getFullService();
	}

	/**
	 * Searches every ActivityTypeCheatSheet extension for the given entity. An entry with exactly
	 * the requested activity type is returned at once. Otherwise the last "General" entry seen for
	 * that entity is returned, or null when neither exists. entity must not be null.
	 */
	public URL getCheatSheetURL(String entity, String activityType) {

		URL defaultCS = null;
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// The extension point ID is built from this plug-in's ID, so contributions must use that
		// prefix.
		String extensionID = getPluginID() + ".ActivityTypeCheatSheet";
		IConfigurationElement[] cs_configurations = registry.getConfigurationElementsFor(extensionID);

		for (IConfigurationElement confEl : cs_configurations) {

			IExtension extension = confEl.getDeclaringExtension();
			String containerBundleID = extension.getNamespaceIdentifier();
			final Bundle b = Platform.getBundle(containerBundleID);
			
			// Get the cheat sheet's file path from the extension instance 
			String fileProperty = confEl.getAttribute(ATT_CONTENT_FILE);
			URL file = b.getResource(fileProperty);
			
			// Get the additional attributes
			String currentActivityType = confEl.getAttribute(ATT_ACTIVITY_TYPE);
			String currentEntity = confEl.getAttribute(ATT_ENTITY);
			
			if (entity.equals(currentEntity)) {
				
				if (currentActivityType.equals(ACTIVITY_TYPE_GENERAL)) {
					
					// If a more specific cheat sheet has
					// been found, this one is overwritten
					defaultCS = file;
					
				} else if (currentActivityType.equals(activityType)) {
					
					// We found the correct cheat sheet,
					// so this can be returned
					return file;
				}
			}
		}
			
		return defaultCS;
	}
}
