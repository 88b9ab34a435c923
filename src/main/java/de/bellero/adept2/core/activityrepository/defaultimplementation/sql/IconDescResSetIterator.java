package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Class {@link IconDescResSetIterator} implements a
 * {@link ResultSetRemoteIterator} that returns {@link IconDescriptor
 * IconDescriptors}.
 * <p>
 * The {@link ResultSetRemoteIterator} takes care of automatically closing the
 * underlying {@link ResultSet}.
 */
public class IconDescResSetIterator extends ResultSetRemoteIterator<IconDescriptor> {
	/**
	 * Same storage type as ChngIconDescResSetIterator. Rows are read here with readIconDescriptor
	 * instead.
	 */
	protected final SQLIconStorage storage;

	/**
	 * Constructs a {@link IconDescResSetIterator} to conveniently access the
	 * objects in the given {@link ManagedResultSet}.
	 * 
	 * @param resultSet
	 *        The {@link ResultSet} to iterate over.
	 * @param aliveTime
	 *        Time in ms until which the iterator and the underlying result set
	 *        are kept alive.
	 * @param storage
	 *        The {@link SQLIconStorage} instance for deserialization.
	 * @throws DataSourceException
	 *         In case of errors in the underlying database.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public IconDescResSetIterator(ManagedResultSet resultSet, long aliveTime, SQLIconStorage storage) throws DataSourceException {
		// Only a fixed alive time goes to the base class here. No alive time extension and no
		// logger are passed on.
		super(resultSet, aliveTime);
		this.storage = storage;
	}

	/**
	 * Constructs a {@link IconDescResSetIterator} to conveniently access the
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
	 * @param storage
	 *        The {@link SQLIconStorage} instance for deserialization.
	 * @param logger
	 *        A {@link Logger} instance to provide simple information on the
	 *        current state.
	 * @throws DataSourceException
	 *         In case of errors in the underlying database.
	 */
	public IconDescResSetIterator(ManagedResultSet resultSet, long aliveTime, long aliveTimeExtension, SQLIconStorage storage, Logger logger)
			throws DataSourceException {
		// The base class owns the result set, its lifetime and its closing. This class only adds
		// the conversion of rows.
		super(resultSet, aliveTime, aliveTimeExtension, logger);
		this.storage = storage;
	}

	/**
	 * Deserialises via the storage. XML format and I/O errors are wrapped in a
	 * DataSourceException, so callers handle one data source error type. SQLException passes
	 * through unwrapped.
	 */
	@Override
	protected IconDescriptor getObject(ResultSet resultSet) throws SQLException, DataSourceException {
		try {
			return this.storage.readIconDescriptor(resultSet);
		} catch (XMLFormatException | IOException e) {
			throw new DataSourceException(e);
		}
	}
}
