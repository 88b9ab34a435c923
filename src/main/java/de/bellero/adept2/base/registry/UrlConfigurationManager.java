package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationManager;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.configuration.LoggerManager;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.service.NameResolution;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.BelleRoExpressionEngine;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.FileTools;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.DatabaseConfiguration;

/**
 * Configuration manager which provides runtime configurations from a data source, from a file or from a URL.
 */
public class UrlConfigurationManager extends ConfigurationManager {

  /**
   * Stores name resolution object.
   */
  protected final NameResolution nameResolution;

  /**
   * Name of the data source used by default for runtime configuration or <code>null</code>.
   */
  protected String rtConfDataSource;

  /**
   * Directory for storing runtime configuration files.
   */
  protected final File runtimeConfigDir;

  /**
   * The registry providing the data sources for runtime configurations; <code>null</code> until set.
   */
  private LocalServiceRegistry registry;

  /**
   * Needed as information for the method {@link #getRtConfigDsFor(String, String)}
   * for getting a session to retrieve data sources from the registry.
   */
  private SessionFactory sessionFactory;

  /**
   * Where the registry has to be found, used as parameter for the SessionFactory.
   */
  private URI[] uris;

  /**
   * Creates a new configuration manager for the designated root configuration file.
   *
   * @param rootConfFileName file name for the root configuration.
   * @param providedConfiguration
   * @param eager
   * @throws ConfigurationException
   */
  public UrlConfigurationManager(String rootConfFileName, Configuration providedConfiguration, boolean eager,
      ConfigurationPropertyProvider provider, LoggerManager loggingManager) throws ConfigurationException {
    super(rootConfFileName, providedConfiguration, eager, provider, loggingManager);

    // Children share this instance through the copy constructor.
    this.nameResolution = new AbstractRegistry.DefaultNameResolution();

    runtimeConfigDir = provider.getRuntimeConfDir();

    // These stay null until setRegistry is called. Until then, per-instance data-source
    // configurations throw, and the default data source is bypassed in favour of the properties
    // file.
    this.registry = null;
    this.sessionFactory = null;
    this.uris = null;
  }

  /**
   * Creates a child configuration manager taking the name resolution, the runtime configuration settings, the
   * registry, the session factory and the URIs from the parent.
   *
   * @param rootConfig
   * @param providedConfiguration
   * @param parent
   */
  protected UrlConfigurationManager(Configuration rootConfig, Configuration providedConfiguration, UrlConfigurationManager parent) {
    super(rootConfig, providedConfiguration, parent);

    // Fields are copied at creation time. A later setRegistry on the parent does not reach
    // existing children.
    this.nameResolution = parent.nameResolution;
    this.rtConfDataSource = parent.rtConfDataSource;
    this.runtimeConfigDir = parent.runtimeConfigDir;
    this.registry = parent.registry;
    this.sessionFactory = parent.sessionFactory;
    this.uris = parent.uris;
  }

  /**
   * Sets the registry, session factory and URIs used by the method {@link #getRtConfigDsFor(String, String)}.
   * Once set, only the session factory may be replaced and only if the registry and the URIs are the same.
   *
   * @param registry the registry providing the data sources.
   * @param sessionFactory
   * @param uris
   */
  protected void setRegistry(LocalServiceRegistry registry, SessionFactory sessionFactory, URI[] uris) {
    ArgChecks.notNull(registry, "registry");
    ArgChecks.notNull(sessionFactory, "sessionFactory");
    ArgChecks.notEmpty(uris, "uris");

    // The first call wins. Later calls with a different registry or different URIs are silently
    // ignored.
    if (this.registry == null) {
      this.registry = registry;
      this.sessionFactory = sessionFactory;
      // The array is cloned, so later changes to the caller's array do not alter the stored URIs.
      this.uris = uris.clone();
    } else {
      // Arrays.equals compares the URIs element by element against the stored copy.
      if (this.registry.equals(registry)
          && Arrays.equals(this.uris, uris)
          && !this.sessionFactory.equals(sessionFactory)) {
        // same registry and same uris, but different session factory => use new session factory
        this.sessionFactory = sessionFactory;
      }
    }
  }

  @Override
  protected Configuration initRootConfiguration(String rootConfFileName, boolean eager, ConfigurationPropertyProvider provider)
      throws ConfigurationException {

    Configuration ret = super.initRootConfiguration(rootConfFileName, eager, provider);
    if (provider.getUseDefDsForRtConf()) {
      // The key is "Instances.JDBCDataSource" in the root configuration. If it is absent, the
      // field is null and the default runtime file is used.
      rtConfDataSource = ret.getString(String.format("%s.%s", "Instances", "JDBCDataSource"));
    } else {
      rtConfDataSource = null;
    }

    return ret;
  }

  @Override
  protected Configuration getRuntimeConfiguration(String instanceName) throws ConfigurationException {

    // Lookup order: the per-instance data source, then the per-instance file or URL, then the
    // default data source when a registry is set, and finally "<instance>.properties" in
    // runtimeConfigDir. For example, Foo falls back to Foo.properties.
    Configuration ret = getRuntimeConfigDataSource(instanceName);
    if (ret == null) {
      ret = getRuntimeConfigFile(instanceName);
    }
    if (ret == null) {
      // Without a registry, a configured default data source does not throw. The properties file
      // is used instead.
      if (registry != null && rtConfDataSource != null) {
        ret = getRtConfigDsFor(instanceName, rtConfDataSource);
      } else {
        // default: properties file in the runtime configuration directory
        String fileName = String.format("%s%s", instanceName, ".properties");
        File rtcFile = new File(runtimeConfigDir, fileName);
        String usedFor = String.format("runtime configuration file for %s", instanceName);
        try {
          FileTools.fileAccessible(rtcFile, usedFor);
          ret = initConfiguration(ConfigurationTools.newPropertiesConfiguration(rtcFile, logger));
        } catch (IOException ioe) {
          // Only the message of the IOException is kept; the cause is not chained.
          throw new ConfigurationException(ioe.getMessage());
        } catch (org.apache.commons.configuration2.ex.ConfigurationException ce) {
          String msg = "Cannot create the properties file '%s' for the runtime configuration of instance '%s'.";
          msg = String.format(msg, rtcFile, instanceName);
          throw new ConfigurationException(msg, ce);
        }
      }
    }

    return ret;
  }

  protected Configuration getRuntimeConfigFile(String instanceName) throws ConfigurationException {

    // The key is "<instance>.RuntimeConfiguration.File".
    String key = String.format("%s.%s.%s", instanceName, "RuntimeConfiguration", "File");
    Configuration conf = getRootConfiguration();
    Configuration ret = null;

    if (ConfigurationTools.propertyValuePresent(conf, key)) {
      String value = conf.getString(key);
      URL url;
      try {
        // An absolute URI goes through pathPropertyToURL. A relative value is resolved against
        // runtimeConfigDir, so "sub/a.properties" lands below that directory.
        if (new URI(value).isAbsolute()) {
          url = FileTools.pathPropertyToURL(value, logger);
        } else {
          url = new URL(this.runtimeConfigDir.toURI().toURL(), value);
        }
      } catch (URISyntaxException urise) {
        String msg = "The configuration value '%s' for the runtime configuration ('%s') "
            + "of '%s' cannot be resolved to a valid URI.";
        msg = String.format(msg, value, key, instanceName);
        throw new ConfigurationException(msg, urise);
      } catch (MalformedURLException murle) {
        String msg = "The configuration value '%s' for the runtime configuration ('%s') "
            + "of '%s' cannot be resolved to a valid URL.";
        msg = String.format(msg, value, key, instanceName);
        throw new ConfigurationException(msg, murle);
      }
      // file URLs only have to be accessible as files. Any other URL must pass urlAccessible with
      // the write flag, and a failure is reported as not writable.
      if ("file".equalsIgnoreCase(url.getProtocol())) {
        try {
          File rtcFile = new File(url.toURI());
          String usedFor = String.format("runtime configuration file for %s", instanceName);
          FileTools.fileAccessible(rtcFile, usedFor);
        } catch (URISyntaxException e) {
          String msg =
              "The runtime configuration URL '%s' of '%s' " + "cannot be transformed to an URI for accessing it as file.";
          msg = String.format(msg, url, instanceName);
          throw new ConfigurationException(msg);
        } catch (IOException ioe) {
          throw new ConfigurationException(ioe.getMessage());
        }
      } else if (!FileTools.urlAccessible(url, logger, true)) {
        String msg = "The configuration value '%s' for the runtime configuration ('%s') "
            + "of '%s' is a valid URL ('%s') but it cannot be written to. Check the log for details.";
        msg = String.format(msg, value, key, instanceName, url);
        throw new ConfigurationException(msg);
      }
      try {
        ret = initConfiguration(
            ConfigurationTools.newPropertiesConfiguration(url, logger)
        );
      } catch (org.apache.commons.configuration2.ex.ConfigurationException ce) {
        String msg = "Cannot create the properties file '%s' for the runtime configuration of instance '%s'.";
        msg = String.format(msg, url, instanceName);
        throw new ConfigurationException(msg, ce);
      }
    }

    return ret;
  }

  /**
   * Gets the runtime configuration from the data source configured for the designated instance, if any.
   *
   * @param instanceName
   * @throws ConfigurationException
   */
  protected Configuration getRuntimeConfigDataSource(String instanceName) throws ConfigurationException {
    String key = getRuntimeConfigDataSourceConfigKey(instanceName);
    Configuration conf = getRootConfiguration();
    Configuration ret = null;
    if (ConfigurationTools.propertyValuePresent(conf, key)) {
      ret = getRtConfigDsFor(instanceName, conf.getString(key));
    }

    return ret;
  }

  /**
   * The key is "<instance>.RuntimeConfiguration.JDBCDataSource".
   */
  protected String getRuntimeConfigDataSourceConfigKey(String instanceName) {
    return String.format("%s.%s.%s", instanceName, "RuntimeConfiguration", "JDBCDataSource");
  }

  protected String getRuntimeConfigDataSourceName(String instanceName) {
    String key = getRuntimeConfigDataSourceConfigKey(instanceName);
    Configuration conf = getRootConfiguration();
    String ret = null;
    // The per-instance entry takes precedence over the default data source. The result may be
    // null.
    if (ConfigurationTools.propertyValuePresent(conf, key)) {
      ret = conf.getString(key);
    } else {
      ret = this.rtConfDataSource;
    }

    return ret;
  }

  /**
   * Determines the corresponding data source instance for the given name and
   * creates a {@link Configuration Configuration} that can be used as runtime
   * configuration.
   *
   * @param instanceName
   * @param simpleDsName
   * @throws ConfigurationException
   */
  protected Configuration getRtConfigDsFor(String instanceName, String simpleDsName) throws ConfigurationException {
    // The configured simple name is turned into the hierarchical name under type "JDBCDataSource"
    // before the lookup. Error messages show that hierarchical name.
    String dsName = nameResolution.getHierarchicalInstanceName("JDBCDataSource", simpleDsName);

    // A per-instance data-source configuration therefore requires setRegistry to have been called
    // first.
    if (registry == null) {
      String msg =
          "Cannot get the data source instance '%s' for runtime configuration of instance '%s' "
              + "since the registry is not availabe yet. Use a file-based runtime configuration.";
      msg = String.format(msg, dsName, instanceName);
      throw new ConfigurationException(msg);
    }

    // One table per instance with the columns ConfKey and ConfValue. For example, instance Foo
    // uses RTConf_Foo.
    String tableName = String.format("%s%s", "RTConf_", instanceName);

    try {
      // A session token is obtained from the session factory for the stored URIs on every call.
      SessionToken session = sessionFactory.getSessionToken(uris);
      JDBCDataSource dataSource = registry.getService(session, dsName, JDBCDataSource.class);
      DatabaseConfiguration ret = de.bellero.adept2.base.registry.dbconfiguration.DatabaseConfiguration.newDatabaseConfiguration(logger,
          dataSource, tableName, "ConfKey", "ConfValue");
      ret = initConfiguration(ret);
      return ret;
    } catch (ServiceNotKnownException snke) {
      String msg = "Cannot get the data source instance '%s' for runtime configuration of instance '%s' "
          + "from the registry. Please check the configuration of the JDBCDataSources "
          + "or use another runtime configuration.";
      msg = String.format(msg, dsName, instanceName);
      throw new ConfigurationException(msg, snke);
    } catch (org.apache.commons.configuration2.ex.ConfigurationException ce) {
      String msg = "Problems creating runtime configuration for instance '%s' withinin data source instance '%s'.";
      msg = String.format(msg, instanceName, dsName);
      throw new ConfigurationException(msg, ce);
    } catch (SQLException sqle) {
      String msg = "Problems checking the table '%s' for the runtime configuration "
          + "of instance '%s' in data source instance '%s'.";
      msg = String.format(msg, tableName, instanceName, dsName);
      throw new ConfigurationException(msg, sqle);
    }
  }

  @Override
  public UrlConfigurationManager createChild(String instanceName, String componentType) throws ConfigurationException {
    Configuration newRoot, newProvided;
    // The provided configuration is narrowed to the entries under the instance name with that
    // prefix stripped, so "Foo.x" becomes "x".
    if (instanceName != null && componentType != null) {
      newRoot = getConfiguration(instanceName, componentType);
      if (this.providedConfiguration != null) {
        newProvided = BelleRoExpressionEngine.setExpressionEngine(this.providedConfiguration.subset(instanceName));
      } else {
        newProvided = null;
      }
    } else if (componentType != null) {
      // With only a component type, it serves as both the instance name and the type.
      newRoot = getConfiguration(componentType, componentType);
      if (this.providedConfiguration != null) {
        newProvided = BelleRoExpressionEngine.setExpressionEngine(this.providedConfiguration.subset(componentType));
      } else {
        newProvided = null;
      }
    } else {
      // An instance name without a component type also lands here and is ignored.
      newRoot = getRootConfiguration();
      newProvided = this.providedConfiguration;
    }

    return new UrlConfigurationManager(newRoot, newProvided, this);
  }

  /**
   * Delegates to
   * {@link de.bellero.adept2.base.registry.dbconfiguration.DatabaseConfiguration#newDatabaseConfiguration(Logger, JDBCDataSource, String, String, String)}.
   *
   * @param logger
   * @param dataSource
   * @param tableName
   * @param keyColumn
   * @param valueColumn
   * @throws org.apache.commons.configuration2.ex.ConfigurationException
   * @throws SQLException
   *
   * @deprecated Please use
   *             {@link de.bellero.adept2.base.registry.dbconfiguration.DatabaseConfiguration#newDatabaseConfiguration(Logger, JDBCDataSource, String, String, String)
   *             DatabaseConfiguration.newDatabaseConfiguration(...)} instead.
   */
  @Deprecated(since = "15.4.0", forRemoval = true)
  public static DatabaseConfiguration newDatabaseConfiguration(Logger logger, JDBCDataSource dataSource, String tableName,
      String keyColumn, String valueColumn) throws org.apache.commons.configuration2.ex.ConfigurationException, SQLException {
    return de.bellero.adept2.base.registry.dbconfiguration.DatabaseConfiguration.newDatabaseConfiguration(logger,
        dataSource, tableName, keyColumn, valueColumn);
  }
}
