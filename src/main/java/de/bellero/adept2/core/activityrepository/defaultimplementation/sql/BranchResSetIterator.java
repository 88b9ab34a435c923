package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.util.DataSourceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Class {@link BranchResSetIterator} implements a {@link ResultSetRemoteIterator}
 * that returns {@link Branch Branches}.
 * <p>
 * The {@link ResultSetRemoteIterator} takes care of automatically closing the
 * underlying {@link ResultSet}.
 */
public class BranchResSetIterator extends ResultSetRemoteIterator<Branch> {
	/**
	 * Passed to every readBranch call, so all branches of one iterator are rebuilt under the same
	 * session.
	 */
	protected final SessionToken session;
	/**
	 * Storage that deserialises rows into Branch objects. It is final and set by both
	 * constructors.
	 */
	protected final SQLRevisionStorage storage;

	/**
	 * Constructs a {@link BranchResSetIterator} to conveniently access the
	 * objects in the given {@link ManagedResultSet}.
	 * 
	 * @param resultSet
	 *        The {@link ManagedResultSet} to iterate over.
	 * @param aliveTime
	 *        Time in ms until which the iterator and the underlying result set
	 *        are kept alive.
	 * @param session
	 *        The {@link SessionToken} that is used to access the ObjectManager
	 *        or VersionedObjectManager when objects are reconstructed.
	 * @param storage
	 *        The {@link SQLRevisionStorage} instance for deserialization.
	 * @throws DataSourceException
	 *         In case of errors in the underlying database.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public BranchResSetIterator(ManagedResultSet resultSet, long aliveTime, SessionToken session, SQLRevisionStorage storage) throws DataSourceException {
		// Only a fixed alive time goes to the base class. No alive time extension and no logger
		// are passed on.
		super(resultSet, aliveTime);
		this.session = session;
		this.storage = storage;
	}

	/**
	 * Constructs a {@link BranchResSetIterator} to conveniently access the
	 * objects in the given {@link ManagedResultSet}.
	 * 
	 * @param resultSet
	 *        The {@link ManagedResultSet} to iterate over.
	 * @param aliveTime
	 *        Time in ms until which the iterator and the underlying result set
	 *        are kept alive.
	 * @param aliveTimeExtension
	 *        Additional time by which the lifetime of the ResultSet is extended
	 *        if it is at risk of being too short.
	 * @param session
	 *        The {@link SessionToken} that is used to access the ObjectManager
	 *        or VersionedObjectManager when objects are reconstructed.
	 * @param storage
	 *        The {@link SQLRevisionStorage} instance for deserialization.
	 * @param logger
	 *        A {@link Logger} instance to provide simple information on the
	 *        current state.
	 * @throws DataSourceException
	 *         In case of errors in the underlying database.
	 */
	public BranchResSetIterator(ManagedResultSet resultSet, long aliveTime, long aliveTimeExtension, SessionToken session, SQLRevisionStorage storage, Logger logger) throws DataSourceException {
		// Session and storage are kept only for getObject. The base class handles the result set,
		// its lifetime and its closing.
		super(resultSet, aliveTime, aliveTimeExtension, logger);
		this.session = session;
		this.storage = storage;
	}

	/**
	 * Unlike the sibling iterators, nothing is wrapped here. This method declares only
	 * SQLException, so readBranch throws no other checked exception, and an SQLException reaches
	 * the caller unchanged.
	 */
	@Override
	protected Branch getObject(ResultSet resultSet) throws SQLException {
		return storage.readBranch(this.session, resultSet);
	}
}
