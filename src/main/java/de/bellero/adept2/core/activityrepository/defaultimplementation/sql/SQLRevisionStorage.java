/*
 * Reads and writes revisions and branches, each access in its own transaction on the session,
 * which closeTransaction in finally always closes. SQLException is wrapped as
 * InternalServiceException, while UnknownEntityException passes through unwrapped. A branch starts
 * on the latest revision as its base. An agent spans four columns: writeAgent writes them and
 * readAgent reads them back, either from the row itself or from the aliased columns of a branch's
 * joined base revision.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.RevisionStorage;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.Revision;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.UnknownEntityException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;

/**
 * SQL storage of the revisions (AR_Revisions) and branches (AR_Branches) of the activity
 * repository. Revision 0 is the empty repository; it has no row and no agent. A new revision
 * follows the latest one; branch numbers come from the sequence AR_BranchNo.
 */
public class SQLRevisionStorage extends AbstractSQLSubStorage implements RevisionStorage
{
	/**
	 * The agent columns follow revision in the order writeAgent binds them, so createRevision's
	 * INSERT can append creationTime and revComment as parameters 6 and 7.
	 */
	private static final String REVISION_COLUMNS = "revision, agentID, agentUserName, orgPositionID, orgPositionName";

	/**
	 * The base revision's agent columns are aliased with a rev prefix so readAgent can tell them
	 * from the branch's own agent. The outer join keeps branches based on revision 0, which has no
	 * AR_Revisions row; their rev columns come back NULL.
	 */
	private static final String BRANCH_SELECT = "SELECT b.branch, b.baseRevision, b.creationTime, b.agentID, b.agentUserName, "
			+ "b.orgPositionID, b.orgPositionName, b.modificationTime, b.branchComment, r.agentID AS revAgentID, r.agentUserName AS revAgentUserName, "
			+ "r.orgPositionID AS revOrgPositionID, r.orgPositionName AS revOrgPositionName "
			+ "FROM AR_Branches b LEFT OUTER JOIN AR_Revisions r ON r.revision = b.baseRevision";

	public SQLRevisionStorage(SQLActivityRepositoryStorage storage, long initialIteratorAliveTime, long iteratorAliveTimeExtension)
	{
		super(storage, initialIteratorAliveTime, iteratorAliveTimeExtension);
	}

	@Override
	public Revision getRevisionData(SessionToken session, long revisionNo)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(revisionNo, "revisionNo");
		// Revision 0 is answered without a query. Negative numbers were rejected above, so any
		// other number needs a row or UnknownEntityException follows.
		if (revisionNo == 0)
			return new Revision(0, null);
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, true);
			pstmt = con.prepareStatement("SELECT " + REVISION_COLUMNS + " FROM AR_Revisions WHERE revision = ?");
			pstmt.setLong(1, revisionNo);
			rs = pstmt.executeQuery();
			if (!rs.next())
				throw new UnknownEntityException(String.format("The revision #%d does not exist!", revisionNo));
			// The result is built before finishTransaction. An UnknownEntityException thrown above
			// bypasses the catch, but the finally block still closes the transaction.
			Revision result = new Revision(rs.getLong("revision"), readAgent(rs, false));
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		}
		catch (SQLException ex)
		{
			throw new InternalServiceException(SQLActivityRepositoryStorage.DATA_SOURCE_EXCEPTION_MSG, ex);
		}
		finally
		{
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public Revision getLatestRevision(SessionToken session)
	{
		ArgChecks.notNull(session, "session");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, true);
			// The subquery picks the highest number. On an empty table it yields NULL, no row
			// matches, and revision 0 without an agent is returned.
			pstmt = con.prepareStatement("SELECT " + REVISION_COLUMNS
					+ " FROM AR_Revisions WHERE revision = (SELECT MAX(revision) FROM AR_Revisions)");
			rs = pstmt.executeQuery();
			Revision result = rs.next() ? new Revision(rs.getLong("revision"), readAgent(rs, false)) : new Revision(0, null);
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		}
		catch (SQLException ex)
		{
			throw new InternalServiceException(SQLActivityRepositoryStorage.DATA_SOURCE_EXCEPTION_MSG, ex);
		}
		finally
		{
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public Revision createRevision(SessionToken session, QualifiedAgent agent, String comment)
	{
		ArgChecks.notNull(session, "session");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, false);
			pstmt = con.prepareStatement("SELECT MAX(revision) FROM AR_Revisions");
			rs = pstmt.executeQuery();
			// MAX over no rows gives NULL, read as 0: the first revision is 1
			long revision = (rs.next() ? rs.getLong(1) : 0) + 1;
			// pstmt is reused for the insert, so the first statement and its result set are closed
			// here. Otherwise only the insert statement would reach closeTransaction.
			rs = getTxManager().close(rs);
			pstmt = getTxManager().close(pstmt);

			pstmt = con.prepareStatement("INSERT INTO AR_Revisions (" + REVISION_COLUMNS
					+ ", creationTime, revComment) VALUES (?, ?, ?, ?, ?, ?, ?)");
			int col = 0;
			pstmt.setLong(++col, revision);
			// Fills parameters 2 to 5, with NULLs for a null agent, and returns 5, so the time
			// lands at 6 and the comment at 7.
			col = writeAgent(pstmt, col, agent);
			pstmt.setLong(++col, System.currentTimeMillis());
			pstmt.setString(++col, comment);
			pstmt.executeUpdate();
			getTxManager().finishTransaction(pstmt, session);
			// The returned revision carries the agent passed in, not one read back from the table.
			return new Revision(revision, agent);
		}
		catch (SQLException ex)
		{
			throw new InternalServiceException(SQLActivityRepositoryStorage.DATA_SOURCE_EXCEPTION_MSG, ex);
		}
		finally
		{
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public Branch getBranchData(SessionToken session, long branchNo)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNegative(branchNo, "branchNo");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, true);
			pstmt = con.prepareStatement(BRANCH_SELECT + " WHERE b.branch = ?");
			pstmt.setLong(1, branchNo);
			rs = pstmt.executeQuery();
			if (!rs.next())
				throw new UnknownEntityException(String.format("The branch #%d does not exist!", branchNo));
			Branch result = readBranch(session, rs);
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		}
		catch (SQLException ex)
		{
			throw new InternalServiceException(SQLActivityRepositoryStorage.DATA_SOURCE_EXCEPTION_MSG, ex);
		}
		finally
		{
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public Collection<Branch> getAllBranches(SessionToken session)
	{
		ArgChecks.notNull(session, "session");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, true);
			// Ordered by branch number; with no branches the list is empty.
			pstmt = con.prepareStatement(BRANCH_SELECT + " ORDER BY b.branch");
			rs = pstmt.executeQuery();
			Collection<Branch> result = new ArrayList<Branch>();
			while (rs.next())
				result.add(readBranch(session, rs));
			getTxManager().finishTransaction(rs, pstmt, session);
			return result;
		}
		catch (SQLException ex)
		{
			throw new InternalServiceException(SQLActivityRepositoryStorage.DATA_SOURCE_EXCEPTION_MSG, ex);
		}
		finally
		{
			getTxManager().closeTransaction(rs, pstmt, session);
		}
	}

	@Override
	public Branch createBranch(SessionToken session, QualifiedAgent agent, String comment)
	{
		ArgChecks.notNull(session, "session");
		// Looked up before the insert's transaction starts, so it is the latest revision at that
		// moment, or 0 when there is none.
		Revision base = getLatestRevision(session);
		PreparedStatement pstmt = null;
		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, false);
			long branch = con.nextID("AR_BranchNo");
			long now = System.currentTimeMillis();
			pstmt = con.prepareStatement("INSERT INTO AR_Branches (branch, baseRevision, creationTime, agentID, agentUserName, "
					+ "orgPositionID, orgPositionName, modificationTime, branchComment) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// Parameter order: branch 1, base revision 2, creation time 3, agent 4 to 7,
			// modification time 8, comment 9. Creation and modification time start out equal.
			int col = 0;
			pstmt.setLong(++col, branch);
			pstmt.setLong(++col, base.getRevision());
			pstmt.setLong(++col, now);
			col = writeAgent(pstmt, col, agent);
			pstmt.setLong(++col, now);
			pstmt.setString(++col, comment);
			pstmt.executeUpdate();
			getTxManager().finishTransaction(pstmt, session);
			return new Branch(branch, base, now, agent, now, comment);
		}
		catch (SQLException ex)
		{
			throw new InternalServiceException(SQLActivityRepositoryStorage.DATA_SOURCE_EXCEPTION_MSG, ex);
		}
		finally
		{
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	@Override
	public void updateBranch(SessionToken session, long branchNo, long newBaseRevisionNo)
	{
		ArgChecks.notNull(session, "session");
		// The new base revision is checked first. The branch number is not checked, so an unknown
		// branch updates no row and raises nothing.
		ensureRevisionExists(session, newBaseRevisionNo);
		// Bound in order: baseRevision as 1, modificationTime as 2, branch as 3.
		executeUpdate(session, "UPDATE AR_Branches SET baseRevision = ?, modificationTime = ? WHERE branch = ?", newBaseRevisionNo,
				System.currentTimeMillis(), branchNo);
	}

	@Override
	public void removeBranch(SessionToken session, long branchNo)
	{
		ArgChecks.notNull(session, "session");
		// An unknown branch deletes nothing and raises no error, since the update count is not
		// checked.
		executeUpdate(session, "DELETE FROM AR_Branches WHERE branch = ?", branchNo);
	}

	/**
	 * Reads a row of {@link #BRANCH_SELECT}. The base revision comes from the same row, so no
	 * further access under the session is needed.
	 */
	Branch readBranch(SessionToken session, ResultSet rs) throws SQLException
	{
		// Base revision 0 gets no agent without reading the rev columns; the outer join leaves
		// those columns NULL anyway.
		long baseRevisionNo = rs.getLong("baseRevision");
		Revision base = new Revision(baseRevisionNo, baseRevisionNo == 0 ? null : readAgent(rs, true));
		return new Branch(rs.getLong("branch"), base, rs.getLong("creationTime"), readAgent(rs, false), rs.getLong("modificationTime"),
				rs.getString("branchComment"));
	}

	private void executeUpdate(SessionToken session, String sql, long... values)
	{
		PreparedStatement pstmt = null;
		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, false);
			pstmt = con.prepareStatement(sql);
			// Values are bound in order as parameters 1..n, all as longs, so every placeholder of
			// sql must take a number.
			for (int i = 0; values.length > i; i++)
				pstmt.setLong(i + 1, values[i]);
			pstmt.executeUpdate();
			getTxManager().finishTransaction(pstmt, session);
		}
		catch (SQLException ex)
		{
			throw new InternalServiceException(SQLActivityRepositoryStorage.DATA_SOURCE_EXCEPTION_MSG, ex);
		}
		finally
		{
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	/**
	 * @param joinedRevision
	 *          whether to read the agent of the joined revision (columns "rev...") instead of the
	 *          agent columns of the row
	 * @return the agent, <code>null</code> if the agent columns are NULL
	 */
	private static QualifiedAgent readAgent(ResultSet rs, boolean joinedRevision) throws SQLException
	{
		// wasNull refers to this agentID read, so a NULL ID alone means no agent. The other three
		// columns are read only when the ID is set.
		long agentID = rs.getLong(joinedRevision ? "revAgentID" : "agentID");
		if (rs.wasNull())
			return null;
		return QualifiedAgent.create(agentID, rs.getString(joinedRevision ? "revAgentUserName" : "agentUserName"),
				rs.getLong(joinedRevision ? "revOrgPositionID" : "orgPositionID"),
				rs.getString(joinedRevision ? "revOrgPositionName" : "orgPositionName"));
	}

	private static int writeAgent(PreparedStatement pstmt, int col, QualifiedAgent agent) throws SQLException
	{
		// A null agent still consumes four typed parameters, so col always comes back advanced by
		// 4 and the caller's later indexes stay the same either way.
		if (agent == null)
		{
			pstmt.setNull(++col, Types.BIGINT);
			pstmt.setNull(++col, Types.VARCHAR);
			pstmt.setNull(++col, Types.BIGINT);
			pstmt.setNull(++col, Types.VARCHAR);
		}
		else
		{
			pstmt.setLong(++col, agent.getAgentID());
			pstmt.setString(++col, agent.getAgentUserName());
			pstmt.setLong(++col, agent.getOrgPositionID());
			pstmt.setString(++col, agent.getOrgPositionName());
		}
		return col;
	}
}
