/*
 * Caches one Messages object per locale, built on first request from a resource bundle loaded with
 * the configured base name and class loader. The method is synchronized, so concurrent first
 * requests for the same locale load the bundle only once.
 */
package de.bellero.adept2.util.i18n;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.JavaVersion;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/** A {@link Messages} cache to avoid reloading bundles each time a new {@link Messages} is generated with already used locales.
 */
@Deprecated
public class MessagesCache {
	private final String baseName;
	private final ClassLoader classLoader;
	private final Map<Locale, Messages> cachedMessages;
	
	public MessagesCache(String baseName, ClassLoader classLoader) {
		ArgChecks.notBlank(baseName, "baseName");
		ArgChecks.notNull(classLoader, "classLoader");
		
		this.baseName = baseName;
		this.classLoader = classLoader;
		cachedMessages = new HashMap<Locale, Messages>();
	}
	
	public synchronized Messages forLocale(Locale locale) {
		ArgChecks.notNull(locale, "locale");
		
		Messages messages;
		
		messages = cachedMessages.get(locale);
		
		if (messages == null) {
			final ResourceBundle bundle;
			if(classLoader == null) {
				if(JavaVersion.getCurrent().satisfiesMinimumVersion( "1.9" )) {
					bundle = ResourceBundle.getBundle(baseName, locale);
				} else {
					bundle = ResourceBundle.getBundle(baseName, locale, new Utf8ResourceBundleControl());
				}
				
				
			} else {
				// Runtimes older than 1.9 load the bundle through Utf8ResourceBundleControl; newer
				// runtimes use the default control, which reads property files as UTF-8.
				if(JavaVersion.getCurrent().satisfiesMinimumVersion( "1.9" )) {
					bundle = ResourceBundle.getBundle(baseName, locale, classLoader);
				} else {
					bundle = ResourceBundle.getBundle(baseName, locale, classLoader, new Utf8ResourceBundleControl());
				}
				
			}
			
			messages = new ResBundleMessages(locale, bundle);
			// If getBundle throws MissingResourceException, nothing is cached and the next call
			// for that locale tries again.
			cachedMessages.put(locale, messages);
		}
		
		return messages;
	}
}
