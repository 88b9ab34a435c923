/*
 * Works out which agents a worklist item may be delegated to, and carries out delegation and
 * delegation back to the previous delegator. Settings are read once in the constructor and kept in
 * fields. Recipients come either from a DelegationHandling plugin named by the item, or from a
 * staff assignment rule chosen by which special worklist agent is delegating. Delegation locks the
 * item, takes it out of the assigned or started state, checks the delegation level, moves the item
 * between worklists and stores it. Each public method runs its work between sessionActive and
 * sessionFinished on the worklist manager.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.worklistmanager.DelegationHandling;
import de.bellero.adept2.core.worklistmanager.DelegationManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.core.worklistmanager.storage.WorklistStorage;
import de.bellero.adept2.model.common.QualifiedAgentComparator;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.plugindata.SchedulerData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.VariableReplacer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

public class DefaultDelegationManager implements DelegationManager
{
	/////////////////////////////////////////////////////////////////////////
	// MEMBER VARIABLES
	/////////////////////////////////////////////////////////////////////////

	protected static final String CFG_MAXIMUM_DELEGATION_LEVEL = "maximumDelegationLevel";

	/**
	 * Configuration key for the fallback rule used when an item names neither a delegation plugin
	 * nor a SchedulerData delegation rule.
	 */
	protected static final String CFG_DEFAULT_DELEGATION_RECIPIENTS = "defaultDelegationRecipients";

	protected static final String CFG_DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST = "globalWorklistDelegationRecipients";

	protected static final String CFG_DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST = "fallbackWorklistDelegationRecipients";

	protected static final String CFG_DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST = "supervisorWorklistDelegationRecipients";

	/**
	 * Unlike the other keys, this one starts with an upper-case letter, so the configuration file
	 * must spell it exactly this way.
	 */
	protected static final String CFG_DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST = "UnassignedWorklistDelegationRecipients";

	/**
	 * Not final and not static; it is set in the constructor from the owning worklist manager.
	 */
	protected Logger logger;

	/**
	 * Maximum number of delegation steps. After a work item has been delegated {@link #MAXIMUM_DELEGATION_LEVEL} times
	 * delegations is disabled.
	 */
	protected final int MAXIMUM_DELEGATION_LEVEL;

	/**
	 * The default rule for all delegation recipients. Used if the item does not specify any specific rule.
	 */
	private final String DEFAULT_DELEGATION_RECIPIENTS;

	/**
	 * The delegation rule used if the agent of the global worklist delegates.
	 */
	private final String DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST;

	/**
	 * The delegation rule used if the agent of the fallback worklist delegates.
	 */
	private final String DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST;

	/**
	 * The delegation rule used if the agent of the supervisor worklist delegates.
	 */
	private final String DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST;

	/**
	 * The org policy resolving to the agents of the worklist for unassigned items.
	 */
	private String UNASSIGNED_WORKLIST;

	/**
	 * The default delegation rule used if an agent of the worklist for unassigned items delegates.
	 */
	private final String DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST;

	/**
	 * The worklist manager which uses this delegation manager.
	 */
	private final AbstractWorklistManager worklistManager;

	/////////////////////////////////////////////////////////////////////////
	// MEMBER METHODS
	/////////////////////////////////////////////////////////////////////////

	public DefaultDelegationManager(Configuration configuration, AbstractWorklistManager wlmgr)
	{
		// The logger comes from the worklist manager, so wlmgr must not be null; the constructor
		// fails before any setting is read.
		this.logger = wlmgr.getClassSpecificJulLogger(getClass());
		// getInt is called without a default, so the configuration must contain this key or
		// construction fails.
		this.MAXIMUM_DELEGATION_LEVEL = configuration.getInt(CFG_MAXIMUM_DELEGATION_LEVEL);
		this.DEFAULT_DELEGATION_RECIPIENTS = configuration.getString(CFG_DEFAULT_DELEGATION_RECIPIENTS);
		this.DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST = configuration
				.getString(CFG_DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST);
		this.DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST = configuration
				.getString(CFG_DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST);
		this.DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST = configuration
				.getString(CFG_DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST);

		// This literal key has no constant, and the field stays non-final; its value is an org
		// policy, not a delegation rule.
		UNASSIGNED_WORKLIST = configuration.getString("UnassignedWorklist");

		this.DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST = configuration
				.getString(CFG_DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST);

		// All later storage, org model and session calls go through this manager.
		this.worklistManager = wlmgr;
	}

	/**
	 * Looks up the stored item by ID rather than trusting the caller's copy. A plugin handles the
	 * request when the item names a known one; otherwise the default rules apply.
	 */
	@Override
	public Set<QualifiedAgent> getDelegationRecipients(SessionToken session, WorklistItem workItem)
			throws InternalServiceException
	{

		// check parameter
		ArgChecks.notNull(workItem, "workItem");

		// lock user
		getWorklistManager().sessionActive(session);
		// The finally block ends the session on every path, including the early return for
		// grouping items and the exceptions below.
		try
		{
			// query user
			QualifiedAgent delegatingAgent = getWorklistManager().getTopLevelAgent(session);

			// query corresponding internal worklist item
			InternalWorklistItem item = getWorklistItemStorage().getInternalWorklistItemReadonly(
					workItem.getID());
			// A null lookup means the item was removed after the client loaded its worklist; this
			// is reported as a bad argument, not as an internal error.
			if (null == item)
			{
				String msg = "Cannot retrieve delegation recipients for worklist item '%s' since it does not exist any more. Please update your worklist.";
				msg = String.format(msg, workItem.getID());
				throw new IllegalArgumentException(msg);
			}

			// Grouping items cannot be delegated, so they get an empty set here and are refused
			// outright in delegateWorkItem.
			if ("de.bellero.ActivityGroupReference".equals(item.getActivityReference()
					.getActivityReferenceType()))
				return Collections.emptySet();

			PolicyResolution policyResolution = getOrgModelManager().getPolicyResolution();

			String delegationHandlingID = item.getDelegationHandlingProcedureID();
			// Both a null ID and an empty ID select the default rules.
			if (delegationHandlingID != null && delegationHandlingID.length() > 0)
			{
				// use delegation plugin and query EBP instance and its supervisor agent
				DelegationHandling delegationHandling = getWorklistManager()
						.getDelegationHandling(delegationHandlingID);
				// Check if delegationHandling exists
				if (delegationHandling != null)
				{
					// query ebp
					EBPInstanceReference ebp = getWorklistItemStorage().getEBPInstanceReference(
							item.getID());
					// query instance
					InstanceManager instanceManager = getWorklistManager().getInstanceManager(
							getWorklistManager().createChildSession(session));
					// The instance manager and the instance lookup each get their own child
					// session of the caller's session.
					Instance instance = instanceManager.getInstance(
							getWorklistManager().createChildSession(session), ebp.getInstanceID());
					// Besides the delegating agent and the policy resolver, the plugin receives
					// three agents: the template supervisor, the instance supervisor and the
					// instance initiator.
					QualifiedAgent templateSupervisor = instance.getTemplate()
							.getSupervisorAgent();
					QualifiedAgent instanceSupervisor = instance.getSupervisorAgent();
					QualifiedAgent instanceInitiator = instance.getInitiatorAgent();

					return delegationHandling.getDelegationRecipients(item, delegatingAgent,
							templateSupervisor, instanceSupervisor, instanceInitiator,
							policyResolution);
				}
				else
				{
					// An unknown plugin ID is not an error: it is logged as a warning and the
					// default rules take over.
					String msg = "Could not find DelegationHandling with ID '%s'! Using default delegation handling.";
					msg = String.format(msg, delegationHandlingID);
					logger.warning(msg);

					return getDefaultDelegationRecipients(session, item, delegatingAgent);
				}
			}
			else
			{
				return getDefaultDelegationRecipients(session, item, delegatingAgent);
			}
		}
		catch (DataSourceException e)
		{
			// Only DataSourceException is wrapped; the IllegalArgumentException above passes
			// through unchanged.
			throw new InternalServiceException(
					"Could not get Delegation Recipients due to a DataSource Exception!", e);
		}
		finally
		{
			// unlock user
			getWorklistManager().sessionFinished(session);
		}
	}

	/**
	 * Copies the recipients into a TreeSet ordered by QualifiedAgentComparator, so the client gets
	 * a stable, sorted order. Agents that the comparator ranks as equal collapse into one entry.
	 */
	@Override
	public RemoteIterator<List<QualifiedAgent>> getDelegationRecipientsIterator(
			SessionToken session, WorklistItem item)
	{
		// Use qualified agent comparator for tree set
		Set<QualifiedAgent> ret = new TreeSet<QualifiedAgent>(new QualifiedAgentComparator());
		ret.addAll(getDelegationRecipients(session, item));
		// The iterator works on an in-memory copy, so later changes to the set do not affect it.
		return new MemoryBasedCopyingRemoteIterator<QualifiedAgent>(ret);
	}

	/**
	 * Order matters: the item is locked, its escalation marker is removed, it is deselected or
	 * suspended, and only then is the level limit checked. If the limit check fails, the item is
	 * still stored with those changes but is not moved, and no exception is raised.
	 */
	@Override
	public void delegateWorkItem(SessionToken session, WorklistItem workItem,
			Set<QualifiedAgent> recipients, String comment) throws InvalidWorklistItemStateException
	{
		// lock user
		getWorklistManager().sessionActive(session);
		// The outer try releases the session; the inner try releases the item lock even if a state
		// check throws.
		try
		{
			// query user
			QualifiedAgent delegatingAgent = getWorklistManager().getTopLevelAgent(session);

			// lock internal worklist item
			InternalWorklistItem worklistItem = getWorklistItemStorage()
					.getAndLockInternalWorklistItem(session, workItem.getID());
			try
			{
				// first remove the escalation marker
				worklistItem.removeUserAttributeValue("EscalatedDueToProblems");

				// The activity type and the ASSIGNED check use the caller's copy of the item,
				// while the STARTED check reads the locked stored item.
				ActivityReference actRef = workItem.getActivityReference();
				if (actRef != null)
				{
					if ("de.bellero.ActivityGroupReference".equals(actRef
							.getActivityReferenceType()))
						throw new IllegalArgumentException("Cannot delegate a grouping item.");
					else if ("de.bellero.ADEPT2ActivityReference".equals(actRef
							.getActivityReferenceType()))
					{
						// An assigned item is deselected first, so it is no longer held by one
						// agent; if deselecting is refused, the stored state is reported in the
						// exception.
						if (WorklistConstants.WorklistItemState.ASSIGNED == workItem.getState())
						{
							if (!worklistManager.deselectItem(
									"delegating",
									session, workItem))
								throw new InvalidWorklistItemStateException(worklistItem.getState()
										.name());
						}

						// A started item is suspended before it moves, which keeps a running
						// activity from changing owner while it is active.
						if (WorklistConstants.WorklistItemState.STARTED == worklistItem.getState())
						{
							if (!worklistManager.suspendItem(
									"delegating",
									session, workItem))
								throw new InvalidWorklistItemStateException(worklistItem.getState()
										.name());
						}
					}
				}

				// Delegate only if the max. delegation level is not yet reached and the worklist
				// item isn't currently being enquired.
				if (isDelegationAllowed(worklistItem))
				{
					// remove item from all worklists
					getWorklistManager().removeItemFromWorklists(session, worklistItem, false,
							true);
					// delegateTo records the recipients, the delegator and the comment on the
					// item. It runs after the item has left all worklists and before it is added
					// to the recipients' lists.
					worklistItem.delegateTo(recipients, delegatingAgent, comment);

					getWorklistManager().addItemToWorklists(session, worklistItem, recipients, null);

					// The global worklist is refreshed for the item and its group. Clients are
					// notified only when that worklist exists in storage.
					UUID gwlId = worklistManager.getGlobalWorklistID();
					worklistManager.updateItemAndGroup(session, worklistItem, false, gwlId);
					InternalWorklist<InternalWorklistItem> worklist = worklistManager
							.getWorklistStorage().getInternalWorklistReadonly(gwlId);
					if (null != worklist)
					{
						worklistManager.asyncNotifyClientsAboutUpdate(worklist);
					}

					// store the current state of the item
					worklistItem.storeCurrentState(true);
				}

				// store internal worklist item
				getWorklistItemStorage().updateInternalWorklistItem(session, worklistItem);
			}
			finally
			{
				// unlock worklist item
				getWorklistItemStorage().unlockInternalWorklistItem(session, workItem.getID());
			}
		}
		catch (DataSourceException e)
		{
			throw new InternalServiceException(
					"Could not delegate Work Item due to a DataSource Exception!", e);
		}
		catch (LockException e)
		{
			throw new InternalServiceException(
					"Could not delegate Work Item due to a Lock Exception!", e);
		}
		finally
		{
			// unlock user
			getWorklistManager().sessionFinished(session);
		}
	}

	/**
	 * Delegation is allowed only below the configured level and never while the item is being
	 * enquired. For example, with a maximum of 3, items at levels 0, 1 and 2 may be delegated, but
	 * an item at level 3 may not.
	 */
	private boolean isDelegationAllowed(InternalWorklistItem worklistItem)
	{
		return worklistItem.getCurrentDelegationLevel() < MAXIMUM_DELEGATION_LEVEL
				&& !WorklistConstants.WorklistItemState.ENQUIRED.equals(worklistItem.getState());
	}

	/**
	 * Returns the item to whoever delegated it last, with the reply as the delegation comment. The
	 * normal delegation path runs, so the level limit and the state changes apply here too.
	 */
	@Override
	public void delegateBack(SessionToken session, WorklistItem item, String reply)
			throws InvalidWorklistItemStateException
	{
		// delegateWorkItem starts and ends the session itself as well, so the session is activated
		// twice, nested.
		getWorklistManager().sessionActive(session);
		try
		{
			Set<QualifiedAgent> recipients = new HashSet<QualifiedAgent>();
			// The only recipient is the delegator of the item's current delegation, as given by
			// the caller's copy of the item.
			recipients.add(item.getCurrentDelegation().getDelegator());

			delegateWorkItem(session, item, recipients, reply);
		}
		finally
		{
			getWorklistManager().sessionFinished(session);
		}
	}

	/**
	 * Computes the agents to which a user can delegate a work item in the default behaviour
	 * (i.e. depending on the delegating agent).<br>
	 * <b>NOTE:</b> Call within a sessionActive-sessionFinished-block!
	 *
	 * @param session
	 *        the session token of the currently logged in agent.
	 * @param item
	 *        the work item to be delegated.
	 * @param delegatingAgent
	 *        the agent which delegates the work item.
	 * @return the potential recipients to which the user can delegate the work item.
	 */
	protected Set<QualifiedAgent> getDefaultDelegationRecipients(SessionToken session,
			InternalWorklistItem item, QualifiedAgent delegatingAgent)
	{
		// The delegating agent decides the rule. The global, fallback and supervisor worklist
		// agents each have a fixed configured rule, filled in with the delegating agent. Other
		// agents go on to the unassigned worklist check and then to the item's own rule.
		if (worklistManager.getGlobalWorklistAgent().equals(delegatingAgent))
		{
			return worklistManager.resolveStaffAssignmentRule(getWorklistManager().createChildSession(session),
					OrgModelTools.fillStaffAssigmentRule(DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST,
							delegatingAgent, worklistManager.getFormatterFactory()));
		}
		else if (worklistManager.getFallbackWorklistAgent().equals(delegatingAgent))
		{
			return worklistManager.resolveStaffAssignmentRule(getWorklistManager().createChildSession(session),
					OrgModelTools.fillStaffAssigmentRule(DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST,
							delegatingAgent, worklistManager.getFormatterFactory()));
		}
		else if (worklistManager.getSupervisorWorklistAgent().equals(delegatingAgent))
		{
			return worklistManager.resolveStaffAssignmentRule(getWorklistManager().createChildSession(session),
					OrgModelTools.fillStaffAssigmentRule(DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST,
							delegatingAgent, worklistManager.getFormatterFactory()));
		}
		else
		{
			// if the delegating agent is an agent of the worklist for unassigned items, the
			// configured delegation rule for that worklist is used
			Set<QualifiedAgent> recipients = null;
			// When the unassigned worklist policy is configured, it is resolved to its agents. If
			// the delegating agent is one of them, that worklist's rule decides the recipients and
			// the item's own rule is skipped.
			if (UNASSIGNED_WORKLIST != null && UNASSIGNED_WORKLIST.length() > 0)
			{
				try
				{
					Set<QualifiedAgent> agents = worklistManager.getOrgModelManager()
							.getPolicyResolution()
							.resolvePolicy(session, UNASSIGNED_WORKLIST);
					// The loop does not stop at a match; each matching agent sets recipients again
					// with the same rule.
					for (QualifiedAgent agent : agents)
					{
						if (agent.equals(delegatingAgent))
						{
							SessionToken childSession = getWorklistManager().createChildSession(session);
							String sar = OrgModelTools.fillStaffAssigmentRule(
									DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST,
									delegatingAgent, worklistManager.getFormatterFactory());
							recipients = worklistManager
									.resolveStaffAssignmentRule(childSession, sar);
						}
					}
				}
				catch (PolicyResolutionException ex)
				{
					// Both failure kinds are wrapped with the same message, naming the policy and
					// its configuration key.
					String msg = "Failed to determine if the delegating agent is the target for unassignable items: "
							+ "the org policy '%s' of the configuration field '%s' could not be resolved.";
					msg = String.format(msg, UNASSIGNED_WORKLIST,
							"UnassignedWorklist");
					throw new InternalServiceException(msg, ex);
				}
				catch (DataSourceException ex)
				{
					String msg = "Failed to determine if the delegating agent is the target for unassignable items: "
							+ "the org policy '%s' of the configuration field '%s' could not be resolved.";
					msg = String.format(msg, UNASSIGNED_WORKLIST,
							"UnassignedWorklist");
					throw new InternalServiceException(msg, ex);
				}

			}

			// otherwise build up internal agent set.
			if (recipients == null)
			{
				// The rule is taken from the item's SchedulerData plugin data when present and
				// non-empty; otherwise the configured default is used.
				String delegationRule = null;
				// if there is no corresponding plugindata the default rule is used
				if (item.getPluginData("SchedulerData") != null)
				{
					SchedulerData schedulerData = ModelViewer.createView(item.getPluginData(
							"SchedulerData").getPluginData(),
							SchedulerData.class);
					if (schedulerData.getDelegationRule() != null)
					{
						delegationRule = schedulerData.getDelegationRule();
					}
				}

				// An empty rule from SchedulerData counts as missing, so it also falls back to the
				// default.
				if (delegationRule == null || delegationRule.length() == 0)
				{
					delegationRule = DEFAULT_DELEGATION_RECIPIENTS;
				}

				// fill in values into delegation rule
				delegationRule = OrgModelTools.fillStaffAssigmentRule(delegationRule,
						delegatingAgent, getWorklistManager().getFormatterFactory());

				// replace the originator variables by policy token encoded agent values
				{
					// The user name and position name are wrapped in single quotes after token
					// encoding, while the agent ID and position ID go in unquoted. For example,
					// the rule text Originator.agentUserName becomes the encoded user name in
					// quotes.
					String valueTempl = "'%s'";
					Map<String, String> values = new HashMap<>();
					String value = de.bellero.adept2.model.orgmodel.OrgModelTools
							.toPolicyToken(delegatingAgent.getAgentID());
					values.put("Originator.agentID", value);
					value = de.bellero.adept2.model.orgmodel.OrgModelTools
							.toPolicyToken(delegatingAgent.getAgentUserName());
					values.put("Originator.agentUserName", String.format(valueTempl, value));
					value = de.bellero.adept2.model.orgmodel.OrgModelTools
							.toPolicyToken(delegatingAgent.getOrgPositionID());
					values.put("Originator.orgPositionID", value);
					value = de.bellero.adept2.model.orgmodel.OrgModelTools
							.toPolicyToken(delegatingAgent.getOrgPositionName());
					values.put("Originator.orgPositionName", String.format(valueTempl, value));
					// This substitution runs after fillStaffAssigmentRule, so only variables left
					// unresolved by that step are replaced here.
					delegationRule = VariableReplacer.replace(delegationRule, values);
				}

				// resolve rule
				recipients = getWorklistManager().resolveStaffAssignmentRule(
						getWorklistManager().createChildSession(session), delegationRule);
			}

			// The result is whatever the chosen rule resolved to. It is built only in the
			// unassigned worklist branch or the item rule branch.
			return recipients;
		}
	}

	/**
	 * Like the two accessors below, this goes through getWorklistManager(), so a subclass that
	 * overrides that method changes where storage is found.
	 */
	protected WorklistStorage getWorklistStorage()
	{
		return getWorklistManager().getWorklistStorage();
	}

	protected AbstractWorklistManager getWorklistManager()
	{
		return worklistManager;
	}

	protected WorklistItemStorage getWorklistItemStorage()
	{
		return getWorklistManager().getWorklistItemStorage();
	}

	protected OrgModelManager getOrgModelManager()
	{
		return getWorklistManager().getOrgModelManager();
	}
}
