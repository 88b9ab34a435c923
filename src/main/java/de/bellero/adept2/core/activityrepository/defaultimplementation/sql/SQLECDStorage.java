/*
 * Stores executable component descriptions per revision and branch through the versioned base
 * storage, keyed by name. A description is one AR_ECDs row whose fifteen value columns are listed
 * in COLUMNS and filled in that order by writeECD; its parameter templates are kept apart under
 * the row id. Storing in a branch either updates the branch row or inserts one based on the
 * branch's base revision, then rewrites the templates in the same transaction. Reverting removes
 * the branch row and then its templates. Listings return small Reference objects rather than full
 * descriptions.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ECDStorage;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultStorageExecutableComponentDescription;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.UnknownEntityException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

/**
 * SQL storage of the executable component descriptions (AR_ECDs, identified by their name). The
 * parameter templates of a row are kept in AR_ParameterTemplates under <code>ecdID</code>.
 */
public class SQLECDStorage extends AbstractSQLVersionedStorage<StorageExecutableComponentDescription> implements ECDStorage
{
	/**
	 * The only key column of the templates; its value is the row id of the description.
	 */
	private static final String[] TEMPLATE_REF = { "ecdID" };

	/**
	 * This order must match the binding order in writeECD; iconID_hi and iconID_lo are two columns
	 * that setUUID fills in one call.
	 */
	private static final String COLUMNS = "name, state, devDescription, implementationClass, classPath, classLoaderUsage, "
			+ "sysCompSignature, guiContextID, executionControlProperties, iconID_hi, iconID_lo, licence, configurationDescription, "
			+ "pluginData, userAttributes";

	/** The reference to an executable component description. */
	private static final class Reference implements ECDReference, Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String name;
		private final String developerDescription;
		private final State state;

		Reference(String name, String developerDescription, State state)
		{
			this.name = name;
			this.developerDescription = developerDescription;
			this.state = state;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public String getDeveloperDescription()
		{
			return developerDescription;
		}

		@Override
		public State getState()
		{
			return state;
		}
	}

	public SQLECDStorage(SQLActivityRepositoryStorage storage, long initialIteratorAliveTime, long iteratorAliveTimeExtension)
	{
		super(storage, initialIteratorAliveTime, iteratorAliveTimeExtension, "AR_ECDs", "name");
	}

	/**
	 * Builds the binder for the name key: the name goes to the next parameter index, and that
	 * index is returned. A null name is rejected before any query.
	 */
	private static Binder key(String ecName)
	{
		ArgChecks.notNull(ecName, "ecName");
		return (p, c) -> {
			p.setString(++c, ecName);
			return c;
		};
	}

	private static UnknownEntityException unknown(String ecName, String where)
	{
		return new UnknownEntityException(String.format("The Executable Component Description '%s' does not exist %s!", ecName, where));
	}

	@Override
	public StorageExecutableComponentDescription getLatestECD(SessionToken session, String ecName)
	{
		StorageExecutableComponentDescription ret = latest(session, key(ecName));
		if (ret == null)
			throw unknown(ecName, "in any revision");
		return ret;
	}

	@Override
	public StorageExecutableComponentDescription getECDRevision(SessionToken session, String ecName, long revisionNo)
	{
		StorageExecutableComponentDescription ret = ofRevision(session, key(ecName), revisionNo);
		if (ret == null)
			throw unknown(ecName, "in revision #" + revisionNo);
		return ret;
	}

	@Override
	public StorageExecutableComponentDescription getDevelopmentECD(SessionToken session, String ecName, long branchNo)
	{
		StorageExecutableComponentDescription ret = development(session, key(ecName), branchNo);
		if (ret == null)
			throw unknown(ecName, "in branch #" + branchNo);
		return ret;
	}

	@Override
	public Collection<ECDReference> getECDsOfRevision(SessionToken session, long revisionNo)
	{
		// (p, c) -> c adds no parameters; each row of the revision becomes a Reference through
		// readECDReference.
		return listOfRevision(session, null, (p, c) -> c, revisionNo, this::readECDReference);
	}

	@Override
	public Collection<ECDReference> getDevelopmentECDs(SessionToken session, long branchNo, boolean changedOnly)
	{
		// changedOnly is passed on to listOfBranch to limit the list to descriptions changed in
		// the branch.
		return listOfBranch(session, null, (p, c) -> c, branchNo, changedOnly, this::readECDReference);
	}

	@Override
	public void storeDevelopmentECD(SessionToken session, StorageExecutableComponentDescription ecd, long branchNo)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(ecd, "ecd");
		Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);
		// A negative id means the branch has no row yet, so an INSERT is built; otherwise the
		// existing row is updated.
		long id = idInBranch(session, key(ecd.getName()), branchNo);
		ExtendedPreparedStatement pstmt = null;
		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, false);
			if (id >= 0)
				pstmt = con.prepareStatement("UPDATE AR_ECDs SET " + COLUMNS.replace(",", " = ?,") + " = ? WHERE ID_ = ?");
			else
				pstmt = con.prepareStatement("INSERT INTO AR_ECDs (" + COLUMNS + ", revision, branch, ID_) VALUES (?, ?, ?, ?, ?, ?, ?, ?, "
						+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// writeECD returns 15, so UPDATE binds ID_ at 16, and INSERT binds revision, branch
			// and ID_ at 16, 17 and 18.
			int col = writeECD(pstmt, 0, ecd);
			if (id < 0)
			{
				id = con.nextID("AR_ECDID");
				pstmt.setLong(++col, branch.getBaseRevision().getRevision());
				pstmt.setLong(++col, branchNo);
			}
			pstmt.setLong(++col, id);
			pstmt.executeUpdate();
			// Templates are rewritten in the same transaction, under the id just assigned when the
			// row is new.
			updateParameterTemplates(session, ecd.getParameterTemplates(), TEMPLATE_REF, id);
			getTxManager().finishTransaction(pstmt, session);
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

	@Override
	public void revertDevelopmentECD(SessionToken session, String ecName, long branchNo)
	{
		// revert returns the id of the removed branch row, or a negative value when there was
		// none; only in the first case are that row's templates deleted.
		long id = revert(session, key(ecName), branchNo);
		if (id >= 0)
		{
			try
			{
				deleteParameterTemplates(session, TEMPLATE_REF, id);
			}
			catch (SQLException ex)
			{
				throw new InternalServiceException(SQLActivityRepositoryStorage.DATA_SOURCE_EXCEPTION_MSG, ex);
			}
		}
	}

	@Override
	public void updateDevelopmentECDs(SessionToken session, long branchNo, long newBaseRevisionNo)
	{
		updateBranch(session, branchNo, newBaseRevisionNo);
	}

	@Override
	public void releaseDevelopmentECDs(SessionToken session, long branchNo, long newRevisionNo)
	{
		releaseBranch(session, branchNo, newRevisionNo);
	}

	@Override
	public void outdateECD(SessionToken session, String ecName)
	{
		outdate(session, key(ecName));
	}

	/** @return the last parameter index used; the columns are those of {@link #COLUMNS} */
	private int writeECD(ExtendedPreparedStatement pstmt, int col, StorageExecutableComponentDescription ecd)
			throws SQLException, IOException
	{
		// These calls follow the order of COLUMNS.
		pstmt.setString(++col, ecd.getName());
		setState(pstmt, ++col, State.IN_DEVELOPMENT);
		setString(pstmt, ++col, ecd.getDeveloperDescription(), false);
		setString(pstmt, ++col, ecd.getImplementationClass(), false);
		setClassPath(pstmt, ++col, ecd.getClassPath());
		setClassLoaderUsage(pstmt, ++col, ecd.getClassLoaderUsage());
		setSystemComponentSignature(pstmt, ++col, ecd.getSystemComponent(), ecd.getSystemComponent() == null);
		setString(pstmt, ++col, ecd.getGUIContextID(), false);
		setECP(pstmt, ++col, ecd.getExecutionControlProperties());
		// setUUID binds both icon id columns and returns the second index, so the next column
		// continues after it.
		col = setUUID(pstmt, ++col, ecd.getIconID());
		setString(pstmt, ++col, ecd.getLicenceInformation(), false);
		setConfigurationDescription(pstmt, ++col, ecd.getConfigurationDescription());
		setPluginData(pstmt, ++col, ecd);
		setUserAttributes(pstmt, ++col, ecd.getUserAttributes());
		return col;
	}

	@Override
	StorageExecutableComponentDescription readEntity(SessionToken session, ResultSet rs) throws SQLException, DataConsistencyException,
			XMLFormatException, IOException
	{
		long id = rs.getLong("ID_");
		// The templates are loaded with the row id read above; all other values come from this
		// row.
		return new DefaultStorageExecutableComponentDescription(rs.getString("name"), getString(rs, "devDescription"),
				rs.getLong("revision"), getState(rs), getString(rs, "implementationClass"), getClassPath(rs, "classPath"),
				getClassLoaderUsage(rs, "classLoaderUsage"), getSystemComponentSignature(rs, "sysCompSignature"),
				getString(rs, "guiContextID"), getECP(rs, "executionControlProperties"), getUUID(rs, "iconID"), getString(rs, "licence"),
				getConfigurationDescription(rs, "configurationDescription"), retrieveParameterTemplates(session, TEMPLATE_REF, id),
				getPluginData(rs), getUserAttributes(rs));
	}

	@Override
	String readKey(ResultSet rs) throws SQLException
	{
		return rs.getString("name");
	}

	/**
	 * Reads the reference of the current row (also for {@link ECDRefResSetIterator}).
	 */
	ECDReference readECDReference(ResultSet rs) throws SQLException, XMLFormatException, IOException
	{
		// Only name, description and state are read, which keeps list results small and
		// serializable.
		return new Reference(rs.getString("name"), getString(rs, "devDescription"), getState(rs));
	}
}
