package de.bellero.adept2.core.transactionmanager;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * Service handing out the transaction managers of data sources. All services asking for the same
 * data source get the same transaction manager, so their work for one session runs in one
 * transaction.
 */
public interface GlobalTransactionManager extends ADEPT2Service {

	/**
	 * @param dataSource the data source
	 * @return the transaction manager of the data source, binding transactions to sessions
	 */
	TxManager<SessionToken> getTxManager(JDBCDataSource dataSource);
}
