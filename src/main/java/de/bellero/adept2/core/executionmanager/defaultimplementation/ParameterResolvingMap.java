/*
 * Builds, once at construction, a read-only copy of a plug-in's attribute map in which the values
 * of system data consumer attributes have their parameter references replaced by formatted data
 * from the input container. The constructor scans the viewer class by reflection, formats the
 * matching values and freezes the result. entrySet then exposes that frozen map, so all
 * AbstractMap reads see the same resolved values.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.systemdata.BasicSystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.common.systemdata.UnknownFormatterException;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.util.LoggerTools;

import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The attributes of plug-in data with their parameter references resolved. An attribute is resolved if the view
 * interface of the plug-in (its model viewer class) declares it as system data consumer (an {@link Attribute} getter
 * annotated with {@link SystemDataConsumer}); it is formatted with the formatter the consumer names. All other
 * attributes are kept as they are.
 */
public class ParameterResolvingMap extends AbstractMap<String, String> {

	private static final Logger logger = LoggerTools.getLogger(ParameterResolvingMap.class);

	private final Map<String, String> resolved;

	/**
	 * @param session The session to access the data container.
	 * @param data The data to take the parameter values from.
	 * @param viewerClass The view interface of the plug-in data.
	 * @param attributes The attributes of the plug-in data.
	 * @param formatterFactory The factory of the formatters named by the consumers.
	 */
	public ParameterResolvingMap(SessionToken session, InputDataContainer data, Class<?> viewerClass,
			Map<String, String> attributes, SystemDataFormatterFactory formatterFactory) {
		// getMethods includes inherited public methods; if two getters name the same attribute,
		// the one seen last wins.
		Map<String, Class<? extends SystemDataFormatter>> consumers = new HashMap<>();
		for (Method method : viewerClass.getMethods()) {
			Attribute attribute = method.getAnnotation(Attribute.class);
			SystemDataConsumer consumer = method.getAnnotation(SystemDataConsumer.class);
			if (attribute != null && consumer != null) {
				consumers.put(attribute.name(), consumer.formatter());
			}
		}

		// Working on a copy leaves the caller's map untouched; setValue during iteration does not
		// change the map's structure, so it is allowed.
		Map<String, String> ret = new HashMap<>(attributes);
		for (Map.Entry<String, String> entry : ret.entrySet()) {
			Class<? extends SystemDataFormatter> formatterType = consumers.get(entry.getKey());
			if (formatterType != null) {
				SystemDataFormatter formatter;
				try {
					// A formatter is created per resolved attribute; if it cannot be created,
					// resolution goes on with a basic formatter instead of failing.
					formatter = formatterFactory.createFormatter(formatterType);
				} catch (UnknownFormatterException ex) {
					String msg = "The SystemDataFormatter %s could not be instantiated! Using BasicSystemDataFormatter as fallback.";
					logger.log(Level.SEVERE, String.format(msg, formatterType), ex);
					formatter = new BasicSystemDataFormatter();
				}
				// Consumer attributes that are absent from the attribute map are simply never
				// visited.
				entry.setValue(ParameterRefResolver.getFormattedReplacedString(session, data, formatter, entry.getValue()));
			}
		}
		// put and remove through AbstractMap throw UnsupportedOperationException, and get scans
		// this entry set linearly.
		this.resolved = Collections.unmodifiableMap(ret);
	}

	@Override
	public Set<Map.Entry<String, String>> entrySet() {
		return this.resolved.entrySet();
	}
}
