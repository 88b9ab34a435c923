/*
 * Keeps the global registry's published services in SQL tables, on top of the in-memory storage
 * inherited from TransientStorageGlobalRegistry. The tables are GR_Services and three URI list
 * tables keyed by service id, and rows are scoped by cluster name. init looks up the
 * JDBCDataSource and runs DbUpdateManager, which creates the schema from a bundled script when
 * GR_Services is absent. start then loads the stored rows into the inherited services map and
 * rebuilds the URI index from global URIs. It next validates each service, marks failures as
 * doubtful and schedules a ServiceInvalidator for them after revalidationDelay. writeService and
 * removeService insert and delete rows, and isDoubtful and ensure read and clear the doubtful
 * marks.
 */
package de.bellero.adept2.base.globalregistry.sqlimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.globalregistry.abstractimplementation.AbstractGlobalRegistry;
import de.bellero.adept2.base.globalregistry.abstractimplementation.PublishedServiceInformation;
import de.bellero.adept2.base.globalregistry.transientimplementation.TransientStorageGlobalRegistry;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * This service provides a persistent GlobalRegistry, that is, the information of
 * the services registered to the GlobalRegistry will also be available after
 * the service has been stopped and started (using the same database).
 */
@ConfigurationDescription(properties = { @Property(name = SqlGlobalRegistry.CONF_REVALIDATION_DELAY, type = Property.Type.LONG,
        description = "The delay in milliseconds after which to validate a service a second time which has been found "
                + "invalid when starting the global registry.", defaultValue = "180000") })
public class SqlGlobalRegistry extends TransientStorageGlobalRegistry
{

  // Key for the revalidation delay in milliseconds; the annotation's default of 180000 is three
  // minutes.
  public static final String CONF_REVALIDATION_DELAY = "RevalidationDelay";
  
  // Read once in the constructor and used by checkServices as the scheduling delay in
  // milliseconds.
  protected final long revalidationDelay;
  
  // Type/name pairs that failed validation in checkServices; ensure removes an entry and returns
  // whether it was present.
  protected final Set<Pair<String, String>> doubtfulServices;
  
  // Assigned in init, so readServices, writeService and removeService need init to have run first.
  protected JDBCDataSource dataSource;
  
  public SqlGlobalRegistry( Configuration configuration, Registry registry )
    throws AbortServiceException
  {
    // Declares JDBCDataSource as the one service type this registry needs; the second array is
    // empty.
    super(configuration, registry, new String[] { "JDBCDataSource" }, new String[] {});
    revalidationDelay = configuration.getLong(CONF_REVALIDATION_DELAY);
    doubtfulServices = new HashSet<Pair<String, String>>();
  }

  @Override
  public void init( URI[] localExportedUris, URI[] globalExportedUris )
    throws AbortServiceException
  {
    super.init(localExportedUris, globalExportedUris);
  
    // The session is used only for looking up the data source in the registry.
    SessionToken session = createSession();
    dataSource = registry.getServiceOfType(session, "JDBCDataSource", JDBCDataSource.class);
      
    DbUpdateManager updateManager = new DbUpdateManager(SqlGlobalRegistry.class, logger);
    // The wrapped connection is closed when the try block ends, after the updates have run.
    try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, dataSource.getConnection(false))) {
      ExtendedConnection con = quietCon.getWrapped();
      if (!con.tableExists("GR_Services")) {
        // Math.max keeps the target version at least 1, e.g. a latest version of 0 gives a
        // creation step from -1 to 1, while a latest version of 3 gives one step from -1 to 3 that
        // runs the whole create script.
        int latestVersion = Math.max(updateManager.getLatestVersion(), 1);
        // create database structure
        updateManager.registerUpdate(new DbUpdateManager.Update(-1, latestVersion) {
          
          @Override
          public void performUpdate( ExtendedConnection connection ) throws SQLException, IOException
          {
            getLogger().warning("Creating and initialising database structure for GlobalRegistry.");
            try (InputStream scriptStream = SqlGlobalRegistry.class
              .getResourceAsStream("sqlscripts/gr-create.sql")) {
              // The try-with-resources closes the script stream after the script has run.
              SQLTools.runSQLScript(connection, scriptStream);
            }
          }
        });
      } else {
        // register a no-op update
        updateManager.registerUpdate(new DbUpdateManager.Update(-1, 1) {
          
          @Override
          public void performUpdate( ExtendedConnection connection ) throws SQLException
          {
            // do nothing
          }
        });
      }
      // Applies whichever update was registered above on this connection.
      updateManager.performUpdates(con);
    } catch (SQLException sqle) {
      // SQL and update failures are both turned into AbortServiceException with the same message,
      // so init fails in either case.
      String msg = "There have been problems updating the data source of the global registry.";
      throw new AbortServiceException(msg, sqle);
    } catch (UpdateException ue) {
      String msg = "There have been problems updating the data source of the global registry.";
      throw new AbortServiceException(msg, ue);
    }
  }
  
  @Override
  public void start() throws AbortServiceException
  {
    super.start();
    
    // The write lock covers the whole load, so readers guarded by this lock see the services and
    // uris maps only after all three steps finish.
    lock.writeLock().lock();
    try {
      // Order matters: fillUris and checkServices both iterate the services map that readServices
      // fills.
      readServices();
      
      fillUris();
      
      checkServices();
    } finally {
      lock.writeLock().unlock();
    }
  }

  protected void readServices() throws AbortServiceException
  {
    // The CTE tags the three URI tables 1, 2 and 3 and left-joins them, so a service with no URIs
    // still yields one row with NULL URI and ListType. Sorting by id, list type and position keeps
    // each service's rows together and puts each list in stored order.
    String sqlCte = "WITH URILists AS (" 
          + "SELECT ServiceID_, Position, URI, 1 AS ListType FROM GR_PublishComp UNION ALL "
          + "SELECT ServiceID_, Position, URI, 2 AS ListType FROM GR_LocURIList UNION ALL "
          + "SELECT ServiceID_, Position, URI, 3 AS ListType FROM GR_GlobURIList"
          + ") "
          + "SELECT s.ServiceID_, s.ServiceType, s.ServiceName, s.PublAgentID, s.PublAgentName, "
          + "s.PublOrgPosID, s.PublOrgPosName, u.Position, u.URI, u.ListType "
          + "FROM GR_Services s "
          + "LEFT OUTER JOIN URILists u "
          + "ON s.ServiceID_ = u.ServiceID_ "
          + "WHERE s.ClusterName = ? "
          + "ORDER BY s.ServiceID_, u.ListType, u.Position";
    
    // Variant for Derby and IRIS: it joins only GR_PublishComp with a constant list type 1, and
    // the local and global lists are fetched per service by the two queries below.
    String sqlPs = "SELECT s.ServiceID_, s.ServiceType, s.ServiceName, s.PublAgentID, s.PublAgentName, "
          + "s.PublOrgPosID, s.PublOrgPosName, u.Position, u.URI, 1 AS ListType "
          + "FROM GR_Services s "
          + "LEFT OUTER JOIN GR_PublishComp u "
          + "ON s.ServiceID_ = u.ServiceID_ "
          + "WHERE s.ClusterName = ? "
          + "ORDER BY s.ServiceID_, ListType, u.Position";
    
    // The %s is filled with the table name; the service id stays a bind parameter.
    String sqlPosUri = "SELECT Position, URI FROM %s WHERE ServiceID_ = ?";
    String sqlPosUriLoc = String.format(sqlPosUri, "GR_LocURIList");
    String sqlPosUriGlob = String.format(sqlPosUri, "GR_GlobURIList");
    try ( 
      IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, dataSource.getConnection(false));
    ) {
      ExtendedConnection con = quietCon.getWrapped();

      // For other databases quietLoc and quietGlob are null, which try-with-resources accepts and
      // skips on close.
      try (
        // choose the SQL depending on the database
        IoTools.Quiet<PreparedStatement> quietPs = 
          (DatabaseName.DERBY == con.getDatabaseName()) || (DatabaseName.IRIS == con.getDatabaseName())
            ? IoTools.quiet(logger, con.prepareStatement(sqlPs)) 
            : IoTools.quiet(logger, con.prepareStatement(sqlCte));
        IoTools.Quiet<PreparedStatement> quietLoc = (DatabaseName.DERBY != con.getDatabaseName() &&
          DatabaseName.IRIS != con.getDatabaseName())
            ? null 
            : IoTools.quiet(logger, con.prepareStatement(sqlPosUriLoc));
        IoTools.Quiet<PreparedStatement> quietGlob = (DatabaseName.DERBY != con.getDatabaseName() &&
          DatabaseName.IRIS != con.getDatabaseName())
            ? null 
            : IoTools.quiet(logger, con.prepareStatement(sqlPosUriGlob))
      ) {
        PreparedStatement psLoc = (quietLoc != null) ? quietLoc.getWrapped() : null;
        PreparedStatement psGlob = (quietGlob != null) ? quietGlob.getWrapped() : null;

        PreparedStatement ps = quietPs.getWrapped();
        // Only services stored for this registry's cluster are loaded.
        ps.setString(1, clusterName);
        
        try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, ps.executeQuery())) {
          ResultSet rs = quietRs.getWrapped();
          
          // more tells whether the cursor sits on a row not yet consumed; each pass of the outer
          // loop handles one service id.
          boolean more = rs.next();
          while ( more ) {
            // Columns 1 to 7 come from GR_Services and are the same on every row of one service,
            // so they are read from the group's first row.
            long servId = rs.getLong(1);
            String servType = rs.getString(2);
            String servName = rs.getString(3);
            long agentId = rs.getLong(4);
            String agentName = rs.getString(5);
            long orgPosId = rs.getLong(6);
            String orgPosName = rs.getString(7);

            List<URI> publishComp = new ArrayList<>();
            List<URI> locUriList = new ArrayList<>();
            List<URI> globUriList = new ArrayList<>();
            long newServId = servId;
            String servUri;
            do {
              servUri = SQLTools.getString(rs, 9);
              // getInt returns 0 for SQL NULL, so the outer-join row of a service without URIs in
              // the CTE query reaches the default branch and is only logged.
              int type = rs.getInt(10);
              try {
                switch ( type ) {
                  case 1 :
                    publishComp.add(new URI(servUri));
                    break;
                  case 2 :
                    locUriList.add(new URI(servUri));
                    break;
                  case 3 :
                    globUriList.add(new URI(servUri));
                    break;
                  default :
                    if ( logger.isLoggable(Level.INFO) ) {
                      String msg = "The type '%d' is not known for an URI list (of service '/%s/%s'). "
                        + "Ignoring the URI '%s'.";
                      logger.info(String.format(msg, type, servType, servName, servUri));
                    }
                }
              } catch (URISyntaxException urise) {
                if ( logger.isLoggable(Level.WARNING) ) {
                  String msg = "'%s' is not a valid URI of type '%d' for service '/%s/%s'. Ignoring this URI.";
                  msg = String.format(msg, servUri, type, servType, servName);
                  logger.log(Level.WARNING, msg, urise);
                }
              }
              // Example: rows with ids 5, 5, 7 give a first group of two rows; the loop exits with
              // the cursor already on the id-7 row, which the next outer pass reads without
              // calling next again.
              more = rs.next();
              if ( more ) {
                newServId = rs.getLong(1);
              }
            } while (more && (newServId == servId));

            // psLoc and psGlob are non-null exactly in this case, because they were prepared under
            // the same database test.
            if ((DatabaseName.DERBY == con.getDatabaseName()) || (DatabaseName.IRIS == con.getDatabaseName())) {
              psLoc.setLong(1, servId);
              try ( IoTools.Quiet<ResultSet> quietRsLoc = IoTools.quiet(logger, psLoc.executeQuery()) ) {
                ResultSet rsDerby = quietRsLoc.getWrapped();
                while ( rsDerby.next() ) {
                  String locUri = rsDerby.getString(2);
                  try {
                    locUriList.add(new URI(locUri));
                  } catch (URISyntaxException urise) {
                    if ( logger.isLoggable(Level.WARNING) ) {
                      String msg = "'%s' is not a valid local URI for service '/%s/%s'. Ignoring this URI.";
                      msg = String.format(msg, locUri, servType, servName);
                      logger.log(Level.WARNING, msg, urise);
                    }
                  }
                }
              }
              psGlob.setLong(1, servId);
              try ( IoTools.Quiet<ResultSet> quietRsGlob = IoTools.quiet(logger, psGlob.executeQuery()) ) {
                ResultSet rsDerby = quietRsGlob.getWrapped();
                while ( rsDerby.next() ) {
                  String globUri = rsDerby.getString(2);
                  try {
                    globUriList.add(new URI(globUri));
                  } catch (URISyntaxException urise) {
                    if ( logger.isLoggable(Level.WARNING) ) {
                      String msg = "'%s' is not a valid global URI for service '/%s/%s'. Ignoring this URI.";
                      msg = String.format(msg, globUri, servType, servName);
                      logger.log(Level.WARNING, msg, urise);
                    }
                  }
                }
              }
            }
            
            // A later row group with the same type and name would replace the earlier entry, since
            // put overwrites by key.
            QualifiedAgent qa = QualifiedAgent.create(agentId, agentName, orgPosId, orgPosName);
            PublishedServiceInformation psi = new PublishedServiceInformation(qa, publishComp,
              locUriList, globUriList);
            services.put(new Pair<>(servType, servName), psi);
          }
        }
      }
    } catch (SQLException sqle) {
      // Any SQL failure while loading aborts start.
      String msg = "Cannot retrieve published services from storage of global registry.";
      throw new AbortServiceException(msg, sqle);
    }
  }
  
  // Only global URIs are indexed. If two services share a global URI, the index keeps whichever
  // service the iteration reaches last.
  protected void fillUris()
  {
    for (Map.Entry<Pair<String, String>, PublishedServiceInformation> entry : services.entrySet()) {
      Pair<String, String> pair = entry.getKey();
      List<URI> globUris = entry.getValue().getGlobalServiceUris();
      for (URI globUri : globUris) {
        uris.put(globUri, pair);
      }
    }
  }
  
  protected void checkServices()
  {
    // Each service is checked once here; a failing one is marked doubtful and an invalidator for
    // it is queued with no session, to run after revalidationDelay milliseconds.
    SessionToken session = createSession();
    for (Map.Entry<Pair<String, String>, PublishedServiceInformation> entry : services.entrySet()) {
      Pair<String, String> pair = entry.getKey();
      String servType = pair.getFirst();
      String servInst = pair.getSecond();
      PublishedServiceInformation psi = entry.getValue();
      if (!validateService(session, servType, servInst, psi)) {
        doubtfulServices.add(pair);
        executor.schedule(new AbstractGlobalRegistry.ServiceInvalidator(null, servType, servInst), revalidationDelay, TimeUnit.MILLISECONDS);
      }
    }
  }
  
  @Override
  protected void writeService( String servType, String servName, PublishedServiceInformation psi )
  {
    // The positional insert depends on the GR_Services column order: id, cluster, type, name,
    // agent id, agent name, org position id, org position name and write time.
    String sql = "INSERT INTO GR_Services VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    try ( 
      IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, dataSource.getConnection(false));
      IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, quietCon.getWrapped().prepareStatement(sql))
    ) {
      ExtendedConnection con = quietCon.getWrapped();
      
      // A fresh id from the GR_ServiceID sequence becomes the key shared by the three URI tables
      // below.
      long servId = con.nextID("GR_ServiceID");
      QualifiedAgent qa = psi.getPublishingAgent();

      PreparedStatement ps = quietPs.getWrapped();
      ps.setLong(1, servId);
      ps.setString(2, clusterName);
      ps.setString(3, servType);
      ps.setString(4, servName);
      ps.setLong(5, qa.getAgentID());
      ps.setString(6, qa.getAgentUserName());
      ps.setLong(7, qa.getOrgPositionID());
      ps.setString(8, qa.getOrgPositionName());
      // The write time in epoch milliseconds is stored, but readServices never reads it back.
      ps.setLong(9, System.currentTimeMillis());
      
      ps.executeUpdate();
      
      storeUriList(con, servId, "GR_PublishComp", Arrays.asList(psi.getPublishingComponent()));
      storeUriList(con, servId, "GR_LocURIList", psi.getLocalServiceUris());
      storeUriList(con, servId, "GR_GlobURIList", psi.getGlobalServiceUris());
    } catch (SQLException sqle) {
      String msg = "Problem writing published service '/%s/%s' (%s).";
      msg = String.format(msg, servType, servName, psi.getGlobalServiceUris());
      // The message includes the global URIs to identify the failed entry.
      throw new InternalServiceException(msg, sqle);
    }
  }

  protected void storeUriList( ExtendedConnection con, long servId, String table, List<URI> uriList )
    throws SQLException
  {
    // Each row is (service id, position, URI); the id is formatted into the SQL text, and table is
    // a fixed name from writeService.
    String sql = String.format("INSERT INTO %s VALUES (%s, ?, ?)", table, servId);
    try ( IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, con.prepareStatement(sql)) ) {
      PreparedStatement ps = quietPs.getWrapped();
      // Positions are zero-based list indexes, e.g. [a, b] stores (id, 0, a) and (id, 1, b), which
      // readServices restores through its ORDER BY on position.
      for ( int i = 0; uriList.size() > i; ++i ) {
        ps.setInt(1, i);
        ps.setString(2, uriList.get(i).toString());
        ps.addBatch();
      }
      // An empty list runs an empty batch, so the table gets no rows for that service.
      ps.executeBatch();
    }
  }
  
  @Override
  protected void removeService( String servType, String servName )
  {
    // Matches on cluster, type and name; if no row matches, the delete changes nothing and no
    // error is raised.
    String sql = "DELETE FROM GR_Services WHERE ClusterName = ? AND ServiceType = ? AND ServiceName = ?";
    try ( 
        IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, dataSource.getConnection(false));
        IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, quietCon.getWrapped().prepareStatement(sql))
    ) {
      PreparedStatement ps = quietPs.getWrapped();
      ps.setString(1, clusterName);
      ps.setString(2, servType);
      ps.setString(3, servName);
      ps.executeUpdate();
    } catch (SQLException sqle) {
      String msg = "Problem removing published service '/%s/%s'.";
      msg = String.format(msg, servType, servName);
      throw new InternalServiceException(msg, sqle);
    }
  }

  @Override
  protected boolean isDoubtful( String servType, String servName )
  {
    // Pair.pair builds a key that must equal the pairs added in checkServices for the lookup to
    // hit.
    return doubtfulServices.contains(Pair.pair(servType, servName));
  }
  
  @Override
  protected boolean ensure( String servType, String servName )
  {
    // Returns true only the first time after a failed check, because removing the mark makes later
    // calls return false.
    return doubtfulServices.remove(Pair.pair(servType, servName));
  }    
  
}
