/*
 * Reuses the per-locale bundle cache of ResourceBundleProvider but limits lookup to compiled
 * bundle classes and returns them unchanged.
 */
package de.bellero.adept2.util.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Provides (and caches) the localised subclass of a {@link ResourceBundle} class per {@link Locale}, e.g.
 * {@code X_de_DE} for the class {@code X}. Only class bundles are looked up.
 */
public class ResBundleSubclassProvider extends ResourceBundleProvider<ResourceBundle> {

	/**
	 * @param bundleClass the base class of the localised bundle classes
	 */
	public ResBundleSubclassProvider(Class<? extends ResourceBundle> bundleClass) {
		// FORMAT_CLASS is the standard ResourceBundle.Control list holding only java.class, so
		// properties files are never considered.
		super(bundleClass, ResourceBundle.Control.FORMAT_CLASS);
	}

	@Override
	protected ResourceBundle convert(Locale l, ResourceBundle rb) {
		// The bundle is returned as loaded; the locale is not needed.
		return rb;
	}
}
