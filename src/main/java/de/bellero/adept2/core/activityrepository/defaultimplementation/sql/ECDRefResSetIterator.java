package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Class {@link ECDRefResSetIterator} implements a
 * {@link ResultSetRemoteIterator} that returns {@link ECDReference ECDReferences}.
 * The {@link ResultSetRemoteIterator} takes care of automatically closing the
 * underlying {@link ResultSet}.
 */
public class ECDRefResSetIterator extends ResultSetRemoteIterator<ECDReference> {
	/**
	 * Storage that turns each row into an ECDReference. It is final and set by both constructors.
	 */
	protected final SQLECDStorage storage;

	/**
	 * Constructs an {@link ECDRefResSetIterator} to conveniently access the
	 * objects in the given {@link ManagedResultSet}.
	 * 
	 * @param resultSet
	 *        The {@link ResultSet} to iterate over.
	 * @param aliveTime
	 *        Time in ms until which the iterator and the underlying result set
	 *        are kept alive.
	 * @param storage
	 *        The {@link SQLECDStorage} instance for deserialization.
	 * @throws DataSourceException
	 *         In case of errors in the underlying database.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public ECDRefResSetIterator(ManagedResultSet resultSet, long aliveTime, SQLECDStorage storage) throws DataSourceException {
		// Only a fixed alive time goes to the base class here. No alive time extension and no
		// logger are passed on.
		super(resultSet, aliveTime);
		this.storage = storage;
	}

	/**
	 * Constructs an {@link ECDRefResSetIterator} to conveniently access the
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
	 *        The {@link SQLECDStorage} instance for deserialization.
	 * @param logger
	 *        A {@link Logger} instance to provide simple information on the
	 *        current state.
	 * @throws DataSourceException
	 *         In case of errors in the underlying database.
	 */
	public ECDRefResSetIterator(ManagedResultSet resultSet, long aliveTime, long aliveTimeExtension, SQLECDStorage storage, Logger logger)
			throws DataSourceException {
		// The base class owns the result set, its lifetime and its closing. This class only adds
		// the conversion of rows.
		super(resultSet, aliveTime, aliveTimeExtension, logger);
		this.storage = storage;
	}

	/**
	 * Deserialises via the storage. XML format and I/O errors become a DataSourceException, so
	 * callers see one data source error type. SQLException passes through unwrapped.
	 */
	@Override
	protected ECDReference getObject(ResultSet resultSet) throws SQLException, DataSourceException {
		try {
			return storage.readECDReference(resultSet);
		} catch (XMLFormatException | IOException e) {
			throw new DataSourceException(e);
		}
	}
}
