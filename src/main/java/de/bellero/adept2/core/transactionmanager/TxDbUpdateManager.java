package de.bellero.adept2.core.transactionmanager;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;

import java.sql.SQLException;
import java.util.logging.Level;

/**
 * This update manager is an extended version of the original {@link DbUpdateManager} and is needed to be able to use the updating process as part of TxManager-transactions. 
 */
public class TxDbUpdateManager<T> extends DbUpdateManager {

	/**
	 * Delegate of TxDbUpdateManager to simplify invocation of required methods
	 */
	protected final TxManager<T> txManager;
	
	/**
	 * Constructor
	 * 
	 * @param serviceInterface of the specific service for which the updates are performed
	 * @param txManager delegate for transaction management
	 * @param logService needed for initializing the logger
	 */	
	public TxDbUpdateManager(Class<?> serviceInterface, TxManager<T> txManager, LogService logService) {
		super(ArgChecks.notNull(serviceInterface, "serviceInterface").getSimpleName(), logService.getLogger());
		this.txManager = txManager;
	}
	
	/**
	 * Performs necessary updates for the given database connection, possibly in multiple steps, one for each version. {@link DbUpdateManager#performUpdates(ExtendedConnection)}
	 * 
	 * @param o TxManager-specific (init) object to determine the invoking transaction from
	 * @param con database connection which is used for performing updates
	 * @throws UpdateException when performing the updates fails
	 */	
	public void performUpdates(T o, ExtendedConnection con) throws UpdateException {
		ArgChecks.notNull(o, "o");
		ArgChecks.notNull(con, "con");
		
		String innerMsg = "";
		
		try {
			int currentVersion = con.getSchemaVersion(serviceName);
			// Ends the transaction that read the version, so a rollback below undoes at most the
			// failing step.
			txManager.commitTransaction(o);
			
			// Updates are looked up by source version and chained through each target version
			// until none matches.
			Update update = updates.get(currentVersion);
			while(update != null) {
				// Steps with a negative source version are not logged.
				if(update.getSourceVersion() >= 0) {
					String msg = "Performing database schema update of %s from version %d to %d.";
					msg = String.format(msg, serviceName, update.getSourceVersion(), update.getTargetVersion()); 
					logger.warning(msg);
				}
				
				try {
					update.performUpdate(con);
					
					// Version is stored and committed with each step, so a failure leaves the
					// recorded version at the last completed step.
					currentVersion = update.getTargetVersion();
					con.setSchemaVersion(serviceName, currentVersion);
					
					txManager.commitTransaction(o);
				} catch(Exception ex) {
					try {
						txManager.rollbackTransaction(o);
					} catch(SQLException e) {
						innerMsg = " Rollback failed. The database may be inconsistent now. Please rollback manually by applying the inverse changes.";
					}
					
					if(update.getSourceVersion() >= 0) {
						String msg = "Database schema update of %s from version %d to %d failed.%s";
						msg = String.format(msg, serviceName, update.getSourceVersion(), update.getTargetVersion(), innerMsg); 
						logger.log(Level.SEVERE, msg, ex);
					}
					// An UpdateException passes through unchanged below; other exceptions are
					// wrapped.
					throw ex;
				}
				
				update = updates.get(currentVersion);
			}
			
			// A missing update path is only logged, not thrown.
			if(currentVersion < getLatestVersion()) {
				String msg = "No update path found for %s to update database schema from version %d to %d.";
				msg = String.format(msg, serviceName, currentVersion, getLatestVersion()); 
				logger.log(Level.SEVERE, msg);
			}
		} catch(UpdateException ex) {
			throw ex;
		} catch(Exception ex) {
			String msg = "Updating the database schema failed.";
			throw new UpdateException(msg, ex);
		}
	}
}
