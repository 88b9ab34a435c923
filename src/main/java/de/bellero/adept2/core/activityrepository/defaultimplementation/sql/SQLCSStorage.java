/*
 * Stores configuration sets per revision and branch through the versioned base storage. The get,
 * ensure, list, revert, update and release methods hand a binder for the set name to that storage.
 * Storing a development set writes its main row with the encoded operation names, then one entry
 * row per level (the set, each executable component, each operation) with that level's parameter
 * templates, all in one transaction. Replacing a set first deletes all its entry rows and
 * templates, so old and new entries are never merged. Reading rebuilds the set from the main row
 * and its entry rows, turning the empty marker back into null levels.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.CSStorage;
import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultCSReference;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultStorageConfigurationSet;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.UnknownEntityException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQL storage of the configuration sets (AR_CSs, identified by their name). The values of the
 * set, of its executable components and of their operations are rows of AR_CSs_Entries under
 * <code>csID</code> (with {@link #STRING_EMPTY} as executable component and operation name of the
 * set and as operation name of an executable component, since some databases store the empty
 * string as NULL); their parameter templates are kept in
 * AR_ParameterTemplates under <code>csID, csECName, csOpName</code>. The column
 * <code>operationNames</code> of AR_CSs lists the executable components and operations
 * ("ecName" or "ecName/opName", separated by '@', characters that names do not contain).
 */
public class SQLCSStorage extends AbstractSQLVersionedStorage<StorageConfigurationSet> implements CSStorage
{
	/**
	 * Key columns under which AR_ParameterTemplates holds the templates of one level; the values
	 * passed for them are csID, ecName and opName, in that order.
	 */
	private static final String[] TEMPLATE_REF = { "csID", "csECName", "csOpName" };

	public SQLCSStorage(SQLActivityRepositoryStorage storage, long initialIteratorAliveTime, long iteratorAliveTimeExtension)
	{
		super(storage, initialIteratorAliveTime, iteratorAliveTimeExtension, "AR_CSs", "name");
	}

	/**
	 * Builds the binder for the name key: it sets the name at the next parameter index and returns
	 * that index. A null name fails here, before any query runs.
	 */
	private static Binder key(String csName)
	{
		ArgChecks.notNull(csName, "csName");
		return (p, c) -> {
			p.setString(++c, csName);
			return c;
		};
	}

	private static UnknownEntityException unknown(String csName, String where)
	{
		return new UnknownEntityException(String.format("The Configuration Set '%s' does not exist %s!", csName, where));
	}

	@Override
	public StorageConfigurationSet getLatestCS(SessionToken session, String csName)
	{
		// latest returns null when no revision holds the name, and that becomes an
		// UnknownEntityException; the revision and branch getters below follow the same pattern.
		StorageConfigurationSet ret = latest(session, key(csName));
		if (ret == null)
			throw unknown(csName, "in any revision");
		return ret;
	}

	@Override
	public StorageConfigurationSet getCSRevision(SessionToken session, String csName, long revisionNo)
	{
		StorageConfigurationSet ret = ofRevision(session, key(csName), revisionNo);
		if (ret == null)
			throw unknown(csName, "in revision #" + revisionNo);
		return ret;
	}

	@Override
	public StorageConfigurationSet getDevelopmentCS(SessionToken session, String csName, long branchNo)
	{
		StorageConfigurationSet ret = development(session, key(csName), branchNo);
		if (ret == null)
			throw unknown(csName, "in branch #" + branchNo);
		return ret;
	}

	@Override
	public void ensureCSExists(SessionToken session, String csName)
	{
		getLatestCS(session, csName);
	}

	@Override
	public void ensureCSExists(SessionToken session, String csName, long branchNo)
	{
		// If the branch already has its own row, the check ends without loading it; otherwise
		// getDevelopmentCS throws when development finds no set for the branch.
		if (idInBranch(session, key(csName), branchNo) < 0)
			getDevelopmentCS(session, csName, branchNo);
	}

	@Override
	public Collection<CSReference> getChangedDevelopmentCSs(SessionToken session, long branchNo)
	{
		// The binder (p, c) -> c binds nothing and returns the index unchanged; true limits the
		// list to sets changed in the branch, and each row is read by readCSReference.
		return listOfBranch(session, null, (p, c) -> c, branchNo, true, this::readCSReference);
	}

	@Override
	public void storeDevelopmentCS(SessionToken session, StorageConfigurationSet cs, long branchNo)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(cs, "cs");
		checkName(cs.getName());
		Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);
		// A non-negative id means the branch already has its own row, which is updated; a negative
		// one leads to a fresh insert carrying the base revision of the branch.
		long id = idInBranch(session, key(cs.getName()), branchNo);
		ExtendedPreparedStatement pstmt = null;
		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, false);
			if (id >= 0)
			{
				pstmt = con.prepareStatement("UPDATE AR_CSs SET name = ?, state = ?, devDescription = ?, operationNames = ?, "
						+ "pluginData = ?, userAttributes = ? WHERE ID_ = ?");
				// writeCS fills the six SET placeholders, so ID_ goes to index 7.
				int col = writeCS(pstmt, 0, cs);
				pstmt.setLong(++col, id);
				pstmt.executeUpdate();
				pstmt = getTxManager().close(pstmt);
				// The old entries and their templates are dropped because all levels are written
				// again below; otherwise rows of removed executable components or operations would
				// remain.
				deleteEntries(session, con, id);
			}
			else
			{
				pstmt = con.prepareStatement("INSERT INTO AR_CSs (name, state, devDescription, operationNames, pluginData, userAttributes, "
						+ "revision, branch, ID_) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
				int col = writeCS(pstmt, 0, cs);
				// For a new row, writeCS fills indexes 1 to 6, then revision, branch and ID_ take
				// 7, 8 and 9.
				id = con.nextID("AR_CSID");
				pstmt.setLong(++col, branch.getBaseRevision().getRevision());
				pstmt.setLong(++col, branchNo);
				pstmt.setLong(++col, id);
				pstmt.executeUpdate();
				pstmt = getTxManager().close(pstmt);
			}
			// The set's own level is written first, then each executable component followed by its
			// operations, with null marking a missing level.
			writeEntry(session, con, id, cs, null, null);
			for (Map.Entry<String, Collection<String>> ec : cs.getOperationNames().entrySet())
			{
				writeEntry(session, con, id, cs, ec.getKey(), null);
				for (String opName : ec.getValue())
					writeEntry(session, con, id, cs, ec.getKey(), opName);
			}
			getTxManager().finishTransaction(session);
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

	/**
	 * Binds name, state, developer description, encoded operation names, plugin data and user
	 * attributes from col + 1 onward and returns the last index used, six past col. The state is
	 * always IN_DEVELOPMENT because only development rows are written here.
	 */
	private int writeCS(ExtendedPreparedStatement pstmt, int col, StorageConfigurationSet cs) throws SQLException, IOException
	{
		pstmt.setString(++col, cs.getName());
		setState(pstmt, ++col, State.IN_DEVELOPMENT);
		setString(pstmt, ++col, cs.getDeveloperDescription(), false);
		pstmt.setString(++col, encodeOperationNames(cs.getOperationNames()));
		setPluginData(pstmt, ++col, cs);
		setUserAttributes(pstmt, ++col, cs.getUserAttributes());
		return col;
	}

	/** Writes the values of one level; <code>null</code> stands for no executable component or operation. */
	private void writeEntry(SessionToken session, ExtendedConnection con, long csID, StorageConfigurationSet cs, String ec, String op)
			throws SQLException, IOException
	{
		// Null levels are stored as STRING_EMPTY, so the same marker can be compared on read and
		// passed to the template storage.
		String ecName = ec == null ? STRING_EMPTY : ec;
		String opName = op == null ? STRING_EMPTY : op;
		ExtendedPreparedStatement pstmt = null;
		try
		{
			pstmt = con.prepareStatement("INSERT INTO AR_CSs_Entries (csID, ecName, opName, configurationDescription, configuration, "
					+ "testConfiguration, staffAssignmentRule, ID_) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
			int col = 0;
			pstmt.setLong(++col, csID);
			pstmt.setString(++col, ecName);
			pstmt.setString(++col, opName);
			setConfigurationDescription(pstmt, ++col, cs.getConfigurationDescription(ec, op));
			setConfiguration(pstmt, ++col, cs.getConfiguration(ec, op));
			setConfiguration(pstmt, ++col, cs.getTestConfiguration(ec, op));
			// an executable component has no staff assignment rule of its own
			String rule = ec != null && op == null ? null : cs.getStaffAssignmentRule(ec, op);
			setString(pstmt, ++col, rule, rule == null);
			pstmt.setLong(++col, con.nextID("AR_CSEntrID"));
			pstmt.executeUpdate();
		}
		finally
		{
			getTxManager().closeQuietly(pstmt);
		}
		// Templates are written after the entry row, keyed by csID and the marker-substituted
		// names, so readEntity finds them with the names it reads back from AR_CSs_Entries.
		updateParameterTemplates(session, cs.getParameterTemplates(ec, op), TEMPLATE_REF, csID, ecName, opName);
	}

	private void deleteEntries(SessionToken session, ExtendedConnection con, long csID) throws SQLException
	{
		ExtendedPreparedStatement pstmt = null;
		try
		{
			// The levels are read first because the template keys come from the entry rows that
			// the final DELETE removes.
			pstmt = con.prepareStatement("SELECT ecName, opName FROM AR_CSs_Entries WHERE csID = ?");
			pstmt.setLong(1, csID);
			List<String[]> levels = new ArrayList<String[]>();
			try (ResultSet rs = pstmt.executeQuery())
			{
				while (rs.next())
					levels.add(new String[] { rs.getString(1), rs.getString(2) });
			}
			// The result set is read into memory in full and the statement is closed before the
			// template deletes use the connection.
			pstmt = getTxManager().close(pstmt);
			for (String[] level : levels)
				deleteParameterTemplates(session, TEMPLATE_REF, csID, level[0], level[1]);
			// One DELETE removes the entry rows of every level at once.
			pstmt = con.prepareStatement("DELETE FROM AR_CSs_Entries WHERE csID = ?");
			pstmt.setLong(1, csID);
			pstmt.executeUpdate();
		}
		finally
		{
			getTxManager().closeQuietly(pstmt);
		}
	}

	@Override
	public void revertDevelopmentCS(SessionToken session, String csName, long branchNo)
	{
		// Without a row in the branch there is nothing to revert, and the call returns quietly.
		long id = idInBranch(session, key(csName), branchNo);
		if (id < 0)
			return;
		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, false);
			// Entries and templates are deleted in their own transaction before revert, while the
			// id from idInBranch still identifies them.
			deleteEntries(session, con, id);
			getTxManager().finishTransaction(session);
		}
		catch (SQLException ex)
		{
			throw new InternalServiceException(SQLActivityRepositoryStorage.DATA_SOURCE_EXCEPTION_MSG, ex);
		}
		finally
		{
			getTxManager().closeTransaction(session);
		}
		revert(session, key(csName), branchNo);
	}

	@Override
	public void updateDevelopmentCSs(SessionToken session, long branchNo, long newBaseRevisionNo)
	{
		updateBranch(session, branchNo, newBaseRevisionNo);
	}

	@Override
	public void releaseDevelopmentCSs(SessionToken session, long branchNo, long newRevisionNo)
	{
		releaseBranch(session, branchNo, newRevisionNo);
	}

	@Override
	StorageConfigurationSet readEntity(SessionToken session, ResultSet rs) throws SQLException, DataConsistencyException,
			XMLFormatException, IOException
	{
		// The row id links the entry rows and templates to this set.
		long id = rs.getLong("ID_");
		DefaultStorageConfigurationSet cs = new DefaultStorageConfigurationSet(rs.getString("name"), getStringNN(rs, "devDescription"),
				rs.getLong("revision"), getState(rs), getPluginData(rs), getUserAttributes(rs));
		// Each entry row is mapped to an array holding the names, the description, both
		// configurations and the staff assignment rule, which the loop below applies.
		List<Object[]> levels = queryList(session, "SELECT * FROM AR_CSs_Entries WHERE csID = ?", (p, c) -> {
			p.setLong(++c, id);
			return c;
		}, e -> new Object[] { e.getString("ecName"), e.getString("opName"), getConfigurationDescription(e, "configurationDescription"),
				getConfiguration(e, "configuration"), getConfiguration(e, "testConfiguration"), getString(e, "staffAssignmentRule") });
		for (Object[] level : levels)
		{
			String ecName = (String) level[0];
			String opName = (String) level[1];
			// STRING_EMPTY is turned back into null for putLevel. The raw names are kept for
			// retrieveParameterTemplates because the templates were stored under the marker.
			cs.putLevel(STRING_EMPTY.equals(ecName) ? null : ecName, STRING_EMPTY.equals(opName) ? null : opName,
					(StorageConfigurationDescription) level[2],
					(StorageConfiguration) level[3],
					(StorageConfiguration) level[4],
					retrieveParameterTemplates(session, TEMPLATE_REF, id, ecName, opName), (String) level[5]);
		}
		return cs;
	}

	@Override
	String readKey(ResultSet rs) throws SQLException
	{
		return rs.getString("name");
	}

	/**
	 * Reads the reference of the current row (also for {@link CSRefResSetIterator}).
	 */
	CSReference readCSReference(ResultSet rs) throws SQLException, XMLFormatException, IOException
	{
		// Unlike readEntity, only the main row is read: the executable components and operations
		// come from decoding operationNames, without entry rows or templates.
		return new DefaultCSReference(rs.getString("name"), getStringNN(rs, "devDescription"), rs.getLong("revision"), getState(rs),
				decodeOperationNames(rs.getString("operationNames")), getPluginData(rs), getUserAttributes(rs));
	}

	/**
	 * Example: {a=[x, y], b=[]} gives "a@a/x@a/y@b". Each component appears once alone, then once
	 * per operation prefixed with its name; an empty map gives the empty string.
	 */
	private static String encodeOperationNames(Map<String, Collection<String>> operationNames)
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Collection<String>> ec : operationNames.entrySet())
		{
			if (sb.length() > 0)
				sb.append('@');
			sb.append(ec.getKey());
			for (String op : ec.getValue())
				sb.append('@').append(ec.getKey()).append('/').append(op);
		}
		return sb.toString();
	}

	/**
	 * Reverses encodeOperationNames: "a@a/x@a/y@b" splits into a, a/x, a/y and b. An entry without
	 * '/' creates an empty list, and one with '/' adds the part after it to its component's list.
	 * The LinkedHashMap keeps the encoded order, and null or empty input gives an empty map.
	 */
	private static Map<String, Collection<String>> decodeOperationNames(String encoded)
	{
		Map<String, Collection<String>> ret = new LinkedHashMap<String, Collection<String>>();
		if (encoded == null || encoded.isEmpty())
			return ret;
		for (String entry : encoded.split("@"))
		{
			int slash = entry.indexOf('/');
			if (slash < 0)
				ret.computeIfAbsent(entry, k -> new ArrayList<String>());
			else
				ret.computeIfAbsent(entry.substring(0, slash), k -> new ArrayList<String>()).add(entry.substring(slash + 1));
		}
		return ret;
	}
}
