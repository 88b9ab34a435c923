package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.WrappingProxy;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.LocalisationResolver;
import de.bellero.adept2.model.common.i18n.Localiser;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;

/**
 * A localisation factory using the JDK's {@link Proxy} mechanism
 */
public class DefaultLocalisationFactory implements LocalisationFactory {

	/**
	 * Constructs this factory instance.
	 *
	 * @param configuration the factory configuration data
	 */
	public DefaultLocalisationFactory(Configuration configuration) {
	}

	@Override
	public <T extends PluginDataContainer> T createLocalisedView(Class<T> clazz, T target, Locale locale) {
		// Proxy can only implement interfaces, and the cast of the proxy to T relies on T being
		// one.
		if (!clazz.isInterface()) {
			String msg = "The given class object %s is not an interface.";
			throw new IllegalArgumentException(String.format(msg, clazz));
		}

		// Guarantees the proxy, which implements all of the target's interfaces, is also a T. A
		// null target throws NullPointerException here.
		if (!clazz.isAssignableFrom(target.getClass())) {
			String msg = "The target object type (%s) does not implement the requested interface (%s).";
			msg = String.format(msg, target.getClass(), clazz);
			throw new IllegalArgumentException(msg);
		}

		T ret;
		// Without a locale or "ProcessLocalisation" plugin data, the target is returned without a
		// wrapper.
		if (locale == null || target.getPluginData("ProcessLocalisation") == null) {
			ret = target;
		}
		else {
			Class<?>[] ifaces = getAllInterfaces(target.getClass());
			// This class loader must see every interface of the target, or proxy creation fails.
			Object o = Proxy.newProxyInstance(LocalisationResolver.class.getClassLoader(), ifaces, new LocalisationResolver(
					target, locale));

			@SuppressWarnings("unchecked") // o is definitely a T because of the given constraints
			T temp = (T) o;
			ret = temp;
		}

		return ret;
	}

	/**
	 * Returns the array of all interfaces implemented by the given class. The list includes interfaces implemented by
	 * super-classes.
	 * 
	 * @param cls the class object, which interfaces shall be looked up.
	 * @return The set of all unique interfaces implemented by the given class.
	 */
	static Class<?>[] getAllInterfaces(Class<?> cls) {
		Set<Class<?>> interfaces = new HashSet<Class<?>>();
		List<Class<?>> classes = new ArrayList<Class<?>>();

		// Collect all the super-classes and interfaces
		classes.add(cls);
		int index = 0;
		// getInterfaces only returns directly declared interfaces, so the whole superclass chain
		// is walked. The set removes duplicates, which Proxy rejects.
		do {
			Class<?> current = classes.get(index);
			Class<?> superclass = current.getSuperclass();
			if (superclass != null) {
				classes.add(superclass);
			}
			for (Class<?> iface : current.getInterfaces()) {
				interfaces.add(iface);
			}
			index++;
		}
		while (index < classes.size());

		interfaces.add(WrappingProxy.class);
		interfaces.add(Localiser.class);
		return interfaces.toArray(new Class<?>[interfaces.size()]);
	}
}
