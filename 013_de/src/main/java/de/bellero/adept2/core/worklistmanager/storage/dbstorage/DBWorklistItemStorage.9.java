package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.LWPActivityReference;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLImport;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UriTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBWorklistItemStorage implements WorklistItemStorage
{
	protected final Logger logger;

	protected final WorklistModelFactory wlm;
	
	protected final ExecutionFactory execFact;

	protected final ThreadTxManager txMgr;

	private final WorklistModelXMLImport xmlImport;

	protected Map<UUID, Pair<Set<IndividualWorklistItemSettings>, UUID[]>> getAllIndividualSettingsFromDb(ExtendedConnection con) throws DataSourceException
	{
		Map<UUID, Pair<Set<IndividualWorklistItemSettings>, UUID[]>> res = new HashMap<>();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = con.prepareStatement("SELECT * FROM wl_iwlis ORDER BY itemID_h ASC, itemID_l ASC");
			stmt.setFetchSize(500);
			rs = stmt.executeQuery();
			// Rows arrive sorted by item ID, so all rows of one item are consecutive. The inner
			// loop gathers them and stops at the first row whose item ID differs. Without the
			// ORDER BY, an item would be put several times and only its last run of rows would
			// survive.
			boolean more = rs.next();
			while (more)
			{
				long idh = rs.getLong("itemID_h");
				long idl = rs.getLong("itemID_l");
				UUID currentItemID = new UUID(idh, idl);
				UUID newItemID = currentItemID;
				Set<IndividualWorklistItemSettings> settings = new HashSet<>();
				List<UUID> worklistIDs = new ArrayList<>();
				while (true)
				{
					long msb = rs.getLong("worklistID_h");
					long lsb = rs.getLong("worklistID_l");

					UUID worklistID = new UUID(msb, lsb);

					// A row flagged isEmpty still lists its worklist ID for the item, but adds no
					// individual settings. The returned set can therefore hold fewer entries than
					// the array of worklist IDs.
					if (!(rs.getBoolean("isEmpty")))
					{
						readIndItemSettings(settings, worklistID, rs);
					}

					worklistIDs.add(worklistID);

					// Advancing here also serves as the outer loop's first step. When the item
					// changes, the cursor already stands on the new item's first row, so the outer
					// loop must not call next() again.
					more = rs.next();
					if (more)
					{
						// peek ID for next item
						long newIDh = rs.getLong("itemID_h");
						long newIDl = rs.getLong("itemID_l");
						newItemID = new UUID(newIDh, newIDl);
					}
					if (!more || !(currentItemID.equals(newItemID)))
					{
						res.put(currentItemID, new Pair<>(settings, ArrayTools.toArray(worklistIDs, UUID.class)));
						break;
					}
				}
			}

			// Closing on the success path lets close failures surface as a DataSourceException.
			// The finally block closes quietly on every path, including after an SQLException.
			rs = txMgr.close(rs);
			stmt = txMgr.close(stmt);

			return res;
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

	private void readIndItemSettings(Set<IndividualWorklistItemSettings> settings, UUID worklistID, ResultSet rs)
			throws SQLException
	{
		String title = rs.getString("title");
		String description = rs.getString("description");
		int priority = rs.getInt("priority");
		long dueDate = rs.getLong("dueDate");
		String dueDateEscalationID = rs.getString("dueDateEscalationID");
		long resubmissionDate = rs.getLong("resubmissionDate");
		long escalationDate = rs.getLong("escalationDate");

		Map<String, String> userAttributes = null;
		InputStream stream = rs.getBinaryStream("serializedUserAttributes");
		try
		{
			// The check follows getBinaryStream, so it tells whether this column was SQL NULL. In
			// that case the map stays null instead of being parsed.
			if (!rs.wasNull())
				userAttributes = xmlImport.getStringMapAndClose(stream);
		}
		finally
		{
			try { if (stream != null) stream.close(); } catch(IOException ex) { }
		}

		Map<String, Set<String>> supportedPlugins = null;
		stream = rs.getBinaryStream("supportedPlugins");
		try
		{
			if (!rs.wasNull())
				supportedPlugins = xmlImport.getSupportedPluginsAndClose(stream);
		}
		finally
		{
			try { if (stream != null) stream.close(); } catch (IOException ex) { }
		}

		Map<String, PluginData> pluginDatas = null;
		stream = rs.getBinaryStream("pluginDatas");
		try
		{
			if (!rs.wasNull())
				pluginDatas = xmlImport.getPluginDatasAndClose(stream);
		}
		finally
		{
			try { if (stream != null) stream.close(); } catch (IOException ex) { }
		}

		IndividualWorklistItemSettings setting = wlm.createIndividualWorklistItemSettings(worklistID, title, description,
				escalationDate, dueDate, dueDateEscalationID, priority, resubmissionDate, supportedPlugins, pluginDatas, userAttributes);
		settings.add(setting);
	}
	
	@Deprecated(since = "16.0.0", forRemoval = true)
	protected Map<UUID, Map<UUID, Set<QualifiedAgent>>> getAllSubstitutionOriginatorsFromDb(ExtendedConnection con)
			throws DataSourceException
	{
		// Flattens the level-sorted originators into one set per item and worklist. Level
		// information is lost, and an agent found on several levels appears once.
		Map<UUID, Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>>> allSubstOrigins = getAllSubstOriginsFromDb(con);
		
		Map<UUID, Map<UUID, Set<QualifiedAgent>>> ret = new HashMap<>(allSubstOrigins.size());
		
		for (Map.Entry<UUID, Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>>> item : allSubstOrigins.entrySet())
		{
			Map<UUID, Set<QualifiedAgent>> substOrigin = ret.computeIfAbsent(item.getKey(), (k) -> new HashMap<>(item.getValue().size()));
			for (Map.Entry<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> worklist : item.getValue().entrySet())
			{
				Collection<QualifiedAgent> origins = worklist.getValue().values().stream()
						.reduce (new HashSet<>(), (r, c) -> {r.addAll(c); return r;});
				
				substOrigin.put(worklist.getKey(), CollectionTools.castOrCreateSet(origins));
			}
		}
		
		return ret;
	}
	
	/**
	 * Passing null selects the originators of all items.
	 */
	protected Map<UUID, Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>>> getAllSubstOriginsFromDb(ExtendedConnection con)
			throws DataSourceException
	{
		return getSubstitutionOriginators(con, null);
	}
	
	/** 
	 * Creates an {@link InternalWorklistItem} based on the information of the current ResultSet state (see invoking method).
	 */
	private InternalWorklistItem createWorklistItemFromResultSet(ResultSet rs, UUID worklistItemID,
			List<WorklistItem.Delegation> delegationHistory, Map<Enquiry, Integer> enquiryStack, Enquiry repliedEnquiry,
			UUID[] stateWorklistIDs, UUID[] worklistIDs, Set<IndividualWorklistItemSettings> individualSettings,
			Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> substitutionOriginators)
					throws SQLException, DataSourceException, URISyntaxException
	{
		String title = rs.getString("title");
		String desc = rs.getString("description");
		// A missing description becomes an empty string. A missing title is passed on as null.
		if (desc == null)
			desc = "";
		
		UUID iconId = null;
		long msb = rs.getLong("iconIDH");
		// The ID halves are checked one after the other. The icon ID stays null if either half is
		// SQL NULL. The group ID below follows the same rule.
		boolean noId = rs.wasNull();
		long lsb = rs.getLong("iconIDL");
		noId |= rs.wasNull();
		if (!noId)
			iconId = new UUID(msb, lsb);
		
		UUID groupId = null;
		msb = rs.getLong("groupID_h");
		noId = rs.wasNull();
		lsb = rs.getLong("groupID_l");
		noId |= rs.wasNull();
		if (!noId)
			groupId = new UUID(msb, lsb);
		
		String procType = rs.getString("processType");
		if (rs.wasNull())
			procType = null;
		
		String procVersion = rs.getString("processTemplateVersion");
		if (rs.wasNull())
			procVersion = null;
		
		String procTemplate = rs.getString("processTemplateName");
		String procInstance = rs.getString("processInstanceName");
		
		String state = rs.getString("state");
		boolean suppressed = rs.getBoolean("suppressed");
		int priority = rs.getInt("priority");
		long complexity = rs.getLong("complexity");
		long actDate = rs.getLong("activationDate");
		long assignmentDate = rs.getLong("assignmentDate");
		long escalationDate = rs.getLong("escalationDate");
		long dueDate = rs.getLong("dueDate");
		long agentID = rs.getLong("assignedAgentID");
		// wasNull refers only to the column read last, so it has to come directly after
		// assignedAgentID. With no assigned agent, the item carries a null QualifiedAgent.
		boolean noAgent = rs.wasNull();
		long orgPosID = rs.getLong("assignedOrgPositionID");
		String agentName = rs.getString("assignedAgentName");
		String orgPosName = rs.getString("assignedOrgPositionName");
		int escLevel = rs.getInt("currentEscalationLevel");
		int delLevel = rs.getInt("currentDelegationLevel");
		
		InputStream stream = rs.getBinaryStream("serializedUserAttributes");
		Map<String, String> userAttributes;
		try { userAttributes = xmlImport.getStringMapAndClose(stream); }
		finally { try { stream.close(); } catch(IOException ex) { } }
		
		String staffAssignmentRule = rs.getString("staffAssignmentRule");
		String escalationID = rs.getString("escalationHandlingProcedureID");
		String distribID = rs.getString("distribHandlingProcedureID");
		String delegationID = rs.getString("delegationHandlingProcedureID");
		ParameterDataContext parameter = execFact.createEmptyParameterDataContext();
		
		Map<String, Set<String>> supportedPlugins;
		stream = rs.getBinaryStream("supportedPlugins");
		try { supportedPlugins = xmlImport.getSupportedPluginsAndClose(stream); }
		finally { try { stream.close(); } catch(IOException ex) { } }
		
		Map<String, PluginData> pluginDatas;
		stream = rs.getBinaryStream("pluginDatas");
		try { pluginDatas = xmlImport.getPluginDatasAndClose(stream); }
		finally { try { stream.close(); } catch(IOException ex) { } }
		
		QualifiedAgent qa = null;
		if (!noAgent)
			qa = QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName);
		
		ActivityReference actRef = null;
		String type = rs.getString("activityType");
		if (type != null)
		{
			stream = rs.getBinaryStream("actserializedUserAttributes");
			Map<String, String> actUserAttributes = xmlImport.getStringMapAndClose(stream);
			
			// Group references take their data from the refgroup columns, while every other type
			// reads the instance and node columns.
			if (!("de.bellero.ActivityGroupReference".equals(type)))
			{
				long instanceID_h = rs.getLong("instanceID_h");
				long instanceID_l = rs.getLong("instanceID_l");
				long instLogId_h = rs.getLong("instanceLogId_h");
				long instLogId_l = rs.getLong("instanceLogId_l");
				// This wasNull reflects only instanceLogId_l, the column read just before it.
				boolean logIdNull = rs.wasNull();
				long baseTempalateID_h = rs.getLong("baseTemplateID_h");
				long baseTempalateID_l = rs.getLong("baseTemplateID_l");
				int nodeID = rs.getInt("nodeID");
				int iteration = rs.getInt("iteration");
				
				String execManUriString = rs.getString("executionManagerURIs");
				URI[] executionManagerURIs = UriTools.getURIsFromString(execManUriString, logger);
				
				String runtimeManUriString = rs.getString("runtimeManagerURIs");
				URI[] runtimeManagerURIs;
				// A NULL runtimeManagerURIs column gives a null array rather than parsing the null
				// string.
				if (rs.wasNull())
					runtimeManagerURIs = null;
				else
					runtimeManagerURIs = UriTools.getURIsFromString(runtimeManUriString, logger);

				EBPType ebpType = EBPType.valueOf(rs.getByte("ebpType"));
				boolean isSuspensable = rs.getBoolean("isSuspensable");
				boolean isResetable = rs.getBoolean("isResetable");
				boolean isCloseable = rs.getBoolean("isCloseable");
				boolean supportViewOnly = rs.getBoolean("supportsViewOnly");
				String executableComponentName = rs.getString("executableComponentName");
				String guiContextID = rs.getString("guiContextID");
				
				UUID instanceID = new UUID(instanceID_h, instanceID_l);
				UUID instLogId = null;
				if (!logIdNull)
					instLogId = new UUID(instLogId_h, instLogId_l);
				
				UUID baseTemplateID = new UUID(baseTempalateID_h, baseTempalateID_l);
				ExecutionControlProperties execControlProps = new ExecutionControlProperties(isSuspensable, isResetable, isCloseable);
				
				// An activity type other than the three names checked here leaves actRef null,
				// just as a null activityType does.
				if (type.equals("de.bellero.ADEPT2ActivityReference"))
				{		    
					if (guiContextID == null && logger.isLoggable(Level.WARNING))
					{
						String msg = "Retrieved an ADEPT2Activity without a valid GUI context ID";
						logger.warning(msg);
					}
					
					actRef = new ADEPT2ActivityReference(ebpType, instanceID, instLogId,
							baseTemplateID, nodeID, iteration, executableComponentName, guiContextID,
							supportViewOnly, executionManagerURIs, runtimeManagerURIs,
							execControlProps, actUserAttributes);
				}
				else if (type.equals("de.bellero.LWPActivityReference"))
				{
					actRef = new LWPActivityReference(instanceID, instLogId,
							baseTemplateID, nodeID, iteration,
							executionManagerURIs, runtimeManagerURIs, 
							execControlProps, actUserAttributes);
				}
				else if (type.equals("de.bellero.TLPInstanceReference"))
				{
					actRef = new TLPInstanceReference(instanceID, instLogId, 
							executionManagerURIs, baseTemplateID, null);
				}
			}
			else
			{
				long groupId_h = rs.getLong("refgroupID_h");
				long groupId_l = rs.getLong("refgroupID_l");
				String groupName = rs.getString("groupName");
				String groupExecContext = SQLTools.getString(rs, "groupExecutionContext", null);

				UUID refGroupId = new UUID(groupId_h, groupId_l);
				actRef = new ActivityGroupReference(refGroupId, groupName, groupExecContext, actUserAttributes);
			}
		}
		
		final InternalWorklistItem worklistItem = wlm.createInternalWorklistItem(worklistItemID,
				title, desc, actRef, iconId, groupId, staffAssignmentRule,
				WorklistConstants.WorklistItemState.valueOf(state), suppressed, worklistIDs, stateWorklistIDs,
				individualSettings, priority, complexity, actDate, assignmentDate, qa, escalationDate,
				escLevel, escalationID, dueDate, delLevel, delegationID, delegationHistory,
				repliedEnquiry, enquiryStack, distribID, procType, procVersion, procTemplate,
				procInstance, supportedPlugins, pluginDatas, parameter, userAttributes, substitutionOriginators);
		return worklistItem;
	}
	
	/** 
	 * Reads the substitution originators grouped by item, worklist and substitution level;
	 * all items if <code>itemId</code> is <code>null</code>.
	 */
	private Map<UUID, Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>>> 
			getSubstitutionOriginators(ExtendedConnection con, UUID itemId) throws DataSourceException
	{
		Map<UUID, Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>>> ret = new HashMap<>();
		
		try
		{
			String sql;
			final int fetchSize;
			
			// With no item ID, the originators of every item are read. Otherwise only rows of the
			// given item are read, with a smaller fetch size.
			if (itemId == null)
			{
				sql = "SELECT ORIG.*, ITEMS.* FROM wl_iwlso ORIG JOIN wl_iwlsi ITEMS ON ORIG.iwlsiID = ITEMS.ID_ ORDER BY ITEMS.itemID_h ASC, ITEMS.itemID_l ASC, ITEMS.worklistID_h ASC, ITEMS.worklistID_l ASC";
				fetchSize = 500;
			}
			else
			{
				sql = "SELECT ORIG.*, ITEMS.* FROM wl_iwlso ORIG JOIN wl_iwlsi ITEMS ON ORIG.iwlsiID = ITEMS.ID_ WHERE ITEMS.itemID_h = ? AND ITEMS.itemID_l = ?  ORDER BY worklistID_h ASC, worklistID_l ASC";
				fetchSize = 25;
			}

			// Statement and result set are closed when their try blocks end, also when reading
			// fails.
			try (IoTools.Quiet<PreparedStatement> quietStmt = IoTools.quiet(logger, con.prepareStatement(sql));)
			{
				final PreparedStatement stmt = quietStmt.getWrapped();
				stmt.setFetchSize(fetchSize);
				if (itemId != null)
				{
					stmt.setLong(1, itemId.getMostSignificantBits());
					stmt.setLong(2, itemId.getLeastSignificantBits());
				}

				try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery());)
				{
					final ResultSet rs = quietRs.getWrapped();

					UUID currentItemID = null;
					UUID currentWorklistID = null;
					Map<UUID, SortedMap<Integer, Collection<QualifiedAgent>>> currentItemMap = null;
					SortedMap<Integer, Collection<QualifiedAgent>> levels = null;

					while (rs.next())
					{
						final long itemID_h = rs.getLong("itemID_h");
						final long itemID_l = rs.getLong("itemID_l");
						final long worklistID_h = rs.getLong("worklistID_h");
						final long worklistID_l = rs.getLong("worklistID_l");
						final UUID newItemID = new UUID(itemID_h, itemID_l);
						final UUID newWorklistID = new UUID(worklistID_h, worklistID_l);

						// Grouping relies on the ORDER BY of item and then worklist. Resetting
						// currentWorklistID on a new item makes a worklist ID that repeats under
						// the next item get its own fresh level map.
						if (currentItemID == null || !currentItemID.equals(newItemID))
						{
							currentItemID = newItemID;
							currentItemMap = new HashMap<>();
							ret.put(currentItemID, currentItemMap);
							currentWorklistID = null;
						}
						
						if (currentWorklistID == null || !currentWorklistID.equals(newWorklistID))
						{
							currentWorklistID = newWorklistID;
							// A TreeMap keeps the substitution levels in ascending order. The
							// agents of one level go into a set, so an agent listed twice on the
							// same level appears once.
							levels = new TreeMap<>();
							if (currentItemMap != null)
							{
								currentItemMap.put(currentWorklistID, levels);
							}
						}

						if (levels != null)
						{
							final long absentAgentID = rs.getLong("absentAgentID");
							final long absentOrgPositionID = rs.getLong("absentOrgPositionID");
							final String absentAgentName = rs.getString("absentAgentName");
							final String absentOrgPositionName = rs.getString("absentOrgPositionName");

							final QualifiedAgent agent = QualifiedAgent.create(absentAgentID, 
									absentAgentName, absentOrgPositionID, absentOrgPositionName);
							
							final int level = rs.getInt("substLevel");
							levels.computeIfAbsent(level, (k) -> new HashSet<>()).add(agent);
						}
					}
				}
			}
		}
		catch (SQLException ex)
		{
			throw new DataSourceException(ex);
		}

		return ret;
	}

	/**
	 * Tracks nested storage transactions on one item together with the pending item update. The
	 * counter is atomic, but the item field is not synchronised.
	 */
	public static final class StorageTransaction {
		private final AtomicInteger transactionCount;

		private InternalWorklistItem worklistItem;

		public StorageTransaction()
		{
			this.worklistItem = null;
			this.transactionCount = new AtomicInteger(0);
		}

		/**
		 * Changes exist only once an updated worklist item has been set.
		 */
		public boolean hasChanges()
		{
			if (this.worklistItem != null)
				return true;
			return false;
		}

		public void incrementTransactionCount()
		{
			this.transactionCount.getAndIncrement();
		}

		/**
		 * Returns true while outer transactions are still open after this one ends. It returns
		 * false when the count reaches zero or less, so an unmatched decrement also yields false.
		 */
		public boolean decrementTransactionCount()
		{
			final int i = this.transactionCount.decrementAndGet();
			if (i > 0)
				return true;
			return false;
		}

		public InternalWorklistItem getWorklistItem()
		{
			return this.worklistItem;
		}

		public void setWorklistItemUpdate(InternalWorklistItem worklistItem)
		{
			this.worklistItem = worklistItem;
		}
	}
}
