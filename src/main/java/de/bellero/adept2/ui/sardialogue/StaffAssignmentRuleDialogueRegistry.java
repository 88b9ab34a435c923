/*
 * Loads every provider contributed to a fixed extension point once, when the class is initialized,
 * and keeps them in a static list that getProviders copies out. Each configuration element's
 * "class" attribute is instantiated through the platform and cast to
 * StaffAssignmentRuleDialogueProvider. If the extension point is missing, the static initializer
 * throws, so the class fails to load. A provider whose instantiation fails with CoreException is
 * logged as a warning and skipped, and the rest still load.
 */
package de.bellero.adept2.ui.sardialogue;

import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Registry for SRDs.
 */
public final class StaffAssignmentRuleDialogueRegistry {

	/**
	 * The {@link Logger} instance.
	 */
	protected static final Logger logger = LoggerTools.getLogger(StaffAssignmentRuleDialogueRegistry.class);

	/**
	 * Contains the SRD providers.
	 */
	private static List<StaffAssignmentRuleDialogueProvider> providers = new ArrayList<StaffAssignmentRuleDialogueProvider>();

	static {
		init();
	}

	/**
	 * @return the SRD providers
	 */
	public static StaffAssignmentRuleDialogueProvider[] getProviders() {
		// Returns a new array on each call, so callers that change it do not alter the registry's
		// own list.
		return providers.toArray(new StaffAssignmentRuleDialogueProvider[providers.size()]);
	}

	/**
	 * Initializes the registry.
	 */
	private static void init() {
		// Empties the list first, so it holds only the providers found by this scan.
		providers.clear();

		IExtensionRegistry extReg = Platform.getExtensionRegistry();
		IExtensionPoint extPoint = extReg
		        .getExtensionPoint("de.bellero.adept2.adept2plugin.staffassignmentruledialogue");

		if (extPoint == null) {
			throw new RuntimeException(
			        "The extension point 'de.bellero.adept2.adept2plugin.staffassignmentruledialogue' was not found!");
		}

		// Providers are added in the order the registry returns the configuration elements.
		for (IConfigurationElement extension : extPoint.getConfigurationElements()) {
			try {
				StaffAssignmentRuleDialogueProvider sardProvider = (StaffAssignmentRuleDialogueProvider) extension
				        .createExecutableExtension("class");
				providers.add(sardProvider);

			} catch (CoreException ex) {
				String msg = "The specified StaffAssignmentRuleDialogueProvider implementation '%s' could not be loaded!')";
				// The attribute is read again here only to name the failing class in the log
				// message.
				String className = extension.getAttribute("class");
				msg = String.format(msg, className);
				logger.log(Level.WARNING, msg, ex);
			}
		}
	}

	/**
	 * Private constructor.
	 */
	private StaffAssignmentRuleDialogueRegistry() {
	}
}
