/*
 * Provides scripts with connections to the FILERO service through a Scripting extension registered
 * under the name "filero". The extension owns one FileroDataSourceManager, which every Filero
 * contribution it creates shares and which shutdown() stops. Each contribution takes the session,
 * service access, configuration and process instance reference from its context and builds
 * connections from the configuration on request. Every connection it hands out is recorded so that
 * _close() can close all of them when the script's work ends.
 */
package de.bellero.adept2.extensions.scripting.ext.filero;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.extensions.filerodatasource.FileroDataSource;
import de.bellero.adept2.extensions.scripting.common.AbstractScriptingExtension;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.filero.datasource.FileroAccessDeniedException;
import de.bellero.filero.datasource.FileroCommunicationException;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSourceManager;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroNameAlreadyExistsException;
import de.bellero.filero.datasource.FileroNonUniqueRecordException;
import de.bellero.filero.datasource.FileroNotFoundException;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An extension for the Scripting plugin that adds access to FILERO.
 * 
 * <pre>
 * &lt;adept.config&gt;
 *    &lt;ADEPT2&gt;
 *        &lt;Plugins&gt;
 *            &lt;adept2.extensions.scripting&gt;
 *                &lt;ScriptingExtensions&gt;
 *                    &lt;Filero&gt;
 *                        &lt;url&gt;The URL to the FILERO web service.&lt;/url&gt;
 *                        &lt;username&gt;The username.&lt;/username&gt;
 *                        &lt;password&gt;The password.&lt;/password&gt;
 *                       &lt;provider&gt;The communication provider. Leave empty for default.&lt;/provider&gt;
 *                   &lt;/Filero&gt;
 *                &lt;/ScriptingExtensions&gt;
 *            &lt;/adept2.extensions.scripting&gt;
 *        &lt;/Plugins&gt;
 *    &lt;/ADEPT2&gt;
 *&lt;/adept.config&gt;
 * </pre>
 * 
 */
public class FileroExtension extends AbstractScriptingExtension
{
  /**
   * Configuration keys; getConnection(String) also uses them as suffixes, as in "<id>.url".
   */
  private static final String CONF_URL          = "url";
  private static final String CONF_USERNAME     = "username";
  private static final String CONF_PASSWORD     = "password";
  private static final String CONF_PROVIDER     = "provider";
  private static final String CONF_SERVICE_NAME = "serviceName";

  /**
   * Created once per extension and used by both getConnection methods for URL-based connections,
   * so the contributions share it until shutdown().
   */
  private FileroDataSourceManager dataSourceManager;

  public FileroExtension()
  {
    super("filero");
    dataSourceManager = new FileroDataSourceManager();
  }

  @Override
  public String getDescription()
  {
    return "Provides access to FILERO through a convenient API.";
  }

  @Override
  public boolean hasDocumentation()
  {
    return true;
  }

  @Override
  public Map<String, String> getConfigurationKeys()
  {
    // The descriptions state the precedence that getConnection() applies: serviceName, then url,
    // then the default FileroDataSource.
    Map<String, String> keys = new HashMap<String, String>();
    keys.put(CONF_URL, "The URL to the FILERO web service. Will be ignored if a FileroDataSource service is also configured. "
            + "If neither a URL nor a service name are provided, the default FileroDataSource will be used.");
    keys.put(CONF_USERNAME, "The user name.");
    keys.put(CONF_PASSWORD, "The password.");
    keys.put(CONF_PROVIDER, "The communication provider. Leave empty for default.");
    keys.put(CONF_SERVICE_NAME, "The service instance name of the ADEPT2 FileroDataSource to be used. " +
            "Can either be the simple name (e.g. FileroDataSource) or the full hierachical name (e.g. /FileroDataSource/FileroDataSource). " +
            "If this name is specified, 'url' will be ignored; " +
            "and properties like 'username' etc. will have no effect. Leave empty to use default instance. " +
            "If neither a URL nor a service name are provided, the default FileroDataSource will be used.");
    return keys;
  }

  @Override
  public Contribution createContribution(ContributionContext context) throws ScriptEnvironmentException
  {
    // Filero is an inner class, so each contribution works through this extension's
    // dataSourceManager.
    return new Filero(context);
  }

  @Override
  public List<String> getClassImports()
  {
    // Fully qualified names of the FILERO exception types, taken from getName() so they follow any
    // renaming of the classes.
    return Arrays.asList(FileroException.class.getName(),
                         FileroCommunicationException.class.getName(),
                         FileroAccessDeniedException.class.getName(),
                         FileroNotFoundException.class.getName(),
                         FileroNonUniqueRecordException.class.getName(),
                         FileroNameAlreadyExistsException.class.getName());
  }

  @Override
  public boolean shouldRetry(Throwable ex)
  {
    // Only a FileroException that reports itself as possibly temporary leads to a retry; any other
    // Throwable returns false.
    return ex instanceof FileroException && ((FileroException)ex).isPossiblyTemporary();
  }

  @Override
  public void shutdown()
  {
    // Stops the manager shared by all Filero contributions of this extension.
    dataSourceManager.shutdown();
  }

  public class Filero implements ScriptingExtension.Contribution
  {
    private final SessionToken session;
    private final ServiceAccess serviceAccess;
    private final Configuration conf;
    private EBPInstanceReference ebpInstRef;
    /**
     * Filled by both getConnection methods and walked by _close().
     */
    private final List<FileroConnection> openedConnections;

    public Filero(ContributionContext context)
    {
      session = context.getSession();
      serviceAccess = context.getServiceAccess();
      conf = context.getConfiguration();
      ebpInstRef = context.getEbpInstanceReference();
      openedConnections = new ArrayList<FileroConnection>();
    }

    /**
     * Picks the source in a fixed order: a non-empty serviceName goes to the named
     * FileroDataSource service, otherwise a non-empty url gets a direct connection from
     * dataSourceManager, and otherwise the default FileroDataSource is used. With serviceName
     * "Archive", getFileroDataSource looks up "/FileroDataSource/Archive" and ignores url,
     * username, password and provider.
     */
    public FileroConnection getConnection() throws FileroException
    {
      String url = conf.getString(CONF_URL);
      String username = conf.getString(CONF_USERNAME);
      String password = conf.getString(CONF_PASSWORD);
      String provider = conf.getString(CONF_PROVIDER);
      String serviceName = conf.getString(CONF_SERVICE_NAME);

      FileroConnection connection;

      if(StringTools.hasValue(serviceName))
      {
        FileroDataSource dataSource = getFileroDataSource(serviceName);
        connection = dataSource.getConnection();
      }
      else if(StringTools.hasValue(url))
      {
        try
        {
          // If parsePassword throws GeneralSecurityException, the configured value is passed on
          // unchanged.
          password = ConfigurationTools.parsePassword(password);
        }
        catch(GeneralSecurityException e)
        {}
        Map<String, Object> connConf = new HashMap<String, Object>();
        // The provider entry is added only when it has a value, so an empty setting leaves the
        // data source on its default provider.
        if(StringTools.hasValue(provider))
        {
          connConf.put("de.bellero.filero.datasource.communicationProvider", provider);
        }
        connection = dataSourceManager.getConnection(url, username, password, connConf);
      }
      else
      {
        // Passing null makes getFileroDataSource look the service up by type instead of by name.
        FileroDataSource dataSource = getFileroDataSource(null);
        connection = dataSource.getConnection();
      }

      // The connection is recorded before the setAppContext calls, so _close() still reaches it if
      // one of those calls throws.
      openedConnections.add(connection);

      // tell the data source which instance we are bound to
      connection.setAppContext("InstanceLogID:", ebpInstRef.getInstanceLogId().toString());
      connection.setAppContext("InstanceID:", ebpInstRef.getInstanceID().toString());
      // The node ID and iteration are ints and are turned into strings, because each context value
      // is passed as a string.
      connection.setAppContext("NodeID:", Integer.toString(ebpInstRef.getNodeID()));
      connection.setAppContext("NodeIteration:", Integer.toString(ebpInstRef.getNodeIteration()));
      connection.setAppContext("EC:", "de.bellero.tools.Scripting");

      return connection;
    }

    /**
     * A blank name selects the service by its type "FileroDataSource". A name without "/" is
     * treated as a simple name and placed under "/FileroDataSource/", while a name that contains
     * "/" is used as a full path.
     */
    private FileroDataSource getFileroDataSource(String serviceName)
    {
      try
      {
        FileroDataSource ret;
        if(!StringTools.hasValue(serviceName))
        {
          serviceName = "default FileroDataSource";
          ret = serviceAccess.getServiceOfType(session, "FileroDataSource", FileroDataSource.class);
        }
        else
        {
          if(!serviceName.contains("/"))
          {
            serviceName = "/FileroDataSource/" + serviceName;
          }
          ret = serviceAccess.getService(session, serviceName, FileroDataSource.class);
        }

        return ret;
      }
      catch(ServiceNotKnownException ex)
      {
        // serviceName was reassigned above, so the message shows the name actually looked up: a
        // blank name appears as "default FileroDataSource", and "Archive" appears as
        // "/FileroDataSource/Archive".
        String msg = "FileroDataSource with the service name '%s' not found.";
        msg = String.format(msg, serviceName);

        throw new FileroException(msg, ex);
      }
    }

    /**
     * Reads each setting under "<id>.<key>" first and falls back to the plain key only when that
     * lookup returns null. For id "arch", "arch.url" wins over "url". An empty per-id value is not
     * null, so it is kept. This variant always connects through dataSourceManager, does not
     * consult serviceName and sets no app context.
     */
    public FileroConnection getConnection(String fileroDataSourceId) throws FileroException
    {
      // The id is checked first because it is concatenated into every key lookup below.
      ArgChecks.notBlank(fileroDataSourceId, "fileroDataSourceId");

      String url = conf.getString(fileroDataSourceId + "." + CONF_URL);
      if(url == null)
      {
        url = conf.getString(CONF_URL);
      }

      String username = conf.getString(fileroDataSourceId + "." + CONF_USERNAME);
      if(username == null)
      {
        username = conf.getString(CONF_USERNAME);
      }

      String password = conf.getString(fileroDataSourceId + "." + CONF_PASSWORD);
      if(password == null)
      {
        password = conf.getString(CONF_PASSWORD);
      }
      try
      {
        // As in getConnection(), if parsePassword throws GeneralSecurityException, the configured
        // value is kept.
        password = ConfigurationTools.parsePassword(password);
      }
      catch(GeneralSecurityException e)
      {}

      Map<String, Object> dsconf = new HashMap<String, Object>();

      String provider = conf.getString(fileroDataSourceId + "." + CONF_PROVIDER);
      if(provider == null)
      {
        provider = conf.getString(CONF_PROVIDER);
      }
      // For example, an empty "arch.provider" blocks the fallback to "provider", and because it
      // has no value the default provider is used.
      if(StringTools.hasValue(provider))
      {
        dsconf.put("de.bellero.filero.datasource.communicationProvider", provider);
      }

      FileroConnection connection = dataSourceManager.getConnection(url, username, password, dsconf);
      openedConnections.add(connection);

      return connection;
    }

    /**
     * Closes every recorded connection in the order it was opened. A FileroException from one
     * close is caught, so the remaining connections are still closed.
     */
    public void _close()
    {
      for(FileroConnection con : openedConnections)
      {
        try
        {
          con.close();
        }
        catch(FileroException e)
        {}
      }
    }
  }
}
