/*
 * Provides versioned row access for one table. It builds SELECT statements for one entity or a
 * filtered list, either in a released revision or in a branch, and runs them through the
 * transaction manager of the parent storage. Subclasses supply the table, the key columns and how
 * a row becomes an entity; callers pass Binders that set the key or filter parameters. Every
 * Binder receives the last parameter index used and returns the new last index, so binders chain,
 * and each setter uses ++c, starting from 0 to reach JDBC index 1. Branch-wide operations update
 * or delete all rows of a branch with plain statements.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the sub-storages whose entities are versioned by rows: a released version is a row
 * with <code>branch</code> NULL and the number of the revision that released it; the development
 * version of an entity in a branch is the row with that branch number (its <code>revision</code>
 * is the base revision of the branch), or, if the branch has none, the released version at the
 * base revision of the branch. The entities are identified by their key columns.
 * <p>
 * Releasing a branch turns its rows into released rows of the new revision; updating it moves
 * its rows to the new base revision; reverting an entity deletes its row in the branch.
 */
abstract class AbstractSQLVersionedStorage<T> extends AbstractSQLSubStorage
{
	/** Binds the parameters of a statement from the given index on; returns the last index used. */
	interface Binder
	{
		/**
		 * Example: a binder for two key columns called with 3 sets indexes 4 and 5 and returns 5;
		 * statements start it with 0.
		 */
		int bind(ExtendedPreparedStatement pstmt, int col) throws SQLException, IOException;
	}

	/** Reads an entity from the current row. */
	interface Reader<R>
	{
		/**
		 * Called only while the result set is on a row; it must not move the cursor, because
		 * queryList advances it itself.
		 */
		R read(ResultSet rs) throws SQLException, DataConsistencyException, XMLFormatException, IOException;
	}

	private final String table;
	/**
	 * Concatenated into the SQL as column names; their order is the order in which key binders
	 * must set their values.
	 */
	private final String[] keyColumns;

	/**
	 * @param keyColumns
	 *          the columns identifying an entity (without revision and branch)
	 */
	AbstractSQLVersionedStorage(SQLActivityRepositoryStorage storage, long initialIteratorAliveTime, long iteratorAliveTimeExtension,
			String table, String... keyColumns)
	{
		super(storage, initialIteratorAliveTime, iteratorAliveTimeExtension);
		this.table = table;
		this.keyColumns = keyColumns;
	}

	/** Reads the entity of the current row (with its parameter templates etc.). */
	abstract T readEntity(SessionToken session, ResultSet rs) throws SQLException, DataConsistencyException, XMLFormatException,
			IOException;

	/** @return the key of the entity in the current row, used to merge lists */
	abstract String readKey(ResultSet rs) throws SQLException;

	// ---------------------------------------------------------------- SQL building

	private String keyCondition(String alias)
	{
		// For keyColumns {a, b} and alias t this gives "t.a = ? AND t.b = ?", one parameter per
		// column in array order.
		StringBuilder sb = new StringBuilder();
		for (String column : keyColumns)
		{
			if (sb.length() > 0)
				sb.append(" AND ");
			sb.append(alias).append('.').append(column).append(" = ?");
		}
		return sb.toString();
	}

	private String correlatedKey()
	{
		// Every column gets a leading " AND ", so the result is appended after an existing
		// condition; it ties subquery alias s to outer alias t on each key column, with no
		// parameters.
		StringBuilder sb = new StringBuilder();
		for (String column : keyColumns)
			sb.append(" AND s.").append(column).append(" = t.").append(column);
		return sb.toString();
	}

	/** binds: key, key[, revision] */
	String releasedQuery(boolean upToRevision)
	{
		// The key appears in both the outer row and the MAX subquery, so key values are bound
		// twice, then the revision if upToRevision is set. The outer t.branch IS NULL keeps a
		// branch row with the same revision number from being chosen.
		return "SELECT t.* FROM " + table + " t WHERE " + keyCondition("t") + " AND t.branch IS NULL AND t.revision = (SELECT MAX(s.revision) FROM "
				+ table + " s WHERE " + keyCondition("s") + " AND s.branch IS NULL" + (upToRevision ? " AND s.revision <= ?)" : ")");
	}

	/** binds: key, branch */
	String branchQuery()
	{
		return "SELECT t.* FROM " + table + " t WHERE " + keyCondition("t") + " AND t.branch = ?";
	}

	/** binds: filter, revision */
	String releasedListQuery(String filter)
	{
		// Filter parameters come first because the filter precedes the subquery. The subquery is
		// correlated by key instead of bound, so each entity gets its own highest released
		// revision not above the bound one.
		return "SELECT t.* FROM " + table + " t WHERE t.branch IS NULL" + (filter == null ? "" : " AND " + filter)
				+ " AND t.revision = (SELECT MAX(s.revision) FROM " + table + " s WHERE s.branch IS NULL AND s.revision <= ?"
				+ correlatedKey() + ")";
	}

	/** binds: filter, branch */
	String branchListQuery(String filter)
	{
		// The branch number comes first in this SQL, before any filter parameters.
		return "SELECT t.* FROM " + table + " t WHERE t.branch = ?" + (filter == null ? "" : " AND " + filter);
	}

	// ---------------------------------------------------------------- access

	<R> R queryOne(SessionToken session, String sql, Binder binder, Reader<R> reader)
	{
		ExtendedPreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			// Reads start the transaction with true and the update method uses false.
			// finishTransaction is reached only on success, while closeTransaction in finally runs
			// on every path, including after the wrapped exception.
			ExtendedConnection con = getTxManager().startTransaction(session, true);
			pstmt = con.prepareStatement(sql);
			binder.bind(pstmt, 0);
			rs = pstmt.executeQuery();
			// Only the first row is read and any further rows are ignored; no row gives null.
			R result = rs.next() ? reader.read(rs) : null;
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		}
		catch (SQLException | DataConsistencyException | XMLFormatException | IOException ex)
		{
			// Every checked failure, including data consistency and XML format errors from the
			// reader, surfaces as InternalServiceException with the shared data-source message.
			throw new InternalServiceException(SQLActivityRepositoryStorage.DATA_SOURCE_EXCEPTION_MSG, ex);
		}
		finally
		{
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	<R> List<R> queryList(SessionToken session, String sql, Binder binder, Reader<R> reader)
	{
		ExtendedPreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, true);
			pstmt = con.prepareStatement(sql);
			binder.bind(pstmt, 0);
			rs = pstmt.executeQuery();
			List<R> result = new ArrayList<R>();
			while (rs.next())
				result.add(reader.read(rs));
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		}
		catch (SQLException | DataConsistencyException | XMLFormatException | IOException ex)
		{
			throw new InternalServiceException(SQLActivityRepositoryStorage.DATA_SOURCE_EXCEPTION_MSG, ex);
		}
		finally
		{
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	int update(SessionToken session, String sql, Binder binder)
	{
		ExtendedPreparedStatement pstmt = null;
		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, false);
			pstmt = con.prepareStatement(sql);
			binder.bind(pstmt, 0);
			int count = pstmt.executeUpdate();
			// No result set is involved, so the finish and close variants without one are used.
			getTxManager().finishTransaction(pstmt, session);
			return count;
		}
		catch (SQLException | IOException ex)
		{
			throw new InternalServiceException(SQLActivityRepositoryStorage.DATA_SOURCE_EXCEPTION_MSG, ex);
		}
		finally
		{
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	// ---------------------------------------------------------------- versions

	/** @return the latest released version, <code>null</code> if there is none */
	T latest(SessionToken session, Binder key)
	{
		// key.bind runs twice, first for the outer row's key and then for the subquery's,
		// continuing from the index the first call returned.
		return queryOne(session, releasedQuery(false), (p, c) -> key.bind(p, key.bind(p, c)), rs -> readEntity(session, rs));
	}

	/** @return the version released up to the revision, <code>null</code> if there is none */
	T ofRevision(SessionToken session, Binder key, long revisionNo)
	{
		ensureRevisionExists(session, revisionNo);
		return queryOne(session, releasedQuery(true), (p, c) -> {
			c = key.bind(p, key.bind(p, c));
			// Bound last because releasedQuery(true) puts s.revision <= ? after both key
			// conditions.
			p.setLong(++c, revisionNo);
			return c;
		}, rs -> readEntity(session, rs));
	}

	/** @return the row of the branch, <code>null</code> if the entity is unchanged in the branch */
	T inBranch(SessionToken session, Binder key, long branchNo)
	{
		// The key is bound once here, since branchQuery has no subquery, followed by the branch
		// number.
		return queryOne(session, branchQuery(), (p, c) -> {
			c = key.bind(p, c);
			p.setLong(++c, branchNo);
			return c;
		}, rs -> readEntity(session, rs));
	}

	/** @return the internal ID of the row of the branch, -1 if there is none */
	long idInBranch(SessionToken session, Binder key, long branchNo)
	{
		// Reads only the ID_ column of the branch row; the boxed result stays null when the branch
		// has no row, which becomes -1 below.
		Long id = queryOne(session, branchQuery(), (p, c) -> {
			c = key.bind(p, c);
			p.setLong(++c, branchNo);
			return c;
		}, rs -> rs.getLong("ID_"));
		return id == null ? -1 : id;
	}

	/** @return the development version in the branch, <code>null</code> if there is none */
	T development(SessionToken session, Binder key, long branchNo)
	{
		// Branch data is loaded first to learn the base revision. The branch's own row wins;
		// otherwise the released version at the base revision is used. For example, a branch based
		// on revision 7 with no row for the entity returns what ofRevision gives for 7.
		Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);
		T ret = inBranch(session, key, branchNo);
		return ret != null ? ret : ofRevision(session, key, branch.getBaseRevision().getRevision());
	}

	/**
	 * @param filter
	 *          an additional condition on the rows (alias t), <code>null</code> for none
	 * @param filterBinder
	 *          binds the parameters of the filter
	 */
	<R> List<R> listOfRevision(SessionToken session, String filter, Binder filterBinder, long revisionNo, Reader<R> reader)
	{
		ensureRevisionExists(session, revisionNo);
		return queryList(session, releasedListQuery(filter), (p, c) -> {
			c = filterBinder.bind(p, c);
			p.setLong(++c, revisionNo);
			return c;
		}, reader);
	}

	<R> List<R> listOfBranch(SessionToken session, String filter, Binder filterBinder, long branchNo, boolean changedOnly, Reader<R> reader)
	{
		Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);
		// Tags each row with its readKey value so that branch rows can replace released rows of
		// the same entity; neither readKey nor the reader may return null, because Map.entry
		// rejects null.
		Reader<Map.Entry<String, R>> keyed = rs -> Map.entry(readKey(rs), reader.read(rs));
		// Insertion-ordered, and a branch row that replaces a released one keeps its position:
		// base rows A, B and branch rows B', C give A, B', C.
		Map<String, R> ret = new LinkedHashMap<String, R>();
		// With changedOnly set, only rows held by the branch itself are returned.
		if (!changedOnly)
			for (Map.Entry<String, R> e : listOfRevision(session, filter, filterBinder, branch.getBaseRevision().getRevision(), keyed))
				ret.put(e.getKey(), e.getValue());
		// Bound in the reverse order of listOfRevision, branch number first and then the filter,
		// as the SQL of branchListQuery requires.
		for (Map.Entry<String, R> e : queryList(session, branchListQuery(filter), (p, c) -> {
			p.setLong(++c, branchNo);
			return filterBinder.bind(p, c);
		}, keyed))
			ret.put(e.getKey(), e.getValue());
		return new ArrayList<R>(ret.values());
	}

	/** Deletes the row of the entity in the branch; returns its internal ID, -1 if there was none. */
	long revert(SessionToken session, Binder key, long branchNo)
	{
		// The row is located by key in one statement and then deleted by ID_ in a second.
		long id = idInBranch(session, key, branchNo);
		// Nothing is deleted when the entity has no row in the branch, and -1 is returned
		// unchanged.
		if (id >= 0)
			update(session, "DELETE FROM " + table + " WHERE ID_ = ?", (p, c) -> {
				p.setLong(++c, id);
				return c;
			});
		return id;
	}

	void updateBranch(SessionToken session, long branchNo, long newBaseRevisionNo)
	{
		// Every row of the branch, whatever its entity, moves to the new base revision; the branch
		// column is untouched, so the rows stay development rows.
		update(session, "UPDATE " + table + " SET revision = ? WHERE branch = ?", (p, c) -> {
			p.setLong(++c, newBaseRevisionNo);
			p.setLong(++c, branchNo);
			return c;
		});
	}

	void releaseBranch(SessionToken session, long branchNo, long newRevisionNo)
	{
		// All branch rows become released rows of the new revision in state IN_PRODUCTION;
		// afterwards branchQuery no longer finds them for this branch.
		update(session, "UPDATE " + table + " SET revision = ?, branch = NULL, state = ? WHERE branch = ?", (p, c) -> {
			p.setLong(++c, newRevisionNo);
			setState(p, ++c, State.IN_PRODUCTION);
			p.setLong(++c, branchNo);
			return c;
		});
	}

	/** Marks the latest released version of the entity as outdated. */
	void outdate(SessionToken session, Binder key)
	{
		// The state parameter comes first in the SQL, then the key twice for releasedQuery(false);
		// only rows at the entity's highest released revision change.
		update(session, "UPDATE " + table + " SET state = ? WHERE ID_ IN (SELECT t.ID_ FROM (" + releasedQuery(false) + ") t)",
				(p, c) -> {
					setState(p, ++c, State.OUTDATED);
					return key.bind(p, key.bind(p, c));
				});
	}
}
