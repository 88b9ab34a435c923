/*
 * Stores operations as versioned rows of AR_Operations and maps those rows to StorageOperation and
 * OperationReference objects. Every lookup turns the ecName/name pair into a Binder and hands it
 * to the inherited versioned queries: latest, ofRevision, development, idInBranch, the list
 * helpers and branch maintenance. A null result from those queries becomes an
 * UnknownEntityException. storeDevelopmentOperation either updates the branch's own row or inserts
 * one, then rewrites the parameters and parameter templates keyed by that row's ID_. readEntity
 * pulls them back by the same ID_.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.OpStorage;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultOperationReference;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultStorageOperation;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.UnknownEntityException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

/**
 * SQL storage of the operations (AR_Operations, identified by the name of their executable
 * component and their name). Their parameters are kept in AR_Parameters and their parameter
 * templates in AR_ParameterTemplates, both under <code>opID</code>.
 */
public class SQLOpStorage extends AbstractSQLVersionedStorage<StorageOperation> implements OpStorage
{
	/**
	 * Reference column under which template rows point at an operation; it is passed together with
	 * the row's ID_ whenever templates are written, read or deleted.
	 */
	private static final String[] TEMPLATE_REF = { "opID" };

	/**
	 * Columns in the exact order writeOperation binds them, and both the UPDATE and the INSERT are
	 * built from this string. A new column therefore needs a setter at the same position and an
	 * extra placeholder in the INSERT. iconID_hi and iconID_lo are filled by one setUUID call, and
	 * the 23 columns end at index 23.
	 */
	private static final String COLUMNS = "ecName, name, state, description, devDescription, implementationClass, classPath, "
			+ "classLoaderUsage, sysCompSignature, guiContextID, executionControlProperties, supportsViewOnly, supportsTestExecution, "
			+ "iconID_hi, iconID_lo, licence, configurationDescription, configuration, testConfiguration, parameterChangePolicy, "
			+ "staffAssignmentRule, pluginData, userAttributes";

	public SQLOpStorage(SQLActivityRepositoryStorage storage, long initialIteratorAliveTime, long iteratorAliveTimeExtension)
	{
		// Registers the table and its two key columns with the versioned base, whose shared
		// queries combine them with the Binders built below.
		super(storage, initialIteratorAliveTime, iteratorAliveTimeExtension, "AR_Operations", "ecName", "name");
	}

	/**
	 * Binds ecName and then opName right after index c and returns the last index used, so
	 * starting from 0 it fills parameters 1 and 2 and returns 2. Null names are rejected when the
	 * binder is built, not when it binds.
	 */
	private static Binder key(String ecName, String opName)
	{
		ArgChecks.notNull(ecName, "ecName");
		ArgChecks.notNull(opName, "opName");
		return (p, c) -> {
			p.setString(++c, ecName);
			p.setString(++c, opName);
			return c;
		};
	}

	/**
	 * Binds only the ecName and is used with the condition t.ecName = ?. Starting from c = 3 it
	 * fills parameter 4 and returns 4.
	 */
	private static Binder ofECD(String ecName)
	{
		ArgChecks.notNull(ecName, "ecName");
		return (p, c) -> {
			p.setString(++c, ecName);
			return c;
		};
	}

	/**
	 * Builds the error without throwing it; callers throw it and say where the search failed, such
	 * as the revision or branch number.
	 */
	private static UnknownEntityException unknown(String ecName, String opName, String where)
	{
		return new UnknownEntityException(String.format("The Operation '%s' of Executable Component Description '%s' does not exist %s!",
				opName, ecName, where));
	}

	@Override
	public StorageOperation getLatestOperation(SessionToken session, String ecName, String opName)
	{
		// A null result means no row matched the key in any revision the query covers.
		StorageOperation ret = latest(session, key(ecName, opName));
		if (ret == null)
			throw unknown(ecName, opName, "in any revision");
		return ret;
	}

	@Override
	public StorageOperation getOperationRevision(SessionToken session, String ecName, String opName, long revisionNo)
	{
		StorageOperation ret = ofRevision(session, key(ecName, opName), revisionNo);
		if (ret == null)
			throw unknown(ecName, opName, "in revision #" + revisionNo);
		return ret;
	}

	@Override
	public StorageOperation getDevelopmentOperation(SessionToken session, String ecName, String opName, long branchNo)
	{
		StorageOperation ret = development(session, key(ecName, opName), branchNo);
		if (ret == null)
			throw unknown(ecName, opName, "in branch #" + branchNo);
		return ret;
	}

	@Override
	public void ensureOperationExists(SessionToken session, String ecName, String opName)
	{
		// Checks existence without building an operation, reading only ID_ of the first row. The
		// key pair is bound twice, and the outer bind continues from the index the inner one
		// returns. From c = 0, ecName and opName fill parameters 1-2 and again 3-4, so the query
		// built from releasedQuery(false) must hold the key placeholders twice.
		if (queryOne(session, "SELECT t.ID_ FROM (" + releasedQuery(false) + ") t", (p, c) -> key(ecName, opName).bind(p,
				key(ecName, opName).bind(p, c)), rs -> rs.getLong(1)) == null)
			throw unknown(ecName, opName, "in any revision");
	}

	@Override
	public void ensureOperationExists(SessionToken session, String ecName, String opName, long branchNo)
	{
		// A negative id means the branch has no row of its own for the operation.
		// getDevelopmentOperation then either finds it through the development lookup or throws
		// UnknownEntityException naming the branch; its result is discarded.
		if (idInBranch(session, key(ecName, opName), branchNo) < 0)
			getDevelopmentOperation(session, ecName, opName, branchNo);
	}

	@Override
	public Collection<OperationReference> getOperationsOfECDRevision(SessionToken session, String ecName, long revisionNo)
	{
		// Lists references rather than full operations, because readOperationReference reads only
		// row columns and fetches no parameters or templates per row.
		return listOfRevision(session, "t.ecName = ?", ofECD(ecName), revisionNo, this::readOperationReference);
	}

	@Override
	public Collection<OperationReference> getDevelopmentOperationsOfECD(SessionToken session, String ecName, long branchNo,
			boolean changedOnly)
	{
		// changedOnly is handed unchanged to the shared branch listing, with the same ecName
		// condition as the revision listing above.
		return listOfBranch(session, "t.ecName = ?", ofECD(ecName), branchNo, changedOnly, this::readOperationReference);
	}

	@Override
	public Collection<OperationReference> getChangedDevelopmentOperations(SessionToken session, long branchNo)
	{
		// Passes no condition and a binder that binds nothing and returns c unchanged. Only the
		// branch and changedOnly = true restrict the list, across all executable components.
		return listOfBranch(session, null, (p, c) -> c, branchNo, true, this::readOperationReference);
	}

	@Override
	public void storeDevelopmentOperation(SessionToken session, StorageOperation operation, long branchNo)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(operation, "operation");
		checkName(operation.getName());
		// An unknown branchNo makes getBranchData throw before any write. Its base revision is
		// needed for the revision column of a new row.
		Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);
		// Looked up before the transaction starts. A value >= 0 is the branch's own row, which is
		// overwritten; a negative value leads to an insert.
		long id = idInBranch(session, key(operation.getExecutableComponentName(), operation.getName()), branchNo);
		ExtendedPreparedStatement pstmt = null;
		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, false);
			// The UPDATE turns every comma of COLUMNS into " = ?," and appends " = ?", giving
			// "ecName = ?, name = ?, ..., userAttributes = ?", so ID_ is parameter 24. The INSERT
			// has 26 placeholders: 23 columns plus revision, branch and ID_.
			if (id >= 0)
				pstmt = con.prepareStatement("UPDATE AR_Operations SET " + COLUMNS.replace(",", " = ?,") + " = ? WHERE ID_ = ?");
			else
				pstmt = con.prepareStatement("INSERT INTO AR_Operations (" + COLUMNS + ", revision, branch, ID_) VALUES ("
						+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// Fills parameters 1 to 23 and returns 23, the index the remaining binds continue
			// from.
			int col = writeOperation(pstmt, 0, operation);
			if (id < 0)
			{
				// A new row takes its ID_ from the AR_OpID sequence and records the base revision
				// as parameter 24 and the branch as 25, so ID_ lands at 26. An updated row keeps
				// its revision and branch columns.
				id = con.nextID("AR_OpID");
				pstmt.setLong(++col, branch.getBaseRevision().getRevision());
				pstmt.setLong(++col, branchNo);
			}
			pstmt.setLong(++col, id);
			pstmt.executeUpdate();
			// Parameters and templates are keyed by ID_, so they can only be written once the id
			// is known. Both are written before finishTransaction, and closeTransaction in finally
			// runs whether or not they succeed.
			updateParameters(session, "opID", id, operation.getParameters(AccessType.READ), operation.getParameters(AccessType.WRITE));
			updateParameterTemplates(session, operation.getParameterTemplates(), TEMPLATE_REF, id);
			getTxManager().finishTransaction(pstmt, session);
		}
		catch (SQLException | IOException ex)
		{
			// IOException can come from the setters in writeOperation and is wrapped the same way
			// as SQL failures.
			throw new InternalServiceException(SQLActivityRepositoryStorage.DATA_SOURCE_EXCEPTION_MSG, ex);
		}
		finally
		{
			getTxManager().closeTransaction(pstmt, session);
		}
	}

	@Override
	public void revertDevelopmentOperation(SessionToken session, String ecName, String opName, long branchNo)
	{
		// revert yields the id of the branch's own row, or a negative value if there was none.
		// Only a non-negative id has parameters and templates under opID to delete.
		long id = revert(session, key(ecName, opName), branchNo);
		if (id >= 0)
		{
			try
			{
				deleteParameters(session, "opID", id);
				deleteParameterTemplates(session, TEMPLATE_REF, id);
			}
			catch (SQLException ex)
			{
				throw new InternalServiceException(SQLActivityRepositoryStorage.DATA_SOURCE_EXCEPTION_MSG, ex);
			}
		}
	}

	@Override
	public void updateDevelopmentOperations(SessionToken session, long branchNo, long newBaseRevisionNo)
	{
		// Delegated entirely to the inherited branch handling; parameter rows keyed by ID_ are not
		// touched here.
		updateBranch(session, branchNo, newBaseRevisionNo);
	}

	@Override
	public void releaseDevelopmentOperations(SessionToken session, long branchNo, long newRevisionNo)
	{
		releaseBranch(session, branchNo, newRevisionNo);
	}

	@Override
	public void outdateOperation(SessionToken session, String ecName, String opName)
	{
		outdate(session, key(ecName, opName));
	}

	/** @return the last parameter index used; the columns are those of {@link #COLUMNS} */
	private int writeOperation(ExtendedPreparedStatement pstmt, int col, StorageOperation op) throws SQLException, IOException
	{
		pstmt.setString(++col, op.getExecutableComponentName());
		pstmt.setString(++col, op.getName());
		// The state column is always written as IN_DEVELOPMENT, whatever state the operation
		// object holds.
		setState(pstmt, ++col, State.IN_DEVELOPMENT);
		setString(pstmt, ++col, op.getDescription(), false);
		setString(pstmt, ++col, op.getDeveloperDescription(), op.isDeveloperDescriptionInherited());
		setString(pstmt, ++col, op.getImplementationClass(), op.isImplementationClassInherited());
		setClassPath(pstmt, ++col, op.getClassPath());
		// Setters without an inherited flag receive null when the value is inherited.
		setClassLoaderUsage(pstmt, ++col, op.isClassLoaderUsageInherited() ? null : op.getClassLoaderUsage());
		setSystemComponentSignature(pstmt, ++col, op.getSystemComponent(), op.isSystemComponentInherited());
		setString(pstmt, ++col, op.getGUIContextID(), op.isGUIContextIDInherited());
		setECP(pstmt, ++col, op.areExecutionControlPropertiesInterhited() ? null : op.getExecutionControlProperties());
		setBoolean(pstmt, ++col, op.supportsViewOnly(), false);
		setBoolean(pstmt, ++col, op.supportsTestExecution(), false);
		// setUUID fills iconID_hi and iconID_lo and returns the second index, so col goes from 14
		// to 15 and the licence lands at 16. Every other setter fills one parameter.
		col = setUUID(pstmt, ++col, op.isIconIDInherited() ? null : op.getIconID());
		setString(pstmt, ++col, op.getLicenceInformation(), op.isLicenceInformationInherited());
		setConfigurationDescription(pstmt, ++col, op.getConfigurationDescription());
		setActivityConfiguration(pstmt, ++col, op.getConfiguration());
		setActivityConfiguration(pstmt, ++col, op.getTestConfiguration());
		setParameterChangePolicy(pstmt, ++col, op.getParameterChangePolicy());
		setString(pstmt, ++col, op.getStaffAssignmentRule(), false);
		setPluginData(pstmt, ++col, op);
		setUserAttributes(pstmt, ++col, op.getUserAttributes());
		return col;
	}

	@Override
	StorageOperation readEntity(SessionToken session, ResultSet rs) throws SQLException, DataConsistencyException, XMLFormatException,
			IOException
	{
		// Read first because parameters and parameter templates are fetched by this ID_ under
		// opID.
		long id = rs.getLong("ID_");
		Map<AccessType, Map<String, StorageActivityModelParameter>> parameters = retrieveParameters(session, "opID", id);
		// Either column may yield no value; Boolean.TRUE.equals below turns a null Boolean into
		// false.
		Boolean supportsViewOnly = getBoolean(rs, "supportsViewOnly");
		Boolean supportsTestExecution = getBoolean(rs, "supportsTestExecution");
		return new DefaultStorageOperation(rs.getString("ecName"), rs.getString("name"), getStringNN(rs, "description"),
				getString(rs, "devDescription"), rs.getLong("revision"), getState(rs), getString(rs, "implementationClass"),
				getClassPath(rs, "classPath"), getClassLoaderUsage(rs, "classLoaderUsage"), getSystemComponentSignature(rs, "sysCompSignature"),
				getString(rs, "guiContextID"), getECP(rs, "executionControlProperties"), Boolean.TRUE.equals(supportsViewOnly),
				Boolean.TRUE.equals(supportsTestExecution), getUUID(rs, "iconID"), getString(rs, "licence"),
				getConfigurationDescription(rs, "configurationDescription"), getActivityConfiguration(rs, "configuration"),
				getActivityConfiguration(rs, "testConfiguration"), getParameterChangePolicy(rs, "parameterChangePolicy"),
				present(parameters.get(AccessType.READ)), present(parameters.get(AccessType.WRITE)),
				retrieveParameterTemplates(session, TEMPLATE_REF, id), getStringNN(rs, "staffAssignmentRule"), getPluginData(rs),
				getUserAttributes(rs));
	}

	/** @return the parameters without the entries marking removed ones (only definitions remove parameters) */
	private static Collection<StorageActivityModelParameter> present(Map<String, StorageActivityModelParameter> parameters)
	{
		// An empty map gives an empty list, and the values keep the map's iteration order.
		Collection<StorageActivityModelParameter> ret = new java.util.ArrayList<StorageActivityModelParameter>();
		for (StorageActivityModelParameter p : parameters.values())
			if (p != null)
				ret.add(p);
		return ret;
	}

	@Override
	String readKey(ResultSet rs) throws SQLException
	{
		String ecName = rs.getString("ecName");
		// The length prefix keeps keys apart when names contain "/". ecName "a/b" with name "c"
		// gives "3/a/b/c", while ecName "a" with name "b/c" gives "1/a/b/c".
		return ecName.length() + "/" + ecName + "/" + rs.getString("name");
	}

	/**
	 * Reads the reference of the current row (also for {@link OpRefResSetIterator}).
	 */
	OperationReference readOperationReference(ResultSet rs) throws SQLException, XMLFormatException, IOException
	{
		// Reads only row columns, unlike readEntity, so listing references costs no extra queries
		// for parameters or templates.
		return new DefaultOperationReference(rs.getString("ecName"), rs.getString("name"), getStringNN(rs, "description"),
				getStringNN(rs, "devDescription"), rs.getLong("revision"), getState(rs), getUUID(rs, "iconID"), getPluginData(rs),
				getUserAttributes(rs));
	}
}
