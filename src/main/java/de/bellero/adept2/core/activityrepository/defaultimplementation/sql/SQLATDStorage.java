/*
 * Reads and writes activity template definitions (ATDs) in an SQL activity repository, covering
 * the latest rows, numbered revisions and per-branch development versions. Single-result lookups
 * open a transaction through the inherited transaction manager and run one prepared query. They
 * turn the first row into an ATDReference or a full StorageActivityTemplateDefinition, and throw
 * UnknownEntityException when no row comes back. List lookups come in pairs: an ...Iterator method
 * opens an iterator transaction and wraps the open result set in an ATDRefResSetIterator, and a
 * plain method drains that iterator with getAll and closes it. Writes store, revert, rebase,
 * release or outdate rows, with atdIdInBranch choosing between update and insert and writeATD
 * filling the columns; caught SQL, XML and I/O failures become InternalServiceException, except
 * I/O errors while closing an iterator, which are only logged.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ATDStorage;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.Revision;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UnknownEntityException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sub-storage for ATDs. The transaction manager, model factory, logger field, iterator alive times
 * and column helpers it uses are not declared here and come through AbstractSQLSubStorage.
 * getStorage() reaches the sibling operation, configuration set and revision storages that supply
 * the existence checks and branch data.
 */
class SQLATDStorage extends AbstractSQLSubStorage implements ATDStorage
{
	SQLATDStorage(SQLActivityRepositoryStorage storage, long initialIteratorAliveTime, long iteratorAliveTimeExtension)
	{
		// The two times are handed to the superclass; the fields initialIteratorAliveTime and
		// iteratorAliveTimeExtension then go to every ATDRefResSetIterator this class creates.
		super(storage, initialIteratorAliveTime, iteratorAliveTimeExtension);
	}

	/**
	 * Looks up one ATD by its public UUID and returns only reference data, built by
	 * readATDReference. No name, branch or revision is bound, so the query alone decides which row
	 * matches the id. The not-found message names released, outdated and branch versions.
	 */
	@Override
	public ATDReference getATDReference(SessionToken session, UUID id)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(id, "id");

		ExtendedConnection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try
		{
			con = getTxManager().startTransaction(session, true);

			pstmt = con.prepareStatement(Queries.ATDQuery.getATDReference);
			// Columns are counted from 0 and incremented before each bind, which gives the 1-based
			// JDBC indices. Every statement in this class uses the same idiom, so a bind can be
			// moved without renumbering the ones after it.
			int col = 0;
			col++;
			// setUUID returns the last index it filled. Its return is ignored here because no
			// parameter follows the id.
			setUUID(pstmt, col, id);
			rs = pstmt.executeQuery();

			// Only the first row is used. With no row, an UnknownEntityException naming the UUID
			// is thrown; it skips finishTransaction but still passes through closeTransaction in
			// the finally block.
			if (!rs.next())
			{
				throw newEntityNotExistingException(id);
			}

			ATDReference result = readATDReference(rs);

			// finishTransaction is reached only once the result has been built from the row. On
			// any exception only closeTransaction in the finally block runs.
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		}
		catch (SQLException | XMLFormatException | IOException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally
		{
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	/**
	 * Drains getLatestATDsOfOperationIterator into one collection. The try-with-resources closes
	 * the iterator after getAll. An IOException from closing is logged at INFO, and the collected
	 * result is still returned. Consistency and data-source errors from reading the iterator
	 * become InternalServiceException.
	 */
	@Override
	public Collection<ATDReference> getLatestATDsOfOperation(SessionToken session, String ecName, String opName, boolean productionOnly)
	{
		try
		{
			Collection<ATDReference> ret = null;

			try (RemoteIterator<List<ATDReference>> it = getLatestATDsOfOperationIterator(session, ecName, opName, productionOnly))
			{
				ret = it.getAll();
			}
			catch (IOException ioe)
			{
				// The local logger comes from the storage, not from the inherited logger field
				// that is handed to the iterators.
				Logger logger = getStorage().getLogger();

				if (logger.isLoggable(Level.INFO))
				{
					String msg = "There have been problems closing the latest ATDs of operation iterator. It may occupy resources.";
					logger.log(Level.INFO, msg, ioe);
				}
			}

			return ret;
		}
		catch (DataConsistencyException dce)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dce);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
	}

	/**
	 * Returns an iterator over the rows of getLatestATDsOfOperation, or of its _prodOnly variant
	 * when productionOnly is true. The flag changes only which query text is prepared; both
	 * variants bind the component name and then the operation name.
	 */
	@Override
	public RemoteIterator<List<ATDReference>> getLatestATDsOfOperationIterator(SessionToken session, String ecName, String opName, boolean productionOnly)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(opName, "opName");

		// The operation is checked before any connection is taken, so a failing check never starts
		// an iterator transaction.
		getStorage().getOpStorage().ensureOperationExists(session, ecName, opName);

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;

		// successful turns true only after the iterator has taken over the result set. Until then
		// the inner finally passes the connection to finishIteratorTransaction, so a failed
		// prepare, bind, query or iterator construction ends the iterator transaction that was
		// just started.
		boolean successful = false;

		try
		{
			con = getTxManager().startIteratorTransaction(session);

			try
			{
				String query;

				if (productionOnly)
					query = Queries.ATDQuery.getLatestATDsOfOperation_prodOnly;
				else
					query = Queries.ATDQuery.getLatestATDsOfOperation;

				pstmt = con.prepareStatement(query);
				int col = 0;
				col++;
				pstmt.setString(col, ecName);
				col++;
				pstmt.setString(col, opName);
				rs = pstmt.executeQuery();

				// The result set is handed over while still open, together with this storage, the
				// two alive times and the inherited logger field.
				RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs, initialIteratorAliveTime,
						iteratorAliveTimeExtension, this, logger);
				successful = true;
				return ret;
			}
			finally
			{
				if (!successful)
					con = getTxManager().finishIteratorTransaction(con);
			}
		}
		catch (SQLException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
		finally
		{
			// Runs on every exit, the successful return included, with the same managed result set
			// and statement that were handed to the iterator. Whether they stay usable for the
			// returned iterator is left to the transaction manager.
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	/**
	 * Same drain-and-close pattern as getLatestATDsOfOperation, over getLatestATDsOfCSIterator.
	 */
	@Override
	public Collection<ATDReference> getLatestATDsOfCS(SessionToken session, String csName, boolean productionOnly)
	{
		try
		{
			Collection<ATDReference> ret = null;

			try (RemoteIterator<List<ATDReference>> it = getLatestATDsOfCSIterator(session, csName, productionOnly))
			{
				ret = it.getAll();
			}
			catch (IOException ioe)
			{
				Logger logger = getStorage().getLogger();

				if (logger.isLoggable(Level.INFO))
				{
					String msg = "There have been problems closing the latest ATDs of CS iterator. It may occupy resources.";
					logger.log(Level.INFO, msg, ioe);
				}
			}

			return ret;
		}
		catch (DataConsistencyException dce)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dce);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
	}

	@Override
	public RemoteIterator<List<ATDReference>> getLatestATDsOfCSIterator(SessionToken session, String csName, boolean productionOnly)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(csName, "csName");

		getStorage().getCSStorage().ensureCSExists(session, csName);

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;

		boolean successful = false;

		try
		{
			con = getTxManager().startIteratorTransaction(session);

			try
			{
				String query;

				if (productionOnly)
					query = Queries.ATDQuery.getLatestATDsOfCS_prodOnly;
				else
					query = Queries.ATDQuery.getLatestATDsOfCS;

				pstmt = con.prepareStatement(query);
				int col = 0;
				col++;
				pstmt.setString(col, csName);
				rs = pstmt.executeQuery();

				RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs, initialIteratorAliveTime,
						iteratorAliveTimeExtension, this, logger);
				successful = true;
				return ret;
			}
			finally
			{
				if (!successful)
					con = getTxManager().finishIteratorTransaction(con);
			}
		}
		catch (SQLException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
		finally
		{
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	/**
	 * Resolves the latest reference by component, operation and template name. No branch is bound,
	 * and the not-found message speaks of released or outdated versions only.
	 */
	@Override
	public ATDReference getLatestATDReference(SessionToken session, String ecName, String opName, String atdName)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(opName, "opName");
		ArgChecks.notNull(atdName, "atdName");

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, true);

			pstmt = con.prepareStatement(Queries.ATDQuery.getLatestATDReference);
			int col = 0;
			// The query refers to the (ecName, opName, atdName) triple twice, so it is bound twice
			// in the same order. For example, E, O, A fills indices 1 to 3 and again 4 to 6.
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setString(col, opName);
			col++;
			pstmt.setString(col, atdName);
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setString(col, opName);
			col++;
			pstmt.setString(col, atdName);
			rs = pstmt.executeQuery();

			if (!rs.next())
			{
				throw newEntityNotExistingException(ecName, opName, atdName);
			}

			ATDReference result = readATDReference(rs);

			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		}
		catch (SQLException | XMLFormatException | IOException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally
		{
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	/**
	 * Same lookup and bindings as getLatestATDReference, but it prepares getLatestATD and reads
	 * the row with readATD. readATD also loads parameters and parameter templates and can raise
	 * DataConsistencyException, which is wrapped like the SQL errors.
	 */
	@Override
	public StorageActivityTemplateDefinition getLatestATD(SessionToken session, String ecName, String opName, String atdName)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(opName, "opName");
		ArgChecks.notNull(atdName, "atdName");

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, true);

			pstmt = con.prepareStatement(Queries.ATDQuery.getLatestATD);
			int col = 0;
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setString(col, opName);
			col++;
			pstmt.setString(col, atdName);
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setString(col, opName);
			col++;
			pstmt.setString(col, atdName);
			rs = pstmt.executeQuery();

			if (!rs.next())
			{
				throw newEntityNotExistingException(ecName, opName, atdName);
			}

			StorageActivityTemplateDefinition result = readATD(session, rs);

			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		}
		catch (SQLException | XMLFormatException | IOException | DataConsistencyException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally
		{
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	/**
	 * Same drain-and-close pattern over getATDRevisionHistoryIterator, but the result is kept as a
	 * List.
	 */
	@Override
	public List<ATDReference> getATDRevisionHistory(SessionToken session, String ecName, String opName, String atdName)
	{
		try
		{
			List<ATDReference> ret = null;

			try (RemoteIterator<List<ATDReference>> it = getATDRevisionHistoryIterator(session, ecName, opName, atdName))
			{
				ret = it.getAll();
			}
			catch (IOException ioe)
			{
				Logger logger = getStorage().getLogger();

				if (logger.isLoggable(Level.INFO))
				{
					String msg = "There have been problems closing the ATD revision history iterator. It may occupy resources.";
					logger.log(Level.INFO, msg, ioe);
				}
			}

			return ret;
		}
		catch (DataConsistencyException dce)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dce);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
	}

	/**
	 * Unlike the other iterator methods, this one calls no ensure method; the history query itself
	 * proves that the ATD exists.
	 */
	@Override
	public RemoteIterator<List<ATDReference>> getATDRevisionHistoryIterator(SessionToken session, String ecName, String opName, String atdName)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(opName, "opName");
		ArgChecks.notNull(atdName, "atdName");

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;

		boolean successful = false;

		try
		{
			con = getTxManager().startIteratorTransaction(session);

			try
			{
				pstmt = con.prepareStatement(Queries.ATDQuery.getATDRevisionHistory);
				int col = 0;
				col++;
				pstmt.setString(col, ecName);
				col++;
				pstmt.setString(col, opName);
				col++;
				pstmt.setString(col, atdName);
				rs = pstmt.executeQuery();

				// The first row is consumed only to prove the ATD exists, so an unknown ATD throws
				// UnknownEntityException instead of yielding an empty iterator. When that
				// exception is thrown, successful is still false and the inner finally ends the
				// iterator transaction.
				if (!rs.next())
				{
					throw newEntityNotExistingException(ecName, opName, atdName);
				}

				// next() has already moved past the first history row. The result set is therefore
				// closed and the same prepared statement is run again with its bound parameters,
				// so the iterator starts at the first row.
				rs = getTxManager().close(rs);
				rs = pstmt.executeQuery();

				RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs,
						initialIteratorAliveTime, iteratorAliveTimeExtension, this, logger);
				successful = true;
				return ret;
			}
			finally
			{
				if (!successful)
					con = getTxManager().finishIteratorTransaction(con);
			}
		}
		catch (SQLException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
		finally
		{
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	/**
	 * Same drain-and-close pattern over getATDsOfOperationRevisionIterator.
	 */
	@Override
	public Collection<ATDReference> getATDsOfOperationRevision(SessionToken session, String ecName, String opName, long revisionNo)
	{
		try
		{
			Collection<ATDReference> ret = null;

			try (RemoteIterator<List<ATDReference>> it = getATDsOfOperationRevisionIterator(session, ecName, opName, revisionNo))
			{
				ret = it.getAll();
			}
			catch (IOException ioe)
			{
				Logger logger = getStorage().getLogger();

				if (logger.isLoggable(Level.INFO))
				{
					String msg = "There have been problems closing the ATDs of operation revision iterator. It may occupy resources.";
					logger.log(Level.INFO, msg, ioe);
				}
			}

			return ret;
		}
		catch (DataConsistencyException dce)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dce);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
	}

	@Override
	public RemoteIterator<List<ATDReference>> getATDsOfOperationRevisionIterator(SessionToken session, String ecName, String opName, long revisionNo)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(opName, "opName");
		ArgChecks.notNegative(revisionNo, "revisionNo");

		// ensureRevisionExists runs before the transaction opens. The query then takes the
		// revision number first and the component and operation names after it.
		ensureRevisionExists(session, revisionNo);

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;

		boolean successful = false;

		try
		{
			con = getTxManager().startIteratorTransaction(session);

			try
			{
				pstmt = con.prepareStatement(Queries.ATDQuery.getATDsOfOperationRevision);
				int col = 0;
				col++;
				// With revision 5 and operation (E, O), the parameters are 5, E, O.
				pstmt.setLong(col, revisionNo);
				col++;
				pstmt.setString(col, ecName);
				col++;
				pstmt.setString(col, opName);
				rs = pstmt.executeQuery();

				RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs, initialIteratorAliveTime,
						iteratorAliveTimeExtension, this, logger);
				successful = true;
				return ret;
			}
			finally
			{
				if (!successful)
					con = getTxManager().finishIteratorTransaction(con);
			}
		}
		catch (SQLException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
		finally
		{
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	/**
	 * Same drain-and-close pattern over getATDsOfCSRevisionIterator.
	 */
	@Override
	public Collection<ATDReference> getATDsOfCSRevision(SessionToken session, String csName, long revisionNo)
	{
		try
		{
			Collection<ATDReference> ret = null;

			try (RemoteIterator<List<ATDReference>> it = getATDsOfCSRevisionIterator(session, csName, revisionNo))
			{
				ret = it.getAll();
			}
			catch (IOException ioe)
			{
				Logger logger = getStorage().getLogger();

				if (logger.isLoggable(Level.INFO))
				{
					String msg = "There have been problems closing the ATDs of CS revision iterator. It may occupy resources.";
					logger.log(Level.INFO, msg, ioe);
				}
			}

			return ret;
		}
		catch (DataConsistencyException dce)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dce);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
	}

	@Override
	public RemoteIterator<List<ATDReference>> getATDsOfCSRevisionIterator(SessionToken session, String csName, long revisionNo)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(csName, "csName");
		ArgChecks.notNegative(revisionNo, "revisionNo");

		// The revision is checked before the transaction. The configuration set itself is not
		// checked, so an unknown set name gives whatever the query yields for it.
		ensureRevisionExists(session, revisionNo);

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;

		boolean successful = false;

		try
		{
			con = getTxManager().startIteratorTransaction(session);

			try
			{
				pstmt = con.prepareStatement(Queries.ATDQuery.getATDsOfCSRevision);
				int col = 0;
				col++;
				pstmt.setLong(col, revisionNo);
				col++;
				pstmt.setString(col, csName);
				rs = pstmt.executeQuery();

				RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs, initialIteratorAliveTime,
						iteratorAliveTimeExtension, this, logger);
				successful = true;
				return ret;
			}
			finally
			{
				if (!successful)
					con = getTxManager().finishIteratorTransaction(con);
			}
		}
		catch (SQLException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
		finally
		{
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	/**
	 * Loads a full ATD as it stood in a given revision. The revision is checked first, and the
	 * not-found message names the revision number.
	 */
	@Override
	public StorageActivityTemplateDefinition getATDRevision(SessionToken session, String ecName, String opName, String atdName, long revisionNo)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(opName, "opName");
		ArgChecks.notNull(atdName, "atdName");
		ArgChecks.notNegative(revisionNo, "revisionNo");

		ensureRevisionExists(session, revisionNo);

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, true);

			pstmt = con.prepareStatement(Queries.ATDQuery.getATDRevision);
			int col = 0;
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setString(col, opName);
			col++;
			pstmt.setString(col, atdName);
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setString(col, opName);
			col++;
			pstmt.setString(col, atdName);
			// After the triple has been bound twice, the revision is bound twice as well. For
			// ("E", "O", "A", 5) the eight parameters are E, O, A, E, O, A, 5, 5.
			col++;
			pstmt.setLong(col, revisionNo);
			col++;
			pstmt.setLong(col, revisionNo);
			rs = pstmt.executeQuery();

			if (!rs.next())
			{
				throw newEntityNotExistingException(ecName, opName, atdName, revisionNo);
			}

			StorageActivityTemplateDefinition result = readATD(session, rs);

			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		}
		catch (SQLException | XMLFormatException | IOException | DataConsistencyException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally
		{
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	/**
	 * Same drain-and-close pattern over getDevelopmentATDsOfOperationIterator.
	 */
	@Override
	public Collection<ATDReference> getDevelopmentATDsOfOperation(SessionToken session, String ecName, String opName, long branchNo, boolean changedOnly)
	{
		try
		{
			Collection<ATDReference> ret = null;

			try (RemoteIterator<List<ATDReference>> it = getDevelopmentATDsOfOperationIterator(session, ecName, opName, branchNo, changedOnly))
			{
				ret = it.getAll();
			}
			catch (IOException ioe)
			{
				Logger logger = getStorage().getLogger();

				if (logger.isLoggable(Level.INFO))
				{
					String msg = "There have been problems closing the development ATDs of operation iterator. It may occupy resources.";
					logger.log(Level.INFO, msg, ioe);
				}
			}

			return ret;
		}
		catch (DataConsistencyException dce)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dce);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
	}

	/**
	 * Returns an iterator for all development activity templates in the selected branch that are descendants of
	 * the operation of given name.
	 *
	 * @param session  the session token
	 * @param ecName   the name of the Executable Component Description
	 * @param opName   the name of the Operation
	 * @param branchNo the number of the branch
	 * @param changedOnly true if only the activity templates stored in the branch shall be found,
	 *                    false if those of the base revision of the branch shall be found as well
	 */
	@Override
	public RemoteIterator<List<ATDReference>> getDevelopmentATDsOfOperationIterator(SessionToken session, String ecName, String opName, long branchNo, boolean changedOnly)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(opName, "opName");
		ArgChecks.notNegative(branchNo, "branchNo");

		// The branch data is loaded first because the full query needs the branch's base revision.
		// It is fetched even when changedOnly leaves that value unused.
		Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

		// The operation is checked in the branch (this overload takes branchNo), so an operation
		// that exists only as a development version in this branch passes.
		getStorage().getOpStorage().ensureOperationExists(session, ecName, opName, branchNo);

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;

		boolean successful = false;

		try
		{
			con = getTxManager().startIteratorTransaction(session);

			try
			{
				// The changedOnly query needs three parameters: the branch number first, then the
				// component and operation names.
				if (changedOnly)
				{
					pstmt = con.prepareStatement(Queries.ATDQuery.getDevelopmentATDsOfOperation_changedOnly);
					int col = 0;
					col++;
					pstmt.setLong(col, branchNo);
					col++;
					pstmt.setString(col, ecName);
					col++;
					pstmt.setString(col, opName);
				}
				else
				{
					// getEXCEPTKeyword supplies the connection's word for the SQL EXCEPT set
					// difference, so this query text is built per connection instead of being a
					// constant.
					String query = Queries.ATDQuery.getDevelopmentATDsOfOperation(con.getEXCEPTKeyword());

					pstmt = con.prepareStatement(query);
					// Nine parameters in a fixed order. For branch 7 based on revision 42 and
					// operation (E, O), they are E, O, 7, E, O, 42, 7, E, O.
					int col = 0;
					col++;
					pstmt.setString(col, ecName);
					col++;
					pstmt.setString(col, opName);
					col++;
					pstmt.setLong(col, branchNo);
					col++;
					pstmt.setString(col, ecName);
					col++;
					pstmt.setString(col, opName);
					col++;
					pstmt.setLong(col, branch.getBaseRevision().getRevision());
					col++;
					pstmt.setLong(col, branchNo);
					col++;
					pstmt.setString(col, ecName);
					col++;
					pstmt.setString(col, opName);
				}

				rs = pstmt.executeQuery();

				RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs, initialIteratorAliveTime,
						iteratorAliveTimeExtension, this, logger);
				successful = true;
				return ret;
			}
			finally
			{
				if (!successful)
					con = getTxManager().finishIteratorTransaction(con);
			}
		}
		catch (SQLException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
		finally
		{
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	/**
	 * Same drain-and-close pattern over getDevelopmentATDsOfCSIterator.
	 */
	@Override
	public Collection<ATDReference> getDevelopmentATDsOfCS(SessionToken session, String csName, long branchNo, boolean changedOnly)
	{
		try
		{
			Collection<ATDReference> ret = null;

			try (RemoteIterator<List<ATDReference>> it = getDevelopmentATDsOfCSIterator(session, csName, branchNo, changedOnly))
			{
				ret = it.getAll();
			}
			catch (IOException ioe)
			{
				Logger logger = getStorage().getLogger();

				if (logger.isLoggable(Level.INFO))
				{
					String msg = "There have been problems closing the development ATDs of CS iterator. It may occupy resources.";
					logger.log(Level.INFO, msg, ioe);
				}
			}

			return ret;
		}
		catch (DataConsistencyException dce)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dce);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
	}

	/**
	 * Returns an iterator for all development activity templates in the selected branch that are descendants of
	 * the configuration set of given name.
	 *
	 * @param session  the session token
	 * @param csName   the name of the Configuration Set
	 * @param branchNo the number of the branch
	 * @param changedOnly true if only the activity templates stored in the branch shall be found,
	 *                    false if those of the base revision of the branch shall be found as well
	 */
	@Override
	public RemoteIterator<List<ATDReference>> getDevelopmentATDsOfCSIterator(SessionToken session, String csName, long branchNo, boolean changedOnly)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(csName, "csName");
		ArgChecks.notNegative(branchNo, "branchNo");

		// Base revision data is needed only by the full query; the set is then checked inside the
		// branch with the branchNo overload of ensureCSExists.
		Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

		getStorage().getCSStorage().ensureCSExists(session, csName, branchNo);

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;

		boolean successful = false;

		try
		{
			con = getTxManager().startIteratorTransaction(session);

			try
			{
				if (changedOnly)
				{
					pstmt = con.prepareStatement(Queries.ATDQuery.getDevelopmentATDsOfCS_changedOnly);
					int col = 0;
					col++;
					pstmt.setLong(col, branchNo);
					col++;
					pstmt.setString(col, csName);
				}
				else
				{
					String query = Queries.ATDQuery.getDevelopmentATDsOfCS(con.getEXCEPTKeyword());

					pstmt = con.prepareStatement(query);
					// Six parameters. For set C in branch 3 based on revision 10, they are C, 3,
					// C, 10, 3, C.
					int col = 0;
					col++;
					pstmt.setString(col, csName);
					col++;
					pstmt.setLong(col, branchNo);
					col++;
					pstmt.setString(col, csName);
					col++;
					pstmt.setLong(col, branch.getBaseRevision().getRevision());
					col++;
					pstmt.setLong(col, branchNo);
					col++;
					pstmt.setString(col, csName);
				}

				rs = pstmt.executeQuery();

				RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs, initialIteratorAliveTime,
						iteratorAliveTimeExtension, this, logger);
				successful = true;
				return ret;
			}
			finally
			{
				if (!successful)
					con = getTxManager().finishIteratorTransaction(con);
			}
		}
		catch (SQLException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
		finally
		{
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	/**
	 * Same drain-and-close pattern over getChangedDevelopmentATDsIterator.
	 */
	@Override
	public Collection<ATDReference> getChangedDevelopmentATDs(SessionToken session, long branchNo)
	{
		try
		{
			Collection<ATDReference> ret = null;

			try (RemoteIterator<List<ATDReference>> it = getChangedDevelopmentATDsIterator(session, branchNo))
			{
				ret = it.getAll();
			}
			catch (IOException ioe)
			{
				Logger logger = getStorage().getLogger();

				if (logger.isLoggable(Level.INFO))
				{
					String msg = "There have been problems closing the changed development ATDs iterator. It may occupy resources.";
					logger.log(Level.INFO, msg, ioe);
				}
			}

			return ret;
		}
		catch (DataConsistencyException dce)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dce);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
	}

	@Override
	public RemoteIterator<List<ATDReference>> getChangedDevelopmentATDsIterator(SessionToken session, long branchNo)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branchNo, "branchNo");

		// ensureBranchExists is the only check. No base revision is needed, so the branch number
		// is the single query parameter.
		ensureBranchExists(session, branchNo);

		ManagedExtendedConnection con = null;
		ManagedPreparedStatement pstmt = null;
		ManagedResultSet rs = null;

		boolean successful = false;

		try
		{
			con = getTxManager().startIteratorTransaction(session);

			try
			{
				pstmt = con.prepareStatement(Queries.ATDQuery.getChangedDevelopmentATDs);
				int col = 0;
				col++;
				pstmt.setLong(col, branchNo);
				rs = pstmt.executeQuery();

				RemoteIterator<List<ATDReference>> ret = new ATDRefResSetIterator(rs, initialIteratorAliveTime,
						iteratorAliveTimeExtension, this, logger);
				successful = true;
				return ret;
			}
			finally
			{
				if (!successful)
					con = getTxManager().finishIteratorTransaction(con);
			}
		}
		catch (SQLException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		catch (DataSourceException dse)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, dse);
		}
		finally
		{
			getTxManager().closeIteratorTransaction(rs, pstmt, session);
		}
	}

	/**
	 * Loads a full development ATD from a branch. The query is built with the connection's EXCEPT
	 * keyword and uses the branch's base revision. A miss throws the branch-specific message
	 * carrying the branch number.
	 */
	@Override
	public StorageActivityTemplateDefinition getDevelopmentATD(SessionToken session, String ecName, String opName, String atdName, long branchNo)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(opName, "opName");
		ArgChecks.notNull(atdName, "atdName");
		ArgChecks.notNegative(branchNo, "branchNo");

		Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, true);

			pstmt = con.prepareStatement(Queries.ATDQuery.getDevelopmentATD(con.getEXCEPTKeyword()));
			int col = 0;
			// Twelve parameters. For E/O/A in branch 7 based on revision 42, they are E, O, A, E,
			// O, A, 7, 42, E, O, A, 7.
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setString(col, opName);
			col++;
			pstmt.setString(col, atdName);
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setString(col, opName);
			col++;
			pstmt.setString(col, atdName);
			col++;
			pstmt.setLong(col, branchNo);
			col++;
			pstmt.setLong(col, branch.getBaseRevision().getRevision());
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setString(col, opName);
			col++;
			pstmt.setString(col, atdName);
			col++;
			pstmt.setLong(col, branchNo);
			rs = pstmt.executeQuery();

			if (!rs.next())
			{
				throw newEntityNotExistingExceptionDev(ecName, opName, atdName, branchNo);
			}

			StorageActivityTemplateDefinition result = readATD(session, rs);

			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		}
		catch (SQLException | XMLFormatException | IOException | DataConsistencyException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally
		{
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	/**
	 * Upserts the development version of an ATD in a branch. The row always gets state
	 * IN_DEVELOPMENT and the branch's base revision as its revision. Read and write parameters and
	 * parameter templates are then written under the same internal key, and all of it is finished
	 * by one finishTransaction.
	 */
	@Override
	public void storeDevelopmentATD(SessionToken session, StorageActivityTemplateDefinition atd, long branchNo)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(atd, "atd");
		// The ATD's name is validated by checkName before any storage lookup.
		checkName(atd.getName());
		ArgChecks.notNegative(branchNo, "branchNo");

		String ecName = atd.getExecutableComponentName();
		String opName = atd.getOperationName();
		String csName = atd.getConfigurationSetName();

		Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

		getStorage().getOpStorage().ensureOperationExists(session, ecName, opName, branchNo);
		// A configuration set is optional and is checked in the branch only when the ATD names
		// one. A null name still reaches writeATD, which binds it as is.
		if (csName != null)
		{
			getStorage().getCSStorage().ensureCSExists(session, csName, branchNo);
		}

		ExtendedPreparedStatement pstmt = null;

		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, false);

			// See if development version already exists
			long _id = atdIdInBranch(con, ecName, opName, atd.getName(), branchNo);
			// atdIdInBranch yields -1 when the branch holds no row for this name, so any
			// non-negative key means an existing development row to update.
			if (_id >= 0)
			{
				// only update
				pstmt = con.prepareStatement(Queries.ATDQuery.storeDevelopmentATD_update);
				int col = 0;
				col++;
				// writeATD fills the SET columns from index 1 and returns the last index it used,
				// and the key for the WHERE clause goes right after it. With one slot per UUID
				// that last index is 28, so the key lands at 29.
				col = writeATD(pstmt, col, atd, _id, branch.getBaseRevision(), branch, State.IN_DEVELOPMENT);
				col++;
				pstmt.setLong(col, _id);
			}
			else
			{
				// get new ID
				_id = con.nextID("AR_AtdID");

				// insert new development version
				pstmt = con.prepareStatement(Queries.ATDQuery.storeDevelopmentATD_insert);
				int col = 0;
				col++;
				// The insert needs nothing after the ATD columns, so writeATD's returned index is
				// not kept. The key just drawn from con.nextID is written as the first column.
				writeATD(pstmt, col, atd, _id, branch.getBaseRevision(), branch, State.IN_DEVELOPMENT);
			}

			pstmt.executeUpdate();

			// Parameters and templates are written under the internal _id, which holds the
			// existing key on update and the new key on insert. READ and WRITE parameters are
			// passed separately.
			updateParameters(session, "atdID", _id, atd.getParameters(ActivityConstants.AccessType.READ), atd.getParameters(ActivityConstants.AccessType.WRITE));

			updateParameterTemplates(session, atd.getParameterTemplates(), Columns.ParameterTemplateColumn._ATD_REF_KEYS, _id);

			// The transaction is finished only after all three writes. An exception in any of them
			// skips finishTransaction and leaves only closeTransaction to run.
			getTxManager().finishTransaction(pstmt, session);
		}
		catch (SQLException | IOException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally
		{
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	/**
	 * Removes the development version of an ATD from a branch together with its parameters and
	 * parameter templates. No existence check of the branch or operation is made.
	 */
	@Override
	public void revertDevelopmentATD(SessionToken session, String ecName, String opName, String atdName, long branchNo)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(opName, "opName");
		ArgChecks.notNull(atdName, "atdName");
		ArgChecks.notNegative(branchNo, "branchNo");

		PreparedStatement pstmt = null;

		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, false);

			// See if development version exists
			long _id = atdIdInBranch(con, ecName, opName, atdName, branchNo);
			// When the branch has no row, nothing is executed, finishTransaction is not called,
			// and only closeTransaction in the finally block runs.
			if (_id >= 0)
			{
				pstmt = con.prepareStatement(Queries.ATDQuery.revertDevelopmentATD);
				int col = 0;
				col++;
				pstmt.setLong(col, branchNo);
				col++;
				pstmt.setString(col, ecName);
				col++;
				pstmt.setString(col, opName);
				col++;
				pstmt.setString(col, atdName);
				pstmt.executeUpdate();

				// The statement is closed before the helper calls, and the result of close is
				// stored back into pstmt before the finally block receives it.
				pstmt = getTxManager().close(pstmt);

				// The key was read by atdIdInBranch before the row was deleted. Looking it up now
				// would give -1, so it must be fetched first, as above.
				deleteParameters(session, "atdID", _id);
				deleteParameterTemplates(session, new String[]{"atdID"}, _id);
				getTxManager().finishTransaction(session);
			}
			// else ... there is nothing to revert
		}
		catch (SQLException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally
		{
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	/**
	 * Runs updateDevelopmentATDs for one branch, binding the new base revision first and the
	 * branch second. Neither number is checked against stored branches or revisions, and the
	 * affected row count is not read, so a branch without development ATDs passes silently.
	 */
	@Override
	public void updateDevelopmentATDs(SessionToken session, long branchNo, long newBaseRevisionNo)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branchNo, "branchNo");
		ArgChecks.notNegative(newBaseRevisionNo, "newBaseRevisionNo");

		PreparedStatement pstmt = null;

		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, false);

			pstmt = con.prepareStatement(Queries.ATDQuery.updateDevelopmentATDs);
			int col = 0;
			col++;
			pstmt.setLong(col, newBaseRevisionNo);
			col++;
			pstmt.setLong(col, branchNo);

			pstmt.executeUpdate();

			getTxManager().finishTransaction(pstmt, session);
		}
		catch (SQLException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally
		{
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	/**
	 * Runs releaseDevelopmentATDs with the new revision number first and the branch second. As
	 * with updateDevelopmentATDs, there is no existence check, and zero affected rows is not
	 * reported.
	 */
	@Override
	public void releaseDevelopmentATDs(SessionToken session, long branchNo, long newRevisionNo)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branchNo, "branchNo");
		ArgChecks.notNegative(newRevisionNo, "newRevisionNo");

		PreparedStatement pstmt = null;

		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, false);

			pstmt = con.prepareStatement(Queries.ATDQuery.releaseDevelopmentATDs);
			int col = 0;
			col++;
			pstmt.setLong(col, newRevisionNo);
			col++;
			pstmt.setLong(col, branchNo);

			pstmt.executeUpdate();

			getTxManager().finishTransaction(pstmt, session);
		}
		catch (SQLException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally
		{
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	/**
	 * Runs outdateATD for the component, operation and template triple. No existence check is made
	 * and the update count is ignored, so an unknown ATD raises no error here.
	 */
	@Override
	public void outdateATD(SessionToken session, String ecName, String opName, String atdName)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(opName, "opName");
		ArgChecks.notNull(atdName, "atdName");

		PreparedStatement pstmt = null;

		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, false);

			pstmt = con.prepareStatement(Queries.ATDQuery.outdateATD);
			int col = 0;
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setString(col, opName);
			col++;
			pstmt.setString(col, atdName);

			pstmt.executeUpdate();

			getTxManager().finishTransaction(pstmt, session);
		}
		catch (SQLException ex)
		{
			String msg = "An error occurred while accessing the database in the activity repository!";
			throw new InternalServiceException(msg, ex);
		}
		finally
		{
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	void ensureATDExists(SessionToken session, String ecName, String opName, String atdName)
	{
		// Relies on the lookup throwing UnknownEntityException when no row matches; the returned
		// reference is discarded.
		getLatestATDReference(session, ecName, opName, atdName);
	}

	void ensureATDExists(SessionToken session, String ecName, String opName, String atdName, long branchNo)
	{
		// The branch variant loads the full development ATD through getDevelopmentATD, parameters
		// and templates included, only to detect absence.
		getDevelopmentATD(session, ecName, opName, atdName, branchNo);
	}

	// helper methods

	private UnknownEntityException newEntityNotExistingException(UUID id)
	{
		// Message for a UUID miss in getATDReference.
		String msg = "The Activity Template with ID '%s' does not exist (as released, outdated or in any branch)!";
		msg = String.format(msg, id);
		return new UnknownEntityException(msg);
	}

	private UnknownEntityException newEntityNotExistingException(String ecName, String opName, String atdName)
	{
		String msg = "The Activity Template '%s' of Operation '%s' of Executable Component Description '%s' does not exist (as released or outdated)!";
		// Used by the latest lookups and the revision history. The arguments are passed as name,
		// operation, component to match the order of the placeholders in the sentence.
		msg = String.format(msg, atdName, opName, ecName);
		return new UnknownEntityException(msg);
	}

	private UnknownEntityException newEntityNotExistingExceptionDev(String ecName, String opName, String atdName, long branchNo)
	{
		// Branch variant, used only by getDevelopmentATD. Its signature (String, String, String,
		// long) is the same as the revision overload below, so it needs its own method name.
		String msg = "The Activity Template '%s' of Operation '%s' of Executable Component Description '%s' does not exist (as released, outdated or in branch #%d)!";
		msg = String.format(msg, atdName, opName, ecName, branchNo);
		return new UnknownEntityException(msg);
	}

	private UnknownEntityException newEntityNotExistingException(String ecName, String opName, String atdName, long revisionNo)
	{
		// Used by getATDRevision; %d receives the revision number.
		String msg = "The Activity Template '%s' of Operation '%s' of Executable Component Description '%s' does not exist in revision #%d!";
		msg = String.format(msg, atdName, opName, ecName, revisionNo);
		return new UnknownEntityException(msg);
	}

	private long atdIdInBranch(Connection con, String ecName, String opName, String atdName, long branchNo)
			throws SQLException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try
		{
			// Runs on the caller's connection inside the caller's transaction; no transaction is
			// started here.
			pstmt = con.prepareStatement(Queries.ATDQuery.atdIdInBranch);
			int col = 0;
			col++;
			pstmt.setString(col, ecName);
			col++;
			pstmt.setString(col, opName);
			col++;
			pstmt.setString(col, atdName);
			col++;
			pstmt.setLong(col, branchNo);
			rs = pstmt.executeQuery();

			long result;
			// Only the first column of the first row is read. -1 marks the absence of a row, and
			// callers test for it with >= 0.
			if (rs.next())
			{
				result = rs.getLong(1);
			}
			else
			{
				result = -1;
			}

			// Closed explicitly on the success path. closeQuietly in the finally block covers the
			// exception path, and the close results are stored back before it runs.
			rs = getTxManager().close(rs);
			pstmt = getTxManager().close(pstmt);
			return result;
		}
		finally
		{
			getTxManager().closeQuietly(rs, pstmt);
		}
	}

	/**
	 * Maps the current row to an ATDReference without loading parameters or templates. The row
	 * must already be positioned, and the column labels it reads have to be present in every query
	 * whose rows pass through it.
	 */
	ATDReference readATDReference(ResultSet rs) throws SQLException, XMLFormatException, IOException
	{
		String ecName = rs.getString("ecName");
		String opName = rs.getString("opName");
		String csName = rs.getString("configurationSetName");

		UUID id = getUUID(rs, "id");
		String name = rs.getString("name");
		String description = getStringNN(rs, "description");
		String devDescription = getStringNN(rs, "devDescription");

		long revisionNo = rs.getLong("revision");
		long branchNo = rs.getLong("branch");
		// wasNull reports on the most recent getter, so this check must directly follow
		// getLong("branch"). JDBC returns 0 for NULL, which would look like branch 0; a NULL
		// branch becomes -1L instead.
		if (rs.wasNull())
		{
			branchNo = -1L;
		}
		State state = getState(rs);

		UUID iconID = getUUID(rs, "iconID");

		PluginDataContainer pluginData = getPluginData(rs);

		Map<String, String> userAttributes = getUserAttributes(rs);

		return getModelFactory().createATDReference(id, ecName, opName, csName, name, description, devDescription, revisionNo, branchNo, state, iconID, pluginData, userAttributes);
	}

	/**
	 * Builds the full definition from the current row, including parameters and parameter
	 * templates loaded through further queries. Any of those can raise DataConsistencyException.
	 */
	private StorageActivityTemplateDefinition readATD(SessionToken session, ResultSet rs) throws SQLException,
			XMLFormatException, IOException, DataConsistencyException
	{
		String ecName = rs.getString("ecName");
		String opName = rs.getString("opName");
		String csName = rs.getString("configurationSetName");

		UUID id = getUUID(rs, "id");
		String name = rs.getString("name");
		String description = getString(rs, "description");
		String developerDescription = getString(rs, "devDescription");

		long revisionNo = rs.getLong("revision");
		State state = getState(rs);

		String implementationClass = getString(rs, "implementationClass");
		List<String> classPath = getClassPath(rs, "classPath");
		ClassLoaderUsage classLoaderUsage = getClassLoaderUsage(rs, "classLoaderUsage");
		byte[] systemComponentSignature = getSystemComponentSignature(rs, "sysCompSignature");

		String guiContextID = getString(rs, "guiContextID");

		ExecutionControlProperties ecp = getECP(rs, "executionControlProperties");

		Boolean supportsViewOnly = getBoolean(rs, "supportsViewOnly");
		Boolean supportsTestExecution = getBoolean(rs, "supportsTestExecution");

		UUID iconID = getUUID(rs, "iconID");

		String licenceInformation = getString(rs, "licence");

		StorageConfigurationDescription confDesc = getConfigurationDescription(rs, "configurationDescription");
		StorageActivityConfiguration conf = getActivityConfiguration(rs, "configuration");
		StorageActivityConfiguration testConf = getActivityConfiguration(rs, "testConfiguration");

		ParameterChangePolicy pcp = getParameterChangePolicy(rs, "parameterChangePolicy");

		// ID_ is the internal numeric key, distinct from the public UUID read from id;
		// storeDevelopmentATD writes parameters and templates under this same key.
		long _id = rs.getLong("ID_");
		// These helpers run their own queries through the session while rs is still positioned on
		// this row. The remaining columns are read afterwards from that same row.
		Map<ActivityConstants.AccessType, Map<String, StorageActivityModelParameter>> parameters = retrieveParameters(session, "atdID", _id);
		Map<String, StorageParameterTemplate> paramTemplates = retrieveParameterTemplates(session, Columns.ParameterTemplateColumn._ATD_REF_KEYS, _id);

		String sar = getString(rs, "staffAssignmentRule");

		PluginDataContainer pluginData = getPluginData(rs);

		Map<String, String> userAttributes = getUserAttributes(rs);

		// The READ and WRITE maps are taken from the parameters map. An access type missing from
		// it gives null for that argument, as Map.get does.
		return getModelFactory().createStorageActivityTemplateDefinition(
				ecName, opName,
				csName,
				id,
				name, description, developerDescription,
				revisionNo,
				state,
				implementationClass,
				classPath, classLoaderUsage,
				systemComponentSignature,
				guiContextID,
				ecp,
				supportsViewOnly,
				supportsTestExecution,
				iconID,
				licenceInformation,
				confDesc,
				conf,
				testConf,
				pcp,
				parameters.get(ActivityConstants.AccessType.READ),
				parameters.get(ActivityConstants.AccessType.WRITE),
				paramTemplates,
				sar,
				pluginData,
				userAttributes);
	}

	/**
	 * @return the last column index of the PreparedStatement that has been set
	 */
	private int writeATD(ExtendedPreparedStatement pstmt, int firstColumn, StorageActivityTemplateDefinition atd, long _id, Revision revision, Branch branch, State state)
			throws SQLException, IOException
	{
		// col starts one below firstColumn, so the first increment binds firstColumn itself.
		int col = firstColumn - 1;
		col++;
		pstmt.setLong(col, _id);

		col++;
		pstmt.setString(col, atd.getExecutableComponentName());

		col++;
		pstmt.setString(col, atd.getOperationName());

		col++;
		pstmt.setString(col, atd.getConfigurationSetName());

		col++;
		// setUUID returns the last index it filled. Assigning that index keeps the later columns
		// in place however many slots a UUID takes; the same applies to the icon below.
		col = setUUID(pstmt, col, atd.getID());
		col++;
		pstmt.setString(col, atd.getName());
		col++;
		// Strings, booleans and the signature pass their inherited flag to the setter. Class
		// loader usage, execution control properties, icon and parameter change policy are written
		// as null when inherited.
		setString(pstmt, col, atd.getDescription(), atd.isDescriptionInherited());
		col++;
		setString(pstmt, col, atd.getDeveloperDescription(), atd.isDeveloperDescriptionInherited());
		col++;
		// The revision comes from the caller, not from the ATD; storeDevelopmentATD passes the
		// branch's base revision.
		pstmt.setLong(col, revision.getRevision());
		col++;
		setBranch(pstmt, col, branch);
		col++;
		setState(pstmt, col, state);
		col++;
		setString(pstmt, col, atd.getImplementationClass(), atd.isImplementationClassInherited());
		col++;
		setClassPath(pstmt, col, atd.getClassPath());
		col++;
		setClassLoaderUsage(pstmt, col, atd.isClassLoaderUsageInherited() ? null : atd.getClassLoaderUsage());
		col++;
		setSystemComponentSignature(pstmt, col, atd.getSystemComponent(), atd.isSystemComponentInherited());
		col++;
		setString(pstmt, col, atd.getGUIContextID(), atd.isGUIContextIDInherited());
		col++;
		setECP(pstmt, col, atd.areExecutionControlPropertiesInherited() ? null : atd.getExecutionControlProperties());
		col++;
		setBoolean(pstmt, col, atd.supportsViewOnly(), atd.isSupportsViewOnlyInherited());
		col++;
		setBoolean(pstmt, col, atd.supportsTestExecution(), atd.isSupportsTestExecutionInherited());
		col++;
		col = setUUID(pstmt, col, atd.isIconIDInherited() ? null : atd.getIconID());
		col++;
		setString(pstmt, col, atd.getLicenceInformation(), atd.isLicenceInformationInherited());
		col++;
		setConfigurationDescription(pstmt, col, atd.getConfigurationDescription());
		col++;
		setActivityConfiguration(pstmt, col, atd.getConfiguration());
		col++;
		setActivityConfiguration(pstmt, col, atd.getTestConfiguration());
		col++;
		setParameterChangePolicy(pstmt, col, atd.isParameterChangePolicyInherited() ? null : atd.getParameterChangePolicy());
		col++;
		setString(pstmt, col, atd.getStaffAssignmentRule(), atd.isStaffAssignmentRuleInherited());
		col++;
		setPluginData(pstmt, col, atd);
		col++;
		setUserAttributes(pstmt, col, atd.getUserAttributes());
		// With firstColumn 1 and one slot per UUID, this returns 28 for the 28 values bound above.
		return col;
	}
}
