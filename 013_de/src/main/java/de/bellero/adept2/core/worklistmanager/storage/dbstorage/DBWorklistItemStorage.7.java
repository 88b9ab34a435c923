package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.io.IoTools;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Stores worklist items, their per-worklist settings, substitution originators and grouping items
 * in the database. Every UUID is written as two longs, the most significant bits in the "_h"/"idH"
 * column and the least significant bits in the "_l"/"idL" column.
 */
public class DBWorklistItemStorage implements WorklistItemStorage
{

	/** Logger instance. */
	protected final Logger logger;

	/** Instance of ThreadTxManager. */
	protected final ThreadTxManager txMgr;

	/** For XML data exportation. */
	private final WorklistModelXMLExport xmlExport;

	/**
	 * Worklist manager storage, used for batch processing of statements.
	 */
	protected final DBWorklistManagerStorage worklistManagerStorage;

	/**
	 * Creates a new set of substitution originators to the DB, or updates an
	 * existing set of substitution originators in the DB.
	 *
	 * @param create       {@code true}, if a new set of substitution originators
	 *                     shall be created in the DB, false if an existing set of
	 *                     substitution originators shall be updated
	 * @param item         worklist item whose substitution originators shall be
	 *                     added (not yet existent) in the DB or updated (already
	 *                     existent) in the DB
	 * @param worklistIDs  worklist IDs for which substitution originators shall be
	 *                     added (not yet existent) in the DB or updated (already
	 *                     existent) in the DB; {@code null} for all worklists of
	 *                     the item
	 * @param eCon         database connection with an active SQL transaction
	 *
	 * @throws DataSourceException
	 *            if a data source error occurred
	 */
	@SuppressWarnings("resource")
	protected void createOrUpdateSubstitutionOriginatorsInDb(final boolean create, final InternalWorklistItem item,
			UUID[] worklistIDs, final ExtendedConnection eCon) throws DataSourceException
	{
		try
		{
			// A null array means every worklist of the item.
			if (worklistIDs == null)
			{
				worklistIDs = item.getWorklistIds(true);
			}

			final UUID itemID = item.getID();
			// Split once here because the item ID is bound for every worklist.
			final long itemID_h = itemID.getMostSignificantBits();
			final long itemID_l = itemID.getLeastSignificantBits();

			try
			{
				// prepare a statement for inserting substitution originators
				try (final IoTools.Quiet<PreparedStatement> qiss =
						IoTools.quiet(logger, eCon.prepareStatement("INSERT INTO wl_iwlso (iwlsiID, absentAgentID, absentOrgPositionID, absentAgentName, absentOrgPositionName, substLevel) VALUES (?, ?, ?, ?, ?, ?)")))
				{
					PreparedStatement insertSoStmt = qiss.getWrapped();

					if (create)
					{
						//
						// create substitution originators!
						//

						// prepare a statement for creating the entries the
						// substitution originators refer to, one per worklist
						try (final IoTools.Quiet<PreparedStatement> qis =
								IoTools.quiet(logger, eCon.prepareStatement("INSERT INTO wl_iwlsi (ID_, worklistID_h, worklistID_l, itemID_h, itemID_l) VALUES (?, ?, ?, ?, ?)")))
						{
							PreparedStatement itemStmt = qis.getWrapped();

							for (final UUID worklistID : worklistIDs)
							{
								// get substitution levels that may be added to the
								// database
								Map<Integer, Collection<QualifiedAgent>> substLevels =
										item.getSubstitutionOriginators(worklistID);
								// A worklist without originators gets no wl_iwlsi row either, so
								// no entry is created that nothing refers to.
								if (substLevels == null || substLevels.isEmpty())
								{
									// nothing to insert
									continue;
								}

								final long worklistID_h = worklistID.getMostSignificantBits();
								final long worklistID_l = worklistID.getLeastSignificantBits();

								// The key is drawn from the sequence before anything is executed,
								// so the originator rows below can reference it while both inserts
								// are still only batched.
								long nextID = eCon.nextID("WL_IwlsiID");

								itemStmt.setLong(1, nextID);
								itemStmt.setLong(2, worklistID_h);
								itemStmt.setLong(3, worklistID_l);
								itemStmt.setLong(4, itemID_h);
								itemStmt.setLong(5, itemID_l);

								itemStmt.addBatch();

								// add the substitution originators referring to
								// the new entry
								for (final Map.Entry<Integer, Collection<QualifiedAgent>> substLevel : substLevels.entrySet())
								{
									for (final QualifiedAgent qa : substLevel.getValue())
									{
										insertSoStmt.setLong(1, nextID);
										insertSoStmt.setLong(2, qa.getAgentID());
										insertSoStmt.setLong(3, qa.getOrgPositionID());
										insertSoStmt.setString(4, qa.getAgentUserName());
										insertSoStmt.setString(5, qa.getOrgPositionName());
										insertSoStmt.setInt(6, substLevel.getKey().intValue());

										insertSoStmt.addBatch();
									}
								}
							}

							// insert data
							itemStmt.executeBatch();
							// Runs after the wl_iwlsi batch because every originator row refers to
							// an iwlsiID inserted there.
							insertSoStmt.executeBatch();
						}
					}
					else
					{
						//
						// update substitution originators!
						//

						// prepare queries
						// (1) query substitution originators
						// for worklistID_h, worklistID_l and itemID_h, itemID_l.
						try (final IoTools.Quiet<PreparedStatement> qgs =
								IoTools.quiet(logger, eCon.prepareStatement("SELECT ORIG.*, ITEMS.* FROM wl_iwlso ORIG JOIN wl_iwlsi ITEMS ON ORIG.iwlsiID = ITEMS.ID_ WHERE ITEMS.itemID_h = ? AND ITEMS.itemID_l = ? AND ITEMS.worklistID_h = ? AND ITEMS.worklistID_l = ?")))
						{
							// (2) remove substitution originators
							// for a given iwlsiID, agent ID, org position ID and
							// substitution level
							try (final IoTools.Quiet<PreparedStatement> qrs =
									IoTools.quiet(logger, eCon.prepareStatement("DELETE FROM wl_iwlso WHERE iwlsiID = ? AND absentAgentID = ? AND absentOrgPositionID = ? AND substLevel = ?")))
							{
								// (3) remove substitution originator levels
								try (final IoTools.Quiet<PreparedStatement> qrls =
										IoTools.quiet(logger, eCon.prepareStatement("DELETE FROM wl_iwlso WHERE iwlsiID = ? AND substLevel = ?")))
								{
									// (4) remove the entry of a worklist
									try (final IoTools.Quiet<PreparedStatement> qrws = IoTools
											.quiet(
													logger,
													eCon.prepareStatement("DELETE FROM wl_iwlsi WHERE itemID_h = ? AND itemID_l = ? AND worklistID_h = ? AND worklistID_l=?")))
									{
										PreparedStatement itemStmt = qgs.getWrapped();

										for (final UUID worklistID : worklistIDs)
										{
											final long worklistID_h = worklistID.getMostSignificantBits();
											final long worklistID_l = worklistID.getLeastSignificantBits();

											// get substitution levels currently held
											// by the item
											Map<Integer, Collection<QualifiedAgent>> memLevels =
													item.getSubstitutionOriginators(worklistID);

											// With no originators left in memory, only the
											// wl_iwlsi entry for this item and worklist is
											// deleted. This delete is executed at once rather than
											// batched.
											if (memLevels == null || memLevels.isEmpty())
											{
												// no substitution originators left,
												// remove entry in wl_iwlsi
												PreparedStatement remSubstStmt = qrws.getWrapped();

												remSubstStmt.setLong(1, itemID_h);
												remSubstStmt.setLong(2, itemID_l);
												remSubstStmt.setLong(3, worklistID_h);
												remSubstStmt.setLong(4, worklistID_l);

												remSubstStmt.execute();
												continue;
											}

											PreparedStatement remSoStmt = qrs.getWrapped();
											PreparedStatement remSoLevelStmt = qrls.getWrapped();

											// collect originators in the database by
											// level
											final Map<Integer, Collection<QualifiedAgent>> dbLevels = new HashMap<>();

											itemStmt.setLong(1, itemID_h);
											itemStmt.setLong(2, itemID_l);
											itemStmt.setLong(3, worklistID_h);
											itemStmt.setLong(4, worklistID_l);

											// Taken from the first joined row, since every row of
											// this query belongs to one item and worklist pair. 0
											// means no row was read.
											long fkId = 0;
											int level = -1;

											try (final IoTools.Quiet<ResultSet> qr = IoTools.quiet(logger, itemStmt.executeQuery()))
											{
												ResultSet rs = qr.getWrapped();

												while (rs.next())
												{
													if (0L == fkId)
													{
														fkId = rs.getLong("iwlsiID");
													}

													level = rs.getInt("substLevel");

													final long agentID = rs.getLong("absentAgentID");
													final long orgPositionID = rs.getLong("absentOrgPositionID");

													final String agentName = rs.getString("absentAgentName");
													final String orgPositionName = rs.getString("absentOrgPositionName");

													// Originators read from the database are grouped
													// into sets by substitution level. The comparison
													// below then depends on the equality of
													// QualifiedAgent.
													dbLevels.computeIfAbsent(
															level, k -> new HashSet<>())
															.add(QualifiedAgent
																	.create(agentID, agentName, orgPositionID,
																			orgPositionName));
												}
											}

											// so..., we now have all data to identify
											// updates concerning substitution
											// originators
											for (final Map.Entry<Integer, Collection<QualifiedAgent>> substLevel : memLevels
													.entrySet())
											{
												Collection<QualifiedAgent> memOrigins = substLevel.getValue();
												// Set difference per level. For memory {A, B} and
												// database {B, C} at level 1, A is inserted, C is
												// deleted and B is left untouched.
												Collection<QualifiedAgent> added = new HashSet<>(memOrigins);

												final Collection<QualifiedAgent> dbOrigins = dbLevels.get(substLevel.getKey());
												Collection<QualifiedAgent> removed;

												if (dbOrigins != null)
												{
													added.removeAll(dbOrigins);

													removed = new HashSet<>(dbOrigins);
													removed.removeAll(memOrigins);
												}
												else
												{
													// A level that is not in the database yet has
													// nothing to delete, so all of its originators are
													// inserted.
													removed =
															Collections.emptySet();
												}

												// create new originators
												for (final QualifiedAgent qa : added)
												{
													insertSoStmt.setLong(1, fkId);
													insertSoStmt.setLong(2, qa.getAgentID());
													insertSoStmt.setLong(3, qa.getOrgPositionID());
													insertSoStmt.setString(4, qa.getAgentUserName());
													insertSoStmt.setString(5, qa.getOrgPositionName());
													insertSoStmt.setInt(6, substLevel.getKey().intValue());

													insertSoStmt.addBatch();
												}

												// remove obsolete originators
												for (final QualifiedAgent qa : removed)
												{
													remSoStmt.setLong(1, fkId);
													remSoStmt.setLong(2, qa.getAgentID());
													remSoStmt.setLong(3, qa.getOrgPositionID());
													remSoStmt.setInt(4, substLevel.getKey().intValue());

													remSoStmt.addBatch();
												}
											}

											// identify substitution levels in the
											// database that are obsolete
											dbLevels.keySet().removeAll(memLevels.keySet());

											// Levels still in the database but gone from memory
											// are deleted as a whole. For database levels {1, 2}
											// and memory levels {1}, all rows of level 2 are
											// deleted.
											for (final Integer dbLevel : dbLevels.keySet())
											{
												remSoLevelStmt.setLong(1, fkId);
												remSoLevelStmt.setInt(2, dbLevel.intValue());

												remSoLevelStmt.addBatch();
											}

											// execute batches
											remSoLevelStmt.executeBatch();
											// The batches are executed once per worklist, because
											// insertSoStmt and the delete statements are reused
											// for the next worklist. Deletions run before
											// insertions.
											remSoStmt.executeBatch();
											insertSoStmt.executeBatch();
										}
									}
								}
							}
						}
					}
				}
			}
			catch (SQLException ex)
			{
				throw new DataSourceException(ex);
			}
		}
		catch (Throwable t)
		{
			// pass on any throwable unchanged
			throw rethrow$(t);
		}

	}

	/**
	 * Update a worklist item's individual settings in the database.
	 *
	 * @param item
	 *               worklist item whose individual settings shall be updated
	 * @param changed
	 *               worklist IDs for which individual settings that have already
	 *               been persisted need to be updated
	 * @param con
	 *               connection providing access to the database
	 *
	 * @throws DataSourceException
	 *                if a data source error occurred
	 */
	protected void updateIndividualSettingsInDb(final InternalWorklistItem item, final Set<UUID> changed,
			final ExtendedConnection con)
			throws DataSourceException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			// determine worklist IDs for which an entry exists in the database
			Set<UUID> currentDB = new HashSet<>();

			// Worklists the item currently belongs to, compared below with the worklists that
			// already have a wl_iwlis row.
			Collection<UUID> currentMem = Arrays.asList(item.getWorklistIDs());

			stmt = con.prepareStatement("SELECT worklistID_h,worklistID_l FROM wl_iwlis WHERE itemID_h = ? AND itemID_l = ?");
			// Fetch size is only a hint to the driver for this key query.
			stmt.setFetchSize(500);

			stmt.setLong(1, item.getID().getMostSignificantBits());
			stmt.setLong(2, item.getID().getLeastSignificantBits());

			rs = stmt.executeQuery();
			while (rs.next())
			{
				currentDB.add(new UUID(rs.getLong(1), rs.getLong(2)));
			}
			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);

			// now we can remove redundant changes and obsolete entries from the
			// database

			// remove new elements from the changed set, as they don't have an
			// entry in the database, obviously, and add each to the data to be
			// created
			Set<UUID> added = new HashSet<>(currentMem);
			// The caller's set is modified. For memory {W1, W2}, database {W2, W3} and changed
			// {W1, W2, W3}, added is {W1}, removed is {W3} and changed ends as {W2}, so only W2 is
			// updated.
			added.removeAll(currentDB);
			// New worklists have no row to update, so they are inserted further down instead.
			changed.removeAll(added);

			// also remove elements from the changed set that were deleted,
			// and add each to the data that is deleted
			Set<UUID> removed = new HashSet<>(currentDB);
			removed.removeAll(currentMem);

			// Deleted worklists are not updated, only removed.
			changed.removeAll(removed);

			// update data that already existed in the database
			createOrUpdateIndividualSettingsInDb(false, item, ArrayTools.toArray(changed, UUID.class), con);

			// remove obsolete entries (no longer used worklist IDs)!
			stmt = con.prepareStatement("DELETE FROM wl_iwlis WHERE itemID_h = ? AND itemID_l = ? AND worklistID_h = ? AND worklistID_l=?");

			stmt.setLong(1, item.getID().getMostSignificantBits());
			stmt.setLong(2, item.getID().getLeastSignificantBits());

			// When removed is empty, an empty batch is executed.
			for (final UUID worklistID : removed)
			{
				stmt.setLong(3, worklistID.getMostSignificantBits());
				stmt.setLong(4, worklistID.getLeastSignificantBits());

				stmt.addBatch();
			}

			stmt.executeBatch();

			stmt = txMgr.close(stmt);

			// create data associated with new worklist IDs
			createOrUpdateIndividualSettingsInDb(true, item, ArrayTools.toArray(added, UUID.class), con);
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}
		finally
		{
			txMgr.closeQuietly(rs, stmt);
		}
	}

	/**
	 * Creates the individual settings of a worklist item in the database OR
	 * updates the existing ones, one entry per worklist.
	 *
	 * @param create
	 *              {@code true}, if the individual settings shall be created
	 *              in the DB, false if existing individual settings shall be
	 *              updated
	 * @param item
	 *              worklist item whose individual settings shall be added (not yet
	 *              existent) in the DB or updated (already existent) in the DB
	 * @param worklistIDs
	 *              worklist IDs for which the individual settings shall be
	 *              written; {@code null} for all worklists of the item
	 * @param con
	 *              connection providing access to the database
	 * @throws DataSourceException
	 *              if access to the database is unsuccessful
	 */
	protected void createOrUpdateIndividualSettingsInDb(final boolean create, final InternalWorklistItem item,
			UUID[] worklistIDs, final ExtendedConnection con)
			throws DataSourceException
	{

		PreparedStatement stmt = null;

		try
		{
			// Both statements bind the same 15 parameters in the same order: 11 value columns,
			// then worklistID_h, worklistID_l, itemID_h, itemID_l. This lets one binding loop
			// serve INSERT and UPDATE, so a column added to one statement must be added at the
			// same position in the other.
			if (create)
				stmt = con.prepareStatement("INSERT INTO wl_iwlis (isEmpty, title, description, priority, dueDate, dueDateEscalationID, resubmissionDate, escalationDate, serializedUserAttributes, supportedPlugins, pluginDatas, worklistID_h, worklistID_l, itemID_h, itemID_l) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			else
				stmt = con.prepareStatement("UPDATE wl_iwlis SET isEmpty=?, title=?, description=?, priority=?, dueDate=?, dueDateEscalationID=?, resubmissionDate=?, escalationDate=?, serializedUserAttributes=?, supportedPlugins=?, pluginDatas=? WHERE worklistID_h=? AND worklistID_l=? AND itemID_h=? AND itemID_l=?");

			int i = 1;

			// one entry in the table is created per worklist...
			if (worklistIDs == null)
			{
				worklistIDs = item.getWorklistIds(true);
			}

			for (final UUID worklistID : worklistIDs)
			{

				IndividualWorklistItemSettings setting = null;
				Document userAttributes = null;
				Document supportedPlugins = null;
				Document pluginData = null;

				long individualDueDate = 0;
				long individualEscalationDate = 0;
				String individualDueDateEscalationId = null;
				int individualPriority = 0;
				long resubmissionDate = 0;

				// Without individual settings the row is still written, with isEmpty true, zero
				// for priority and dates, and NULL for the strings and the XML documents.
				boolean hasSettings = item.hasIndividualWorklistItemSettings(worklistID);
				if (hasSettings)
				{
					setting = item.getIndividualWorklistItemSettings(worklistID);
					individualDueDate = setting.getIndividualDueDate();
					individualEscalationDate = setting.getIndividualEscalationDate();
					individualDueDateEscalationId = setting.getIndividualEscalationHandlingProcedureID();
					individualPriority = setting.getIndividualPriority();
					resubmissionDate = setting.getResubmissionDate();

					final Map<String, String> attributes = setting.getUserAttributes();
					// Empty maps are stored as no document at all rather than as an empty XML
					// document.
					if (attributes.size() > 0)
					{
						userAttributes = xmlExport.getDocumentForUserAttributes(attributes);
					}

					final Map<String, Set<String>> plugins = setting.getSupportedPlugins();
					if (plugins.size() > 0)
					{
						supportedPlugins = xmlExport.getDocumentForSupportedPlugins(plugins);
					}

					final Map<String, PluginData> pluginDatas = setting.getPluginDatas();
					if (pluginDatas.size() > 0)
					{
						pluginData = xmlExport.getDocumentForPluginDatas(pluginDatas);
					}
				}

				// isEmpty
				stmt.setBoolean(i++, !hasSettings);

				// title
				if (setting != null && setting.getIndividualTitle() != null)
				{
					stmt.setString(i++, setting.getIndividualTitle());
				}
				else
				{
					stmt.setNull(i++, Types.LONGVARCHAR);
				}

				// description
				if (setting != null && setting.getIndividualDescription() != null)
				{
					stmt.setString(i++, setting.getIndividualDescription());
				}
				else
				{
					stmt.setNull(i++, Types.LONGVARCHAR);
				}

				// priority
				stmt.setInt(i++, individualPriority);

				// dueDate
				stmt.setLong(i++, individualDueDate);

				// dueDateEscalationProcedureId
				if (individualDueDateEscalationId != null)
				{
					stmt.setString(i++, individualDueDateEscalationId);
				}
				else
				{
					stmt.setNull(i++, Types.LONGVARCHAR);
				}

				// resubmissionDate;
				stmt.setLong(i++, resubmissionDate);

				// escalation date
				stmt.setLong(i++, individualEscalationDate);

				// attributes are serialized as BLOB data of key-value pairs
				DBStorageTools.setStatementBlobParameter(stmt, i++, userAttributes);

				DBStorageTools.setStatementBlobParameter(stmt, i++, supportedPlugins);
				DBStorageTools.setStatementBlobParameter(stmt, i++, pluginData);

				// create keys!
				stmt.setLong(i++, worklistID.getMostSignificantBits());
				stmt.setLong(i++, worklistID.getLeastSignificantBits());

				stmt.setLong(i++, item.getID().getMostSignificantBits());
				stmt.setLong(i++, item.getID().getLeastSignificantBits());

				stmt.addBatch();

				// Restart numbering for the next batched row, because every row binds parameters 1
				// to 15 again.
				i = 1;
			}

			stmt.executeBatch();

			stmt = txMgr.close(stmt);

		}
		catch (final SQLException ex)
		{
			throw new DataSourceException(ex);
		}

		finally
		{
			txMgr.closeQuietly(stmt);
		}
	}

	/**
	 * Removes a worklist item from the database. During batch processing the
	 * statement is added to the batch instead of being executed. The
	 * connection used to access the database must not be committed in this
	 * method!
	 * 
	 * @param worklistItemID
	 *                         the {@link UUID} of the worklist item that shall be
	 *                         removed
	 * @param con
	 *                         connection providing access to the database
	 * @throws DataSourceException
	 *                               if access to the database is unsuccessful
	 *                               (invalid data access)
	 */
	protected void removeWorklistItemFromDb(final UUID worklistItemID, final ExtendedConnection con)
			throws DataSourceException
	{
		boolean batchProc = worklistManagerStorage.batchProcessing();

		PreparedStatement stmt = null;
		try
		{
			stmt = con.prepareStatement("DELETE FROM wl_iwli WHERE idH = ? AND idL = ?");

			// set the UUID that identifies the item as criterion
			stmt.setLong(1, worklistItemID.getMostSignificantBits());
			stmt.setLong(2, worklistItemID.getLeastSignificantBits());

			// In batch mode the open statement is handed to the worklist manager storage, which
			// runs it later. It must therefore not be closed here.
			if (batchProc)
				worklistManagerStorage.addBatch(stmt);
			else
			{
				stmt.execute();
				stmt = txMgr.close(stmt);
			}
		}
		catch (final SQLException ex)
		{
			throw new DataSourceException(ex);
		}
		finally
		{
			// Closing only outside batch mode, matching the hand-over above.
			if (!batchProc)
			{
				txMgr.closeQuietly(stmt);
			}

		}
	}

	/**
	 * Removes a grouping item from the database or, if it is the last
	 * remaining grouping item of its group, removes the group. The connection
	 * used to access the database must not be committed in this method!
	 * 
	 * @param groupingItemId
	 *                       the {@link UUID} of the grouping item which shall be
	 *                       removed
	 * @param con
	 *                       connection providing access to the database
	 * @return the {@link UUID} of the related worklist item or {@code null} if
	 *         the grouping item was not found
	 * @throws DataSourceException
	 *                             if access to the database is unsuccessful (i.e.
	 *                             an invalid connection or invalid parameter sets
	 *                             are used to access the database)
	 */
	protected UUID removeGroupingItemFromDb(final UUID groupingItemId, final ExtendedConnection con)
			throws DataSourceException
	{
		boolean batchProc = worklistManagerStorage.batchProcessing();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// prepare and execute a SQL-Statement in order to determine if the
			// current Entry's group will have any Entries left once it is removed
			UUID groupId = null;
			UUID ret = null;

			// Result columns: 1 and 2 give the group ID, 3 and 4 the related worklist item ID, 5 a
			// count used to find the last grouping item of the group.
			stmt = con.prepareStatement(SQLConstants.QUERY_GET_GROUP_AND_USAGE);

			// set the UUID of the Grouping Item of interest as criterion
			stmt.setLong(1, groupingItemId.getMostSignificantBits());
			stmt.setLong(2, groupingItemId.getLeastSignificantBits());

			rs = stmt.executeQuery();

			// If no row is found, null is returned, and a delete for the grouping item ID is still
			// issued below.
			if (rs.next())
			{
				// A count of 0 or below marks this as the last grouping item, so the whole group
				// is deleted instead of the single item.
				final long count = rs.getLong(5);
				if (0 >= count) // this is the last remaining grouping item, group
										// should also be deleted!
				{
					groupId = new UUID(rs.getLong(1), rs.getLong(2));
				}

				// prepare the UUID of the worklist item of interest
				ret = new UUID(rs.getLong(3), rs.getLong(4));
			}
			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);

			// Exactly one delete is issued, either for the group or for the single grouping item,
			// never both.
			if (groupId != null)
			{
				stmt = con.prepareStatement(SQLConstants.QUERY_REMOVE_GROUP);

				// set the group of interest as criterion
				stmt.setLong(1, groupId.getMostSignificantBits());
				stmt.setLong(2, groupId.getLeastSignificantBits());
			}
			else
			{
				stmt = con.prepareStatement(SQLConstants.QUERY_REMOVE_GROUPING_ITEM);

				// set the grouping item of interest as criterion
				stmt.setLong(1, groupingItemId.getMostSignificantBits());
				stmt.setLong(2, groupingItemId.getLeastSignificantBits());
			}
			// In batch mode the statement is handed over unexecuted and left open. The method
			// still returns the worklist item ID read above.
			if (batchProc)
				worklistManagerStorage.addBatch(stmt);
			else
			{
				stmt.execute();
				stmt = txMgr.close(stmt);
			}

			return ret;
		}
		catch (final SQLException ex)
		{
			throw new DataSourceException(ex);
		}
		finally
		{
			// In batch mode stmt belongs to the batch, and rs was already closed after the query.
			if (!batchProc)
			{
				txMgr.closeQuietly(rs, stmt);
			}
		}
	}

}
