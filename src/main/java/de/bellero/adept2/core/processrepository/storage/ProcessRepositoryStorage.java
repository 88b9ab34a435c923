/*
 * Hands out the template and process type storages and declares a transaction lifecycle: start
 * with a read-only flag, finish, then close.
 */
package de.bellero.adept2.core.processrepository.storage;


/**
 * A persistence backend of a ProcessRepository, handing out its template and type storage and running
 * its transactions.
 */
public interface ProcessRepositoryStorage {

	ProcessTemplateStorage getProcessTemplateStorage();

	ProcessTypeStorage getProcessTypeStorage();

	void startTransaction(boolean readOnly);

	void finishTransaction();

	void closeTransaction();
}
