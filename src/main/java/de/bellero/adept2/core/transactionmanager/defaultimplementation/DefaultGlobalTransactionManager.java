/*
 * Hands out one transaction manager per data source, creating it on first request and caching it,
 * so every caller asking for the same data source shares the same key-to-connection bindings.
 * Session-keyed and thread-keyed managers live in separate maps, so a data source can have one of
 * each; both get the inherited logger. Both getters are synchronized on this service, so two
 * callers can never build two managers for one data source.
 */
package de.bellero.adept2.core.transactionmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.util.ArgChecks;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/**
 * The default global transaction manager: keeps one session-bound and one thread-bound transaction
 * manager per data source.
 */
public class DefaultGlobalTransactionManager extends AbstractADEPT2Service implements GlobalTransactionManager {

	/**
	 * Keyed by the data source's equals and hashCode; entries are never removed, so each manager
	 * lives as long as this service.
	 */
	private final Map<JDBCDataSource, DefaultTxManager<SessionToken>> txManagers = new HashMap<>();

	private final Map<JDBCDataSource, ThreadTxManager> threadTxManagers = new HashMap<>();

	public DefaultGlobalTransactionManager(Configuration configuration, Registry registry) {
		super(configuration, registry, GlobalTransactionManager.class);
	}

	@Override
	public synchronized TxManager<SessionToken> getTxManager(JDBCDataSource dataSource) {
		ArgChecks.notNull(dataSource, "dataSource");
		return txManagers.computeIfAbsent(dataSource, ds -> new DefaultTxManager<>(ds, logger));
	}

	/**
	 * @param dataSource the data source
	 * @return the transaction manager of the data source, binding transactions to threads
	 */
	public synchronized ThreadTxManager getThreadTxManager(JDBCDataSource dataSource) {
		ArgChecks.notNull(dataSource, "dataSource");
		return threadTxManagers.computeIfAbsent(dataSource, ds -> new ThreadTxManager(ds, logger));
	}
}
