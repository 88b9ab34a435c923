package de.bellero.adept2.model.common.i18n;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultWrappingProxy;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.reflection.ReflectionTools;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Wrapping proxy resolving the values of methods annotated with {@link Localised} to the translations of the
 * current locale.
 * <p>
 * The purpose of this plug-in is to provide automatic resolution between localised keys and the setting according to
 * the locale of the provided object. If no translation is available for a key, the call is passed on to the wrapped
 * object.
 * </p>
 */
public class LocalisationResolver extends DefaultWrappingProxy<PluginDataContainer> implements Localiser {

	private static final long serialVersionUID = 1L;

	/**
	 * The name of the plug-in.
	 */
	public static final String PLUGIN_LOCALISED = "ProcessLocalisation";

	private final Locale locale;
	/**
	 * Read once at construction; keys have the form "<Localised key>.<locale suffix>".
	 */
	private final Map<String, String> translations;

	/**
	 * The constructor
	 *
	 * @param target the wrapped object providing the translations as plug-in data
	 * @param locale the current locale
	 */
	public LocalisationResolver(PluginDataContainer target, Locale locale) {
		super(target);
		this.locale = locale;
		this.translations = target.getPluginData(PLUGIN_LOCALISED).getPluginData();
	}

	/**
	 * @see de.bellero.adept2.model.common.defaultimplementation.DefaultWrappingProxy#invokeSpecific(java.lang.Object,
	 *      java.lang.reflect.Method, java.lang.Object[])
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public Pair<Boolean, Object> invokeSpecific(Object proxy, Method method, Object[] args) throws Throwable {

		boolean handled = false;
		Object result = null;

		// A Localised method with no translation leaves handled false, so the wrapped object
		// answers the call.
		if (method.isAnnotationPresent(Localised.class)) {
			Localised localised = method.getAnnotation(Localised.class);

			String key = localised.value();
			String msg = getTranslation(key);
			if (msg != null) {
				handled = true;
				result = msg;
			}
		} else
			if (Localiser.class.isAssignableFrom(method.getDeclaringClass())) {
				try {
					handled = true;
					result = method.invoke(this, args);
				} catch (InvocationTargetException ite) {
					// Rethrows the cause of the reflective call rather than the
					// InvocationTargetException wrapper.
					throw ReflectionTools.unwrapIte(ite, method, target, true);
				}
			}

		return new Pair(handled, result);
	}

	/**
	 * @see de.bellero.adept2.model.common.i18n.Localiser#getLocale()
	 */
	@Override
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Returns the translation that is captured by the given key.
	 *
	 * @param key the translation key provided by the {@link Localised} annotation
	 * @return {@link String} the translated text or <code>null</code> if there is no translation
	 */
	private String getTranslation(String key) {
		String translation = null;

		// The first suffix that has an entry wins, so the order of the fallback sequence decides
		// precedence. For example, key "title" with suffix "de_DE" looks up "title.de_DE".
		List<String> suffixes = LocaleTools.getFallbackSequenceStrings(locale);
		String keyPrefix = key.concat(".");
		for (String suffix : suffixes) {
			translation = translations.get(keyPrefix.concat(suffix));
			if (translation != null) {
				return translation;
			}
		}

		// Also the result when the fallback sequence is empty.
		return null;
	}

}
