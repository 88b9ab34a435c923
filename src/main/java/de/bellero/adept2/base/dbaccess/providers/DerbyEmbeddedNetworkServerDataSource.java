/*
 * Provides pooled JDBC connections to a Derby network server that runs in the same process, bound
 * to the configured host and port. start creates the server control, launches the server unless a
 * ping finds one already answering, and then starts the pool. If a later connection attempt fails,
 * getIteratorConnection launches the server the same way, waits for it to answer pings and retries
 * once. The startedServer flag records whether this instance launched the server, and shutdown
 * stops the server only in that case, after the pool is closed.
 */
package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.defaultimplementation.PoolingJDBCDataSource;
import de.bellero.adept2.base.service.Registry;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.apache.derby.drda.NetworkServerControl;

/**
 * Embedded network server usage of Derby. This implementation ensures that the network server of
 * Derby is bound to a specified interface and port and is only accessible in this way.
 */
@ConfigurationDescription(properties = {
    @Property(name = DerbyEmbeddedNetworkServerDataSource.CONF_HOST,
        defaultValue = "0.0.0.0",
        description = "The local network interface on which the Derbyserver should be accessible."),
    @Property(name = DerbyEmbeddedNetworkServerDataSource.CONF_PORT,
        type = Property.Type.INT,
        defaultValue = "1527") })
public class DerbyEmbeddedNetworkServerDataSource extends PoolingJDBCDataSource {
  /**
   * The name of the host where the server shall be listening.
   */
  public static final String CONF_HOST = "DerbyHost";

  /**
   * The network port assigned to the Derby server.
   */
  public static final String CONF_PORT = "DerbyPort";

  // Created in start; every method that pings or stops the server relies on start having run
  // first.
  private NetworkServerControl networkServerControl;
  private String              host;
  private int                 port;
  // True only after this instance called start on the control; a server found already answering
  // leaves it false, so shutdown leaves that server running.
  private boolean             startedServer;

  public DerbyEmbeddedNetworkServerDataSource( Configuration config, Registry reg ) throws ConfigurationException {
    super( config, reg );
    this.host = config.getString( CONF_HOST );
    this.port = config.getInt( CONF_PORT );
  }

  @Override
  public ExtendedConnection getIteratorConnection() throws SQLException {
    try {
      return super.getIteratorConnection();
    } catch ( SQLException ex ) {
      // Recovery path: launch the server if a ping fails, wait up to 10000 ms for it to answer,
      // then retry once. Any failure here rethrows the first SQLException, generalised, rather
      // than the later one.
      try {
        checkAndStartNetworkServer();
        waitUntilStarted( 10000 );
        return super.getIteratorConnection();
      } catch ( Exception e ) {
        throw JDBCTools.generalise( ex, logger );
      }
    }
  }


  @Override
  public void start() throws AbortServiceException {
    try {
      // Binds the control to the configured interface and port; an unresolvable host fails here
      // and is wrapped below, so super.start is never reached without a server control.
      networkServerControl = new NetworkServerControl( InetAddress.getByName( host ), port );
      checkAndStartNetworkServer();
    } catch ( Exception ex ) {
      throw new ConfigurationException( "Could not start the network servercontrol for the Derby server!", ex );
    }
    super.start();
  }

  @Override
  public void shutdown( boolean emergency ) {
    // Close the pool's connections first, then stop the network server if this instance started it.
    super.shutdown( emergency );
    try {
      if ( startedServer ) {
        networkServerControl.shutdown();
        Connection con = null;
        try {
          // The URL names no database, so it shuts down the whole embedded Derby engine, not one
          // database.
          con = DriverManager.getConnection( "jdbc:derby:;shutdown=true" );
        } catch ( SQLException e ) {
          // shutdown should always throw an exception -> ignore it, but clean up
        } finally {
          if ( con != null ) {
            con.close();
          }
        }
      }
    } catch ( Exception ex ) {
      String msg = "Couldn't shutdown the Derby server properly! (see exception)";
      logger.log( Level.WARNING, msg, ex );
    }
  }

  private void checkAndStartNetworkServer() throws Exception {
    try {
      // A successful ping means a server is already listening on host and port, so nothing is
      // launched and startedServer stays false.
      networkServerControl.ping();
    } catch ( Exception e ) {
      // The wildcard address means every interface, so the message lists the addresses of the
      // local host name. With three addresses A, B and C the loop builds "A, B and C"; with one
      // address it is just "A".
      if ( host.equals( "0.0.0.0" ) ) {
        InetAddress[] localAddresses = null;
        try {
          localAddresses = InetAddress.getAllByName( InetAddress.getLocalHost().getHostName() );
        } catch ( UnknownHostException e1 ) {
          // fall back to a message without addresses
        }
        if ( localAddresses != null ) {
          StringBuilder addressList = new StringBuilder( localAddresses[0].getHostAddress() );
          for ( int i = 1; i < localAddresses.length; i++ ) {
            if ( i == localAddresses.length - 1 ) {
              addressList.append( " and " );
            } else {
              addressList.append( ", " );
            }
            addressList.append( localAddresses[i].getHostAddress() );
          }
          String msg = "Starting Derby server on all local network interfaces on port %d: %s.";
          msg = String.format( msg, port, addressList.toString() );
          logger.info( msg );
          System.out.println( msg );
        } else {
          String msg = "Starting Derby server on all local network interfaces on port %d.";
          msg = String.format( msg, port );
          logger.info( msg );
          System.out.println( msg );
        }
      } else {
        String msg = String.format( "Starting Derby server on %s:%d...", host, port );
        logger.info( msg );
        System.out.println( msg );
      }
      // Derby starts the server in the background, so a caller that needs it at once must wait
      // with waitUntilStarted.
      networkServerControl.start( null );
      startedServer = true;
    }

  }

  // Pings every 250 ms until the server answers. Once more than timeout milliseconds have passed,
  // the last ping failure is rethrown, so 10000 ms allows about 40 attempts. An interrupt during
  // the sleep ends the wait by rethrowing the InterruptedException.
  private void waitUntilStarted( long timeout ) throws Exception {
    long startTime = System.currentTimeMillis();
    while ( true ) {
      try {
        networkServerControl.ping();
        break;
      } catch ( Exception ex ) {
        if ( System.currentTimeMillis() - startTime > timeout ) {
          throw ex;
        }
        try {
          Thread.sleep( 250 );
        } catch ( InterruptedException ie ) {
          throw ie;
        }
      }
    }
  }
}
