/*
 * Connects one org model extension's synchronisation code to the org model. Entities are read
 * through the model explorer and written through the change operations, and each entity keeps this
 * extension's own sync uid, sync run number and enabled flag beside the global attributes. Every
 * write goes through propagateAndEnable, which merges incoming values into the stored entity,
 * recomputes the global enabled flag as the OR of all extensions' flags and stamps the current run
 * id. Run ids come from the database sequence ensured in init, and runSyncFailSafe holds the id in
 * a thread-local while a sync callback runs, so getEntitiesFromPreviousRuns can find entities that
 * run has not written. Each agent gets a generated org position, recognised by a uid built from
 * AUTO_GEN_ENTITY_UID_TEMPLATE and linked through the occupation relation, while initAttributes
 * sets the deletion policy and org position domain and creates the extension's run and uid columns
 * with indexes.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.Filter;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.extension.OmeAttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.extension.OmeEntity;
import de.bellero.adept2.core.orgmodelmanager.extension.OrgModelSyncAccess;
import de.bellero.adept2.core.orgmodelmanager.extension.SyncService;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OmeAttributes;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DefaultOrgModelSyncAccess extends AbstractSubService<DefaultOrgModelManager> implements OrgModelSyncAccess {
	
	/**
	 * Uid given to generated org positions; with agent id 42 and agent policy token T it yields
	 * "AutoGenFor:T(id=42)".
	 */
	public static final String AUTO_GEN_ENTITY_UID_TEMPLATE = "AutoGenFor:%1$s(id=%2$d)";
	
	/**
	 * Parses such a uid back: group 1 is the token before the parenthesis, group 2 the numeric id.
	 */
	protected static final Pattern AUTO_GEN_ENTITY_UID_PATTERN = Pattern.compile("AutoGenFor:([^\\(]+)\\(id=(\\d+)\\)");

	/**
	 * Name of a generated org position when an org position domain is set, e.g. user name "jdoe"
	 * and domain "Sales" give "jdoe (Sales)".
	 */
	public static final String ALT_GEN_ORG_POS_NAME_TEMPLATE = "%1$s (%2$s)";
	
	/**
	 * Smallest uid column size initAttributes uses for org positions, even when the caller's hint
	 * is smaller.
	 */
	protected static final int MIN_ORG_POS_CHARACTER_SIZE = 50;
	
	protected final ModelExplorer exp;
	
	protected final DefaultModelChangeOperations chop;
	
	/**
	 * Name of the extension this instance serves; the three attribute names below are derived from
	 * it in the constructor, so each extension has its own uid, run and enabled attributes.
	 */
	protected final String omExtName;
	
	protected final String omExtUidAttrName;
	
	protected final String omExtSyncRunAttrName;
	
	protected final String omExtEnabledAttrName;
	
	/**
	 * When true, entities no extension still enables are kept with enabled 0; when false,
	 * propagateAndEnable returns null for them and deleteEntity removes them. Set by
	 * initAttributes.
	 */
	protected boolean disableDeleted;
	
	/**
	 * Optional domain appended to generated org position names; set by initAttributes.
	 */
	protected String orgPosDom;
	
	/**
	 * Columns searched for an existing generated org position when createAgent finds an existing
	 * agent; obtained from the service for orgPosDom in initAttributes and null before that, in
	 * which case only this extension's uid attribute is searched.
	 */
	protected Collection<String> orgPosDomUids;
	
	protected final TxManager<SessionToken> txManager;
	
	/**
	 * Run id for the current thread; set only inside runSyncFailSafe and removed after the
	 * callback, so writes outside a run carry no run id.
	 */
	protected final ThreadLocal<Long> syncUpdateId;
	
	public DefaultOrgModelSyncAccess(String omExtName, DefaultOrgModelManager omm) {
		super(omm);
		this.exp = omm.getModelExplorer();
		this.chop = omm.getModelChangeOperations();
		this.omExtName = ArgChecks.notBlank(omExtName, "omExtName");
		
		this.omExtUidAttrName = OmeAttributes.getUidAttr(omExtName);
		this.omExtSyncRunAttrName = OmeAttributes.getSyncRunAttr(omExtName);
		this.omExtEnabledAttrName = OmeAttributes.getEnabledAttr(omExtName);
		
		this.txManager = omm.getTxManager();
		this.syncUpdateId = new ThreadLocal<>();
	}

	@Override
	public void init() throws AbortServiceException {
		super.init();
		
		SessionToken session = this.service.createSession();
		try {
			ExtendedConnection con = this.txManager.startTransaction(session, false);
			try {
				// The sequence is created only when absent, so a restart neither fails nor resets
				// the existing counter.
				if (! con.sequenceExists("OM_SyncRunID")) {
					con.createSequence("OM_SyncRunID", 20, 1);
				}
				
				// The commit must come before the close in finally; if a step throws, the close
				// still runs without a commit.
				this.txManager.finishTransaction(session);
			} finally {
				this.txManager.closeTransaction(session);
			}
		} catch (SQLException sqle) {
			String msg = "Could not create sequence '%s' for identifying the different synchronisation runs.";
			msg = String.format(msg, "OM_SyncRunID");
			throw new AbortServiceException(msg, sqle);
		}
	}
	
	@Override
	public SessionToken createSession() {
		return this.service.createSession();
	}
	
	@Override
	public AttributeMetaData getAttributeMetaData(SessionToken session, EntityType entType) throws DataSourceException {
		return wrap(this.exp.getAttributeMetaData(session, entType));
	}
	
    /**
     * Each attribute is created or has its extension mapping updated by addOrUpdateAttribute; a
     * hidden name or a type clash ends the loop with an OrgModelException.
     */
    @Override
	public void ensureAttributes(SessionToken session, EntityType entType, Collection<OmExtAttribute> attrs)
										throws OrgModelException, DataSourceException {
		AttributeMetaData amd = this.exp.getAttributeMetaData(session, entType);
		
		for (OmExtAttribute attr : attrs) {
			addOrUpdateAttribute(session, entType, amd, attr);
		}
	}
	
	/**
	 * Returns entities this extension has seen (its enabled attribute is not null) whose run
	 * number is lower than the current thread's run id, so they were not written through this
	 * class during the running sync. The run id is only set inside runSyncFailSafe.
	 */
	@Override
	public List<Entity> getEntitiesFromPreviousRuns(SessionToken session, EntityType entType, boolean excludeDisabled)
													throws OrgModelException, DataSourceException {
		AttributeMetaData amd = this.exp.getAttributeMetaData(session, entType);
		
		String[] attrs = OmeAttributeMetaData.getMappedSpecificSrc(this.omExtName, amd, true, true, "id", "enabled", "syncRun");
		
		Filter filter = new Filter(this.omExtSyncRunAttrName, CmpOperator.LESS_THAN, this.syncUpdateId.get());
		filter.addSelection(this.omExtEnabledAttrName, CmpOperator.NOT_EQUAL, null);
		
		List<Entity> ret = this.exp.getEntities(session, entType, filter, excludeDisabled, attrs);
		
		Stream<Entity> stream = ret.stream();
		
		if (excludeDisabled) {
			// The query only requires a non-null enabled value, so disabled entities (value 0 or
			// less) are dropped here in memory.
			stream = stream.filter(e -> 0 < e.getInteger(this.omExtEnabledAttrName));
		}

		return stream.map(e -> wrap(amd, e, "syncRun")).collect(Collectors.toList());
	}
	
	/**
	 * Returns only entities this extension has touched: with excludeDisabled its enabled attribute
	 * must be 1, otherwise merely not null.
	 */
	@Override
	public List<Entity> getEntities(SessionToken session, EntityType entType, Filter filter, boolean excludeDisabled)
											throws OrgModelException, DataSourceException {
		// Ordered set, so "id" comes first and each remapped sync attribute is added once however
		// often the filter uses it.
		Collection<String> addAttrs = new LinkedHashSet<>();
		addAttrs.add("id");
		AttributeMetaData amd = this.exp.getAttributeMetaData(session, entType);
		
		Filter remapped = remapFilter(filter, entType, amd, addAttrs);
		// The caller's filter is nested in an outer conjunction, so the enabled condition holds
		// even when that filter is a disjunction.
		Filter globalFilter = new Filter(true, remapped);
		
		if (excludeDisabled) {
			globalFilter.addSelection(this.omExtEnabledAttrName, CmpOperator.EQUAL, 1);
		} else {
			globalFilter.addSelection(this.omExtEnabledAttrName, CmpOperator.NOT_EQUAL, null);
		}
		
		String[] attrs = OmeAttributeMetaData.getMappedSpecificSrc(this.omExtName, amd, false, false,
																	ArrayTools.toArray(addAttrs, String.class));
		List<Entity> ret = this.exp.getEntities(session, entType, globalFilter, excludeDisabled, attrs);
		return ret.stream().map(e -> wrap(amd, e)).collect(Collectors.toList());
	}
	
	/**
	 * Copies a filter tree with its conjunction flag and renames selections. Names mapped for this
	 * extension are kept. Otherwise syncUid, enabled or syncRun in any case become this
	 * extension's attribute and are added to addAttrs so they get fetched; e.g. "SYNCUID" becomes
	 * omExtUidAttrName. Other names pass if the entity type has them, else OrgModelException is
	 * thrown. Nested filters recurse with the same addAttrs.
	 */
	protected Filter remapFilter(Filter filter, EntityType entType, AttributeMetaData amd, Collection<String> addAttrs) {
		Filter ret = new Filter(filter.isConjunction());
		
		for (Filter.Selection sel : filter.getSelections()) {
			String attrName = sel.getAttributeName();
			AttributeMetaData.MetaDataElement mde = amd.get(attrName);
			if (null == mde || null == mde.getAttrMapping(this.omExtName)) {
				String lAttrName = attrName.toLowerCase(Locale.ENGLISH);
				if ("syncUid".toLowerCase(Locale.ENGLISH).equals(lAttrName)) {
					attrName = this.omExtUidAttrName;
					addAttrs.add(attrName);
				} else if ("enabled".toLowerCase(Locale.ENGLISH).equals(lAttrName)) {
					attrName = this.omExtEnabledAttrName;
					addAttrs.add(attrName);
				} else if ("syncRun".toLowerCase(Locale.ENGLISH).equals(lAttrName)) {
					attrName = this.omExtSyncRunAttrName;
					addAttrs.add(attrName);
				} else if (null == mde) {
					String msg = "Entity type %1$s doesn't have an attribute %2$s";
					throw new OrgModelException(String.format(msg, entType, attrName));
				}
			}
			
			ret.addSelection(attrName, sel.getOperator(), sel.getValue());
		}
		
		for (Filter f : filter.getFilters()) {
			ret.addFilter(remapFilter(f, entType, amd, addAttrs));
		}
		
		return ret;
	}
	
	@Override
	public List<Entity> getRelatedEntities(SessionToken session, RelationType relType, boolean leftToRight, long id,
											boolean excludeDisabled) throws OrgModelException, DataSourceException {
		EntityType sourceType, targetType;
		// The direction decides which side is the source; metadata is read for the target type
		// because the returned entities are of that type.
		if (leftToRight) {
			sourceType = relType.leftHandEntityType();
			targetType = relType.rightHandEntityType();
		} else {
			sourceType = relType.rightHandEntityType();
			targetType = relType.leftHandEntityType();
		}
		
		AttributeMetaData amd = this.exp.getAttributeMetaData(session, targetType);
		String[] attrs = OmeAttributeMetaData.getMappedSpecificSrc(this.omExtName, amd, false, false, "id", "syncRun");
		List<Entity> ret = this.exp.getRelatedEntities(session, sourceType, id, relType, leftToRight,
															excludeDisabled, attrs);
		
		Stream<Entity> stream = ret.stream();
		
		if (excludeDisabled) {
			// Same in-memory drop of entities whose extension enabled value is not positive.
			stream = stream.filter(e -> 0 < e.getInteger(this.omExtEnabledAttrName));
		}

		return stream.map(e -> wrap(amd, e, "syncRun")).collect(Collectors.toList());
	}

	@Override
	public Entity getAgentForUserName(SessionToken session, String agentUserName)
												throws OrgModelException, DataSourceException {
		AttributeMetaData amd = this.exp.getAttributeMetaData(session, EntityType.AGENT);
		return wrap(amd, this.exp.getAgentForUserName(session, agentUserName));
	}
	
	@Override
	public Long getGeneratedOrgPosIdFor(SessionToken session, long agentId) throws OrgModelException, DataSourceException {
		Long ret = null;
		
		Entity genOrgPos = getGeneratedOrgPosFor(session, agentId, null);
		if (null != genOrgPos) {
			ret = genOrgPos.getInteger("id");
		}
		
		return ret;
	}
	
	@Override
	public String getGeneratedOrgPosUidFor(SessionToken session, long agentId) {
		return String.format(AUTO_GEN_ENTITY_UID_TEMPLATE, EntityType.AGENT.policyToken(), agentId);
	}
	
	@Override
	public Pair<Long, String> getAgentForAutoGenOrgPos(SessionToken session, Entity orgPos) {
		String opUid = orgPos.getString("syncUid");
		
		Pair<Long, String> ret = null;
		
		Matcher m = AUTO_GEN_ENTITY_UID_PATTERN.matcher(opUid);
		
		if (m.matches() && 1 < m.groupCount() && EntityType.AGENT.policyToken().equals(m.group(1))) {
			String opName = null;
			if (orgPos.containsAttribute("name")) {
				opName = orgPos.getString("name");
			}
			
			ret = new Pair<>(Long.valueOf(m.group(2)), opName);
		}
		
		return ret;
	}
	
	@Override
	public Pair<Long, Long> createAgent(SessionToken session, Entity agent) throws OrgModelException, DataSourceException {
		Pair<Long, Boolean> pair = doCreateEntity(session, agent);
		long agentId = pair.getFirst();

		boolean enabled = true;
		// A missing or null enabled counts as enabled; the flag is passed on to a newly created
		// org position.
		if (agent.containsAttribute("enabled") && ! agent.isNull("enabled")) {
			enabled = 0 != agent.getInteger("enabled");
		}
		
		Long opId = null;
		
		if (! pair.getSecond()) {
			opId = updateGeneratedOrgPos(session, agentId, agent, this.orgPosDomUids);
		}
		
		// Reached for a new agent or when no generated org position was found.
		if (null == opId) {
			opId = createGeneratedOrgPos(session, agentId, agent.getString("userName"), enabled);
		}
		
		return new Pair<>(agentId, opId);
	}
	
	/**
	 * Creates the agent's generated org position, or reuses one with the same uid since
	 * doCreateEntity looks it up by syncUid, and makes sure the occupation relation to the agent
	 * exists.
	 */
	protected long createGeneratedOrgPos(SessionToken session, long agentId, String agentUserName, boolean enabled)
																	throws OrgModelException, DataSourceException {
		Entity orgPos = new Entity(EntityType.ORG_POSITION, 2);
		
		String orgPosName = agentUserName;
		if (StringTools.hasValue(this.orgPosDom)) {
			orgPosName = String.format(ALT_GEN_ORG_POS_NAME_TEMPLATE, agentUserName, this.orgPosDom);
		}
		orgPos.setString("name", orgPosName);
		orgPos.setInteger("enabled", enabled ? 1 : 0);
		
		String opUid = getGeneratedOrgPosUidFor(session, agentId);
		orgPos.setString("syncUid", opUid);
		
		Pair<Long, Boolean> createResult = doCreateEntity(session, orgPos);
		long opId = createResult.getFirst();
		boolean created = createResult.getSecond();
		
		// A newly created org position cannot have the relation yet, so the existence check is
		// only made for a reused one.
		if (created || ! this.exp.relationExists(session, RelationType.ORG_POSITION_OCCUPATION, opId, agentId, false)) {
			this.chop.addRelation(session, RelationType.ORG_POSITION_OCCUPATION, opId, agentId);
		}
		
		return opId;
	}
	
	@Override
	public Pair<Long, Long> updateAgent(SessionToken session, Entity agent) throws OrgModelException, DataSourceException {
		updateEntity(session, agent);
		long agentId = agent.getInteger("id");
		
		Long genOpId = updateGeneratedOrgPos(session, agentId, agent, null);
		
		return new Pair<>(agentId, genOpId);
	}
	
	/**
	 * Aligns the generated org position with the agent and returns its id, or null if none is
	 * found. Name, enabled flag and a missing uid are compared one by one, and a single
	 * updateEntity writes only when something differs.
	 */
	protected Long updateGeneratedOrgPos(SessionToken session, long agentId, Entity agent,
										Collection<String> orgPosDomUidCols)
																throws DataSourceException {
		Long ret = null;
		
		Entity genOrgPos = getGeneratedOrgPosFor(session, agentId, orgPosDomUidCols);
		if (null != genOrgPos) {
			ret = genOrgPos.getInteger("id");
			
			if (agent.containsAttribute("userName") || agent.containsAttribute("enabled")
					|| genOrgPos.isNull(this.omExtUidAttrName)) {
				boolean update = false;
				
				if (agent.containsAttribute("userName") && ! agent.isNull("userName")) {
					String orgPosName = agent.getString("userName");
					if (StringTools.hasValue(this.orgPosDom)) {
						orgPosName = String.format(ALT_GEN_ORG_POS_NAME_TEMPLATE, orgPosName, this.orgPosDom);
					}
					if (! orgPosName.equals(genOrgPos.getString("name"))) {
						genOrgPos.setString("name", orgPosName);
						update = true;
					}
				}
				
				long agentEnabled = agent.getInteger("enabled");
				if (agentEnabled != genOrgPos.getInteger("enabled")) {
					genOrgPos.setInteger("enabled", agentEnabled);
					update = true;
				}
				
				if (genOrgPos.isNull(this.omExtUidAttrName)) {
					genOrgPos.setString("syncUid", getGeneratedOrgPosUidFor(session, agentId));
					update = true;
				}
				
				if (update) {
					updateEntity(session, genOrgPos);
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public Pair<Long, Long> deleteAgent(SessionToken session, Entity agent) throws OrgModelException, DataSourceException {
		long agentId = agent.getInteger("id");
		
		deleteEntity(session, agent);
		
		Long opId = null;
		
		Entity genOrgPos = getGeneratedOrgPosFor(session, agentId, null);
		if (null != genOrgPos) {
			opId = genOrgPos.getInteger("id");

			deleteEntity(session, genOrgPos);
		}
		
		return new Pair<>(agentId, opId);
	}

    @Override
	public long createEntity(SessionToken session, Entity entity) throws OrgModelException, DataSourceException {
		return doCreateEntity(session, entity).getFirst();
	}
    
    /**
     * Looks up whether the entity exists (agents by user name, others by this extension's uid
     * equal to syncUid), puts the found id into it and saves it; returns the id and true only when
     * a new entity was created. Enabled defaults to 1 when missing or null.
     */
    private Pair<Long, Boolean> doCreateEntity(SessionToken session, Entity entity)
											throws OrgModelException, DataSourceException {
    	if (! entity.containsAttribute("enabled") || entity.isNull("enabled")) {
    		entity.setInteger("enabled", 1);
    	}

    	boolean create = true;
		if (EntityType.AGENT == entity.getType()) {
			try {
				// Any OrgModelException from the lookup is treated as "no such agent", so a new
				// one is created.
				Entity agent = this.exp.getAgentForUserName(session, entity.getString("userName"));
				entity.setInteger("id", agent.getInteger("id"));
				
				create = false;
			} catch (OrgModelException e) {
				// agent will be created
			}
		} else {
			List<Entity> entities = this.exp.getEntities(session, entity.getType(),
									this.omExtUidAttrName, CmpOperator.EQUAL, entity.getString("syncUid"), false);
			if (! entities.isEmpty()) {
				// If several entities share the uid, only the first one's id is used.
				entity.setInteger("id", entities.get(0).getInteger("id"));
				
				create = false;
			}
		}
		
		// The id set above sends propagateAndEnable down its existing-entity path, so the stored
		// entity is read and the new values merged into it.
		entity = propagateAndEnable(session, entity, false);
		return new Pair<>(this.chop.createOrUpdateSyncEntity(session, entity, create, this.omExtName), create);
	}
    
	@Override
	public void updateEntity(SessionToken session, Entity entity) throws OrgModelException, DataSourceException {
    	if (! entity.containsAttribute("enabled") || entity.isNull("enabled")) {
    		entity.setInteger("enabled", 1);
    	}
		Entity changed = propagateAndEnable(session, entity, false);
		this.chop.createOrUpdateSyncEntity(session, changed, false, this.omExtName);
	}

	@Override
	public void deleteEntity(SessionToken session, Entity entity) throws OrgModelException, DataSourceException {
    	entity.setNull("enabled");
		Entity changed = propagateAndEnable(session, entity, true);
		if (null != changed) {
			this.chop.createOrUpdateSyncEntity(session, changed, false, this.omExtName);
		} else {
			this.chop.deleteEntity(session, entity.getType(), entity.getInteger("id"));
		}
	}
	
	@Override
	public boolean addRelation(SessionToken session, RelationType relType, long id1, long id2)
													throws OrgModelException, DataSourceException {
		// True only when the relation did not exist yet; an existing one is left alone and the log
		// message is built only when FINE is on.
		boolean ret = ! this.exp.relationExists(session, relType, id1, id2, false);
		
		if (ret) {
			this.chop.addRelation(session, relType, id1, id2);
		} else if (this.logger.isLoggable(Level.FINE)) {
			String msg = "Cannot create relation '%1$s' between %2$,d and %3$,d because it already exists (possibly disabled).";
			msg = String.format(msg, relType.name(), id1, id2);
			this.logger.fine(msg);
		}
		
		return ret;
	}

	@Override
	public boolean deleteRelation(SessionToken session, RelationType relType, long id1, long id2)
																throws OrgModelException, DataSourceException {
		// True only when the relation existed and was deleted; otherwise nothing changes.
		boolean ret = this.exp.relationExists(session, relType, id1, id2, false);
		
		if (ret) {
			this.chop.deleteRelation(session, relType, id1, id2);
		} else if (this.logger.isLoggable(Level.FINE)) {
			String msg = "Cannot delete relation '%1$s' between %2$,d and %3$,d because it does not exist (even not disabled).";
			msg = String.format(msg, relType.name(), id1, id2);
			this.logger.fine(msg);
		}
		
		return ret;
	}

	@Override
	public void initAttributes(SessionToken session, boolean disableDel, String orgPosDom, int uidColSizeHint,
			Collection<EntityType> entTypes) throws DataSourceException {
		this.disableDeleted = disableDel;
		this.orgPosDom = orgPosDom;
		this.orgPosDomUids = this.service.getOrgPosDomUids(orgPosDom);

		OmExtAttribute[] attrs = new OmExtAttribute[] {
						new IntOmExtAttribute(this.omExtSyncRunAttrName, DataType.INTEGER),
						new IntOmExtAttribute(this.omExtUidAttrName, uidColSizeHint)};

		// Index name is the type's short name, the extension name and Run or Uid; e.g. short name
		// X and extension Ext give OM_XExtRun_IDX on the run column.
		String update = "CREATE INDEX OM_%1$s%2$s%3$s_IDX ON %4$s (%5$s)";
		
		Statement stmt = null;
		ExtendedConnection con = null;

		try {
			con = this.txManager.startTransaction(session, false);

			try {

				for (EntityType entityType : entTypes) {
					AttributeMetaData amd = this.exp.getAttributeMetaData(session, entityType);

					String tableName = null;
					// Index 0 is the run attribute and 1 the uid attribute; the Run or Uid suffix
					// below follows the same order.
					for (int i = 0; attrs.length > i; i++) {
						// Org positions get at least MIN_ORG_POS_CHARACTER_SIZE uid characters;
						// e.g. a hint of 30 becomes 50 for them.
						if ((EntityType.ORG_POSITION == entityType) && (MIN_ORG_POS_CHARACTER_SIZE > uidColSizeHint)) {
							attrs[1] = new IntOmExtAttribute(this.omExtUidAttrName, MIN_ORG_POS_CHARACTER_SIZE);
						}

						// An index is only created for an attribute that was just added, so later
						// calls do not try to create it again.
						if (addOrUpdateAttribute(session, entityType, amd, attrs[i])) {
							// The statement and the table name are fetched lazily and at most once
							// per call or type.
							if (null == stmt) {
								stmt = con.createStatement();
							}
							if (null == tableName) {
								tableName = SQLTableNames.getTableNameFor(entityType);
							}

							stmt.executeUpdate(String.format(update, entityType.getShortName(),
									this.omExtName, ((0 == i) ? "Run" : "Uid"), tableName, attrs[i].attrName));
						}

						// Restores the caller's hint so following entity types use it again.
						if ((EntityType.ORG_POSITION == entityType) && (MIN_ORG_POS_CHARACTER_SIZE > uidColSizeHint)) {
							attrs[1] = new IntOmExtAttribute(this.omExtUidAttrName, uidColSizeHint);
						}

					}
				}
				
				this.txManager.finishTransaction(stmt, session);
			} finally {
				this.txManager.closeTransaction(stmt, session);
			}
		} catch (SQLException sqle) {
			String msg = "Cannot create the index for the initial attributes for OM extension '%1$s'. Aborting extension.";
			msg = String.format(msg, this.omExtName);
			throw new InternalServiceException(msg, sqle);
		}
	}
	
	@Override
	public SyncService initSyncService(long initDelay, long syncPeriod, BiConsumer<Long, SessionToken> syncRunnable)
															throws AbortServiceException {
		// The task given to the sync service is runSyncFailSafe, so each invocation gets a fresh
		// session and run id before the callback runs.
		DefaultSyncService ret = new DefaultSyncService(this.omExtName, initDelay, syncPeriod,
															() -> runSyncFailSafe(syncRunnable), this.service);
		ret.init();
		
		return ret;
	}
	
	protected OmeAttributeMetaData wrap(AttributeMetaData amd) {
		return new OmeAttributeMetaData(this.omExtName, amd);
	}
	
	protected OmeEntity wrap(AttributeMetaData amd, Entity ent, String... addAttrs) {
		return new OmeEntity(this.omExtName, amd, ent, addAttrs);
	}
    
	/**
	 * Returns true only when the attribute was newly added. An existing one must have the same
	 * data type, else OrgModelException; a smaller stored size is only logged. With an extension
	 * attribute name, this extension's mapping and the write-back set are rewritten via
	 * modifyAttribute only when they change; writeBack false never removes this extension from
	 * that set.
	 */
	protected boolean addOrUpdateAttribute(SessionToken session, EntityType entType, AttributeMetaData meta,
								OmExtAttribute attr) throws DataSourceException {
		if (entType.hasHiddenAttribute(attr.attrName)) {
			String msg = "Entity type '%1$s' has a hidden attribute '%2$s'. Cannot add the corresponding attribute '%3$s' for the OM extension '%4$s' to the org model.";
			msg = String.format(msg, entType, attr.attrName, attr.omExtAttrName, this.omExtName);
			throw new OrgModelException(msg);
		}
		
		boolean created;
		if (this.exp.hasAttribute(session, entType, attr.attrName)) {
			created = false;

			AttributeMetaData.MetaDataElement mde = meta.get(attr.attrName);
			if (attr.dataType != mde.getDataType()) {
				String msg = "Attribute '%1$s' of '%2$s' is required to be of type '%3$s' but is currently of type '%4$s'. Cannot use it for OM extension '%5$s'. Aborting.";
				msg = String.format(msg, attr.attrName, entType, attr.dataType, mde.getDataType(), this.omExtName);
				throw new OrgModelException(msg);
			} else {
				if ((mde.getSizeHint() < attr.sizeHint) && (this.logger.isLoggable(Level.INFO))) {
					String msg = "Attribute '%1$s' of '%2$s' is of type '%3$s' with size '%4$,d'. In the OM extension '%5$s' it has the size %6$,d. Data may get lost.";
					msg = String.format(msg, attr.attrName, entType, mde.getDataType(), mde.getSizeHint(),
										this.omExtName, attr.sizeHint);
					this.logger.info(msg);
				}
				
				if (null != attr.omExtAttrName) {
					// Works on a copy of the mappings, so other extensions' entries are kept while
					// this one's is replaced.
					Map<String, String> omExts = new LinkedHashMap<>(mde.getAttrMappings());
					
					// put returns the previous mapping; a null or different previous value, e.g.
					// "mail" replaced by "email", counts as a change.
					boolean changed = ! attr.omExtAttrName.equals(omExts.put(this.omExtName, attr.omExtAttrName));
					
					Collection<String> writeBackExts = omExts.keySet().stream()
																.filter(mde::writeBackTo)
																.collect(Collectors.toCollection(HashSet::new));
					if (attr.writeBack) {
						// add returns false when the extension is already in the set, so changed
						// is then left as it was.
						changed |= writeBackExts.add(this.omExtName);
					}
					
					if (changed) {
						this.chop.modifyAttribute(session, entType, attr.attrName, Boolean.valueOf(attr.readOnly), omExts, writeBackExts);
						if (this.logger.isLoggable(Level.FINER)) {
							String msg = "Modified attribute '%1$s' (%2$s) of type '%3$s' for the OM extension '%4$s'.";
							msg = String.format(msg, attr.attrName, attr.dataType, entType, this.omExtName);
							this.logger.finer(msg);
						}
					}
				}
			}
		} else {
			created = true;
			// Without an extension attribute name the attribute is added without mappings; only
			// strings take the size hint.
			if (null == attr.omExtAttrName) {
				if (DataType.STRING == attr.dataType) {
					this.chop.addAttribute(session, entType, attr.attrName, attr.dataType, attr.sizeHint);
				} else {
					this.chop.addAttribute(session, entType, attr.attrName, attr.dataType);
				}
			} else {
				Map<String, String> omExts = Collections.singletonMap(this.omExtName, attr.omExtAttrName);
				Collection<String> writeBackExts = (attr.writeBack ? Collections.singleton(this.omExtName) : null);
				
				if (DataType.STRING == attr.dataType) {
					this.chop.addStringAttribute(session, entType, attr.attrName, attr.sizeHint,
													attr.readOnly, omExts, writeBackExts);
				} else {
					this.chop.addAttribute(session, entType, attr.attrName, attr.dataType,
													attr.readOnly, omExts, writeBackExts);
				}
			}

			if (this.logger.isLoggable(Level.FINEST)) {
				String msg = "Added new attribute '%1$s' (%2$s) for the OM extension '%3$s' to the org model for entity type '%4$s'.";
				msg = String.format(msg, attr.attrName, attr.dataType, this.omExtName, entType);
				this.logger.finest(msg);
			}
		}
		
		return created;
	}

	/**
	 * Finds the agent's generated org position by uid: in any of the given columns, an OR filter
	 * since the flag is the conjunction flag, or, for null columns, in this extension's uid
	 * attribute. Returns null when there is none.
	 */
	protected Entity getGeneratedOrgPosFor(SessionToken session, long agentId, Collection<String> orgPosDomUidCols)
				throws OrgModelException, DataSourceException {
		Entity ret = null;

		String opUid = getGeneratedOrgPosUidFor(session, agentId);
		Filter filter;
		if (null != orgPosDomUidCols) {
			filter = new Filter(false);
			for (String orgPosDomUidCol : orgPosDomUidCols) {
				filter.addSelection(orgPosDomUidCol, CmpOperator.EQUAL, opUid);
			}
		} else {
			filter = new Filter(this.omExtUidAttrName, CmpOperator.EQUAL, opUid);
		}
		
		Collection<Entity> entities = this.exp.getEntities(session, EntityType.ORG_POSITION, filter, false,
																"id", "name", "enabled", this.omExtEnabledAttrName,
																this.omExtUidAttrName);
		
		if (! entities.isEmpty()) {
			// With several matches it cannot be told which org position belongs to the agent.
			if (1 < entities.size()) {
				String msg = "The org model contains several auto generated org positions for agent with ID '%1$d'.";
				msg = String.format(msg, agentId);
				throw new OrgModelException(msg);
			} else {
				ret = entities.iterator().next();
			}
		}
		return ret;
	}
	
    /**
     * Builds the entity to save. For one with an id, the stored copy is read, the incoming values
     * are laid over it via an OmeEntity and propagated into that copy; if the enabled state
     * changed, the global flag is recomputed from all known extensions. A new entity comes from
     * OmeEntity.createNewEntity. Returns null only when no extension holds the entity any more and
     * disableDeleted is false.
     */
    protected Entity propagateAndEnable(SessionToken session, Entity entity, boolean removeEntity)
											throws OrgModelException, DataSourceException {
		AttributeMetaData amd = this.exp.getAttributeMetaData(session, entity.getType());
		Entity ret = null;
    	boolean detached = false;
    	
    	boolean exists = entity.containsAttribute("id");
    	if (exists) {
    		String[] attrs = OmeAttributeMetaData.getMappedSpecificSrc(this.omExtName, amd, true, true, "id", "enabled");
			ret = this.exp.getEntity(session, entity.getType(), entity.getInteger("id"), attrs);
			
			OmeEntity wrapped;
			// A plain Entity is wrapped around the stored copy and all its attributes are copied
			// in, so propagateChanges gets an OmeEntity either way.
			if (! (entity instanceof OmeEntity)) {
				wrapped = new OmeEntity(this.omExtName, amd, ret);
				for (String attrName : entity.getAttributeNames()) {
					wrapped.set(attrName, entity.get(attrName));
				}
			} else {
				wrapped = (OmeEntity) entity;
			}
			
			// Clearing enabled on the wrapper marks this extension as no longer holding the
			// entity.
			if (removeEntity) {
				wrapped.setNull("enabled");
			}
			boolean enabledChanged = wrapped.propagateChanges(amd, ret);

			if (enabledChanged) {
				Iterator<String> enAttrsIt = amd.getKnownOmExts().iterator();
				Boolean oneEnabled = null;
				
				// Null means an extension has no enabled value, and the loop stops at the first
				// true; e.g. flags null, false, true give null, false, true, and enabled becomes
				// 1.
				while (enAttrsIt.hasNext() && ((null == oneEnabled) || ! oneEnabled)) {
					oneEnabled = combineOr(oneEnabled, getEnabled(ret, enAttrsIt.next()));
				}
				
				// All null means no extension holds the entity; enabled is then left unless
				// disableDeleted sets it to 0, and the entity counts as detached.
				if (null != oneEnabled) {
					ret.setInteger("enabled", oneEnabled ? 1 : 0);
				} else {
					if (this.disableDeleted) {
						ret.setInteger("enabled", 0);
					}
				}
				detached = (null == oneEnabled);
			}
		} else {
			ret = OmeEntity.createNewEntity(this.omExtName, amd, entity);
		}
		
		// Stamps the current run id so getEntitiesFromPreviousRuns skips this entity during the
		// same run; outside a run nothing is stamped.
		Long syncRun = this.syncUpdateId.get();
		if (null != syncRun) {
			ret.setInteger(this.omExtSyncRunAttrName, syncRun.longValue());
		}
		
		return detached && (! this.disableDeleted) ? null : ret;
	}
    
	/**
	 * Draws the next value of OM_SyncRunID in its own committed transaction; SQL failures become
	 * InternalServiceException.
	 */
	protected long getNextRunId(SessionToken session) {
		ExtendedConnection con = null;
		try {
			con = this.txManager.startTransaction(session, false);
			try {
				long ret = con.nextID("OM_SyncRunID");
				this.txManager.finishTransaction(session);

				return ret;
			} finally {
				this.txManager.closeTransaction(session);
			}
		} catch (SQLException sqle) {
			String msg = "Cannot get the ID for the next synchronisation run for OM extension '%1$s'. There have been problems with the database sequence '%2$s'.";
			msg = String.format(msg, this.omExtName, "OM_SyncRunID");
			throw new InternalServiceException(msg, sqle);
		}
	}
	
	/**
	 * Removing the id in finally keeps the thread from carrying a stale run id into later writes,
	 * even when the callback throws.
	 */
	private void runSyncFailSafe(BiConsumer<Long, SessionToken> syncRun) {
		SessionToken session = createSession();
		long runId = getNextRunId(session);
		
		this.syncUpdateId.set(runId);
		try {
			syncRun.accept(runId, session);
		} finally {
			this.syncUpdateId.remove();
		}
	}
	
	/**
	 * Null when the entity has no enabled value for that extension; otherwise true only for
	 * positive values.
	 */
	protected static Boolean getEnabled(Entity e, String omExt) {
		Boolean ret = null;
		
		String attrName = OmeAttributes.getEnabledAttr(omExt);
		
		if (! e.isNull(attrName)) {
			ret = (0 < e.getInteger(attrName));
		}
		
		return ret;
	}
	
	/**
	 * OR in which null means no opinion: (null, false) gives false, (false, true) gives true,
	 * (null, null) stays null.
	 */
	protected static Boolean combineOr(Boolean b1, Boolean b2) {
		Boolean ret;
		if (null == b1) {
			ret = b2;
		} else if (null == b2) {
			ret = b1;
		} else {
			ret = b1 || b2;
		}

		return ret;
	}
	
	/**
	 * Attribute descriptors for the run and uid columns: one constructor takes a data type with a
	 * size hint of -1, the other a size and makes a STRING; both pass null and false for the
	 * remaining settings.
	 */
	protected static class IntOmExtAttribute extends OmExtAttribute {
		private static final long serialVersionUID = 1L;

		public IntOmExtAttribute(String attrName, DataType dataType) {
			super(attrName, dataType, Integer.valueOf(-1), null, false, false, null);
		}

		public IntOmExtAttribute(String attrName, int sizeHint) {
			super(attrName, DataType.STRING, Integer.valueOf(sizeHint), null, false, false, null);
		}
		
	}
	
}
