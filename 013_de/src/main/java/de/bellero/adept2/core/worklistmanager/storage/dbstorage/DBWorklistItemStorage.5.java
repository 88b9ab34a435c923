package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UriTools;
import de.bellero.adept2.util.io.IoTools;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Worklist item storage backed by a database.
 */
public class DBWorklistItemStorage implements WorklistItemStorage
{

	/** Logger */
	protected final Logger logger;

	/** The transaction manager to ensure data consistency in std-operations. */
	protected final ThreadTxManager txMgr;

	/** Exports user data into its xml-document representation. */
	private final WorklistModelXMLExport xmlExport;



	/**
	 * Inserts one wl_act row for the item's activity reference. Supported types are ADEPT2 and LWP
	 * activity references, and TLP instance references.
	 */
	protected void createActivityInDb(
		InternalWorklistItem item,
		ExtendedConnection con )
			throws DataSourceException
	{
		PreparedStatement stmt = null;

		try
		{
			// create the document of user defined attributes first
			Map<String, String> attributes = item.getActivityReference().getUserAttributes();
			Document userAttributes = null;
			// An empty attribute map leaves the document null instead of exporting an empty one.
			if (attributes.size() > 0)
				userAttributes = xmlExport.getDocumentForUserAttributes(attributes);

			String activityReferenceType = item.getActivityReference().getActivityReferenceType();

			if (activityReferenceType.equals("de.bellero.ActivityGroupReference"))
				stmt = con.prepareStatement(SQLConstants.QUERY_INSERT_GROUPING_ITEM);
			else
				stmt =
					con.prepareStatement("INSERT INTO wl_act (" + "instanceID_h, " + "instanceID_l, " + "instanceLogId_h, "
											+ "instanceLogId_l, " + "baseTemplateID_h, " + "baseTemplateID_l, " + "nodeID, "
											+ "iteration, " + "executionManagerURIs, " + "runtimeManagerURIs, "
											+ "ebpType, " + "isSuspensable, " + "isResetable, " + "isCloseable, "
											+ "serializedUserAttributes, " + "supportsViewOnly, "
											+ "executableComponentName, " + "idH, " + "idL, " + "guiContextID) VALUES "
											+ "(?, ?, ?, ?, ?, ?, ?, ?, ?," + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			if (activityReferenceType.equals("de.bellero.ADEPT2ActivityReference") ||
				activityReferenceType.equals("de.bellero.LWPActivityReference"))
			{
				ADEPT2EBPReference reference = (ADEPT2EBPReference) item.getActivityReference();

				// Only ADEPT2ActivityReference carries a view-only flag. Every other reference
				// stores false.
				boolean viewOnlySupport = false;
				if (reference instanceof ADEPT2ActivityReference)
					viewOnlySupport = ((ADEPT2ActivityReference) reference).supportsViewOnly();

				// Each UUID is stored as two BIGINT columns, the most significant half in the
				// "_h"/"H" column and the least significant half in the "_l"/"L" column. The same
				// split applies to every ID below.
				stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
				stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());
				if (reference.getInstanceLogId() != null)
				{
					stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
					stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
				}
				else
				{
					stmt.setNull(3, java.sql.Types.BIGINT);
					stmt.setNull(4, java.sql.Types.BIGINT);
				}

				stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
				stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());

				stmt.setInt(7, reference.getNodeID());
				stmt.setInt(8, reference.getNodeIteration());

				stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), logger));
				String runtimeManUriString = UriTools.getStringFromURIs(reference.getRuntimeManagerURIs(), logger);
				// A null URI string is written as SQL NULL.
				if (runtimeManUriString == null) stmt.setNull(10, java.sql.Types.VARCHAR);
				else stmt.setString(10, runtimeManUriString);

				stmt.setByte(11, reference.getType().getCode());

				stmt.setBoolean(12, reference.getExecutionControlProperties().isSuspensible());
				stmt.setBoolean(13, reference.getExecutionControlProperties().isResettable());
				stmt.setBoolean(14, reference.getExecutionControlProperties().isClosable());

				DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);

				stmt.setBoolean(16, viewOnlySupport);
				if (reference.getExecutableComponentName() != null) stmt.setString(17, reference.getExecutableComponentName());
				else stmt.setNull(17, java.sql.Types.VARCHAR);

				stmt.setLong(18, item.getID().getMostSignificantBits());
				stmt.setLong(19, item.getID().getLeastSignificantBits());

				stmt.setString(20, ((ADEPT2EBPReference) item.getActivityReference()).getGUIContextID());
			}
			else if (activityReferenceType.equals("de.bellero.TLPInstanceReference"))
			{
				TLPInstanceReference reference = (TLPInstanceReference) item.getActivityReference();

				stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
				stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());
				if (reference.getInstanceLogId() != null)
				{
					stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
					stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
				}
				else
				{
					stmt.setNull(3, java.sql.Types.BIGINT);
					stmt.setNull(4, java.sql.Types.BIGINT);
				}

				stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
				stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());

				// A top-level process instance has no node, so Integer.MIN_VALUE is stored for
				// both the node ID and the iteration.
				stmt.setInt(7, Integer.MIN_VALUE);
				stmt.setInt(8, Integer.MIN_VALUE);

				stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), logger));
				stmt.setNull(10, java.sql.Types.VARCHAR);

				// mark the entry as TLP instance reference
				stmt.setByte(11, EBPType.TLPI.getCode());

				stmt.setBoolean(12, false);
				stmt.setBoolean(13, false);
				stmt.setBoolean(14, false);

				DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);

				stmt.setBoolean(16, false);

				stmt.setString(17, "TLPI");

				stmt.setLong(18, item.getID().getMostSignificantBits());
				stmt.setLong(19, item.getID().getLeastSignificantBits());

				stmt.setNull(20, java.sql.Types.VARCHAR);
			}
			else
			{
				// Any other reference type is rejected before anything is executed. The prepared
				// statement is still closed in the finally block.
				String msg =
					"Invalid data for the database. The storage implementation is not able to store the instance of the ActivityReference"
								+ " of an internal worklist item (ID: %s).";
				msg = String.format(msg, item.getID());
				throw new DataSourceException(msg);
			}

			stmt.execute();
			// On success the statement is closed here and the variable is reassigned with the
			// manager's result. The finally block closes it quietly on every path, including when
			// an exception left it open.
			stmt = txMgr.close(stmt);
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}
		finally
		{
			txMgr.closeQuietly(stmt);
		}
	}

	/**
	 * Inserts one wl_asw row per available state worklist ID, linking it to the item.
	 */
	protected void createStateWorklistIdsInDb(
		InternalWorklistItem item,
		ExtendedConnection con )
			throws DataSourceException
	{

		PreparedStatement stmt = null;

		// A null list writes nothing. An empty list executes an empty batch.
		if (item.getAvailableStateWorklistIDs() == null) return;

		try
		{
			stmt = con.prepareStatement("INSERT INTO wl_asw (idH, idL, itemID_h, itemID_l) VALUES (?, ?, ?, ?)");

			for (UUID worklistID : item.getAvailableStateWorklistIDs())
			{
				stmt.setLong(1, worklistID.getMostSignificantBits());
				stmt.setLong(2, worklistID.getLeastSignificantBits());
				stmt.setLong(3, item.getID().getMostSignificantBits());
				stmt.setLong(4, item.getID().getLeastSignificantBits());

				stmt.addBatch();
			}
			stmt.executeBatch();
			stmt = txMgr.close(stmt);
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}
		finally
		{
			txMgr.closeQuietly(stmt);
		}

	}

	/**
	 * Inserts the enquiry stack and then the replied enquiry into wl_enq, numbered from 0 by
	 * seqNr. Their recipients go into wl_haser.
	 */
	protected void createEnquiryStackInDb(
		InternalWorklistItem item,
		ExtendedConnection con )
			throws DataSourceException
	{
		List<Enquiry> enqs = item.getEnquiryStack();
		Enquiry replied = item.getRepliedEnquiry();

		// The replied enquiry is stored after the stack, so it counts as one extra row.
		int enqSize = enqs.size() + (replied != null ? 1 : 0);
		if (enqSize > 0)
		{
			Collection<Enquiry> enquiries = new ArrayList<>(enqSize);
			List<Integer> substForEnqs = new ArrayList<>(enqSize);

			enquiries.addAll(item.getEnquiryStack());
			// The substitution levels are read by the same index as the enquiries, so this list
			// must hold one entry per enquiry on the stack, in the same order. For example, two
			// stacked enquiries plus a replied one give seqNr 0 and 1 with their own levels, and
			// seqNr 2 with a null level stored as SQL NULL.
			substForEnqs.addAll(item.getSubstLevelsForEnquiries());

			if (replied != null)
			{
				enquiries.add(replied);
				// add null as substitution level of the replied enquiry; this allows
				// iterating over both Collections in parallel in the following
				// for each-loop
				substForEnqs.add(null);
			}

			int seqNr = 0;
			// We assume that the attributes of an enquiry are not null.
			try (IoTools.Quiet<PreparedStatement> qies = IoTools.quiet(logger, con
					.prepareStatement("INSERT INTO wl_enq"
									+ "( originatorAgentID, originatorOrgPositionID, originatorAgentName, originatorOrgPositionName, question, reply, hasReply, replierAgentID, replierOrgPositionID, replierAgentName, replierOrgPositionName, seqNr, itemID_h, itemID_l, substLevel) VALUES "
									+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"));
					IoTools.Quiet<PreparedStatement> qiers = IoTools.quiet(logger, con
							.prepareStatement("INSERT INTO wl_haser" + " (itemID_h, itemID_l, seqNr, agentID, orgPositionID, agentName, orgPositionName) VALUES" + " (?, ?, ?, ?, ?, ?, ?)"))) {
				PreparedStatement stmt = qies.getWrapped();
				for (Enquiry enquiry : enquiries)
				{
					stmt.setLong(1, enquiry.getOriginator().getAgentID());
					stmt.setLong(2, enquiry.getOriginator().getOrgPositionID());
					stmt.setString(3, enquiry.getOriginator().getAgentUserName());
					stmt.setString(4, enquiry.getOriginator().getOrgPositionName());

					stmt.setString(5, enquiry.getQuestion());

					// An unanswered enquiry stores hasReply false, zero for the replier IDs and
					// NULL for the replier names.
					if (enquiry.getReply() != null)
					{
						stmt.setString(6, enquiry.getReply());
						stmt.setBoolean(7, true);
						stmt.setLong(8, enquiry.getReplier().getAgentID());
						stmt.setLong(9, enquiry.getReplier().getOrgPositionID());
						stmt.setString(10, enquiry.getReplier().getAgentUserName());
						stmt.setString(11, enquiry.getReplier().getOrgPositionName());
					}
					else
					{
						stmt.setNull(6, java.sql.Types.LONGVARCHAR);
						stmt.setBoolean(7, false);
						stmt.setLong(8, 0);
						stmt.setLong(9, 0);
						stmt.setNull(10, java.sql.Types.LONGVARCHAR);
						stmt.setNull(11, java.sql.Types.LONGVARCHAR);
					}

					stmt.setLong(12, seqNr);

					stmt.setLong(13, item.getID().getMostSignificantBits());
					stmt.setLong(14, item.getID().getLeastSignificantBits());

					// seq nr starts at 0
					if (substForEnqs.get(seqNr) != null) stmt.setInt(15, substForEnqs.get(seqNr));
					else stmt.setNull(15, java.sql.Types.INTEGER);

					stmt.addBatch();

					// create the recipients of the enquiry
					createEnquiryRecipientInDb(enquiry, seqNr++, item.getID(), qiers.getWrapped());
				}
				// finally, execute the batches recipient and enquiry
				stmt.executeBatch();
				// Recipient rows carry the enquiry's item ID and seqNr, and are sent after the
				// enquiry batch. Enquiries without recipients add nothing to this batch.
				qiers.getWrapped().executeBatch();
			}
			catch (SQLException ex)
			{
				throw new DataSourceException(ex);
			}
		}
	}

	/**
	 * Adds one row per recipient to the caller's batch without executing it. The caller owns the
	 * statement, runs the batch and closes it.
	 */
	protected void createEnquiryRecipientInDb(
		Enquiry enquiry,
		int seqNr,
		UUID itemID,
		PreparedStatement stmt )
			throws DataSourceException
	{
		if (enquiry.getRecipients().isEmpty()) return;
		try
		{
			for (QualifiedAgent recipient : enquiry.getRecipients())
			{
				stmt.setLong(1, itemID.getMostSignificantBits());
				stmt.setLong(2, itemID.getLeastSignificantBits());
				stmt.setInt(3, seqNr);

				stmt.setLong(4, recipient.getAgentID());
				stmt.setLong(5, recipient.getOrgPositionID());
				stmt.setString(6, recipient.getAgentUserName());
				stmt.setString(7, recipient.getOrgPositionName());

				stmt.addBatch();
			}
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}
	}

	/**
	 * Inserts the delegation history into wl_del, numbered from 0 by seqNr, and the recipients of
	 * each delegation into wl_hasdr.
	 */
	protected void createDelegationHistroyInDb(
		InternalWorklistItem item,
		ExtendedConnection con )
			throws DataSourceException
	{
		// With no delegations, no statements are prepared at all.
		if (item.getDelegationHistory().isEmpty()) return;

		PreparedStatement stmt = null;
		PreparedStatement delgRecStmt = null;
		int seqNr = 0;
		try
		{
			stmt =
				con.prepareStatement("INSERT INTO wl_del" + " (delegatorAgentID, delegatorOrgPositionID, "
										+ "delegatorAgentName, delegatorOrgPositionName, comment_, seqNr, itemID_h, itemID_l)" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

			delgRecStmt = con.prepareStatement("INSERT INTO wl_hasdr" + " (itemID_h, itemID_l, seqNr, agentID, orgPositionID, agentName, orgPositionName) VALUES"
								+ " (?, ?, ?, ?, ?, ?, ?)");

			for (WorklistItem.Delegation delegation : item.getDelegationHistory())
			{
				stmt.setLong(1, delegation.getDelegator().getAgentID());
				stmt.setLong(2, delegation.getDelegator().getOrgPositionID());
				stmt.setString(3, delegation.getDelegator().getAgentUserName());
				stmt.setString(4, delegation.getDelegator().getOrgPositionName());

				SQLTools.writeEmptyEscapedString(stmt, 5, delegation.getComment());
				stmt.setInt(6, seqNr);

				stmt.setLong(7, item.getID().getMostSignificantBits());
				stmt.setLong(8, item.getID().getLeastSignificantBits());
				stmt.addBatch();

				// recipients
				createDelegationRecipientInDb(delegation, seqNr++, item.getID(), delgRecStmt);
			}

			stmt.executeBatch();
			delgRecStmt.executeBatch();
			stmt = txMgr.close(stmt);
			delgRecStmt = txMgr.close(delgRecStmt);
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}
		finally
		{
			txMgr.closeQuietly(stmt);
			txMgr.closeQuietly(delgRecStmt);
		}
	}

	/**
	 * Adds one row per recipient to the caller's batch without executing it. The caller owns the
	 * statement and runs the batch.
	 */
	protected void createDelegationRecipientInDb(
		WorklistItem.Delegation delegation,
		int seqNr,
		UUID itemID,
		PreparedStatement stmt )
			throws DataSourceException
	{
		if (delegation.getRecipients().isEmpty()) return;

		try
		{
			for (QualifiedAgent recipient : delegation.getRecipients())
			{
				stmt.setLong(1, itemID.getMostSignificantBits());
				stmt.setLong(2, itemID.getLeastSignificantBits());
				stmt.setInt(3, seqNr);

				stmt.setLong(4, recipient.getAgentID());
				stmt.setLong(5, recipient.getOrgPositionID());
				stmt.setString(6, recipient.getAgentUserName());
				stmt.setString(7, recipient.getOrgPositionName());

				stmt.addBatch();
			}
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}
	}

}
