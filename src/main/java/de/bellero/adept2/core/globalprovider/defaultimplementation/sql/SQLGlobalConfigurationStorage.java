/*
 * Persists serialised global-provider configurations in two JDBC tables through a transaction
 * manager fetched from the registry, and the constructor creates those tables before any other
 * call can run. Each public getter or setter builds a WHERE condition and its ordered parameter
 * list: ecCondition does this for the execution-component table by name depth, and userCondition
 * with userParams does it for the user table. readConfiguration and write then bind the values
 * with setParams. A write always deletes the matching row first and inserts new serialised bytes
 * only for a non-null configuration, inside one transaction. Namespace lookups open an iterator
 * transaction wrapped in NamespaceResSetIterator, which readNamespaces drains into an ordered set.
 */
package de.bellero.adept2.core.globalprovider.defaultimplementation.sql;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.Table;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.TxDbUpdateManager;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores the configurations of the global provider in two tables: GP_EcConfiguration holds the
 * configurations of execution components per namespace, execution component, operation and
 * activity (the names below the level of a configuration are null), productive and test ones;
 * GP_UserConfiguration holds the configurations per namespace and user (agent ID and
 * organisational position ID), where a null user marks the global configuration of the namespace.
 * The configurations are stored serialised. Setting null removes a configuration.
 */
public class SQLGlobalConfigurationStorage {

	protected static final String EC_TABLE = "GP_EcConfiguration";

	protected static final String USER_TABLE = "GP_UserConfiguration";

	/**
	 * The name levels below the namespace, coarsest first. ecCondition pairs names[i + 1] with
	 * column i, so this order must match both the caller's name order and the column order of the
	 * INSERT in writeEc.
	 */
	protected static final String[] EC_NAME_COLS = { "ecName", "opName", "actName" };

	/** Parameter value that is bound as a null text column. */
	private static final Object NULL_NAME = new Object();

	/**
	 * Bound to the JDBC data source from the registry; every read and write starts and ends its
	 * own transaction for the given session through it.
	 */
	protected final TxManager<SessionToken> txManager;

	/**
	 * Passed unchanged to every NamespaceResSetIterator, together with the extension below; this
	 * class does nothing else with either value.
	 */
	protected final long initialIteratorAliveTime;

	protected final long iteratorAliveTimeExtension;

	protected final Logger logger;

	/**
	 * Looks up the data source and the transaction manager by their service names, then runs
	 * initDb, so a constructed instance always has both tables.
	 */
	public SQLGlobalConfigurationStorage(Registry registry, SessionToken initSession, long initialIteratorAliveTime,
			long iteratorAliveTimeExtension, LogService logService) throws AbortServiceException {
		this.initialIteratorAliveTime = initialIteratorAliveTime;
		this.iteratorAliveTimeExtension = iteratorAliveTimeExtension;
		this.logger = logService.getLogger();
		JDBCDataSource dataSource = registry.getServiceOfType(initSession, "JDBCDataSource", JDBCDataSource.class);
		GlobalTransactionManager gtm = registry.getServiceOfType(initSession, "GlobalTransactionManager", GlobalTransactionManager.class);
		txManager = gtm.getTxManager(dataSource);
		initDb(initSession, logService);
	}

	/**
	 * Creates the tables if they don't exist yet.
	 */
	private void initDb(SessionToken initSession, LogService logService) throws AbortServiceException {
		try {
			// Opened with false, as in write, whereas readConfiguration passes true.
			ExtendedConnection con = txManager.startTransaction(initSession, false);
			TxDbUpdateManager<SessionToken> um = new TxDbUpdateManager<>(GlobalProvider.class, txManager, logService);
			// Each table is checked on its own, so a database that already holds one of them gets
			// only the missing one.
			um.registerUpdate(new DbUpdateManager.Update(-1, 1) {
				@Override
				public void performUpdate(ExtendedConnection eCon) throws SQLException {
					if (!eCon.tableExists(EC_TABLE)) {
						Table t = new Table(EC_TABLE);
						// Only the namespace is NOT NULL; the three name columns stay nullable
						// because null marks a configuration above that level.
						t.addColumn("namespace").setType(Types.VARCHAR).setSize(254).setNotNull(true);
						for (String col : EC_NAME_COLS) {
							t.addColumn(col).setType(Types.VARCHAR).setSize(254);
						}
						t.addColumn("isTest").setType(Types.BOOLEAN).setNotNull(true);
						// Holds the bytes produced by ObjectOutputStream in write and read back by
						// ObjectInputStream in readConfiguration.
						t.addColumn("conf").setType(Types.BLOB).setNotNull(true);
						executeDdl(eCon, t);
					}
					if (!eCon.tableExists(USER_TABLE)) {
						Table t = new Table(USER_TABLE);
						t.addColumn("namespace").setType(Types.VARCHAR).setSize(254).setNotNull(true);
						// Both ID columns are nullable; a row with both null is the global
						// configuration of its namespace.
						t.addColumn("agentId").setType(Types.BIGINT);
						t.addColumn("orgPosId").setType(Types.BIGINT);
						t.addColumn("conf").setType(Types.BLOB).setNotNull(true);
						executeDdl(eCon, t);
					}
				}
			});
			// performUpdates runs on the connection of the transaction opened above, so the table
			// creation is finished together with it.
			um.performUpdates(initSession, con);
			txManager.finishTransaction(initSession);
		} catch (SQLException | UpdateException | RuntimeException ex) {
			throw new AbortServiceException("The database structure of the global provider could not be verified or created.", ex);
		} finally {
			// Runs on success and failure alike, so a failed update still has its init transaction
			// closed.
			txManager.closeTransaction(initSession);
		}
	}

	/**
	 * Lets StatementBuilder render the CREATE TABLE text from the Table model and the connection's
	 * metadata, then executes it on a statement that try-with-resources closes.
	 */
	private static void executeDdl(ExtendedConnection eCon, Table table) throws SQLException {
		try (java.sql.Statement stmt = eCon.createStatement()) {
			stmt.executeUpdate(StatementBuilder.createTable(eCon, eCon.getMetaData(), table));
		}
	}

	// ---------- EC configurations

	public Set<String> getNamespaces(SessionToken session) {
		// DISTINCT over every row, so a namespace is listed once even if it has configurations at
		// several levels or in both productive and test form.
		return readNamespaces(session, "SELECT DISTINCT namespace FROM " + EC_TABLE);
	}

	public RemoteIterator<List<String>> getNamespacesIterator(SessionToken session) {
		return namespacesIterator(session, "SELECT DISTINCT namespace FROM " + EC_TABLE);
	}

	/**
	 * The overloads pass one to four names; every level not given must be null in the row. For
	 * example, getConfiguration(s, "ns") reads only the namespace-level row and never an execution
	 * component's row.
	 */
	public Configuration getConfiguration(SessionToken session, String namespace) {
		return readEc(session, false, namespace);
	}

	/**
	 * A null configuration deletes the stored row and inserts nothing.
	 */
	public void setConfiguration(SessionToken session, String namespace, Configuration configuration) {
		writeEc(session, false, configuration, namespace);
	}

	public Configuration getTestConfiguration(SessionToken session, String namespace) {
		return readEc(session, true, namespace);
	}

	public void setTestConfiguration(SessionToken session, String namespace, Configuration configuration) {
		writeEc(session, true, configuration, namespace);
	}

	public Configuration getConfiguration(SessionToken session, String namespace, String ecName) {
		return readEc(session, false, namespace, ecName);
	}

	public void setConfiguration(SessionToken session, String namespace, String ecName, Configuration configuration) {
		writeEc(session, false, configuration, namespace, ecName);
	}

	public Configuration getTestConfiguration(SessionToken session, String namespace, String ecName) {
		return readEc(session, true, namespace, ecName);
	}

	public void setTestConfiguration(SessionToken session, String namespace, String ecName, Configuration configuration) {
		writeEc(session, true, configuration, namespace, ecName);
	}

	public Configuration getConfiguration(SessionToken session, String namespace, String ecName, String operationName) {
		return readEc(session, false, namespace, ecName, operationName);
	}

	public void setConfiguration(SessionToken session, String namespace, String ecName, String operationName, Configuration configuration) {
		writeEc(session, false, configuration, namespace, ecName, operationName);
	}

	public Configuration getTestConfiguration(SessionToken session, String namespace, String ecName, String operationName) {
		return readEc(session, true, namespace, ecName, operationName);
	}

	public void setTestConfiguration(SessionToken session, String namespace, String ecName, String operationName,
			Configuration configuration) {
		writeEc(session, true, configuration, namespace, ecName, operationName);
	}

	public Configuration getConfiguration(SessionToken session, String namespace, String ecName, String operationName, String activityName) {
		return readEc(session, false, namespace, ecName, operationName, activityName);
	}

	public void setConfiguration(SessionToken session, String namespace, String ecName, String operationName, String activityName,
			Configuration configuration) {
		writeEc(session, false, configuration, namespace, ecName, operationName, activityName);
	}

	public Configuration getTestConfiguration(SessionToken session, String namespace, String ecName, String operationName,
			String activityName) {
		return readEc(session, true, namespace, ecName, operationName, activityName);
	}

	public void setTestConfiguration(SessionToken session, String namespace, String ecName, String operationName, String activityName,
			Configuration configuration) {
		writeEc(session, true, configuration, namespace, ecName, operationName, activityName);
	}

	// ---------- global and user configurations

	/**
	 * @param user the agent ID and organisational position ID of the user, null for the global
	 *        configurations
	 */
	public Set<String> getNamespaces(SessionToken session, Pair<Long, Long> user) {
		// For a null user the condition is the IS NULL form and the parameter list is empty, so
		// only the global rows are searched.
		return readNamespaces(session, "SELECT DISTINCT namespace FROM " + USER_TABLE + " WHERE " + userCondition(user), userParams(user));
	}

	public RemoteIterator<List<String>> getNamespacesIterator(SessionToken session, Pair<Long, Long> user) {
		return namespacesIterator(session, "SELECT DISTINCT namespace FROM " + USER_TABLE + " WHERE " + userCondition(user),
				userParams(user));
	}

	public Configuration getConfiguration(SessionToken session, String namespace, Pair<Long, Long> user) {
		List<Object> params = new ArrayList<>();
		// The namespace is checked and added first because it is the first placeholder of the
		// query.
		params.add(ArgChecks.notEmpty(namespace, "namespace"));
		params.addAll(userParams(user));
		return readConfiguration(session, "SELECT conf FROM " + USER_TABLE + " WHERE namespace = ? AND " + userCondition(user), params);
	}

	public void setConfiguration(SessionToken session, String namespace, Pair<Long, Long> user, Configuration configuration) {
		List<Object> params = new ArrayList<>();
		params.add(ArgChecks.notEmpty(namespace, "namespace"));
		params.addAll(userParams(user));
		// The delete matches by userCondition, while the insert binds plain nulls for a global
		// configuration; setParams binds those as BIGINT, which matches the agentId and orgPosId
		// columns.
		String delete = "DELETE FROM " + USER_TABLE + " WHERE namespace = ? AND " + userCondition(user);
		String insert = "INSERT INTO " + USER_TABLE + " (namespace, agentId, orgPosId, conf) VALUES (?, ?, ?, ?)";
		List<Object> insParams = new ArrayList<>();
		insParams.add(namespace);
		insParams.add(user != null ? user.getFirst() : null);
		insParams.add(user != null ? user.getSecond() : null);
		write(session, delete, params, insert, insParams, configuration);
	}

	private static String userCondition(Pair<Long, Long> user) {
		// "= NULL" never matches in SQL, so the global case uses IS NULL and needs no parameters.
		return user != null ? "agentId = ? AND orgPosId = ?" : "agentId IS NULL AND orgPosId IS NULL";
	}

	/**
	 * Returns the agent ID then the organisational position ID, the order of the placeholders in
	 * userCondition; the list is empty for a null user.
	 */
	private static List<Object> userParams(Pair<Long, Long> user) {
		List<Object> ret = new ArrayList<>();
		if (user != null) {
			ret.add(user.getFirst());
			ret.add(user.getSecond());
		}
		return ret;
	}

	// ---------- helpers

	/**
	 * @param names the namespace and the names of the execution component, operation and activity
	 *        down to the level of the configuration
	 */
	private String ecCondition(List<Object> params, boolean test, String... names) {
		// Appends each bound value to params in placeholder order. For example, names ("ns", "ec")
		// with test true give "namespace = ? AND ecName = ? AND opName IS NULL AND actName IS NULL
		// AND isTest = ?" with params [ns, ec, true].
		StringBuilder sb = new StringBuilder("namespace = ?");
		params.add(ArgChecks.notEmpty(names[0], "namespace"));
		for (int i = 0; i < EC_NAME_COLS.length; i++) {
			sb.append(" AND ").append(EC_NAME_COLS[i]);
			// Levels beyond the given names become IS NULL; names past the fourth are never read.
			if (i + 1 < names.length) {
				sb.append(" = ?");
				// Every given level must be non-empty, because null is reserved to mark a level
				// that is absent.
				params.add(ArgChecks.notEmpty(names[i + 1], EC_NAME_COLS[i]));
			} else {
				sb.append(" IS NULL");
			}
		}
		sb.append(" AND isTest = ?");
		params.add(test);
		return sb.toString();
	}

	private Configuration readEc(SessionToken session, boolean test, String... names) {
		List<Object> params = new ArrayList<>();
		String cond = ecCondition(params, test, names);
		return readConfiguration(session, "SELECT conf FROM " + EC_TABLE + " WHERE " + cond, params);
	}

	private void writeEc(SessionToken session, boolean test, Configuration configuration, String... names) {
		List<Object> params = new ArrayList<>();
		String cond = ecCondition(params, test, names);
		List<Object> insParams = new ArrayList<>();
		// Produces namespace and the three name values, using NULL_NAME for absent levels. For
		// example, ("ns", "ec") gives [ns, ec, NULL_NAME, NULL_NAME], then test is added here and
		// write adds the bytes, filling the six placeholders.
		for (int i = 0; i <= EC_NAME_COLS.length; i++) {
			insParams.add(i < names.length ? names[i] : NULL_NAME);
		}
		insParams.add(test);
		String insert = "INSERT INTO " + EC_TABLE + " (namespace, ecName, opName, actName, isTest, conf) VALUES (?, ?, ?, ?, ?, ?)";
		write(session, "DELETE FROM " + EC_TABLE + " WHERE " + cond, params, insert, insParams, configuration);
	}

	/**
	 * The null and NULL_NAME checks must come before the instanceof tests; any other value is cast
	 * to String, so an unexpected type throws ClassCastException.
	 */
	private static void setParams(PreparedStatement pstmt, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object p = params.get(i);
			if (p == null) {
				// only the user columns are set to null
				pstmt.setNull(i + 1, Types.BIGINT);
			} else if (p == NULL_NAME) {
				pstmt.setNull(i + 1, Types.VARCHAR);
			} else if (p instanceof Boolean) {
				pstmt.setBoolean(i + 1, (Boolean) p);
			} else if (p instanceof Long) {
				pstmt.setLong(i + 1, (Long) p);
			} else if (p instanceof byte[]) {
				pstmt.setBytes(i + 1, (byte[]) p);
			} else {
				pstmt.setString(i + 1, (String) p);
			}
		}
	}

	/**
	 * Returns null when no row matches; otherwise the first row's bytes are deserialised into a
	 * Configuration.
	 */
	private Configuration readConfiguration(SessionToken session, String query, List<Object> params) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			ExtendedConnection con = txManager.startTransaction(session, true);
			pstmt = con.prepareStatement(query);
			setParams(pstmt, params);
			rs = pstmt.executeQuery();
			Configuration ret = null;
			// Only one row is read; write deletes before inserting, so one key holds at most one
			// row.
			if (rs.next()) {
				try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(1)))) {
					ret = (Configuration) ois.readObject();
				}
			}
			// Reached only after deserialisation succeeded; closeTransaction in finally covers
			// every path.
			txManager.finishTransaction(rs, pstmt, session);
			return ret;
		} catch (SQLException | IOException | ClassNotFoundException ex) {
			throw new InternalServiceException("The configuration could not be read from the database of the global provider.", ex);
		} finally {
			txManager.closeTransaction(rs, pstmt, session);
		}
	}

	/**
	 * Deletes the configuration and inserts the new one, if it isn't null, in one transaction.
	 */
	private void write(SessionToken session, String delete, List<Object> delParams, String insert, List<Object> insParams,
			Configuration configuration) {
		PreparedStatement pstmt = null;
		try {
			// The delete and the insert share this transaction, and finishTransaction is reached
			// only when both succeeded.
			ExtendedConnection con = txManager.startTransaction(session, false);
			pstmt = con.prepareStatement(delete);
			setParams(pstmt, delParams);
			pstmt.executeUpdate();
			if (configuration != null) {
				// The delete statement is closed before the insert is prepared because pstmt
				// tracks one statement for finishTransaction and closeTransaction.
				pstmt = txManager.close(pstmt);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Serialised before the insert is prepared, so an IOException leaves no prepared
				// insert behind.
				try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
					oos.writeObject(configuration);
				}
				// Copied so the caller's list is unchanged; the bytes go last, matching conf as
				// the last column of both INSERTs.
				List<Object> params = new ArrayList<>(insParams);
				params.add(bytes.toByteArray());
				pstmt = con.prepareStatement(insert);
				setParams(pstmt, params);
				pstmt.executeUpdate();
			}
			txManager.finishTransaction(pstmt, session);
		} catch (SQLException | IOException ex) {
			throw new InternalServiceException("The configuration could not be written to the database of the global provider.", ex);
		} finally {
			txManager.closeTransaction(pstmt, session);
		}
	}

	/**
	 * List.of rejects null elements, so parameter lists that may hold nulls use the List overload,
	 * as the userParams results do.
	 */
	private Set<String> readNamespaces(SessionToken session, String query, Object... params) {
		return readNamespaces(session, query, List.of(params));
	}

	private Set<String> readNamespaces(SessionToken session, String query, List<Object> params) {
		// LinkedHashSet keeps the order the database returned and drops repeats.
		Set<String> ret = new LinkedHashSet<>();
		// getAll drains the iterator, and try-with-resources closes it afterwards.
		try (RemoteIterator<List<String>> it = namespacesIterator(session, query, params)) {
			ret.addAll(it.getAll());
		} catch (IOException ioe) {
			logger.log(Level.INFO, "There have been problems closing the namespaces iterator. It may occupy resources.", ioe);
		} catch (DataSourceException | DataConsistencyException ex) {
			throw new InternalServiceException("The namespaces could not be read from the database of the global provider.", ex);
		}
		return ret;
	}

	private RemoteIterator<List<String>> namespacesIterator(SessionToken session, String query, Object... params) {
		return namespacesIterator(session, query, List.of(params));
	}

	/**
	 * On success the returned iterator takes over the result set; the successful flag decides
	 * whether finishIteratorTransaction ends the iterator transaction here.
	 * closeIteratorTransaction runs on every path.
	 */
	private RemoteIterator<List<String>> namespacesIterator(SessionToken session, String query, List<Object> params) {
		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;
		boolean successful = false;
		try {
			con = txManager.startIteratorTransaction(session);
			try {
				pstmt = con.prepareStatement(query);
				setParams(pstmt, params);
				rs = pstmt.executeQuery();
				RemoteIterator<List<String>> ret = new NamespaceResSetIterator(rs, initialIteratorAliveTime, iteratorAliveTimeExtension, logger);
				// Set only once the iterator exists, so any exception before this point ends the
				// iterator transaction in the inner finally.
				successful = true;
				return ret;
			} finally {
				if (!successful) {
					con = txManager.finishIteratorTransaction(con);
				}
			}
		} catch (SQLException | DataSourceException ex) {
			throw new InternalServiceException("The namespaces could not be read from the database of the global provider.", ex);
		} finally {
			txManager.closeIteratorTransaction(rs, pstmt, session);
		}
	}
}
