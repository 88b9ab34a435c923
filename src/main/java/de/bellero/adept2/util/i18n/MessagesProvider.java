/*
 * Adapts the generic per-locale bundle cache of ResourceBundleProvider so that each loaded bundle
 * is handed out as Messages.
 */
package de.bellero.adept2.util.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Provides (and caches) the {@link Messages} of a message bundle per {@link Locale}. The bundle is found
 * under the name of the loading class (as class or properties bundle).
 */
public class MessagesProvider extends ResourceBundleProvider<Messages> {

	/**
	 * @param loadingClass its name is the base name of the bundle, its class loader loads it
	 */
	public MessagesProvider(Class<?> loadingClass) {
		// Unlike the class-only provider, no bundle format is fixed here.
		super(loadingClass, null);
	}

	@Override
	protected Messages convert(Locale l, ResourceBundle rb) {
		// Wraps each bundle together with the requested locale, which is then used for formatting.
		return new ResBundleMessages(l, rb);
	}
}
