package de.bellero.adept2.core.processrepository.storage.atomic;

import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.core.processrepository.ProcessTemplateManager;
import de.bellero.adept2.core.processrepository.abstractimplementation.DefaultProcessTemplateManager;
import de.bellero.adept2.core.processrepository.sqlrepository.SqlProcessRepository;
import de.bellero.adept2.core.processrepository.storage.ProcessTemplateStorage;
import de.bellero.adept2.core.processrepository.storage.ProcessTypeStorage;
import de.bellero.adept2.core.processrepository.storage.simplexmlstorage.XMLFileProcessTemplateStorage;
import de.bellero.adept2.core.processrepository.xmlfilerepository.XMLFileProcessRepository;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;

/**
 * Converter from XML storage to SQL storage for process templates.
 * 
 * Note: The server must not be running while converting the storage!<br>
 * The SQL storage will use the configuration of the process repository API.<br>
 * <br>
 * Usage: convertProcessRepositoryXMLStorage <directory of XML process repository>
 * 
 */
public class ConvertXmlToSql {

  protected static final String CONF_CONVERSION_SUBDIR = "pr-xml2sql/";

  /**
   * Parameters are, in order: creation time, modification time, high half of the ID, low half of
   * the ID.
   */
  protected static final String  UPDATE_TIMESTAMPS =
      "UPDATE PR_Proxy SET CreationTime = ?, ModificationTime = ?" +
          " WHERE TemplateIDHigh = ? AND TemplateIDLow = ?";


  /**
   * Prints the help text, plus addInfo when it is not null, and terminates the JVM with the given
   * status. This method never returns.
   */
  static void printUsageAndExit(int exitStatus, String addInfo) {
    StringBuilder sb = new StringBuilder();
    sb.append("\nThis tool is used for converting a process repository stored in XML files to a ");
    sb.append("repository based on an SQL database. This needs the directory where the XML files ");
    sb.append("are stored as command line parameter. It then reads the configuration of the ");
    sb.append("server and uses this for running a server with only two process repositories. An ");
    sb.append("XML process repository (\"/ProcessRepository/XmlProcessRepository\") will use the ");
    sb.append("directory provided as command line parameter, while an SQL process repository ");
    sb.append("(\"/ProcessRepository/ProcessRepository\") will use the appropriate data source. ");
    sb.append("Usually, this will be the default data source. If you need another one, just ");
    sb.append("declare and assign it to the process repository within the server configuration:\n");
    sb.append("ProcessRepository.JDBCDataSource = <simple name of target data source>\n\n");
    sb.append("The server must not be running while converting the storage!\n");
    sb.append("Do not forget to adapt your server configuration afterwards, e. g. change it from ");
    sb.append("the XML to the SQL process repository.\n\n");
    sb.append("Usage: convertProcessRepositoryXMLStorage <directory of XML process repository>\n");
    if (null != addInfo) {
      sb.append("\n\n").append(addInfo);
    }
    System.out.println(sb.toString());
    System.exit(exitStatus);
  }

  /**
   * Main method for converting the process repository stored in XML.
   * 
   * @param args
   *          Return status:
   *          <ul>
   *          <li>0 - everything fine
   *          <li>1 - no or too many arguments
   *          <li>2 - unreadable XML storage directory
   *          <li>3 - unexpected number of configured process repositories
   *          <li>4 - help requested
   *          </ul>
   * @throws Exception Any exception thrown during the execution of this converter.
   */
  @SuppressWarnings("unchecked")
  public static void main(String[] args) throws Exception {
    // Check the parameters
    if (0 == args.length || null == args[0]) {
      // printUsageAndExit calls System.exit, so execution never continues past these calls.
      printUsageAndExit(1, null);
    }
    String xmlRepPath = StringTools.trim(args[0]);
    // The first argument is trimmed before this check so the message can show it. Several
    // arguments usually come from an unquoted path containing spaces.
    if (1 != args.length) {
      String msg = "You may need to handle spaces properly. '%s' is not a valid directory.";
      msg = String.format(msg, xmlRepPath);
      printUsageAndExit(1, msg);
    }
    // Try to ensure the removal of trailing double quotes.
    if (null != xmlRepPath && xmlRepPath.endsWith("\"")) {
      String msg =
          "The command argument for the directory of the XML repository ends with a '\"'. " +
              "Please make sure, that the command argument does not end with '\\\"'. " +
              "The following endings are valid: '\\ \"', '/\"' or a '\"' without a preceding '\\'.";
      printUsageAndExit(2, msg);
    }
    if (null == xmlRepPath || "-h".equals(xmlRepPath) || "--help".equals(xmlRepPath) ||
        "/h".equals(xmlRepPath) || "/help".equals(xmlRepPath)) {
      printUsageAndExit(4, null);
    }
    File repDir = new File(xmlRepPath);
    // The directory must exist, be a directory and be readable. Otherwise the tool exits with
    // status 2.
    if (!repDir.exists() || !repDir.isDirectory() || !repDir.canRead()) {
      String msg =
          "Please provide a valid readable directory of the XML process repository as argument " +
              "to the command line. You may need to handle spaces properly. " +
              "'%s' is not a valid directory.";
      msg = String.format(msg, xmlRepPath);
      printUsageAndExit(2, msg);
    }

    // Retrieve the configuration of the server with a temporary platform instance without the
    // conversion configuration.
    ClassLoader myLoader = ConvertXmlToSql.class.getClassLoader();

    ConfigurationPropertyProvider nodeProvider;
    try {
      // First attempt: try to load the ClusterNodePropertyProvider, if it is available (usually
      // only for clustered installations).
      Class<? extends ConfigurationPropertyProvider> cls = (Class<? extends ConfigurationPropertyProvider>) myLoader
          .loadClass("de.bellero.adept2.base.cluster.ClusterNodePropertyProvider");
      Constructor<? extends ConfigurationPropertyProvider> ctor = cls.getConstructor(boolean.class);
      nodeProvider = ctor.newInstance(Boolean.TRUE);
    } catch (ClassNotFoundException cnfe) {
      // Second attempt: use the SystemPropertyProvider for non-clustered installations.
      nodeProvider = new SystemPropertyProvider(true);
    }

    // This first platform only reads the server configuration and is terminated right away, even
    // if reading fails.
    BelleRoPlatform platform = new BelleRoPlatform(true, nodeProvider);
    Configuration serverConf;
    try {
      serverConf = platform.getRootConfiguration();
    } finally {
      platform.terminate();
    }
    
    // Remove all configured ExportVia and PublishService properties.
    Iterator<String> keys = serverConf.getKeys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (key.endsWith("ExportVia") ||
          key.endsWith("PublishService")) {
        serverConf.clearProperty(key);
      }
    }

    // Adapt the configuration to be used by the temporary platform instance.
    String key = ConfigurationConstants.getConfigurationBundleRoot(CONF_CONVERSION_SUBDIR);
    // getResource returns null if the conversion bundle is not on the class path, and the next
    // line would then throw a MalformedURLException. The configuration URL names the directory.
    URL bundleConfDir = new URL(myLoader.getResource(key), ".");
    StringBuilder confUrl = new StringBuilder();
    confUrl.append("$").append(";");
    confUrl.append(bundleConfDir.toExternalForm());
    // This is an unchecked view of the JVM-wide system properties, so the changes below affect the
    // whole process and not just a copy.
    Map<String, String> props = (Map) System.getProperties();
    props.put("arflow.confurl", confUrl.toString());
    props.remove("arflow.configuration.bundle");
    ConfigurationPropertyProvider provider = new ConfigurationPropertyProvider(props);

    // Create a temporary platform instance with the server configuration and the conversion
    // configuration bundle.
    platform = new BelleRoPlatform(false, serverConf, provider);
    Configuration conf = platform.getRootConfiguration();

    // Determine the two process repositories and adapt the directory of the XML repository.
    key = "Instances" + "." + "ProcessRepository";
    List<String> insts = ConfigurationTools.getList(conf, key);
    // Exactly two repository instances are required, and their order matters: the first is taken
    // as the SQL repository and the second as the XML repository.
    if (2 != insts.size()) {
      String msg =
          "There need to be both process repositories declared. Please provide both instances in " +
              "the configuration. Currently %s.";
      String detail;
      switch (insts.size()) {
        case 0:
          detail = "no instance is declared";
          break;
        case 1:
          detail = String.format("only the instance '%s' is declared", insts.get(0));
          break;
        default:
          detail =
              "several instances are declared: '%s'. Only two are expected, the first being " +
                  "the SQL process repository, the second being the XML process repository.";
          detail = String.format(detail, insts);
          break;
      }
      printUsageAndExit(3, String.format(msg, detail));
    }
    String sqlRepName = insts.get(0);
    String xmlRepName = insts.get(1);
    // This overrides the XML repository's data directory with the command-line path. It must
    // happen before bootstrap, which creates the repositories.
    conf.setProperty(xmlRepName + "." + "StorageDataDir", xmlRepPath);

    platform.bootstrap();
    convert(platform, sqlRepName, xmlRepName, xmlRepPath);
  }

  /**
   * Converts the templates, locks and process types of the XML process repository of the bootstrapped platform into
   * its SQL process repository, then terminates the platform.
   */
  static void convert(BelleRoPlatform platform, String sqlRepName, String xmlRepName, String xmlRepPath)
      throws Exception {
    Configuration conf = platform.getRootConfiguration();
    String key;
    try {
      System.out.println("### Bootstrapped platform.");
      // Authenticate
      de.bellero.adept2.base.security.SecurityManager sm = platform.getRegistry().getSecurityManager();
      key = sqlRepName + "." + "ServiceAuthUserName";
      String agent = conf.getString(key);
      key = sqlRepName + "." + "ServiceAuthOrgPosID";
      long orgpos = conf.getLong(key);
      key = sqlRepName + "." + "ServiceAuthPassword";
      String pwd = ConfigurationTools.parsePasswordTolerant(conf, key);
      ClientSessionFactory csf = sm.authenticate(agent, orgpos, pwd, null);
      csf.setClientURIs(new URI[] { new URI("local:/ProcessRepository/ConvertXmlToSql") });
      SessionToken session = csf.getSessionToken();
      ProcessModelFactory pmf = platform.getRegistry().getModelFactory(
          "ProcessModelFactory", ProcessModelFactory.class);

      // Retrieve the SQL storage and set up the SQL process repository and template manager
      key = platform.getRegistry().getHierarchicalInstanceName("ProcessRepository", sqlRepName);
      ProcessRepository sqlRep = platform.getRegistry().getService(session, key, ProcessRepository.class);
      DefaultProcessTemplateManager sqlPtm = (DefaultProcessTemplateManager) sqlRep.getTemplateManager();
      ProcessTemplateStorage sqlPts = ((SqlProcessRepository) sqlRep).getStorage().getProcessTemplateStorage();
      ProcessTypeStorage sqlTypes = ((SqlProcessRepository) sqlRep).getStorage().getProcessTypeStorage();
      System.out.println("### Retrieved SQL Process Repository.");

      // Retrieve the XML storage and set up the XML process repository and template manager
      key = platform.getRegistry().getHierarchicalInstanceName("ProcessRepository", xmlRepName);
      ProcessRepository xmlRep = platform.getRegistry().getService(session, key, ProcessRepository.class);
      ProcessTemplateManager xmlPtm = xmlRep.getTemplateManager();
      ProcessTemplateStorage xmlPts = ((XMLFileProcessRepository) xmlRep).getStorage().getProcessTemplateStorage();
      String msg = "### Retrieved and initialised XML Process Repository from '%s'.";
      msg = String.format(msg, xmlRepPath);
      System.out.println(msg);

      // Retrieve all root templates and all child templates.
      ThreadTxManager txMgr = ((SqlStorage) sqlPts).txMgr;
      // A single transaction covers the whole conversion. finishTransaction is only reached when
      // every step has succeeded, while closeTransaction always runs.
      txMgr.startTransaction(false);
      try {
        Set<ProcessType> procTypes = xmlRep.getAllProcessTypes(session);
        Set<TemplateProxy> allTemplates = xmlPtm.getAllTemplateProxies(session, null);
        // Collect all templates (process type root templates and their children) to be converted.
        List<TemplateProxy> templates = new ArrayList<TemplateProxy>(allTemplates.size());
        for (ProcessType procType : procTypes) {
          templates.add(procType.getRootTemplate());
        }
        // This is an index loop on purpose: children are appended to the same list while it is
        // walked, so they are visited in turn and their own children get added as well. A for-each
        // loop would fail with a ConcurrentModificationException here.
        for (int i = 0; i < templates.size(); i++) {
          TemplateProxy parent = templates.get(i);
          for (UUID childId : parent.getChildTemplateIDs()) {
            // Add a child, but do not retrieve it from the XML storage to improve performance.
            for (TemplateProxy templateProxy : allTemplates) {
              if (childId.equals(templateProxy.getID())) {
                templates.add(templateProxy);
                break;
              }
            }
          }
        }
        System.out.println("### Retrieved root templates and all child templates.");

        // Convert the proxy, deployment information and the template itself of each template
        session = csf.getSessionToken();
        int count = 0;
        int div10 = 0;
        for (TemplateProxy current : templates) {
          Template templ = xmlPtm.getTemplate(session, current.getID());
          TemplateStatus status = xmlPtm.getTemplateStatus(session, current.getID());
          templ =
              sqlPtm.storeAndAdaptEmbeddedTemplates(templ, templ.getID(), templ.getID(), pmf);
          sqlPts.createTemplate(templ, status, current.getParentTemplateID(),
              current.getProcessType(), current.getInternalVersion());
          sqlPts.setDeploymentProcessManagerURIs(current.getID(),
              current.getDeployedProcessManagers());
          count++;
          // Progress is printed only when the tens digit of the integer percentage changes, so
          // there are at most ten lines. For 250 templates, count 25 gives 25*100/250/10 = 1 and
          // prints "10%", and counts 26 to 49 stay in bucket 1. With no templates the loop body
          // never runs, so this never divides by zero.
          if (div10 != count * 100 / templates.size() / 10) {
            div10 = count * 100 / templates.size() / 10;
            System.out.println(String.format("### Stored %,d of %,d templates (%d%%).",
                Integer.valueOf(count), Integer.valueOf(templates.size()),
                Integer.valueOf(count * 100 / templates.size())));
          }
        }
        System.out.println("### Stored all templates in SQL storage.");

        // Convert the locks of each template
        Map<UUID, Pair<QualifiedAgent, Integer>> lockMap =
            ((XMLFileProcessTemplateStorage) xmlPts).getLocks();
        // A null lock map means there are no locks to convert, and this step is skipped.
        if (lockMap != null) {
          for (Map.Entry<UUID, Pair<QualifiedAgent, Integer>> locks : lockMap.entrySet()) {
            // A lock is stored once per recorded count, so a template locked three times by an
            // agent ends up with three locks in the SQL storage.
            for (int i = 0; i < locks.getValue().getSecond().intValue(); i++) {
              sqlPts.lockTemplate(locks.getKey(), locks.getValue().getFirst());
            }
          }
          System.out.println("### Stored all locks in SQL storage.");
        }

        // Convert the "process types" identified by their names and root templates
        for (ProcessType procType : procTypes) {
          // Process types are created after all templates have been stored, each by name and root
          // template ID.
          sqlTypes.createProcessType(procType.getName(), procType.getRootTemplate().getID());
        }
        System.out.println("### Stored all process types in SQL storage.");

        // Now adapt the timestamps in the SQL storage.
        setTimestamps(templates, txMgr);
        System.out.println("### Set all timestamps in SQL storage.");

        System.out.println(String.format("### Conversion of process repository '%s' completed.",
            xmlRepPath));
        txMgr.finishTransaction();
      } finally {
        txMgr.closeTransaction();
      }
    } finally {
      platform.terminate();
    }
    System.out.println("### Terminated platform.");
  }

  /**
   * Writes the XML creation and modification times into PR_Proxy, with one batched update per
   * template. A template without a proxy row updates nothing.
   */
  protected static void setTimestamps(Collection<TemplateProxy> templates, ThreadTxManager txMgr)
      throws SQLException {
    // This can simply be done with an JDBC batch
    ExtendedPreparedStatement statement = null;
    ExtendedConnection con = txMgr.startTransaction(false);
    try {
      statement = con.prepareStatement(UPDATE_TIMESTAMPS);
      for (TemplateProxy template : templates) {
        statement.setLong(1, template.getCreationTime());
        statement.setLong(2, template.getLastModificationTime());
        // The UUID is split into its high and low 64-bit halves to match the TemplateIDHigh and
        // TemplateIDLow columns.
        statement.setLong(3, template.getID().getMostSignificantBits());
        statement.setLong(4, template.getID().getLeastSignificantBits());
        statement.addBatch();
      }
      // All updates are sent in one batch. An empty collection gives an empty batch.
      statement.executeBatch();
      txMgr.finishTransaction(statement);
    } finally {
      txMgr.closeTransaction(statement);
    }
  }
}
