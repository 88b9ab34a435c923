/*
 * Stores icon descriptors and their images per revision and branch through the versioned base
 * storage, keyed by the two columns of a UUID. Each descriptor is an AR_Icons row whose dimensions
 * column names its sizes. The images of each size sit in AR_Icons_Data under the internal row id,
 * so a branch row and a released row hold separate copies. Image reads first resolve the row id
 * for the revision or branch; a branch without its own row falls back to its base revision.
 * Storing a descriptor new to a branch copies the base revision's images into the new row, and
 * reverting deletes the branch row's images.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.IconStorage;
import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultChangeableIconDescriptor;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.UnknownEntityException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * SQL storage of the icons (AR_Icons, identified by their ID). The image data of a row is kept
 * per dimension in AR_Icons_Data under <code>iconID</code> (the internal ID of the row); the
 * column <code>dimensions</code> of AR_Icons lists the dimensions ("16x16@32x32"). Storing a
 * descriptor in a branch the first time copies the data of the base revision.
 */
public class SQLIconStorage extends AbstractSQLVersionedStorage<ChangeableIconDescriptor> implements IconStorage
{
	public SQLIconStorage(SQLActivityRepositoryStorage storage, long initialIteratorAliveTime, long iteratorAliveTimeExtension)
	{
		// The key spans the two columns id_hi and id_lo, which together hold one UUID.
		super(storage, initialIteratorAliveTime, iteratorAliveTimeExtension, "AR_Icons", "id_hi", "id_lo");
	}

	private Binder key(UUID id)
	{
		ArgChecks.notNull(id, "id");
		// setUUID binds the two halves from the next index and returns the last index used, which
		// is what a binder must return.
		return (p, c) -> setUUID(p, ++c, id);
	}

	private static UnknownEntityException unknown(UUID id, String where)
	{
		return new UnknownEntityException(String.format("The icon '%s' does not exist %s!", id, where));
	}

	@Override
	public IconDescriptor getIconDescriptorRevision(SessionToken session, UUID id, long revisionNo)
	{
		ChangeableIconDescriptor ret = ofRevision(session, key(id), revisionNo);
		if (ret == null)
			throw unknown(id, "in revision #" + revisionNo);
		return ret;
	}

	@Override
	public ChangeableIconDescriptor getDevelopmentIconDescriptor(SessionToken session, UUID id, long branchNo)
	{
		ChangeableIconDescriptor ret = development(session, key(id), branchNo);
		if (ret == null)
			throw unknown(id, "in branch #" + branchNo);
		return ret;
	}

	@Override
	public byte[] getIconRevision(SessionToken session, UUID id, IconDescriptor.Dimension dimension, long revisionNo)
	{
		ensureRevisionExists(session, revisionNo);
		Long rowID = queryOne(session, releasedQuery(true), (p, c) -> {
			// The key is bound twice and then the revision number, so the parameters of
			// releasedQuery(true) must be laid out as key, key, revision.
			c = key(id).bind(p, key(id).bind(p, c));
			p.setLong(++c, revisionNo);
			return c;
		}, rs -> rs.getLong("ID_"));
		if (rowID == null)
			throw unknown(id, "in revision #" + revisionNo);
		// Images are looked up by the internal row id, not by the UUID.
		return data(session, id, rowID, dimension);
	}

	@Override
	public byte[] getDevelopmentIcon(SessionToken session, UUID id, IconDescriptor.Dimension dimension, long branchNo)
	{
		// A branch without its own row still shows the base revision, so the image is read from
		// there.
		long rowID = idInBranch(session, key(id), branchNo);
		if (rowID < 0)
		{
			Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);
			return getIconRevision(session, id, dimension, branch.getBaseRevision().getRevision());
		}
		return data(session, id, rowID, dimension);
	}

	private byte[] data(SessionToken session, UUID id, long rowID, IconDescriptor.Dimension dimension)
	{
		// A single dimension is matched by width and height; a missing image is reported as
		// UnknownEntityException.
		byte[] ret = queryOne(session, "SELECT data FROM AR_Icons_Data WHERE iconID = ? AND width = ? AND height = ?", (p, c) -> {
			p.setLong(++c, rowID);
			p.setInt(++c, dimension.width);
			p.setInt(++c, dimension.height);
			return c;
		}, rs -> rs.getBytes(1));
		if (ret == null)
			throw new UnknownEntityException(String.format("The icon '%s' has no image of %s!", id, dimension));
		return ret;
	}

	@Override
	public Collection<ChangeableIconDescriptor> getDevelopmentIconDescriptors(SessionToken session, long branchNo, boolean changedOnly)
	{
		return listOfBranch(session, null, (p, c) -> c, branchNo, changedOnly, this::readChangeableIconDescriptor);
	}

	@Override
	public void storeDevelopmentIconDescriptor(SessionToken session, IconDescriptor iconDescriptor, long branchNo)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(iconDescriptor, "iconDescriptor");
		Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);
		UUID id = iconDescriptor.getID();
		// baseRowID is looked up only when the branch has no row yet. It stays null when the base
		// revision has no such icon, and then no images are copied.
		long rowID = idInBranch(session, key(id), branchNo);
		Long baseRowID = null;
		if (rowID < 0)
			baseRowID = queryOne(session, releasedQuery(true), (p, c) -> {
				c = key(id).bind(p, key(id).bind(p, c));
				p.setLong(++c, branch.getBaseRevision().getRevision());
				return c;
			}, rs -> rs.getLong("ID_"));
		ExtendedPreparedStatement pstmt = null;
		try
		{
			ExtendedConnection con = getTxManager().startTransaction(session, false);
			if (rowID >= 0)
				pstmt = con.prepareStatement("UPDATE AR_Icons SET id_hi = ?, id_lo = ?, name = ?, description = ?, state = ?, dimensions = ?, "
						+ "pluginData = ?, userAttributes = ? WHERE ID_ = ?");
			else
				pstmt = con.prepareStatement("INSERT INTO AR_Icons (id_hi, id_lo, name, description, state, dimensions, pluginData, "
						+ "userAttributes, revision, branch, ID_) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// setUUID fills id_hi and id_lo at 1 and 2 and returns 2; the next six values take 3
			// to 8. So UPDATE binds ID_ at 9, and INSERT binds revision, branch and ID_ at 9, 10
			// and 11.
			int col = setUUID(pstmt, 1, id);
			setString(pstmt, ++col, iconDescriptor.getName(), false);
			setString(pstmt, ++col, iconDescriptor.getDescription(), false);
			setState(pstmt, ++col, State.IN_DEVELOPMENT);
			pstmt.setString(++col, encodeDimensions(iconDescriptor.getDimensions()));
			setPluginData(pstmt, ++col, iconDescriptor);
			setUserAttributes(pstmt, ++col, iconDescriptor.getUserAttributes());
			if (rowID < 0)
			{
				// The new row id is drawn inside the transaction and reused below as the target of
				// the image copy.
				rowID = con.nextID("AR_IconID");
				pstmt.setLong(++col, branch.getBaseRevision().getRevision());
				pstmt.setLong(++col, branchNo);
			}
			pstmt.setLong(++col, rowID);
			pstmt.executeUpdate();
			pstmt = getTxManager().close(pstmt);
			// The copy runs after the new row is inserted and in the same transaction, so the
			// branch row starts with the images of the base revision.
			if (baseRowID != null)
				copyData(con, baseRowID, rowID);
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

	private void copyData(ExtendedConnection con, long fromRowID, long toRowID) throws SQLException
	{
		// All images are read into memory first, so the select statement can be closed before the
		// single insert statement is prepared and reused for each image.
		List<Object[]> images = new ArrayList<Object[]>();
		ExtendedPreparedStatement pstmt = null;
		try
		{
			pstmt = con.prepareStatement("SELECT width, height, data FROM AR_Icons_Data WHERE iconID = ?");
			pstmt.setLong(1, fromRowID);
			try (ResultSet rs = pstmt.executeQuery())
			{
				while (rs.next())
					images.add(new Object[] { rs.getInt(1), rs.getInt(2), rs.getBytes(3) });
			}
			pstmt = getTxManager().close(pstmt);
			pstmt = con.prepareStatement("INSERT INTO AR_Icons_Data (iconID, width, height, data, ID_) VALUES (?, ?, ?, ?, ?)");
			for (Object[] image : images)
			{
				pstmt.setLong(1, toRowID);
				pstmt.setInt(2, (Integer) image[0]);
				pstmt.setInt(3, (Integer) image[1]);
				pstmt.setBytes(4, (byte[]) image[2]);
				// Each copied image gets a fresh ID_ but keeps its width, height and bytes.
				pstmt.setLong(5, con.nextID("AR_IcDaID"));
				pstmt.executeUpdate();
			}
		}
		finally
		{
			getTxManager().closeQuietly(pstmt);
		}
	}

	@Override
	public void revertDevelopmentIcon(SessionToken session, UUID id, long branchNo)
	{
		// revert returns the id of the removed branch row, or a negative value when there was
		// none; only in the first case are its images deleted.
		long rowID = revert(session, key(id), branchNo);
		if (rowID >= 0)
			update(session, "DELETE FROM AR_Icons_Data WHERE iconID = ?", (p, c) -> {
				p.setLong(++c, rowID);
				return c;
			});
	}

	@Override
	public void updateDevelopmentIcons(SessionToken session, long branchNo, long newBaseRevisionNo)
	{
		updateBranch(session, branchNo, newBaseRevisionNo);
	}

	@Override
	public void releaseDevelopmentIcons(SessionToken session, long branchNo, long newRevisionNo)
	{
		releaseBranch(session, branchNo, newRevisionNo);
	}

	@Override
	ChangeableIconDescriptor readEntity(SessionToken session, ResultSet rs) throws SQLException, DataConsistencyException,
			XMLFormatException, IOException
	{
		return readChangeableIconDescriptor(rs);
	}

	@Override
	String readKey(ResultSet rs) throws SQLException
	{
		// The key is given in the UUID's string form.
		return getUUID(rs, "id").toString();
	}

	/**
	 * Reads the descriptor of the current row (also for {@link IconDescResSetIterator}).
	 */
	IconDescriptor readIconDescriptor(ResultSet rs) throws SQLException, XMLFormatException, IOException
	{
		// Delegates to readChangeableIconDescriptor, whose result is also an IconDescriptor.
		return readChangeableIconDescriptor(rs);
	}

	/**
	 * Reads the descriptor of the current row (also for {@link ChngIconDescResSetIterator}).
	 */
	ChangeableIconDescriptor readChangeableIconDescriptor(ResultSet rs) throws SQLException, XMLFormatException, IOException
	{
		// decodeDimensions turns the dimensions column back into the array; a malformed entry
		// surfaces as an SQLException.
		return new DefaultChangeableIconDescriptor(getUUID(rs, "id"), getString(rs, "name"), getString(rs, "description"),
				rs.getLong("revision"), getState(rs), decodeDimensions(rs.getString("dimensions")), getPluginData(rs), getUserAttributes(rs));
	}

	/**
	 * Example: 16x16 and 32x32 give "16x16@32x32"; an empty array gives the empty string.
	 */
	private static String encodeDimensions(IconDescriptor.Dimension[] dimensions)
	{
		StringBuilder sb = new StringBuilder();
		for (IconDescriptor.Dimension d : dimensions)
		{
			if (sb.length() > 0)
				sb.append('@');
			sb.append(d.width).append('x').append(d.height);
		}
		return sb.toString();
	}

	/**
	 * Reverses encodeDimensions: "16x16@32x32" splits into two parts, each parsed around its first
	 * 'x'. A part without 'x', or with a non-number, fails in substring or parseInt and is
	 * rethrown as SQLException. Null or empty input gives an empty array.
	 */
	private static IconDescriptor.Dimension[] decodeDimensions(String encoded) throws SQLException
	{
		List<IconDescriptor.Dimension> ret = new ArrayList<IconDescriptor.Dimension>();
		if (encoded != null && !encoded.isEmpty())
		{
			for (String d : encoded.split("@"))
			{
				int x = d.indexOf('x');
				try
				{
					ret.add(new IconDescriptor.Dimension(Integer.parseInt(d.substring(0, x)), Integer.parseInt(d.substring(x + 1))));
				}
				catch (RuntimeException re)
				{
					throw new SQLException("Illegal icon dimension in the activity repository: " + d, re);
				}
			}
		}
		return ret.toArray(new IconDescriptor.Dimension[ret.size()]);
	}
}
