/*
 * Mirrors an LDAP directory into the org model during one synchronisation run. accept drives the
 * run in phases. addEntities creates or updates entities from paged LDAP searches for each mapped
 * entity type. addOrgPosAffiliations can turn group membership into org positions that link agents
 * to org units. Obsolete entities from earlier runs are then deleted, and removeOrgPosAffiliation
 * drops affiliations this run did not confirm. Each phase reports failed IDs as sets per entity
 * type, and accept merges them so later phases keep those entities and relations instead of
 * deleting them. The interrupt flag is polled throughout, and an interruption ends the run with a
 * logged InterruptedException.
 */
package de.bellero.adept2.core.orgmodelmanager.extension.ldap;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.Filter;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.extension.OrgModelSyncAccess;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

/**
 * Runs one synchronisation per call of accept, given the run number and an org model session.
 * Configuration is fixed at construction. Each call obtains its own LDAP context from the
 * extension and closes it before returning.
 */
public class SynchroniseLdapData implements BiConsumer<Long, SessionToken> {

	/**
	 * Obtained for the concrete class, so a subclass logs under its own name.
	 */
	protected final Logger logger;

	/**
	 * Supplies the LDAP URL for log messages, the LDAP context, the extension ID that selects
	 * attribute mappings in the metadata, and DN lookups.
	 */
	protected final LdapExtension ldapExt;

	/**
	 * Used for every org model read and write in this class.
	 */
	protected final OrgModelSyncAccess omsa;

	/**
	 * When true, agents are written through createAgent/updateAgent instead of
	 * createEntity/updateEntity. Those calls return the agent ID together with an org position ID.
	 */
	protected final boolean autoGenOrgPos;

	/**
	 * When false, createOrgPosForAgentAndOrgUnit may reuse the agent's generated org position, as
	 * long as that position is unaffiliated or affiliated to the current org unit.
	 */
	protected final boolean genOrgPosPerOrgUnit;

	/**
	 * Passed as the last argument to getRelatedEntities when accept counts the agents and org
	 * units related to an obsolete org position.
	 */
	protected boolean disableDeleted;

	/**
	 * The first element is the LDAP member attribute of a group; null means it is derived from
	 * objectClass. The second tells whether its values are agent UIDs that must be resolved to
	 * DNs. A null pair switches affiliation synchronisation off entirely.
	 */
	protected final Pair<String, Boolean> orgPosAffSync;

	/**
	 * Types without an entry are skipped by addEntities and by the deletion phase. Org positions
	 * are the exception: the deletion phase handles them without a mapping.
	 */
	protected final Map<EntityType, LdapMapping> mappings;

	/**
	 * Page size requested through PagedResultsControl for each LDAP search.
	 */
	protected final int pageSize;

	/**
	 * Only stores configuration; no LDAP or org model access happens until accept runs.
	 */
	protected SynchroniseLdapData(LdapExtension ldapExt, boolean autoGenOrgPos, boolean genOrgPosPerOrgUnit,
			boolean disableDeleted, Pair<String, Boolean> orgPosAffSync, Map<EntityType, LdapMapping> mappings,
			int pageSize, OrgModelSyncAccess omsa, LogService logService) {
		this.logger = logService.getClassSpecificJulLogger(this.getClass());
		this.ldapExt = ldapExt;
		this.autoGenOrgPos = autoGenOrgPos;
		this.genOrgPosPerOrgUnit = genOrgPosPerOrgUnit;
		this.disableDeleted = disableDeleted;
		this.orgPosAffSync = orgPosAffSync;
		this.pageSize = pageSize;
		this.mappings = mappings;
		this.omsa = omsa;
	}

	/**
	 * DataSourceException, NamingException and interruption are caught and logged, so such a run
	 * ends quietly. RuntimeExceptions from addEntities, such as an unsupported attribute data
	 * type, are not caught here. They leave accept after the context has been closed.
	 */
	@Override
	public void accept(Long syncRun, SessionToken session) {
		if (logger.isLoggable(Level.INFO)) {
			String msg = "Synchronising org model with LDAP at '%s', this is run %,d.";
			msg = String.format(msg, ldapExt.getLdapUrl(), syncRun);
			logger.info(msg);
		}

		LdapContext ctx = null;
		try {
			// Thread.interrupted clears the flag as it tests it. The exception thrown here lands
			// in the catch at the end of this method, which only logs.
			if (Thread.interrupted()) {
				String msg = "LDAP synchronisation was cancelled after synchronising defined attributes but before synchronising entities.";
				throw new InterruptedException(msg);
			}
			ctx = ldapExt.getLdapContext();

			// The result has a key for each type addEntities actually processed, even when its
			// failure set is empty. An absent key means the type was skipped.
			Map<EntityType, Set<Long>> failedEntities = this.addEntities(session, ctx, syncRun);

			// Agents count as synced only when addEntities processed them, which needs both an
			// agent mapping and a mapping for userName.
			final boolean agentSynced = failedEntities.containsKey(EntityType.AGENT);

			Set<Pair<Long, Long>> validAffiliations = null;

			// If adding affiliations fails with OrgModelException, validAffiliations stays null
			// and removal is skipped later. A NamingException, such as an unparsable DN or a
			// failed LDAP read, is not caught here and ends the whole run.
			if (this.orgPosAffSync != null) {
				try {
					Pair<Set<Pair<Long, Long>>, Map<EntityType, Set<Long>>> orgPosAffils = this.addOrgPosAffiliations(
							session, ctx, syncRun);
					validAffiliations = orgPosAffils.getFirst();
					// Merges affiliation failures into the entity failures. For example, ORG_UNIT
					// {5} from addEntities and {7} from here become {5, 7}. The sets from
					// addEntities are HashSets, so addAll can extend them in place.
					for (Map.Entry<EntityType, Set<Long>> entry : orgPosAffils.getSecond().entrySet()) {
						Set<Long> failed = entry.getValue();
						if ((failed != null) && (0 < failed.size())) {
							Set<Long> combined = failedEntities.get(entry.getKey());
							if (combined == null) {
								failedEntities.put(entry.getKey(), failed);
							} else {
								combined.addAll(failed);
							}
						}
					}
				} catch (OrgModelException ome) {
					if (logger.isLoggable(Level.WARNING)) {
						String msg = "Could not add the org position affiliations in LDAP synchronisation run %,d. "
								+ "There will be no new relations between org units and org positions.";
						msg = String.format(msg, syncRun);
						logger.log(Level.WARNING, msg, ome);
					}
				}
			}

			// process org positions before org units
			final EntityType[] types = EntityType.values();
			// EntityType.values() returns a fresh array, so swapping in it does not touch the
			// enum. An order AGENT, ORG_UNIT, ORG_POSITION becomes AGENT, ORG_POSITION, ORG_UNIT;
			// nothing changes if positions already come first.
			for (int i = 0; i < types.length; i++) {
				if (EntityType.ORG_UNIT == types[i]) {
					for (int j = 0; j < types.length; j++) {
						if (EntityType.ORG_POSITION == types[j]) {
							if (i < j) {
								types[i] = EntityType.ORG_POSITION;
								types[j] = EntityType.ORG_UNIT;
							}
							break;
						}
					}
					break;
				}
			}
			for (EntityType entityType : types) {
				if (Thread.interrupted()) {
					String msg = "LDAP synchronisation was cancelled after adding entities but before synchronising relations.";
					throw new InterruptedException(msg);
				}
				// Without an agent sync in this run, agents and org positions are never deleted.
				// Other types are handled only with a mapping. Org positions need none, since the
				// affiliation phase generates them.
				if (((!agentSynced) && ((EntityType.AGENT == entityType) || (EntityType.ORG_POSITION == entityType)))
						|| ((!this.mappings.containsKey(entityType)) && (!(EntityType.ORG_POSITION == entityType)))) {
					continue;
				}
				Collection<Entity> obsoleteEntities;
				try {
					// On failure, the empty set means no entity of this type is deleted in this
					// run.
					obsoleteEntities = this.omsa.getEntitiesFromPreviousRuns(session, entityType, true);
				} catch (OrgModelException ome) {
					obsoleteEntities = Collections.emptySet();
					if (logger.isLoggable(Level.WARNING)) {
						String msg = "Could not determine obsolete entities of type %s in LDAP synchronisation run %,d. "
								+ "Obsolete entities of this type will not be deleted.";
						msg = String.format(msg, entityType, syncRun);
						logger.log(Level.WARNING, msg, ome);
					}
				}

				// These are the IDs of this type that failed in this run; a missing key means none
				// failed.
				Set<Long> failed = failedEntities.get(entityType);
				if (failed == null) {
					failed = Collections.emptySet();
				}
				for (Entity entity : obsoleteEntities) {
					if (Thread.interrupted()) {
						String msg = "LDAP synchronisation was cancelled after adding entities and synchronising relations while deleting/disabling obsolete entities.";
						throw new InterruptedException(msg);
					}
					long entityId = entity.getInteger("id");
					if (failed.contains(entityId)) {
						// we cannot synchronise this entity (or a relation thereof) so don't delete it
						if (logger.isLoggable(Level.WARNING)) {
							String msg = "Not deleting entity ID %,d of type %s since something went wrong when creating/updating this entity or a relation of it.";
							msg = String.format(msg, entityId, entityType);
							logger.warning(msg);
						}
						continue;
					}
					// Org positions get extra checks. More than one occupant keeps the position.
					// Exactly one occupant allows deletion only if the position was generated for
					// that agent and has no affiliated org unit left. With no occupant, none of
					// the checks apply and the position falls through to deletion.
					if (EntityType.ORG_POSITION == entityType) {
						String opUid = entity.getString("syncUid");
						// org positions: remove if they have no longer an affiliated org unit and the agent is the one for which it has (initially) been created
						try {
							Collection<Entity> agents = this.omsa.getRelatedEntities(session,
									RelationType.ORG_POSITION_OCCUPATION, true, entityId, this.disableDeleted);
							if (1 < agents.size()) {
								if (logger.isLoggable(Level.INFO)) {
									String msg = "Not deleting org position (ID: %,d, UID: %s) since there are several agents occupying it.";
									msg = String.format(msg, entityId, opUid);
									logger.info(msg);
								}
								continue;
							}
							if (1 == agents.size()) {
								// The parsed UID is read as (agent ID, org unit ID), the order
								// createOpUidForOu takes its arguments. A null pair or a missing
								// second part means the position was not generated for an
								// affiliation, so it is kept.
								Pair<Long, Long> pair = LdapExtension.parseOpUid(opUid);
								if ((pair == null) || (pair.getSecond() == null)) {
									if (logger.isLoggable(Level.INFO)) {
										String msg = "Not deleting org position (ID: %,d, UID: %s) since it has not been automatically created for an org position affiliation.";
										msg = String.format(msg, entityId, opUid);
										logger.info(msg);
									}
									continue;
								}
								Entity agentEntity = agents.iterator().next();
								long agentId = agentEntity.getInteger("id");
								// pair.getFirst() is unboxed to compare with the long agent ID.
								if (pair.getFirst() != agentId) {
									if (logger.isLoggable(Level.INFO)) {
										String msg = "Not deleting org position (ID: %,d, UID: %s) since it has not been automatically created for the current agent %,d) "
												+ "but for a different one %,d.";
										msg = String.format(msg, entityId, opUid, agentId, pair.getFirst());
										logger.info(msg);
									}
									continue;
								}
								Collection<Entity> orgUnits = this.omsa.getRelatedEntities(session,
										RelationType.ORG_POSITION_AFFILIATION, false, entityId, this.disableDeleted);
								// Any remaining affiliation keeps the position, because an org
								// unit still uses it.
								if (0 < orgUnits.size()) {
									if (logger.isLoggable(Level.INFO)) {
										String msg = "Not deleting org position (ID: %,d, UID: %s) since it has been automatically created for agent %,d and org unit %,d "
												+ "but it still has a relation to %,d org units.";
										msg = String
												.format(msg, entityId, opUid, agentId, pair.getSecond(), orgUnits.size());
										logger.info(msg);
									}
									continue;
								}
								if (logger.isLoggable(Level.INFO)) {
									String msg = "Deleting automatically generated org position (ID: %,d, UID: %s) since it has no affiliation and only the occupation it has been "
											+ "created for, that is agent %,d.";
									msg = String.format(msg, entityId, opUid, pair.getFirst());
									logger.info(msg);
								}
							}
						} catch (OrgModelException ome) {
							if (logger.isLoggable(Level.WARNING)) {
								String msg = "The org position %,d cannot be deleted since the amount of agents occupying it cannot be determined.";
								msg = String.format(msg, entityId);
								logger.log(Level.WARNING, msg, ome);
							}
							continue;
						} catch (DataSourceException dse) {
							if (logger.isLoggable(Level.WARNING)) {
								String msg = "The org position %,d cannot be deleted since the amount of agents occupying it cannot be determined.";
								msg = String.format(msg, entityId);
								logger.log(Level.WARNING, msg, dse);
							}
							continue;
						} catch (RuntimeException re) {
							if (logger.isLoggable(Level.WARNING)) {
								String msg = "The org position %,d cannot be deleted since the amount of agents occupying it cannot be determined.";
								msg = String.format(msg, entityId);
								logger.log(Level.WARNING, msg, re);
							}
							continue;
						}
					}
					if (logger.isLoggable(Level.INFO)) {
						String msg = "Deleting entity ID %,d of type %s.";
						msg = String.format(msg, entityId, entityType);
						logger.info(msg);
					}
					// A failed deletion is logged and the loop moves on to the next obsolete
					// entity.
					try {
						this.omsa.deleteEntity(session, entity);
					} catch (OrgModelException ome) {
						String msg = "The entity ID %,d of type %s could not be synchronised to/deleted in the OrgModel.";
						msg = String.format(msg, entityId, entityType);
						logger.log(Level.WARNING, msg, ome);
					} catch (DataSourceException dse) {
						String msg = "The entity ID %,d of type %s could not be synchronised to/deleted in the OrgModel.";
						msg = String.format(msg, entityId, entityType);
						logger.log(Level.WARNING, msg, dse);
					} catch (RuntimeException re) {
						String msg = "The entity ID %,d of type %s could not be synchronised to/deleted in the OrgModel.";
						msg = String.format(msg, entityId, entityType);
						logger.log(Level.WARNING, msg, re);
					}
				}
			}
			// Removal runs only after the affiliation phase succeeded, because only then does
			// validAffiliations hold this run's confirmed pairs.
			if ((this.orgPosAffSync != null) && (validAffiliations != null)) {
				try {
					this.removeOrgPosAffiliation(session, validAffiliations, failedEntities);
				} catch (OrgModelException ome) {
					if (logger.isLoggable(Level.WARNING)) {
						String msg = "Could not remove org position affiliations in LDAP synchronisation run %,d. "
								+ "No relations between org units and org positions will be removed.";
						msg = String.format(msg, syncRun);
						logger.log(Level.WARNING, msg, ome);
					}
				}
			}
			// Clearing ctx after closing keeps the finally block from closing it a second time.
			ctx.close();
			ctx = null;
			if (logger.isLoggable(Level.INFO)) {
				String msg = "Synchronising org model with LDAP at '%s', this is run %,d finished.";
				msg = String.format(msg, ldapExt.getLdapUrl(), syncRun);
				logger.info(msg);
			}
		} catch (InterruptedException e) {
			if (logger.isLoggable(Level.WARNING)) {
				String msg = "Synchronising org model with LDAP at '%s' run %,d has been interrupted.";
				msg = String.format(msg, ldapExt.getLdapUrl(), syncRun);
				logger.warning(msg);
			}
		} catch (DataSourceException ex) {
			String msg = "An error occurred while synchronising.";
			logger.log(Level.SEVERE, msg, ex);
		} catch (NamingException ex) {
			String msg = "An error occurred while synchronising.";
			logger.log(Level.SEVERE, msg, ex);
		} finally {
			// Reached with the context still open only on failure paths. Errors on close are
			// ignored so they do not replace the original one.
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException ex) {
					// ignore this exception
				}
			}
		}
	}

	/**
	 * For each mapped entity type, searches below each of its search bases and creates or updates
	 * one org model entity per LDAP node. The node's DN, stored in syncUid, is the key. The
	 * returned map holds, per processed type, the IDs of entities found by DN whose update failed.
	 * Failures on the create path, including agents matched by userName, are only logged. Types
	 * without a mapping, and agents without a userName mapping, get no entry.
	 */
	protected Map<EntityType, Set<Long>> addEntities(SessionToken session, LdapContext ctx, long syncUpdateId)
			throws DataSourceException, InterruptedException, NamingException {
		Map<EntityType, Set<Long>> ret = new HashMap<>(EntityType.values().length);

		if (logger.isLoggable(Level.FINE)) {
			String msg = "Synchronising (adding) entities.";
			logger.fine(msg);
		}
		for (EntityType entType : EntityType.values()) {
			if (!this.mappings.containsKey(entType)) {
				if (logger.isLoggable(Level.FINER)) {
					String msg = "Skipping entity type '%s' when synchronising entities, no mapping is defined.";
					msg = String.format(msg, entType.policyToken());
					logger.finer(msg);
				}
				continue;
			}
			AttributeMetaData amd = this.omsa.getAttributeMetaData(session, entType);
			// Agents are matched by userName when no DN matches, so without a userName mapping the
			// whole agent type is skipped.
			if (EntityType.AGENT == entType) {
				AttributeMetaData.MetaDataElement mde = amd.get("userName");
				if ((mde == null) || (mde.getAttrMapping(this.ldapExt.getId()) == null)) {
					String msg = "To synchronise agents a mapping for the '%s' attribute is required! Skipping agent synchronisation.";
					msg = String.format(msg, "userName");
					logger.severe(msg);
					continue;
				}
			}

			// Collects failures across all search bases of this type.
			Set<Long> failed = new HashSet<>();

			LdapMapping mapping = this.mappings.get(entType);
			SearchControls constraints = new SearchControls();
			constraints.setSearchScope(mapping.getSearchScope());

			// Each entry of getRdn is a separate search base searched with the same filter and
			// scope.
			for (String rdn : mapping.getRdn()) {
				if (Thread.interrupted()) {
					String msg = "LDAP synchronisation was cancelled while synchronising entities of type '%s'.";
					msg = String.format(msg, entType.policyToken());
					throw new InterruptedException(msg);
				}
				// The cookie starts empty for each base, so paging restarts at that base's first
				// page.
				byte[] cookie = null;
				// try to retrieve results in a paged way
				try {
					// Requests pages of pageSize entries. If building the control throws
					// IOException, the search runs without it and the server returns everything at
					// once.
					Control[] controls = new Control[] { new PagedResultsControl(this.pageSize, Control.NONCRITICAL) };
					ctx.setRequestControls(controls);
				} catch (IOException ioe) {
					// the naming provider does not seem to support controls
					if (logger.isLoggable(Level.INFO)) {
						String msg = "Cannot create control for batched LDAP search results. Fetching all results at once.";
						logger.log(Level.INFO, msg, ioe);
					}
				}
				// Each pass searches again with the request control holding the last cookie. The
				// loop ends once the server sends no cookie, that is after the last page.
				do {
					// if the LDAP server does not support controls, this operation will not be page-wise but thus always fetch all results at once
					NamingEnumeration<SearchResult> nodes = ctx.search(rdn, mapping.getFilter(), constraints);
					try {
						while (nodes.hasMore()) {
							if (Thread.interrupted()) {
								String msg = "LDAP synchronisation was cancelled while synchronising entities of type '%s'.";
								msg = String.format(msg, entType.policyToken());
								throw new InterruptedException(msg);
							}

							SearchResult sr = nodes.next();

							if (this.filter(sr)) {
								continue;
							}

							Attributes attrs = sr.getAttributes();
							String dn = sr.getNameInNamespace();
							Entity syncEntity = new Entity(entType);
							if (logger.isLoggable(Level.FINER)) {
								String msg = "Synchronising object '%s' of entity type '%s'.";
								msg = String.format(msg, dn, entType.policyToken());
								logger.finer(msg);
							}
							// Only metadata elements with an LDAP attribute for this extension are
							// set; the others are left out of syncEntity. Of a multi-valued LDAP
							// attribute, only the first value is taken.
							for (AttributeMetaData.MetaDataElement mde : amd) {
								String omAttr = mde.getName();
								String ldapAttr = mde.getAttrMapping(this.ldapExt.getId());
								if (ldapAttr == null) {
									continue;
								}
								// A missing LDAP attribute or value yields null, which is stored
								// as null below.
								Attribute attr = Optional.ofNullable(attrs.get(ldapAttr)).orElse(null);
								String ldapValue;
								if (attr != null) {
									ldapValue = Optional.ofNullable(attr.get()).map(o -> o.toString()).orElse(null);
								} else {
									ldapValue = null;
								}
								// These IllegalArgumentExceptions are not caught in this method or
								// in accept, so they abort the run.
								switch (mde.getDataType()) {
								case NULL:
									throw new IllegalArgumentException("NULL as data type not allowed here");
								case STRING: {
									syncEntity.setString(omAttr, ldapValue);
									break;
								}
								// A value such as "12a" fails Long.valueOf, is logged and stored
								// as null. An absent value is also stored as null.
								case INTEGER: {
									Long longValue = null;
									if (ldapValue != null) {
										try {
											longValue = Long.valueOf(ldapValue);
										} catch (NumberFormatException e) {
											String msg = "The LDAP node '%s' has the value '%s' in its attribute '%s' "
													+ "which cannot be mapped to %s.";
											msg = String.format(msg, dn, ldapValue, ldapAttr, "INTEGER");
											logger.severe(msg);
										}
									}
									if (longValue == null) {
										syncEntity.setNull(omAttr);
									} else {
										syncEntity.setInteger(omAttr, longValue);
									}
									break;
								}
								default:
									throw new IllegalArgumentException(
											"data type " + mde.getDataType() + " not yet implemented");
								}
								if (logger.isLoggable(Level.FINEST)) {
									String msg = "Set value '%s' of attribute '%s' of org model object of entity type '%s' from LDAP object '%s'.";
									msg = String.format(msg, ldapValue, mde.getName(), entType.policyToken(), dn);
									logger.finest(msg);
								}
							}
							// The DN is the key: an existing entity whose syncUid equals it is the
							// one to update.
							Filter filter = new Filter("syncUid", CmpOperator.EQUAL, dn);
							Collection<Entity> result;
							try {
								result = this.omsa.getEntities(session, entType, filter, false);
							} catch (OrgModelException ome) {
								result = Collections.emptyList();
								if (logger.isLoggable(Level.WARNING)) {
									String msg = "Could not determine an entity of type %s with the DN '%s' (column '%s') in LDAP synchronisation run %,d. "
											+ "Expecting the entity to not exist. However, there may be consecutive problems if it does exist.";
									msg = String.format(msg, entType, dn, "syncUid", syncUpdateId);
									logger.log(Level.WARNING, msg, ome);
								}
							}
							// Agents without a user name are neither created nor updated, and no
							// ID is added to failed for them.
							if ((EntityType.AGENT == entType) && (syncEntity.getString("userName") == null)) {
								String msg = "The LDAP node '%s' did not provide a user name so it cannot be synchronised. "
										+ "Was the correct attribute mapped? Skipping in LDAP synchronisation run %d.";
								msg = String.format(msg, dn, syncUpdateId);
								logger.log(Level.WARNING, msg);
								continue;
							}
							// Writing the DN back lets the same lookup find this entity in later
							// runs.
							syncEntity.setString("syncUid", dn);
							// If several entities share the DN, only the first is used. An update
							// failure records its ID so accept does not delete that entity.
							if (!result.isEmpty()) {
								long entId = result.iterator().next().getInteger("id");
								syncEntity.setInteger("id", entId);
								if (logger.isLoggable(Level.FINE)) {
									String msg = "Updating org model entity with id '%s' of type '%s' from LDAP object '%s'.";
									msg = String.format(msg, entId, entType.policyToken(), dn);
									logger.fine(msg);
								}
								try {
									if ((EntityType.AGENT == entType) && this.autoGenOrgPos) {
										this.omsa.updateAgent(session, syncEntity);
									} else {
										this.omsa.updateEntity(session, syncEntity);
									}
								} catch (OrgModelException ome) {
									String msg = "The LDAP entity '%s' could not be synchronised to/updated in the OrgModel.";
									msg = String.format(msg, dn);
									logger.log(Level.WARNING, msg, ome);
									failed.add(entId);
								} catch (DataSourceException dse) {
									String msg = "The LDAP entity '%s' could not be synchronised to/updated in the OrgModel.";
									msg = String.format(msg, dn);
									logger.log(Level.WARNING, msg, dse);
									failed.add(entId);
								} catch (RuntimeException re) {
									String msg = "The LDAP entity '%s' could not be synchronised to/updated in the OrgModel.";
									msg = String.format(msg, dn);
									logger.log(Level.WARNING, msg, re);
									failed.add(entId);
								}
								continue;
							}
							// If no agent matches the DN, an agent with the same userName is taken
							// over. It is updated and gets this DN as its syncUid instead of a new
							// agent being created.
							boolean create = true;
							if (EntityType.AGENT == entType) {
								String userName = syncEntity.getString("userName");
								filter = new Filter("userName", CmpOperator.EQUAL, userName);
								try {
									result = this.omsa.getEntities(session, entType, filter, false);
								} catch (OrgModelException ome) {
									result = Collections.emptyList();
									if (logger.isLoggable(Level.WARNING)) {
										String msg = "Could not determine an agent with userName '%s' for DN '%s' in LDAP synchronisation run %,d. "
												+ "Expecting the agent to not exist. However, there may be consecutive problems if it does exist.";
										msg = String.format(msg, userName, dn, syncUpdateId);
										logger.log(Level.WARNING, msg, ome);
									}
								}
								if (!result.isEmpty()) {
									Entity existingAgent = result.iterator().next();
									long entId = existingAgent.getInteger("id");
									syncEntity.setInteger("id", entId);
									create = false;
								}
							}
							if (logger.isLoggable(Level.FINER)) {
								String msg = "Creating org model entity of type '%s' from LDAP object '%s'.";
								msg = String.format(msg, entType.policyToken(), dn);
								logger.finer(msg);
							}
							try {
								String op;
								// createAgent/updateAgent return (agent ID, org position ID),
								// which is used here only for the log message.
								if ((EntityType.AGENT == entType) && this.autoGenOrgPos) {
									Pair<Long, Long> agent;
									if (create) {
										agent = this.omsa.createAgent(session, syncEntity);
										op = "Created agent %1$s with org position %2$s";
									} else {
										agent = this.omsa.updateAgent(session, syncEntity);
										op = "Updated agent %1$s with org position %2$s";
									}
									op = String.format(op, agent.getFirst(), agent.getSecond());
								} else {
									long entId;
									if (create) {
										entId = this.omsa.createEntity(session, syncEntity);
										op = "Created org model entity of type %1$s with ID %2$s";
									} else {
										this.omsa.updateEntity(session, syncEntity);
										entId = syncEntity.getInteger("id");
										op = "Updated org model entity of type %1$s with ID %2$s";
									}
									op = String.format(op, entType.policyToken(), entId);
								}
								if (logger.isLoggable(Level.FINE)) {
									String msg = "%1$s from LDAP object '%2$s'.";
									msg = String.format(msg, op, dn);
									logger.fine(msg);
								}
							} catch (OrgModelException ome) {
								String msg = "The LDAP entity '%s' could not be synchronised to/created in the OrgModel.";
								msg = String.format(msg, dn);
								logger.log(Level.WARNING, msg, ome);
							} catch (DataSourceException dse) {
								String msg = "The LDAP entity '%s' could not be synchronised to/created in the OrgModel.";
								msg = String.format(msg, dn);
								logger.log(Level.WARNING, msg, dse);
							} catch (RuntimeException re) {
								String msg = "The LDAP entity '%s' could not be synchronised to/created in the OrgModel.";
								msg = String.format(msg, dn);
								logger.log(Level.WARNING, msg, re);
							}
						}
						// continue with the next page if the server returned a cookie
						Control[] controls = ctx.getResponseControls();
						if (controls != null) {
							for (int controlIndex = 0; controlIndex < controls.length; controlIndex++) {
								if (controls[controlIndex] instanceof PagedResultsResponseControl) {
									PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[controlIndex];
									cookie = prrc.getCookie();
									if (cookie != null) {
										// reconstruct the context so we can fetch more results
										// need the cookie to resume
										try {
											controls = new Control[] { new PagedResultsControl(this.pageSize, cookie,
													Control.NONCRITICAL) };
											ctx.setRequestControls(controls);
										} catch (IOException ioe) {
											// the naming provider does not seem to support controls
											if (logger.isLoggable(Level.INFO)) {
												String msg = "Cannot create control for batched LDAP search results. Fetching all results at once.";
												logger.log(Level.INFO, msg, ioe);
												// reset request controls to avoid side effects
												ctx.setRequestControls(null);
											}
										}
									}
									break;
								}
							}
						}
					} finally {
						// Closed after each page, also when an interruption or exception leaves
						// the loop.
						nodes.close();
					}
				} while (cookie != null);
			}
			// Stored even when empty, which accept reads as proof that this type was processed.
			ret.put(entType, failed);
		}

		return ret;
	}

	/**
	 * Handles each org unit whose syncRun equals this run. It reads the group's members from LDAP
	 * and finds the agent whose syncUid is the member DN. It obtains an org position for that
	 * agent and unit through createOrgPosForAgentAndOrgUnit, then relates the unit and the
	 * position. Returns the (org unit ID, org position ID) pairs handled in this run, together
	 * with failure sets for org units and org positions.
	 */
	protected Pair<Set<Pair<Long, Long>>, Map<EntityType, Set<Long>>> addOrgPosAffiliations(SessionToken session,
			DirContext ctx, long syncUpdateId)
			throws DataSourceException, OrgModelException, NamingException, InterruptedException, InvalidNameException {
		Set<Pair<Long, Long>> affiliations = new HashSet<>();
		Map<EntityType, Set<Long>> failedEntities = new HashMap<>();
		// Both keys exist up front, so the catch blocks can add to them without a null check.
		failedEntities.put(EntityType.ORG_UNIT, new HashSet<>());
		failedEntities.put(EntityType.ORG_POSITION, new HashSet<>());

		if (logger.isLoggable(Level.FINE)) {
			String msg = "Synchronising (adding) org position affiliation, that is the relation between org units and org positions/agents.";
			logger.fine(msg);
		}
		Filter filter = new Filter("syncRun", CmpOperator.EQUAL, syncUpdateId);
		Collection<Entity> orgUnits = this.omsa.getEntities(session, EntityType.ORG_UNIT, filter, true);
		for (Entity orgUnit : orgUnits) {
			String orgUnitDn = orgUnit.getString("syncUid");
			long orgUnitId = orgUnit.getInteger("id");
			LdapName orgUnitDnName = new LdapName(orgUnitDn);
			Collection<String> agentDns = this.getRelatedAgentsFor(session, orgUnitDn, ctx);
			// Null means the group has no member attribute, so this unit gets no affiliations from
			// LDAP.
			if (agentDns != null) {
				for (String agentDn : agentDns) {
					if (Thread.interrupted()) {
						String msg = "LDAP synchronisation was cancelled while synchronising relations of org unit '%s'.";
						msg = String.format(msg, orgUnitDn);
						throw new InterruptedException(msg);
					}
					Long orgPosId = null;
					try {
						filter = new Filter("syncUid", CmpOperator.EQUAL, agentDn);
						Collection<Entity> agents = this.omsa.getEntities(session, EntityType.AGENT, filter, true);
						// More than one agent is only logged, and the first one is used.
						if (agents.size() == 0) {
							if (logger.isLoggable(Level.WARNING)) {
								String msg = "Could not retrieve agent corresponding to object with DN '%s' for org unit '%s'. "
										+ "The object is not mapped or not mapped properly. Ignoring agent.";
								msg = String.format(msg, agentDn, orgUnitDn);
								logger.warning(msg);
							}
							continue;
						} else if (agents.size() > 1) {
							if (logger.isLoggable(Level.WARNING)) {
								String msg = "Found more than one agent for the LDAP DN '%s'. "
										+ "Since this is unique, there must be only one agent. Probably the synchronisation of the agents has failed.";
								msg = String.format(msg, agentDn);
								logger.warning(msg);
							}
						}
						LdapName agentDnName = new LdapName(agentDn);

						Entity agent = agents.iterator().next();
						long agentId = agent.getInteger("id");
						String agentName = agent.getString("userName");
						// LdapName indexes RDNs from the right, so index size()-1 is the leftmost
						// RDN. For unit "cn=sales,ou=groups" and agent "uid=u1,ou=people", the
						// name is "sales: u1".
						String genOrgPosName = orgUnitDnName.getRdn(orgUnitDnName.size() - 1).getValue() + ": "
								+ agentDnName.getRdn(agentDnName.size() - 1).getValue();
						orgPosId = this.createOrgPosForAgentAndOrgUnit(session, genOrgPosName, agentId, orgUnitId,
								syncUpdateId);
						if (logger.isLoggable(Level.FINE)) {
							String msg = "Created org position '%s' (%,d) for as relation between org unit '%s' (%,d) and agent '%s' (%,d, %s).";
							msg = String.format(msg, genOrgPosName, orgPosId, orgUnitDn, orgUnitId, agentName, agentId,
									agentDn);
							logger.fine(msg);
						}

						// The boolean result only decides whether a log entry is written; the pair
						// is recorded either way.
						if (this.omsa.addRelation(session, RelationType.ORG_POSITION_AFFILIATION, orgUnitId, orgPosId)) {
							if (logger.isLoggable(Level.FINER)) {
								String msg = "Created relation between org unit '%s' (%,d) and new org position '%s' (%,d).";
								msg = String.format(msg, orgUnitDn, orgUnitId, genOrgPosName, orgPosId);
								logger.finer(msg);
							}
						}
						// Recorded as (org unit ID, org position ID), the order
						// removeOrgPosAffiliation uses for its lookup.
						affiliations.add(new Pair<>(orgUnitId, orgPosId));
					} catch (OrgModelException ome) {
						String msg = "Could not add org position affiliations for org unit ID %,d (DN '%s') and agent with DN '%s'.";
						msg = String.format(msg, orgUnitId, orgUnitDn, agentDn);
						logger.log(Level.WARNING, msg, ome);
						// Once a position ID is known, the position is marked failed, which keeps
						// it and its affiliations. Any earlier failure marks the whole org unit,
						// so none of that unit's affiliations are removed later.
						if (orgPosId != null) {
							failedEntities.get(EntityType.ORG_POSITION).add(orgPosId);
						} else {
							failedEntities.get(EntityType.ORG_UNIT).add(orgUnitId);
						}
					} catch (DataSourceException dse) {
						String msg = "Could not add org position affiliations for org unit ID %,d (DN '%s') and agent with DN '%s'.";
						msg = String.format(msg, orgUnitId, orgUnitDn, agentDn);
						logger.log(Level.WARNING, msg, dse);
						if (orgPosId != null) {
							failedEntities.get(EntityType.ORG_POSITION).add(orgPosId);
						} else {
							failedEntities.get(EntityType.ORG_UNIT).add(orgUnitId);
						}
					} catch (RuntimeException re) {
						String msg = "Could not add org position affiliations for org unit ID %,d (DN '%s') and agent with DN '%s'.";
						msg = String.format(msg, orgUnitId, orgUnitDn, agentDn);
						logger.log(Level.WARNING, msg, re);
						if (orgPosId != null) {
							failedEntities.get(EntityType.ORG_POSITION).add(orgPosId);
						} else {
							failedEntities.get(EntityType.ORG_UNIT).add(orgUnitId);
						}
					}
				}
			}
		}
		return new Pair<>(affiliations, failedEntities);
	}

	/**
	 * Looks at every org unit that has a syncUid, not only those touched in this run. It deletes
	 * each of the unit's org position affiliations that is not in validAffiliations. Relations of
	 * units and positions that failed in this run are kept. InterruptedException passes through
	 * the catch blocks here, since none of them handle it.
	 */
	protected void removeOrgPosAffiliation(SessionToken session, Set<Pair<Long, Long>> validAffiliations,
			Map<EntityType, Set<Long>> failedEntities)
			throws DataSourceException, OrgModelException, InterruptedException {
		if (logger.isLoggable(Level.FINE)) {
			String msg = "Synchronising (removing) org position affiliation, that is the relation between org units and org positions/agents.";
			logger.fine(msg);
		}
		EntityType entType = EntityType.ORG_UNIT;
		Filter filter = new Filter("syncUid", CmpOperator.NOT_EQUAL, null);
		Collection<Entity> orgUnits = this.omsa.getEntities(session, entType, filter, true);
		// Missing keys default to empty sets, so the checks below need no null test.
		Set<Long> failedOus = failedEntities.get(EntityType.ORG_UNIT);
		if (failedOus == null) {
			failedOus = Collections.emptySet();
		}
		Set<Long> failedOps = failedEntities.get(EntityType.ORG_POSITION);
		if (failedOps == null) {
			failedOps = Collections.emptySet();
		}
		for (Entity orgUnit : orgUnits) {
			long orgUnitId = orgUnit.getInteger("id");
			if (failedOus.contains(orgUnitId)) {
				// do not remove any relation of an org unit when something went wrong otherwise
				if (logger.isLoggable(Level.INFO)) {
					String msg = "Not removing any org position affiliations of org unit ID %,d since there "
							+ "have been problems synchronising this org unit its org position affiliations.";
					msg = String.format(msg, orgUnitId);
					logger.info(msg);
				}
				continue;
			}
			try {
				Collection<Entity> orgPositions = this.omsa.getRelatedEntities(session,
						RelationType.ORG_POSITION_AFFILIATION, true, orgUnitId, true);
				for (Entity orgPosition : orgPositions) {
					if (Thread.interrupted()) {
						String msg = "LDAP synchronisation was cancelled while removing relations for entities of type '%s'.";
						msg = String.format(msg, entType.policyToken());
						throw new InterruptedException(msg);
					}
					long orgPosId = orgPosition.getInteger("id");
					// A pair is kept when it was confirmed in this run, such as (5, 12) recorded
					// by addOrgPosAffiliations, or when position 12 failed. Any other position of
					// this unit loses its affiliation.
					if (validAffiliations.contains(new Pair<>(orgUnitId, orgPosId)) || failedOps.contains(orgPosId)) {
						if (logger.isLoggable(Level.FINEST)) {
							String msg = "Not deleting org position affiliation between org unit %d and org position %d since it is still valid.";
							msg = String.format(msg, orgUnitId, orgPosId);
							logger.finest(msg);
						}
						continue;
					}

					if (logger.isLoggable(Level.INFO)) {
						String msg = "Deleting org position affiliation between org unit %d and org position %d.";
						msg = String.format(msg, orgUnitId, orgPosId);
						logger.info(msg);
					}
					// A failed deletion is logged and the next position is handled.
					try {
						this.omsa.deleteRelation(session, RelationType.ORG_POSITION_AFFILIATION, orgUnitId, orgPosId);
					} catch (OrgModelException ome) {
						String msg = "Could not remove org position affiliations for org unit ID %,d and org position ID %,d.";
						msg = String.format(msg, orgUnitId, orgPosId);
						logger.log(Level.WARNING, msg, ome);
					} catch (DataSourceException dse) {
						String msg = "Could not remove org position affiliations for org unit ID %,d and org position ID %,d.";
						msg = String.format(msg, orgUnitId, orgPosId);
						logger.log(Level.WARNING, msg, dse);
					} catch (RuntimeException re) {
						String msg = "Could not remove org position affiliations for org unit ID %,d and org position ID %,d.";
						msg = String.format(msg, orgUnitId, orgPosId);
						logger.log(Level.WARNING, msg, re);
					}
				}
			} catch (OrgModelException ome) {
				// Failing to list a unit's positions skips only that unit.
				String msg = "Could not retrieve org positions affiliated to org unit ID %,d.";
				msg = String.format(msg, orgUnitId);
				logger.log(Level.WARNING, msg, ome);
			} catch (DataSourceException dse) {
				String msg = "Could not retrieve org positions affiliated to org unit ID %,d.";
				msg = String.format(msg, orgUnitId);
				logger.log(Level.WARNING, msg, dse);
			} catch (RuntimeException re) {
				String msg = "Could not retrieve org positions affiliated to org unit ID %,d.";
				msg = String.format(msg, orgUnitId);
				logger.log(Level.WARNING, msg, re);
			}
		}
	}

	/**
	 * Returns the ID of an org position the agent occupies for this org unit. First choice is the
	 * position whose syncUid is the UID built from agent and unit. Failing that, if
	 * genOrgPosPerOrgUnit is false, the agent's generated position is used when it is unaffiliated
	 * or affiliated to this unit. Otherwise the last of the agent's positions affiliated to this
	 * unit is used. If none fits, a new position is created, and then the occupation relation to
	 * the agent is added. Any exception leaving this method reaches the caller before orgPosId is
	 * assigned, so the caller marks the org unit as failed.
	 */
	private long createOrgPosForAgentAndOrgUnit(SessionToken session, String orgPosName, long agentId, long orgUnitId,
			long syncUpdateId) throws DataSourceException, OrgModelException {
		String orgPosUid = LdapExtension.createOpUidForOu(agentId, orgUnitId);
		Entity newOrgPos = new Entity(EntityType.ORG_POSITION);
		newOrgPos.setString("name", orgPosName);
		// The created or updated entity carries the pair UID, so a later run finds this position
		// through the first check.
		newOrgPos.setString("syncUid", orgPosUid);

		Collection<Entity> foundOrgPositions;
		try {
			// A failed lookup is treated as no occupations, which can lead to creating another
			// position.
			foundOrgPositions = this.omsa.getRelatedEntities(session, RelationType.ORG_POSITION_OCCUPATION, false,
					agentId, false);
		} catch (OrgModelException ome) {
			foundOrgPositions = Collections.emptySet();
			if (logger.isLoggable(Level.WARNING)) {
				String msg = "Could not determine any org position occupation of agent with ID %d in LDAP synchronisation run %,d. "
						+ "Expecting that no occupation exists. However, there may be consecutive problems if specific ones do exist.";
				msg = String.format(msg, agentId, syncUpdateId);
				logger.log(Level.WARNING, msg, ome);
			}
		}

		// Positions without a syncUid are never reused. Two positions with the same syncUid make
		// toMap throw IllegalStateException, which the caller catches as a RuntimeException.
		Map<String, Entity> orgPos = foundOrgPositions.stream()
				.filter((o) -> !o.isNull("syncUid"))
				.collect(Collectors.toMap((o) -> o.getString("syncUid"), Function.identity()));

		Entity op = null;
		// check if the org position we want has been created previously
		if (!orgPos.containsKey(orgPosUid)) {
			// Maps a position's syncUid to the first org unit it is affiliated with; positions
			// with no unit get no entry.
			Map<String, Long> affiliatedOus = new HashMap<>(foundOrgPositions.size());
			// no, then check for other ones
			for (Entity fop : orgPos.values()) {
				Collection<Entity> orgUnits;
				try {
					orgUnits = this.omsa.getRelatedEntities(session, RelationType.ORG_POSITION_AFFILIATION, false,
							fop.getInteger("id"), false);
				} catch (OrgModelException ome) {
					orgUnits = Collections.emptySet();
					if (logger.isLoggable(Level.WARNING)) {
						String msg = "Could not determine any org position affiliation for org position with ID %d in LDAP synchronisation run %,d. "
								+ "Expecting that no affiliation exists. However, there may be consecutive problems if specific ones do exist.";
						msg = String.format(msg, fop.getInteger("id"), syncUpdateId);
						logger.log(Level.WARNING, msg, ome);
					}
				}

				// found affiliated org units?
				if (!orgUnits.isEmpty()) {
					Long ouId = orgUnits.iterator().next().getInteger("id");
					affiliatedOus.put(fop.getString("syncUid"), ouId);

					// If several of the agent's positions are affiliated to this unit, the last
					// one iterated is chosen.
					if ((0 <= orgUnitId) && (orgUnitId == ouId.longValue())) {
						// yes, found org position positions affiliated to this org unit
						op = fop;
					}
				}
			}

			if (!this.genOrgPosPerOrgUnit) {
				// reuse automatically generated org position if possible
				orgPosUid = this.omsa.getGeneratedOrgPosUidFor(session, agentId);

				// check whether we need a new org position for this agent
				if (orgPos.containsKey(orgPosUid)) {
					// A null ouId means the generated position has no affiliation yet, so it may
					// be used for this unit.
					Long ouId = affiliatedOus.get(orgPosUid);
					if ((ouId == null) // not affiliated
							|| ((0 <= orgUnitId) && (orgUnitId == ouId.longValue()))) {
						// this org position is only affiliated to the current org unit or no org unit
						op = orgPos.get(orgPosUid);
						// The position keeps its generated UID instead of the pair UID. The name
						// is removed from the update entity rather than set to the per-unit name.
						newOrgPos.setString("syncUid", orgPosUid);
						newOrgPos.removeAttribute("name");
					}
				}
			}
		} else {
			// found org position with the agent's UID and the one for which we create the affiliation
			op = orgPos.get(orgPosUid);
		}

		// -1 marks that no existing position was chosen.
		long orgPosId = Optional.ofNullable(op).map((o) -> o.getInteger("id")).orElse(-1L);
		if (orgPosId < 0) {
			// not found => create dummy org position for the agent and orgUnit
			if (logger.isLoggable(Level.FINE)) {
				String msg = "Creating dummy org position '%s' for agent %d.";
				msg = String.format(msg, newOrgPos, agentId);
				logger.fine(msg);
			}
			orgPosId = this.omsa.createEntity(session, newOrgPos);
		} else {
			// found an existing org position => update it
			newOrgPos.setInteger("id", orgPosId);
			if (logger.isLoggable(Level.FINE)) {
				String msg = "Updating dummy org position '%s' for agent %d.";
				msg = String.format(msg, newOrgPos, agentId);
				logger.fine(msg);
			}
			this.omsa.updateEntity(session, newOrgPos);
		}

		try {
			// The return value only controls logging. An OrgModelException here is logged and the
			// ID is still returned, while a DataSourceException propagates.
			if (this.omsa.addRelation(session, RelationType.ORG_POSITION_OCCUPATION, orgPosId, agentId)) {
				if (logger.isLoggable(Level.FINE)) {
					String msg = "Adding org position occupation between agent %d and its newly created dummy org position %d";
					msg = String.format(msg, agentId, orgPosId);
					logger.fine(msg);
				}
			}
		} catch (OrgModelException ome) {
			if (logger.isLoggable(Level.WARNING)) {
				String msg = "Could not determine whether an org position occupation between org position with ID %d and agent with ID %d exists or "
						+ "could not create it in LDAP synchronisation run %,d. The org position as well as the agent exist but not the occupation. Try to add it manually.";
				msg = String.format(msg, orgPosId, agentId, syncUpdateId);
				logger.log(Level.WARNING, msg, ome);
			}
		}
		return orgPosId;
	}

	/**
	 * Filter a search-result node. This method is invoked for each {@link SearchResult} found when synchronising
	 * entities.<br>
	 * The default implementation returns <code>false</code>; subclasses may override it.
	 *
	 * @param sr
	 *        search result node
	 * @return if the given <code>sr</code> shall be ignored
	 */
	protected boolean filter(final SearchResult sr) {
		return false;
	}

	/**
	 * Gather the members of the group (org unit) denoted by the given DN. The member attribute is taken from
	 * <code>orgPosAffSync</code>; if none is configured, it is derived from the object class of the group
	 * (<code>uniqueMember</code> for <code>groupofuniquenames</code>, <code>member</code> for
	 * <code>groupofnames</code>). Members given as UIDs are resolved to their DNs.
	 *
	 * @param session
	 *        org model session
	 * @param sourceDN
	 *        The DN for which we try to retrieve the related agents.
	 * @param ctx
	 *        the related DirContext
	 * @return the members of the given group that are not filtered, or <code>null</code> if the group has no member
	 *         attribute
	 */
	protected List<String> getRelatedAgentsFor(SessionToken session, String sourceDN, DirContext ctx)
			throws NamingException {
		String memberAttributeName = this.orgPosAffSync.getFirst();
		boolean isUid = this.orgPosAffSync.getSecond().booleanValue();
		// All attributes of the group are read in one call. An unknown DN raises a
		// NamingException, which ends the whole run.
		Attributes attrs = ctx.getAttributes(sourceDN);
		// The objectClass fallback applies only when no member attribute is configured. If neither
		// class matches, the name stays null and null is returned.
		if (memberAttributeName == null) {
			Attribute objectClass = attrs.get("objectClass");
			if (hasObjectClass(objectClass, "groupofuniquenames")) {
				memberAttributeName = "uniqueMember";
				isUid = false;
			} else if (hasObjectClass(objectClass, "groupofnames")) {
				memberAttributeName = "member";
				isUid = false;
			}
		}

		List<String> ret = null;

		Attribute memberAttribute = memberAttributeName != null ? attrs.get(memberAttributeName) : null;
		if (memberAttribute != null) {
			ret = new ArrayList<>(memberAttribute.size());
			for (int i = 0; i < memberAttribute.size(); i++) {
				String member = memberAttribute.get(i).toString();
				// Each UID costs a separate lookup through getDnForAgentFromLdap. A member that
				// cannot be resolved is skipped rather than failing the group.
				if (isUid) {
					String memberDn = this.getDnForAgentFromLdap(session, member);
					if (memberDn == null) {
						if (logger.isLoggable(Level.WARNING)) {
							String msg = "The LDAP DN for agent UID '%s' could not be determined. Skipping as member of group '%s'.";
							msg = String.format(msg, member, sourceDN);
							logger.log(Level.WARNING, msg);
						}
						continue;
					}
					member = memberDn;
				}
				// The hook receives the resolved DN, not the raw UID.
				if (this.filter(member)) {
					continue;
				}
				ret.add(member);
			}
		}
		return ret;
	}

	// Object class names are compared case-insensitively, as LDAP does.
	private static boolean hasObjectClass(Attribute objectClass, String name) throws NamingException {
		// objectClass is multi-valued, so one matching value suffices.
		for (int i = 0; i < objectClass.size(); i++) {
			if (name.equalsIgnoreCase(objectClass.get(i).toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the DN for an agent with the given reference by looking up in the LDAP. The lookup is based on the mapping for
	 * agents and the LDAP attribute mapped to the user name or, if there is none, the UID attribute of LDAP.
	 *
	 * @param session
	 *        org model session
	 * @param agentRef
	 *        agent UID
	 * @return The DN or <code>null</code> if not found
	 * @throws NamingException
	 *         if the DN cannot be determined.
	 */
	protected String getDnForAgentFromLdap(SessionToken session, String agentRef) throws NamingException {
		try {
			EntityType type = EntityType.AGENT;
			AttributeMetaData amd = this.omsa.getAttributeMetaData(session, type);
			if (!this.mappings.containsKey(type)) {
				String msg = "Determining the DN for agent '%s' requires an appropriate mapping from LDAP to the agent type.";
				msg = String.format(msg, agentRef);
				throw new NamingException(msg);
			}
			LdapMapping mapping = this.mappings.get(type);
			String ldapAttr = amd.get("userName").getAttrMapping(this.ldapExt.getId());
			if (ldapAttr == null) {
				// we need something => try the UID
				ldapAttr = mapping.getUidAttributeName();
			}
			if (ldapAttr == null) {
				String msg = "Determining the DN for agent '%s' requires either the OM attribute 'userName' to be mapped appropriately "
						+ "to an LDAP attribute or the name of the UID attribute of LDAP needs to be configured (using '%s-%s').";
				msg = String.format(msg, agentRef, type.policyToken(), "UIDAttribute");
				throw new NamingException(msg);
			}
			return this.ldapExt.getDnFromLdap(mapping, ldapAttr, agentRef);
		} catch (DataSourceException dse) {
			// Wraps the DataSourceException as a NamingException carrying its class name and
			// message, so callers handle only naming errors; the original exception is not
			// attached as cause.
			throw new NamingException(dse.getClass().getName() + ": " + dse.getMessage());
		}
	}

	/**
	 * Filter a member-reference in a group. This method is invoked for each member of a group/organisational unit.<br>
	 * The default implementation returns <code>false</code>.
	 *
	 * @param memberDn
	 *        LDAP DN
	 * @return if the given <code>memberDn</code> shall be ignored
	 */
	protected boolean filter(final String memberDn) {
		return false;
	}

}
