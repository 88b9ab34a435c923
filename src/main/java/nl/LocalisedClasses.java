package nl;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.ResBundleSubclassProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.pelnemex.LocalPublicHolidays;
import nl.pelnemex.PublicHolidays;

/**
 * Provides access to localised implementations of i18n classes like {@link PublicHolidays} with
 * {@link #getKeys() for getting the list} of available classes and {@link #handleGetObject(String) for retrieving} new instances
 * of the respective localised subclasses. New localised subclasses have to be added manually so far.
 *
 */
public class LocalisedClasses extends ResourceBundle
{
  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * Maps the full qualified class names of i18n objects, e.g. {@link PublicHolidays}, to the localised subclass thereof.
   */
  protected Map<String, Class<?>> l10nClasses = new HashMap<>(1);

  /**
   * Initialises the available i18n classes.
   */
  public LocalisedClasses()
  {
    // The key is the canonical name of the interface. Looking up PublicHolidays' canonical name
    // therefore yields a new LocalPublicHolidays.
    this.l10nClasses.put(PublicHolidays.class.getCanonicalName(), LocalPublicHolidays.class);
  }

  @Override
  public Enumeration<String> getKeys()
  {
    return new Enumeration<String>()
    {
      int current = 0;
      // The keys are copied when the enumeration is created, so later changes to the map do not
      // affect it.
      String[] keys = l10nClasses.keySet().toArray(new String[l10nClasses.size()]);

      @Override
      public boolean hasMoreElements()
      {
        if (this.current < this.keys.length)
        {
          return true;
        }
        return false;
      }

      @Override
      public String nextElement()
      {
        return this.keys[this.current++];
      }
    };
  }

  @Override
  protected Object handleGetObject(final String key)
  {
    String msg = null;
    Throwable t = null;
    Object ret = null;

    // An unknown key returns null, so that ResourceBundle.getObject goes on to consult the parent
    // bundle.
    final Class<?> cls = this.l10nClasses.get(key);
    if (cls != null)
    {
      try
      {
        // Every lookup creates a new instance. The class needs a no-argument constructor that can
        // be accessed from here.
        ret = cls.getDeclaredConstructor().newInstance();
      }
      catch (NoSuchMethodException nsme)
      {
        msg = "Can not instantiate i18n-class '%1$s' for '%2$s' since it does not have a constructor without parameters. Delegating to the parent bundle.";
        t = nsme;
      }
      catch (InstantiationException ie)
      {
        msg = "Can not instantiate i18n-class '%1$s' for '%2$s' since it is not instantiable. Delegating to the parent bundle.";
        t = ie;
      }
      catch (IllegalAccessException iae)
      {
        msg = "Can not access the (constructor of) i18n-class '%1$s' for '%2$s'. Delegating to the parent bundle.";
        t = iae;
      }
      catch (InvocationTargetException ite)
      {
        msg = "Can not instantiate i18n-class '%1$s' for '%2$s' since its constructor throw an exception. Delegating to the parent bundle.";
        t = ite;
      }
      // Any failure to instantiate is logged. The parent bundle's object for the same key is then
      // returned instead.
      if (t != null)
      {
        msg = String.format(msg, cls, key);
        this.logger.log(Level.SEVERE, msg, t);
        ret = this.parent.getObject(key);
      }
    }
    return ret;
  }

  /**
   * Serves the special localised subclasses of the {@link LocalisedClasses}.
   */
  private static final ResBundleSubclassProvider rbProvider = new ResBundleSubclassProvider(LocalisedClasses.class);

  /**
   * Provides an instance of the {@code LocalisedClasses} for a specified locale (or a default instance, if no specific
   * instance is available).
   *
   * @param locale the locale (language, country, and variant)
   * @return a {@code LocalisedClasses} with the "best matching" class set (specified by the parameter) of the
   *         {@code LocalisedClasses} available in the classpath
   * @see de.bellero.adept2.util.i18n.ResBundleSubclassProvider ResBundleSubclassProvider
   */
  public static ResourceBundle forLocale(final Locale locale)
  {
    return rbProvider.forLocale(locale);
  }

  /**
   * Provides an instantiation method for localised {@link LocalisedClasses} objects.
   *
   * @return a {@code Function} that instantiates {@link LocalisedClasses} objects from {@link Locale}s
   * @see ResBundleSubclassProvider
   */
  public static Function<Locale, ResourceBundle> getProvider()
  {
    return rbProvider;
  }
}
