package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UriTools;
import de.bellero.adept2.util.io.IoTools;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Stores worklist items, their activity references, substitution levels and substitution originators in the database.
 */
public class DBWorklistItemStorage implements WorklistItemStorage {

	/** The logger */
	protected final Logger logger;

	/** The transaction manager */
	protected final ThreadTxManager txMgr;

	/** Used to serialize worklist item data to XML documents */
	private final WorklistModelXMLExport xmlExport;

	/** Delegate for bulk actions */
	protected final DBWorklistManagerStorage worklistManagerStorage;

	/**
	 * Updates an internal worklist item in the database. If batch processing is active, the update is added to the
	 * current batch instead of being executed directly.
	 * 
	 * @param worklistItem
	 *            The item to be updated.
	 * @param con
	 *            The database connection to use.
	 * @throws DataSourceException
	 *             if the operation fails.
	 */
	protected void updateWorklistItemInDb(final InternalWorklistItem worklistItem, final ExtendedConnection con)
			throws DataSourceException {

		// Read once so the try and finally blocks agree on whether this method owns the statement.
		boolean batchProc = this.worklistManagerStorage.batchProcessing();

		PreparedStatement stmt = null;

		try {

			Map<String, String> attributes = worklistItem.getUserAttributes();

			Document userAttributes = null;
			// An empty attribute map is stored as a NULL blob rather than an empty document; the
			// same rule holds for plugins and plugin data below.
			if (attributes.size() > 0) {
				userAttributes = this.xmlExport.getDocumentForUserAttributes(attributes);
			}

			Map<String, Set<String>> plugins = worklistItem.getSupportedPlugins();

			Document supportedPlugins = null;
			if (plugins.size() > 0) {
				supportedPlugins = this.xmlExport.getDocumentForSupportedPlugins(plugins);
			}

			Map<String, PluginData> pluginDatas = worklistItem.getPluginDatas();

			Document pluginData = null;
			if (pluginDatas.size() > 0) {
				pluginData = this.xmlExport.getDocumentForPluginDatas(pluginDatas);
			}

			// The zero defaults are never written: with no assigned agent both IDs are bound as
			// NULL, and the names stay null.
			long assignedAgentID = 0;
			long assignedOrgPosID = 0;
			String assignedAgentName = null;
			String assignedOrgPosName = null;

			QualifiedAgent assignedAgent = worklistItem.getAssignedAgent();
			if (assignedAgent != null) {
				assignedAgentID = assignedAgent.getAgentID();
				assignedOrgPosID = assignedAgent.getOrgPositionID();
				assignedAgentName = assignedAgent.getAgentUserName();
				assignedOrgPosName = assignedAgent.getOrgPositionName();
			}

			// @formatter:off
			final String updateWLIItemSQL = "UPDATE wl_iwli SET "
				+ "title = ?, "
				+ "description = ?, "
				+ "iconIDH = ?, "
				+ "iconIDL = ?, "
				+ "groupID_h = ?, "
				+ "groupID_l = ?, "
				+ "processType = ?, "
				+ "processTemplateVersion = ?, "
				+ "processTemplateName = ?, "
				+ "processInstanceName = ?, "
				+ "state = ?, "
				+ "suppressed = ?, "
				+ "priority = ?, "
				+ "complexity = ?, "
				+ "activationDate = ?, "
				+ "assignmentDate = ?, "
				+ "escalationDate = ?, "
				+ "dueDate = ?, "
				+ "assignedAgentID = ?, "
				+ "assignedOrgPositionID = ?, "
				+ "assignedAgentName = ?, "
				+ "assignedOrgPositionName = ?, "
				+ "currentEscalationLevel = ?, "
				+ "currentDelegationLevel = ?, "
				+ "serializedUserAttributes = ?, "
				+ "staffAssignmentRule = ?, "
				+ "escalationHandlingProcedureID = ?, "
				+ "distribHandlingProcedureID = ?, "
				+ "delegationHandlingProcedureID = ?, "
				+ "availableStateDelegationIndex = ?, "
				+ "parameterDataContext = ?, "
				+ "activityType = ?, "
				+ "supportedPlugins = ?, "
				+ "pluginDatas = ?, "
				+ "itemStored = ? "
				+ "WHERE idH = ? AND idL = ?";
			// @formatter:on
			stmt = con.prepareStatement(updateWLIItemSQL);

			// Parameter indices must follow the placeholder order in the SQL above: 35 SET
			// columns, then the item ID as 36 and 37.
			stmt.setString(1, worklistItem.getTitle());

			if (worklistItem.getDescription() != null) {
				stmt.setString(2, worklistItem.getDescription());
			} else {
				stmt.setNull(2, Types.VARCHAR);
			}

			// Each UUID is split over two BIGINT columns, the most significant bits in the high
			// column and the least significant in the low one; both halves are always NULL
			// together.
			if (worklistItem.getIconID() != null) {
				stmt.setLong(3, worklistItem.getIconID().getMostSignificantBits());
				stmt.setLong(4, worklistItem.getIconID().getLeastSignificantBits());
			} else {
				stmt.setNull(3, Types.BIGINT);
				stmt.setNull(4, Types.BIGINT);
			}

			if (worklistItem.getGroupId() != null) {
				stmt.setLong(5, worklistItem.getGroupId().getMostSignificantBits());
				stmt.setLong(6, worklistItem.getGroupId().getLeastSignificantBits());
			} else {
				stmt.setNull(5, Types.BIGINT);
				stmt.setNull(6, Types.BIGINT);
			}

			if (worklistItem.getProcessType() != null) {
				stmt.setString(7, worklistItem.getProcessType());
			} else {
				stmt.setNull(7, Types.VARCHAR);
			}

			if (worklistItem.getProcessTemplateVersion() != null) {
				stmt.setString(8, worklistItem.getProcessTemplateVersion());
			} else {
				stmt.setNull(8, Types.VARCHAR);
			}

			stmt.setString(9, worklistItem.getProcessTemplateName());
			stmt.setString(10, worklistItem.getProcessInstanceName());
			stmt.setString(11, worklistItem.getState().toString());
			stmt.setBoolean(12, worklistItem.isSuppressed());
			stmt.setInt(13, worklistItem.getPriority());
			stmt.setLong(14, worklistItem.getComplexity());
			stmt.setLong(15, worklistItem.getActivationDate());
			stmt.setLong(16, worklistItem.getAssignmentDate());
			stmt.setLong(17, worklistItem.getEscalationDate());
			stmt.setLong(18, worklistItem.getDueDate());

			if (assignedAgent == null) {
				stmt.setNull(19, Types.BIGINT);
				stmt.setNull(20, Types.BIGINT);
			} else {
				stmt.setLong(19, assignedAgentID);
				stmt.setLong(20, assignedOrgPosID);
			}

			stmt.setString(21, assignedAgentName);
			stmt.setString(22, assignedOrgPosName);
			stmt.setInt(23, worklistItem.getCurrentEscalationLevel());
			stmt.setInt(24, worklistItem.getCurrentDelegationLevel());

			// index = 25
			DBStorageTools.setStatementBlobParameter(stmt, 25, userAttributes);

			stmt.setString(26, worklistItem.getStaffAssignmentRule());

			if (worklistItem.getEscalationHandlingProcedureID() != null) {
				stmt.setString(27, worklistItem.getEscalationHandlingProcedureID());
			} else {
				stmt.setNull(27, Types.LONGVARCHAR);
			}

			if (worklistItem.getDistributionHandlingProcedureID() != null) {
				stmt.setString(28, worklistItem.getDistributionHandlingProcedureID());
			} else {
				stmt.setNull(28, Types.LONGVARCHAR);
			}

			if (worklistItem.getDelegationHandlingProcedureID() != null) {
				stmt.setString(29, worklistItem.getDelegationHandlingProcedureID());
			} else {
				stmt.setNull(29, Types.LONGVARCHAR);
			}

			// index = 30
			stmt.setInt(30, worklistItem.getAvailableStateDelegationIndex());

			// index = 31
			DBStorageTools.setStatementBlobParameter(stmt, 31, null);

			stmt.setString(32, worklistItem.getActivityReference().getActivityReferenceType());

			// index = 33
			DBStorageTools.setStatementBlobParameter(stmt, 33, supportedPlugins);

			// index = 34
			DBStorageTools.setStatementBlobParameter(stmt, 34, pluginData);

			// itemStored is true exactly when the item has available-state worklist IDs, even an
			// empty array.
			stmt.setBoolean(35, worklistItem.getAvailableStateWorklistIDs() != null);

			stmt.setLong(36, worklistItem.getID().getMostSignificantBits());
			stmt.setLong(37, worklistItem.getID().getLeastSignificantBits());

			// In batch mode the statement is handed to the worklist manager storage and must stay
			// open, so it is neither executed nor closed here; the finally block checks the same
			// flag.
			if (batchProc) {
				this.worklistManagerStorage.addBatch(stmt);
			} else {
				// execute the update
				stmt.execute();
				// The result replaces stmt, so the finally block only acts on what close hands
				// back.
				stmt = this.txMgr.close(stmt);
			}
		} catch (SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			// Skipped in batch mode because the statement still sits in the pending batch.
			if (!batchProc) {
				this.txMgr.closeQuietly(stmt);
			}
		}
	}

	/**
	 * Updates the activity reference in the database.
	 * 
	 * @param item
	 *            The item containing the reference to update.
	 * @param con
	 *            The database connection to use.
	 * @throws DataSourceException
	 *             if the operation fails.
	 */
	protected void updateActivityInDb(final InternalWorklistItem item, final ExtendedConnection con)
			throws DataSourceException {

		boolean batchProc = this.worklistManagerStorage.batchProcessing();

		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement(
					"UPDATE wl_act SET instanceID_h = ?, instanceID_l = ?, instanceLogId_h = ?, instanceLogId_l = ?, baseTemplateID_h = ?, baseTemplateID_l = ?, nodeID = ?, iteration = ?, executionManagerURIs = ?, runtimeManagerURIs = ?, ebpType = ?, isSuspensable = ?, isResetable = ?, isCloseable = ?, serializedUserAttributes = ?, supportsViewOnly = ?, executableComponentName = ?, guiContextID = ? WHERE idH = ? AND idL = ?");

			Map<String, String> attributes = item.getActivityReference().getUserAttributes();

			Document userAttributes = null;
			if (attributes.size() > 0) {
				userAttributes = this.xmlExport.getDocumentForUserAttributes(attributes);
			}

			String activityReferenceType = item.getActivityReference().getActivityReferenceType();

			// The cast below relies on the type string matching the reference class; any other
			// type string is rejected before anything is executed.
			if (activityReferenceType.equals("de.bellero.ADEPT2ActivityReference")
					|| activityReferenceType.equals("de.bellero.LWPActivityReference")) {

				ADEPT2EBPReference reference = (ADEPT2EBPReference) item.getActivityReference();

				// Only ADEPT2ActivityReference carries the view-only flag; other
				// ADEPT2EBPReference kinds store false.
				boolean viewSupportOnly = false;
				if (reference instanceof ADEPT2ActivityReference) {
					viewSupportOnly = ((ADEPT2ActivityReference) reference).supportsViewOnly();
				}

				stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
				stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());

				if (reference.getInstanceLogId() != null) {
					stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
					stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
				} else {
					stmt.setNull(3, Types.BIGINT);
					stmt.setNull(4, Types.BIGINT);
				}

				stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
				stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());
				stmt.setInt(7, reference.getNodeID());
				stmt.setInt(8, reference.getNodeIteration());
				stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), logger));

				// Only the runtime manager URIs are checked for null; the execution manager URIs
				// are bound as returned.
				String runtimeManUriString = UriTools.getStringFromURIs(reference.getRuntimeManagerURIs(), logger);
				if (runtimeManUriString == null) {
					stmt.setNull(10, Types.VARCHAR);
				} else {
					stmt.setString(10, runtimeManUriString);
				}

				// Both branches write the EBP type code into column 11, here via setByte and for
				// TLP instances via setInt.
				stmt.setByte(11, reference.getType().getCode());
				stmt.setBoolean(12, reference.getExecutionControlProperties().isSuspensible());
				stmt.setBoolean(13, reference.getExecutionControlProperties().isResettable());
				stmt.setBoolean(14, reference.getExecutionControlProperties().isClosable());

				// index = 15
				DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);

				stmt.setBoolean(16, viewSupportOnly);

				if (reference.getExecutableComponentName() != null) {
					stmt.setString(17, reference.getExecutableComponentName());
				} else {
					stmt.setNull(17, Types.VARCHAR);
				}

				stmt.setString(18, reference.getGUIContextID());

				stmt.setLong(19, item.getID().getMostSignificantBits());
				stmt.setLong(20, item.getID().getLeastSignificantBits());

			} else if (activityReferenceType.equals("de.bellero.TLPInstanceReference")) {

				/* Part of a TLP instance activity */
				TLPInstanceReference reference = (TLPInstanceReference) item.getActivityReference();

				stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
				stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());

				if (reference.getInstanceLogId() != null) {
					stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
					stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
				} else {
					stmt.setNull(3, Types.BIGINT);
					stmt.setNull(4, Types.BIGINT);
				}

				stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
				stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());
				// IDs not NULL-able
				stmt.setInt(7, Integer.MIN_VALUE); // node ID
				stmt.setInt(8, Integer.MIN_VALUE); // node iteration id
				stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), logger));
				stmt.setNull(10, Types.VARCHAR); // runtime manager uri
				stmt.setInt(11, EBPType.TLPI.getCode());
				stmt.setBoolean(12, false); // is suspensible
				stmt.setBoolean(13, false); // is resetable
				stmt.setBoolean(14, false); // is closeable

				// index = 15
				DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);

				stmt.setBoolean(16, false); // supports view only
				// Fixed component name stored for every TLP instance reference.
				stmt.setString(17, "TLPI"); // comp. name

				stmt.setNull(18, Types.VARCHAR); // gui name

				stmt.setLong(19, item.getID().getMostSignificantBits());
				stmt.setLong(20, item.getID().getLeastSignificantBits());

			} else {
				String msg = "Invalid data for the database. "
						+ "The storage implementation is not able to update the instance of the Activityreference of an internal worklist item "
						+ "(ID: %s).";
				msg = String.format(msg, item.getID());
				throw new DataSourceException(msg);
			}

			if (batchProc) {
				this.worklistManagerStorage.addBatch(stmt);
			} else {
				// execute the update
				stmt.execute();
				stmt = this.txMgr.close(stmt);
			}
		} catch (SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			if (!batchProc) {
				this.txMgr.closeQuietly(stmt);
			}
		}
	}

	/**
	 * Updates the substitution level of the changed enquiries of an internal worklist item.
	 * 
	 * @param item
	 *            The item containing the enquiries to store.
	 * @param changed
	 *            The sequence numbers of the enquiries to update.
	 * @param con
	 *            The database connection to use.
	 * @throws DataSourceException
	 *             if the data could not be persisted.
	 */
	protected void updateSubstLevelsAfterEnq(final InternalWorklistItem item, final Collection<Integer> changed,
			final ExtendedConnection con) throws DataSourceException {

		UUID itemId = item.getID();
		List<Integer> substForEnqs = item.getSubstLevelsForEnquiries();
		String sql = "UPDATE wl_enq SET substLevel = ? WHERE itemID_h = ? AND itemID_l = ? AND seqNr = ?";

		try (IoTools.Quiet<PreparedStatement> quietStmt = IoTools.quiet(logger, con.prepareStatement(sql))) {
			PreparedStatement stmt = quietStmt.getWrapped();

			// Each entry of changed is used both as the index into the in-memory list and as the
			// enquiry sequence number, so sequence numbers must equal list positions. An index
			// outside the list throws IndexOutOfBoundsException, which is not turned into a
			// DataSourceException.
			for (Integer pos : changed) {
				// A null level in the list is written as SQL NULL.
				if (substForEnqs.get(pos) != null) {
					stmt.setInt(1, substForEnqs.get(pos));
				} else {
					stmt.setNull(1, Types.INTEGER);
				}

				stmt.setLong(2, itemId.getMostSignificantBits());
				stmt.setLong(3, itemId.getLeastSignificantBits());
				stmt.setInt(4, pos);
				stmt.addBatch();
			}
			// With an empty changed collection an empty batch is executed; the quiet wrapper
			// closes the statement when the block exits.
			stmt.executeBatch();
		} catch (SQLException ex) {
			throw new DataSourceException(ex);
		}
	}

	/**
	 * Updates the associations between the originators of an available task and a worklist item containing available
	 * tasks.
	 * 
	 * @param item
	 *            The item to store the originators for.
	 * @param changed
	 *            The IDs of the worklists whose substitution originators have changed.
	 * @param con
	 *            The database connection to use.
	 * @throws DataSourceException
	 *             if the data could not be persisted.
	 */
	protected void updateSubstitutionOriginatorsInDb(final InternalWorklistItem item, final Set<UUID> changed,
			final ExtendedConnection con) throws DataSourceException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Compares the worklist associations stored in the database with those in memory to
			// split the work into updates, deletions and insertions.
			Set<UUID> currentDB = new HashSet<>();
			Collection<UUID> currentMem = Arrays.asList(item.getWorklistIDs());

			// add subst. orig. for added wls and unconditionally delete subst. orig. for removed wls
			stmt = con.prepareStatement("SELECT worklistID_h, worklistID_l FROM wl_iwlsi WHERE itemID_h = ? AND itemID_l = ?");
			// Only a hint to the driver for how many rows to fetch per round trip.
			stmt.setFetchSize(500);
			stmt.setLong(1, item.getID().getMostSignificantBits());
			stmt.setLong(2, item.getID().getLeastSignificantBits());

			rs = stmt.executeQuery();
			while (rs.next()) {
				currentDB.add(new UUID(rs.getLong(1), rs.getLong(2)));
			}
			rs = this.txMgr.close(rs);
			stmt = this.txMgr.close(stmt);

			// Example: database {A, B}, memory {B, C}, changed {A, B, C} gives added {C}, removed
			// {A}, and changed is reduced to {B}.
			Set<UUID> added = new HashSet<>(currentMem);
			added.removeAll(currentDB);
			// This modifies the caller's set, so it must be mutable and holds only the surviving
			// worklist IDs afterwards.
			changed.removeAll(added);

			Set<UUID> removed = new HashSet<>(currentDB);
			removed.removeAll(currentMem);
			changed.removeAll(removed);

			// Updates originators only for worklists that were associated both before and after
			// this call.
			createOrUpdateSubstitutionOriginatorsInDb(false, item, ArrayTools.toArray(changed, UUID.class), con);

			stmt = con.prepareStatement(
					"DELETE FROM wl_iwlsi WHERE itemID_h = ? AND itemID_l = ? AND worklistID_h = ? AND worklistID_l=?");

			// The item ID is bound once; JDBC keeps these parameters for every batched row, so
			// only the worklist ID changes per row.
			stmt.setLong(1, item.getID().getMostSignificantBits());
			stmt.setLong(2, item.getID().getLeastSignificantBits());

			for (UUID worklistID : removed) {
				stmt.setLong(3, worklistID.getMostSignificantBits());
				stmt.setLong(4, worklistID.getLeastSignificantBits());
				stmt.addBatch();
			}
			// Runs even when nothing was removed, with an empty batch.
			stmt.executeBatch();

			stmt = this.txMgr.close(stmt);

			// Created last, for worklists newly associated with the item.
			createOrUpdateSubstitutionOriginatorsInDb(true, item, ArrayTools.toArray(added, UUID.class), con);

		} catch (SQLException ex) {
			throw new DataSourceException(ex);
		} finally {
			this.txMgr.closeQuietly(rs, stmt);
		}
	}

}
