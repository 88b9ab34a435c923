package de.bellero.adept2.processtranslationimportexport;

import de.bellero.adept2.model.common.i18n.Localised;
import de.bellero.adept2.model.common.i18n.TranslationDataAdapter;
import de.bellero.adept2.util.LoggerTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TranslationDataAdapter2 extends TranslationDataAdapter {

	protected final Logger		logger	= LoggerTools.getLogger(this);

	protected final Map<String, Method>		defaultValueMethods = new HashMap<String, Method>();
	protected final Object		viewedObject;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public TranslationDataAdapter2(String pluginID, Class<?> viewInterface, Object viewedObject,
			Map<String, String> pluginData) {
		super(pluginID, (Class) viewInterface, pluginData);
		this.viewedObject = viewedObject;

		for (Method method : viewInterface.getMethods()) {
			if (method.isAnnotationPresent(Localised.class)) {
				Localised localised = method.getAnnotation(Localised.class);
				defaultValueMethods.put(localised.value(), method);
			}
		}
	}

	@Override
	public String getValue(String attrName, Locale locale) {
		// Only default values come from the object; values for a real locale always come from the
		// plugin data.
		if (locale == null) {
			Method m = defaultValueMethods.get(attrName);
			if (m != null && viewedObject != null) {
				String msg = "Exception while fetching default value from object, continuing anyway.";
				try {
					// Called without arguments. A getter that returns null yields null with no
					// fallback, while any exception listed below is logged and falls through to
					// the base lookup.
					return (String) m.invoke(viewedObject);
				} catch (IllegalArgumentException e) {
					logger.log(Level.SEVERE, msg, e);
				} catch (ClassCastException e) {
					logger.log(Level.SEVERE, msg, e);
				} catch (IllegalAccessException e) {
					logger.log(Level.SEVERE, msg, e);
				} catch (InvocationTargetException e) {
					logger.log(Level.SEVERE, msg, e);
				}
			}
		}
		return super.getValue(attrName, locale);
	}

}
