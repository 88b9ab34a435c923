package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Class {@link ATDRefResSetIterator} implements a
 * {@link ResultSetRemoteIterator} that returns {@link ATDReference ATDReferences}.
 * The {@link ResultSetRemoteIterator} takes care of automatically closing the
 * underlying {@link ResultSet}.
 */
public class ATDRefResSetIterator extends ResultSetRemoteIterator<ATDReference> {
	/**
	 * Storage that turns each row into an ATDReference. It is final and set by both constructors.
	 */
	protected final SQLATDStorage storage;

	/**
	 * Constructs an {@link ATDRefResSetIterator} to conveniently access the
	 * objects in the given {@link ManagedResultSet}.
	 * 
	 * @param resultSet
	 *        The {@link ResultSet} to iterate over.
	 * @param aliveTime
	 *        Time in ms until which the iterator and the underlying result set
	 *        are kept alive.
	 * @param storage
	 *        The {@link SQLATDStorage} instance for deserialization.
	 * @throws DataSourceException
	 *         In case of errors in the underlying database.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public ATDRefResSetIterator(ManagedResultSet resultSet, long aliveTime, SQLATDStorage storage) throws DataSourceException {
		// Only a fixed alive time goes to the base class here. No alive time extension and no
		// logger are passed on.
		super(resultSet, aliveTime);
		this.storage = storage;
	}

	/**
	 * Constructs an {@link ATDRefResSetIterator} to conveniently access the
	 * objects in the given {@link ManagedResultSet}.
	 * 
	 * @param resultSet
	 *        The {@link ResultSet} to iterate over.
	 * @param aliveTime
	 *        Time in ms until which the iterator and the underlying result set
	 *        are kept alive.
	 * @param aliveTimeExtension
	 *        Additional time by which the lifetime of the ResultSet is extended
	 *        if it is at risk of being too short.
	 * @param storage
	 *        The {@link SQLATDStorage} instance for deserialization.
	 * @param logger
	 *        A {@link Logger} instance to provide simple information on the
	 *        current state.
	 * @throws DataSourceException
	 *         In case of errors in the underlying database.
	 */
	public ATDRefResSetIterator(ManagedResultSet resultSet, long aliveTime, long aliveTimeExtension, SQLATDStorage storage, Logger logger)
			throws DataSourceException {
		// The base class owns the result set, its lifetime and its closing. This class only adds
		// the conversion of rows.
		super(resultSet, aliveTime, aliveTimeExtension, logger);
		this.storage = storage;
	}

	/**
	 * Deserialises via the storage. XML format and I/O errors are wrapped in a
	 * DataSourceException, so callers only see the data source error type. SQLException passes
	 * through unwrapped.
	 */
	@Override
	protected ATDReference getObject(ResultSet resultSet) throws SQLException, DataSourceException {
		try {
			return storage.readATDReference(resultSet);
		} catch (XMLFormatException | IOException e) {
			throw new DataSourceException(e);
		}
	}
}
