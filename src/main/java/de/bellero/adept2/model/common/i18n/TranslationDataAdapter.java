package de.bellero.adept2.model.common.i18n;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LocaleTools;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Adapter for pluginData of the plug-in {@value LocalisationResolver#PLUGIN_LOCALISED}.
 */
public class TranslationDataAdapter {

	private String pluginID;
	private Class<?> viewInterface;

	/**
	 * Holds Localised values and the names of Attributes marked localised. It is unmodifiable and
	 * is the only set of names that checkAttrName accepts.
	 */
	private Set<String> translatableAttributes;
	/**
	 * Held by reference, so setValue and removeValue write through to the caller's map.
	 */
	private Map<String, String> pluginData;

	/**
	 * The constructor
	 *
	 * @param pluginData    the pluginData of the {@link PluginDataContainer} of the localised view
	 * @param viewInterface the interface that represents the localised view
	 */
	public TranslationDataAdapter(PluginData pluginData, Class<?> viewInterface) {
		this(pluginData.getPluginID(), viewInterface, pluginData.getPluginData());
	}

	/**
	 * The constructor
	 *
	 * @param pluginID      the unique ID of the relating {@link PluginData}
	 * @param viewInterface the interface that represents the localised view
	 * @param pluginData    the pluginData of the {@link PluginDataContainer} of the localised view
	 */
	public TranslationDataAdapter(String pluginID, Class<?> viewInterface, Map<String, String> pluginData) {
		ArgChecks.notNull(pluginID, "pluginID");
		ArgChecks.noNullKey(pluginData, "data");
		this.pluginID = pluginID;
		this.viewInterface = viewInterface;
		this.pluginData = pluginData;

		if (this.viewInterface != null) {
			Set<String> translatableKeys = new HashSet<>();
			// getMethods includes public methods inherited from super-interfaces.
			for (Method method : viewInterface.getMethods()) {
				if (method.isAnnotationPresent(Localised.class)) {
					Localised localised = method.getAnnotation(Localised.class);
					translatableKeys.add(localised.value());
					// If a method carries both annotations, its Localised key wins and the
					// Attribute is ignored.
					continue;
				}
				if (method.isAnnotationPresent(Attribute.class)) {
					Attribute attribute = method.getAnnotation(Attribute.class);
					if (!attribute.localised()) {
						continue;
					}
					translatableKeys.add(attribute.name());
				}
			}
			this.translatableAttributes = Collections.unmodifiableSet(translatableKeys);
		} else {
			// With no view interface, every getValue, setValue and removeValue call throws
			// IllegalArgumentException.
			this.translatableAttributes = Collections.emptySet();
		}
	}

	/**
	 * @return {@link Set} with the names of all translatable attributes
	 */
	public Set<String> getTranslatableAttributes() {
		return translatableAttributes;
	}

	/**
	 * @return {@link String} the id of the {@link PluginData}
	 */
	public String getPluginID() {
		return pluginID;
	}

	/**
	 * Returns the translation of an attribute given its name and {@link Locale}.
	 *
	 * @param attrName The name of the attribute whose value is to be retreived
	 * @param locale   The locale for which to retreive the value, or <code>null</code> for the base value of this
	 *                 attribute
	 * @return {@link String} the translation or <code>null</code> if the attribute isn't yet translated.
	 * @throws IllegalArgumentException if the specified <code>key</code> is not an attribute name managed by this
	 *                                  adapter
	 */
	public String getValue(String attrName, Locale locale) {
		checkAttrName(attrName);
		return pluginData.get(compKey(attrName, locale));
	}

	/**
	 * Sets the value and translation of an attribute.
	 *
	 * @param attrName The name of the attribute
	 * @param value    The value of the attribute
	 * @param locale   The {@link Locale} of the translation, or <code>null</code> for the base value of this attribute
	 * @throws IllegalArgumentException if the specified <code>key</code> is not an attribute name managed by this
	 *                                  adapter
	 */
	public void setValue(String attrName, String value, Locale locale) {
		checkAttrName(attrName);
		pluginData.put(compKey(attrName, locale), value);
	}

	/**
	 * Removes the value and translation of an attribute.
	 *
	 * @param attrName The name of the attribute
	 * @param locale   The {@link Locale} of the translation to remove, or <code>null</code> for the base value
	 * @throws IllegalArgumentException if the specified <code>key</code> is not an attribute name managed by this
	 *                                  adapter
	 */
	public void removeValue(String attrName, Locale locale) {
		checkAttrName(attrName);
		pluginData.remove(compKey(attrName, locale));
	}

	/**
	 * Removes all entries for the specified locale.
	 *
	 * @param locale The locale of the translations to remove
	 */
	public void removeTranslations(Locale locale) {
		ArgChecks.notNull(locale, "locale");
		// Only keys of translatable attributes are removed; other entries for this locale stay.
		for (String attrName : getTranslatableAttributes()) {
			removeValue(attrName, locale);
		}
	}

	/**
	 * Computes all {@link Locale}s for which this adapter contains translations.
	 *
	 * @return {@link Set} of {@link Locale}s for which this adapter contains translations
	 */
	public Set<Locale> getUsedLocales() {
		Set<Locale> locales = new HashSet<>();
		// The base key "<attr>" is skipped. A key "<attr>.<locale>" such as "name.de_DE" yields
		// the locale parsed from "de_DE".
		for (String rawKey : pluginData.keySet()) {
			for (String key : translatableAttributes) {
				if (rawKey.equals(key)) {
					continue;
				}
				// charAt is in range because rawKey starts with key and is not equal to it. The
				// '.' check stops "nameX.de" from matching "name".
				if (rawKey.startsWith(key) && rawKey.charAt(key.length()) == '.') {
					String localeString = rawKey.substring(key.length() + 1);
					Locale locale = LocaleTools.parseLocaleString(localeString);
					// An unparsable suffix does not end the search; another attribute name,
					// possibly one containing dots, may still match.
					if (locale == null) {
						continue;
					}
					locales.add(locale);
					// One locale per raw key is enough.
					break;
				}
			}
		}
		return locales;
	}

	/**
	 * Derives the entry key from the attribute name and locale.
	 *
	 * @param attrName The name of the attribute
	 * @param locale   The {@link Locale} or <code>null</code>
	 * @return {@link String} The key reference to the {@link PluginData#getPluginData()} for this attribute
	 */
	private String compKey(String attrName, Locale locale) {
		// For example, name "title" and Locale.GERMANY give "title.de_DE"; a null locale gives the
		// base key "title".
		return locale == null ? attrName : (attrName + "." + locale.toString());
	}

	private void checkAttrName(String attrName) {
		ArgChecks.notNull(attrName, "attrName");

		if (!translatableAttributes.contains(attrName)) {
			String msg = "The specified key '%s' is no translatable attribute!";
			msg = String.format(msg, attrName);
			throw new IllegalArgumentException(msg);
		}
	}
}
