/*
 * Collects the SyntaxColouringSupport instances contributed to an Eclipse extension point when the
 * object is constructed, keyed by each contribution's "script-id" attribute. Callers read either
 * the whole map as an unmodifiable view or a single entry by id.
 */
package de.bellero.adept2.extensions.scripting.ui;

import de.bellero.adept2.extensions.scripting.ui.wizard.SyntaxColouringSupport;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Class for loading the SyntaxColouringSupport implementations via the extension
 * point "de.bellero.adept2.extensions.scripting.syntaxcolouringsupport".
 */
public class SyntaxColouringProvider {

	/**
	 * Keyed by script-id: a later contribution with the same id replaces an earlier one, and a
	 * contribution without the attribute is stored under the null key.
	 */
	protected final Map<String, SyntaxColouringSupport> support = new HashMap<>(3);

	public SyntaxColouringProvider() {
		IExtensionRegistry extReg = Platform.getExtensionRegistry();
		IExtensionPoint extPoint = extReg.getExtensionPoint("de.bellero.adept2.extensions.scripting.syntaxcolouringsupport");

		// The constructor fails with a RuntimeException when the extension point is not
		// registered.
		if (extPoint == null) {
			throw new RuntimeException("The extension point 'de.bellero.adept2.extensions.scripting" +
									   ".syntaxcolouringsupport' was not found!");
		}

		for (IConfigurationElement extension : extPoint.getConfigurationElements()) {
			// A contribution whose class cannot be instantiated is skipped, and loading continues
			// with the remaining ones.
			try {
				SyntaxColouringSupport scs = (SyntaxColouringSupport) extension.createExecutableExtension("class");
				String scriptId = extension.getAttribute("script-id");
				support.put(scriptId, scs);
			} catch (CoreException e) {
				String message = "The specified SyntaxColouringSupport implementation '%s' could not be loaded!')";
				String className = extension.getAttribute("class");
				message = String.format(message, className);
			}
		}
	}

	public Map<String, SyntaxColouringSupport> getSyntaxColouringSupport() {
		// Read-only view backed by the live map, so callers cannot add or remove entries.
		return Collections.unmodifiableMap(support);
	}

	public SyntaxColouringSupport getSyntaxColouringSupport(String name) {
		// Returns null for an unknown script id.
		return support.get(name);
	}
}
