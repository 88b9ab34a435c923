package de.bellero.adept2.extensions.scripting.ext;

import de.bellero.adept2.extensions.scripting.common.LibDirAware;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * Utility class to load {@link ScriptingExtension}s. {@link ScriptingExtension}s are loaded from {@code
 * ScriptingExtension.properties} files on the classpath at instantiation of an {@link ExtensionLoader}. These files
 * should look like this:
 * <pre>
 * jdbc.Implementation=de.bellero.adept2.extensions.scripting.ext.jdbc.JdbcExtension
 * </pre>
 */
public class ExtensionLoader
{
  /*
   * Define the file name of the ScriptingExtension properties file.
   */
  protected static final String EXT_DEFINITION = "ScriptingExtension.properties";

  protected static final String IMPL_KEY = ".Implementation";

  protected final Logger                         logger;
  protected final Map<String, ScriptingExtension>    extensions;

  public ExtensionLoader(String libDir, Logger logger) throws IOException
  {
    // Uses the calling thread's context class loader, so the properties files and extension
    // classes are looked up wherever that loader can see.
    this(Thread.currentThread().getContextClassLoader(), libDir, logger);
  }

  public ExtensionLoader(ClassLoader classLoader, String libDir, Logger logger) throws IOException
  {
    ArgChecks.notNull(classLoader, "classLoader");
    ArgChecks.notEmpty(libDir, "libDir");
    ArgChecks.notNull(logger,  "logger");

    this.logger     = logger;
    this.extensions = new HashMap<>();

    init(classLoader, libDir);
  }

  protected void init(ClassLoader classLoader, String libDir) throws IOException
  {
    Enumeration<URL> urls = classLoader.getResources(EXT_DEFINITION);

    // Declared outside the loops so the catch blocks below can name the entry that failed. They
    // hold the last entry that was read.
    String name = null;
    String clsName = null;

    // Records which properties file each registered name came from. It is only used to name both
    // sources in the conflict warning.
    Map<String, URL> loadedFromUrl = new HashMap<>();

    // There are different ScriptingExtension.properties in different libs and each of them may contain multiple extension definitions.
    while (urls.hasMoreElements())
    {
      URL extUrl = urls.nextElement();
      try
      {
        // Create a new configuration file accessor.
        Configuration extDetails = ConfigurationTools.newPropertiesConfiguration(extUrl);

        // Get all extension definitions and parse their name and their class.
        Iterator<String> keys = extDetails.getKeys();
        while (keys.hasNext())
        {
          String key = keys.next();
          // Check if the entry ends with .Implementation.
          if (key.endsWith(IMPL_KEY))
          {
            // Extract the name.
            name = key.substring(0, key.length() - IMPL_KEY.length());
            // Get the class name.
            clsName = extDetails.getString(key);

            // The first class registered under a name wins. A different class under the same name
            // is only logged. The same class under the same name falls through to the else branch,
            // is instantiated again and replaces the earlier instance.
            ScriptingExtension alreadyRegisteredScriptingExtension = this.extensions.get(name);
            if (alreadyRegisteredScriptingExtension != null && !alreadyRegisteredScriptingExtension.getClass().getName().equals(clsName))
            {
              String msg = "The scripting extension name '%s' is used for at least two different implementations: '%s' (from '%s') and '%s' (from '%s'). One of them must use a different extension name.";
              msg = String.format(msg, name, alreadyRegisteredScriptingExtension.getClass().getName(), loadedFromUrl.get(name), clsName, extUrl);
              this.logger.log(Level.WARNING, msg);
            }
            else
            {
              // Get the class.
              Class<? extends ScriptingExtension> cls = classLoader.loadClass(clsName).asSubclass(ScriptingExtension.class);

              try
              {
                // Instantiate the class.
                ScriptingExtension ext = cls.getDeclaredConstructor().newInstance();

                // The library directory is handed over before the extension is registered, so a
                // registered LibDirAware extension always has it set.
                if (ext instanceof LibDirAware) {
                  ((LibDirAware) ext).setLibDir(libDir);
                }

                this.extensions.put(name, ext);
                loadedFromUrl.put(name, extUrl);
              }
              catch (NoClassDefFoundError ex)
              {
                String msg = "Could not instantiate class '%s' of scripting extension '%s' from configuration file '%s'. It seems not all dependencies are available. Ignoring extension.";
                msg = String.format(msg, clsName, name, extUrl);
                this.logger.log(Level.INFO, msg, ex);
              }
            }
          }
        }
      }
      catch (ConfigurationException ce)
      {
        String msg = "Could not load configuration file '%s' for scripting extension. Ignoring file.";
        this.logger.log(Level.INFO, String.format(msg, extUrl), ce);
      }
      catch (ClassNotFoundException cnfe)
      {
        String msg = "Could not load class '%s' for scripting extension '%s' from configuration file '%s'. Ignoring extension.";
        msg = String.format(msg, clsName, name, extUrl);
        this.logger.log(Level.INFO, msg, cnfe);
      }
      catch (NoSuchMethodException | IllegalAccessException e)
      {
        String msg = "Could not access constructor of class '%s' of scripting extension '%s' from configuration file '%s'. Ignoring extension.";
        msg = String.format(msg, clsName, name, extUrl);
        this.logger.log(Level.INFO, msg, e);
      }
      catch (InstantiationException | InvocationTargetException ie)
      {
        String msg = "Could not instantiate class '%s' of scripting extension '%s' from configuration file '%s'. Ignoring extension.";
        msg = String.format(msg, clsName, name, extUrl);
        this.logger.log(Level.INFO, msg, ie);
      }
      catch (ClassCastException ex)
      {
        String msg = "The class '%s' is not an implementation of %s. Ignoring extension.";
        msg = String.format(msg, clsName, ScriptingExtension.class.getSimpleName());
        this.logger.log(Level.SEVERE, msg, ex);
      }
    }
  }


  /**
   * {@link ScriptingExtension}s are loaded from {@code ScriptingExtension.properties} files on the classpath. These
   * files should look like this:
   * <pre>
   * jdbc.Implementation=de.bellero.adept2.extensions.scripting.ext.jdbc.JdbcExtension
   * </pre>
   *
   * @return All extensions with their configured names as keys.
   */
  public Map<String, ScriptingExtension> getExtensions()
  {
    // Returns a copy, so callers cannot add or remove registered extensions.
    return new HashMap<String, ScriptingExtension>(this.extensions);
  }

  public ScriptingExtension getExtension(String name)
  {
    return this.extensions.get(name);
  }

  public void shutdown()
  {
    // Shut down and remove all extensions.
    for (Iterator<Map.Entry<String, ScriptingExtension>> it = this.extensions.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry<String, ScriptingExtension> entry = it.next();
      entry.getValue().shutdown();
      it.remove();
    }
  }

  /**
   * Gets the scripting extensions with the requested IDs.
   *
   * @param extLoader     The extension loader.
   * @param actConf       The activity configuration that may contain the scripting extension IDs.
   * @param ignoreMissing {@code true} if a missing extension should be ignored (i.e. not included in the result), whereas
   *                      {@code false} lets the method throw a respective exception.
   * @return The request extensions. Its key is their ID and its value the respective extension.
   * @throws ScriptEnvironmentException If an extension is required but not found.
   */
  public static Map<String, ScriptingExtension> getScriptingExtensions(ExtensionLoader extLoader,
                                                                           ActivityConfiguration actConf,
                                                                           boolean ignoreMissing)
                                            throws ScriptEnvironmentException
  {
    Map<String, ScriptingExtension> extensions = new HashMap<>();

    String extensionsString = actConf.getString("Extensions");

    if (StringTools.hasValue(extensionsString) && extLoader != null)
    {
      // The value is a comma-separated list of IDs. For example, " jdbc , mailer" becomes ["jdbc",
      // "mailer"]. Empty items such as in "jdbc,,mailer" are skipped below.
      String[] extensionIds = extensionsString.trim().split("\\s*,\\s*");

      for (String extensionId : extensionIds)
      {
        extensionId = extensionId.trim();
        if (!extensionId.isEmpty())
        {
          // IDs are matched against the names taken from the properties keys, i.e. the part before
          // ".Implementation".
          ScriptingExtension extension = extLoader.getExtension(extensionId);

          if (extension != null)
          {
            extensions.put(extensionId, extension);
          }
          else if (!ignoreMissing)
          {
            String msg = "No scripting extension with ID '%s' found.";
            msg = String.format(msg, extensionId);
            throw new ScriptEnvironmentException(msg);
          }
        }
      }
    }
    else if (extLoader == null && !ignoreMissing && StringTools.hasValue(extensionsString))
    {
      String msg = "No extension loader provided but extension required.";
      throw new ScriptEnvironmentException(msg);
    }

    return extensions;
  }
}
