/*
 * Builds locale-aware views of plugin data containers. After checking that the requested type is
 * an interface the target implements, it returns the target unchanged when no locale is given or
 * the target has no process localisation data. Otherwise it returns a proxy from WrappingProxy
 * that wraps a LocalisationResolver for that locale. The cache map is made once in the constructor
 * from the configured size and passed to WrappingProxy on every call.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.WrappingProxy;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.LocalisationResolver;
import de.bellero.adept2.model.common.i18n.Localiser;
import de.bellero.adept2.util.Cache;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/**
 * This instantiates a {@link LocalisationResolver} which wraps the given
 * target object.
 */
@SuppressWarnings("javadoc")
@ConfigurationDescription(properties = { //
      @Property(name = DefaultLocalisationFactory.CONF_CACHE_SIZE, type = Property.Type.INT, defaultValue = "20", description = "The size of the cache to provide all interfaces of a specific class. This avoids redundant class hierarchy iterations. Use 0 or a negative value to"
            + "disable caching.") })
public class DefaultLocalisationFactory implements LocalisationFactory
{
   public static final String  CONF_CACHE_SIZE = "CacheSize";

   /**
    * <code>Map</code> to hold the classes with only the matching interfaces
    * implemented.
    */
   protected final Map<Class<?>, List<Class<?>>> cache;

   /**
    * Creates a new {@link DefaultLocalisationFactory}.
    *
    * @param conf
    *        configuration to get parameters
    */
   public DefaultLocalisationFactory(Configuration conf)
   {
      // A size above 0 creates a Cache with that size; 0 or a negative size uses an empty map,
      // which the property description gives as the way to turn caching off.
      int size = conf.getInt(CONF_CACHE_SIZE);
      if (size > 0)
         this.cache = new Cache<>(size);
      else
         this.cache = Collections.emptyMap();
   }

   @Override
   public <T extends PluginDataContainer> T createLocalisedView(Class<T> clazz, T target, Locale locale)
   {
      // Both checks run before the locale test, so a wrong interface or target throws even when no
      // proxy would be built.
      if (!clazz.isInterface())
      {
         String msg = "The given class object %s is not an interface.";
         throw new IllegalArgumentException(String.format(msg, clazz));
      }
      if (!clazz.isAssignableFrom(target.getClass()))
      {
         String msg = "The target object type (%s) does not implement the requested interface (%s).";
         msg = String.format(msg, target.getClass(), clazz);
         throw new IllegalArgumentException(msg);
      }

      T ret;
      // With a null locale, or no process localisation data on the target, the target itself is
      // returned unwrapped.
      if ((locale == null) || (target.getPluginData("ProcessLocalisation") == null))
         ret = target;
      else
         ret = WrappingProxy.getProxy(LocalisationResolver.class.getClassLoader(), target,
               (t) -> new LocalisationResolver(t, locale), this.cache, Localiser.class);
      return ret;
   }
}
