package de.bellero.adept2.base.cluster;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.globalregistry.GlobalRegistryProvider;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.UriTools;
import de.bellero.adept2.util.io.IoTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import lombok.SneakyThrows;

import org.apache.commons.configuration2.Configuration;

/**
 * An implementation of the registry provider that reads the most recent global registry URIs of the configured
 * cluster from the cluster synchronisation database.
 * 
 *
 */
@ConfigurationDescription(properties = {
		@Property(name = RegistryProviderDb.CONF_LOCK_TIMEOUT, type = Property.Type.LONG, defaultValue = "60000",
				description = "The time (in milliseconds) to wait for a of the cluster synchronisation database. You should use the same value as configured for the cluster service."),
		@Property(name = RegistryProviderDb.CONF_CLUSTER_NAME, isRequired = true,
				description = "The name of the cluster of which to provide the global registry.")
})
public class RegistryProviderDb extends AbstractADEPT2Service implements GlobalRegistryProvider {

	/**
	 * The time (in milliseconds) to wait for a lock of the cluster synchronisation database. You should use the same
	 * value as configured for the cluster service.
	 */
	public static final String CONF_LOCK_TIMEOUT = "LockTimeout";
	
	/**
	 * The name of the cluster of which to provide the global registry.
	 */
	public static final String CONF_CLUSTER_NAME = "ClusterName";

	/**
	 * The maximum time (in milliseconds) to wait for a lock of the cluster synchronisation database.
	 */
	protected final long lockTimeout;
	
	/**
	 * Name of the cluster to be provided.
	 */
	protected final String clusterName;

	/**
	 * @see de.bellero.adept2.base.service.AbstractADEPT2Service#AbstractADEPT2Service(org.apache.commons.configuration2.Configuration,
	 *      de.bellero.adept2.base.service.Registry, java.lang.String[], java.lang.String[], java.lang.Class)
	 */
	public RegistryProviderDb(Configuration conf, Registry registry) {
		// Declares a dependency on the JDBCDataSource service, which is fetched from the registry
		// on every call.
		super(conf, registry, new String[] { "JDBCDataSource" }, new String[0],
				GlobalRegistryProvider.class);

		this.lockTimeout = conf.getLong(CONF_LOCK_TIMEOUT);
		this.clusterName = conf.getString(CONF_CLUSTER_NAME);
	}

	/**
	 * @see GlobalRegistryProvider#getGlobalRegistry(SessionToken)
	 */
	@Override
	@SneakyThrows
	public URI[] getGlobalRegistry(SessionToken session) throws ServiceNotKnownException {
		/* JDBCDataSource must not be closed throughout the service execution! */
		JDBCDataSource ds = this.registry.getServiceOfType(session, "JDBCDataSource", JDBCDataSource.class);

		// Assigned only on the success path, since every other path throws.
		URI[] ret;

		try (ExtendedConnection con = ds.getConnection(false)) {
			// Waits up to lockTimeout for the lock. A timeout becomes a ServiceNotKnownException
			// below.
			con.lockTable("CS_Nodes", this.lockTimeout);
			try (IoTools.Quiet<PreparedStatement> qs = IoTools.quiet(this.logger,
					con.prepareStatement(SqlStatements.SelectGlobalRegUri))) {
				PreparedStatement stmt = qs.getWrapped();
				stmt.setString(1, this.clusterName);
				try (IoTools.Quiet<ResultSet> qr = IoTools.quiet(this.logger, stmt.executeQuery())) {
					ResultSet rs = qr.getWrapped();
					// No row means there is no running server, or the database belongs to another
					// cluster.
					if (!rs.next()) {
						String msg = "There is currently no URI of a global registry in the cluster database"
								+ " since there is no running server or the database belongs to a cluster different to "
								+ this.clusterName + ".";
						this.logger.log(Level.INFO, msg);
						throw new ServiceNotKnownException(this.clusterName, "GlobalRegistry",
								"GlobalRegistry");
					}
					String uris = rs.getString(1);
					// There is a row, but its URI column is NULL.
					if (rs.wasNull()) {
						String msg = "There is currently no URI of a global registry in the cluster database"
								+ " since the server has not provided one.";
						this.logger.log(Level.INFO, msg);
						throw new ServiceNotKnownException("GlobalRegistry", "GlobalRegistry");
					}
					try {
						// A malformed URI string is logged and reported as
						// ServiceNotKnownException.
						ret = UriTools.getURIsFromString(uris, this.logger);
					}
					catch (URISyntaxException urise) {
						String msg = "Could not convert the global registry URIs '%s'.";
						msg = String.format(msg, uris);
						this.logger.log(Level.WARNING, msg, urise);
						throw new ServiceNotKnownException("GlobalRegistry", urise);
					}
				}
			}
			// Commits only after the URIs were read successfully. Every failure path leaves the
			// block before this commit.
			con.commit();
		}
		catch (SQLException sqle) {
			// SQL failures and lock timeouts are both reported as the global registry being
			// unknown.
			throw new ServiceNotKnownException("GlobalRegistry", sqle);
		}
		catch (TimeoutException te) {
			throw new ServiceNotKnownException("GlobalRegistry", te);
		}

		return ret;
	}
}
