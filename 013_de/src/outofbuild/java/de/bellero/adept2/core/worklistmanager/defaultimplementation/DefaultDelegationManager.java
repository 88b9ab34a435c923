/*
 * Works out who may receive a delegated worklist item and carries out delegations, including
 * sending an item back to whoever delegated it. getDelegationRecipients asks the item's configured
 * DelegationHandling if one is found, and otherwise getDefaultDelegationRecipients picks a staff
 * assignment rule from the delegating agent and the item's scheduler data. delegateWorkItem locks
 * the item, checks it against the delegation limit and its state, moves it off its worklists and
 * onto the recipients' worklists, and stores it. Each public method brackets its work with
 * sessionActive and sessionFinished on the worklist manager, and all storage, org model and
 * session access goes through that manager.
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

/**
 * Default implementation of DelegationManager
 *
 */
public class DefaultDelegationManager implements DelegationManager {

    /**
     * key for configuration field 'CFG_MAXIMUM_DELEGATION_LEVEL'. The int value
     * limits the possible number of times a workflow can be delegated.
     */
    public static final String CFG_MAXIMUM_DELEGATION_LEVEL = "maximumDelegationLevel";

    /**
     * key for configuration field 'CFG_DEFAULT_DELEGATION_RECIPIENTS'. The
     * value is a policy expression, resolved to determine the possible
     * recipients of a delegation request; this default rule can be overridden by
     * a service or template setting. If this field holds no policy expression,
     * no predefined default rule is used.
     */
    public static final String CFG_DEFAULT_DELEGATION_RECIPIENTS = "defaultDelegationRecipients";

    /**
     * Key for configuration field 'CFG_DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST'.
     */
    public static final String CFG_DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST = "globalWorklistDelegationRecipients";

    /**
     * Key for configuration field
     * 'CFG_DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST'.
     */
    public static final String CFG_DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST = "fallbackWorklistDelegationRecipients";

    /**
     * Key for configuration field
     * 'CFG_DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST'.
     */
    public static final String CFG_DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST = "supervisorWorklistDelegationRecipients";

    /**
     * Key for configuration field
     * 'CFG_DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST'.
     */
    public static final String CFG_DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST = "UnassignedWorklistDelegationRecipients";

    /** The logger */
    protected Logger logger;

    /** Limits the possible delegation levels of a workflow. */
    protected final int MAXIMUM_DELEGATION_LEVEL;

    /**
     * In case of delegating a worklist item, this predefined rule is used, if
     * no other rule was specified.
     */
    private final String DEFAULT_DELEGATION_RECIPIENTS;

    /**
     * In case of delegating a global worklist item, this predefined staff
     * assignment rule is used.
     */
    private final String DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST;

    /**
     * In case of delegating or escalating a fallback worklist item, this
     * predefined staff assignment rule is used.
     */
    private final String DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST;

    /**
     * In case of delegating a supervisor worklist item, this predefined staff
     * assignment rule is used.
     */
    private final String DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST;

    /** The policy identifying the agents receiving unassignable worklist items */
    private String UNASSIGNED_WORKLIST;

    /**
     * In case of delegating a global unassignable item, this predefined staff
     * assignment rule is used.
     */
    private final String DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST;

    /** The reference to the worklist manager */
    private final AbstractWorklistManager worklistManager;

    /**
     * Creates a new delegation manager.
     *
     * @param configuration
     *            the configuration providing the delegation settings
     * @param worklistManager
     *            the worklist manager this delegation manager belongs to
     */
    public DefaultDelegationManager(Configuration configuration, AbstractWorklistManager worklistManager) {
        // The logger comes from the worklist manager, so the manager must be non-null before any
        // setting is read.
        this.logger = worklistManager.getClassSpecificJulLogger(getClass());
        // Read with getInt and no default, so the maximum delegation level has to be configured
        // when this manager is built.
        this.MAXIMUM_DELEGATION_LEVEL = configuration.getInt(CFG_MAXIMUM_DELEGATION_LEVEL);
        this.DEFAULT_DELEGATION_RECIPIENTS = configuration.getString(CFG_DEFAULT_DELEGATION_RECIPIENTS);
        this.DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST = configuration.getString(CFG_DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST);
        this.DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST = configuration.getString(CFG_DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST);
        this.DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST = configuration.getString(CFG_DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST);
        // The key is written out here rather than held in a constant. The value is a policy naming
        // the agents that receive unassignable items, and getDefaultDelegationRecipients only
        // consults it when it is non-null and non-empty.
        this.UNASSIGNED_WORKLIST = configuration.getString("UnassignedWorklist");
        this.DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST = configuration.getString(CFG_DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST);
        this.worklistManager = worklistManager;
    }

    /**
     * Returns an empty set for group items. If the item names a DelegationHandling that can be
     * found, that handler decides the recipients. Otherwise getDefaultDelegationRecipients
     * decides, including when the ID is set but unknown, which only logs a warning.
     */
    @Override
    public Set<QualifiedAgent> getDelegationRecipients(SessionToken session, UUID itemId)
            throws InternalServiceException {

        // parameter validation
        ArgChecks.notNull(itemId, "itemId");

        // Every exit path, including thrown exceptions, reaches the matching sessionFinished in
        // the finally block.
        getWorklistManager().sessionActive(session);

        try {
            // The top-level agent of the session counts as the delegating agent for both the
            // custom and the default recipient rules.
            QualifiedAgent delegatingAgent = getWorklistManager().getTopLevelAgent(session);
            // Read without taking a lock, because this method only computes recipients and never
            // changes the item.
            InternalWorklistItem item = getWorklistItemStorage().getInternalWorklistItemReadonly(itemId);

            // check if the WorklistItem still exists
            if (item == null) {
                String msg = "Cannot retrieve delegation recipients for worklist item '%s' since it does not exist any more. Please update your worklist.";
                msg = String.format(msg, itemId);
                throw new IllegalArgumentException(msg);
            }

            // Group items never get recipients, which matches delegateWorkItem refusing to
            // delegate a grouping item.
            if ("de.bellero.ActivityGroupReference".equals(item.getActivityReference().getActivityReferenceType())) {
                // no delegation of groups allowed
                return Collections.emptySet();
            }

            // Resolved once here and handed to a custom DelegationHandling, so it can evaluate its
            // own policies.
            PolicyResolution policyResolution = getOrgModelManager().getPolicyResolution();

            // Both null and the empty string mean that no custom handling is configured, and both
            // go to the default path.
            String delegationHandlingID = item.getDelegationHandlingProcedureID();
            if (delegationHandlingID != null && delegationHandlingID.length() > 0) {
                DelegationHandling delegationHandling = getWorklistManager().getDelegationHandling(delegationHandlingID);

                if (delegationHandling != null) {

                    // get Instance for root activity (process, not block / group)
                    EBPInstanceReference ebp = getWorklistItemStorage().getEBPInstanceReference(item.getID());
                    // The instance manager and the getInstance call each get their own child
                    // session. The instance is found through the EBP reference stored for the
                    // item, which gives the process instance rather than a block.
                    InstanceManager instanceManager = getWorklistManager().getInstanceManager(getWorklistManager().createChildSession(session));
                    Instance instance = instanceManager.getInstance(getWorklistManager().createChildSession(session), ebp.getInstanceID());

                    // get supervisor agent of Template
                    QualifiedAgent templateSupervisor = instance.getTemplate().getSupervisorAgent();

                    // get supervisor agent of Instance
                    QualifiedAgent instanceSupervisor = instance.getSupervisorAgent();

                    // get qualified agent who initiated the workflow
                    QualifiedAgent instanceInitiator = instance.getInitiatorAgent();

                    // use DelegationHandling
                    return delegationHandling.getDelegationRecipients(item, delegatingAgent, templateSupervisor, instanceSupervisor, instanceInitiator, policyResolution);
                } else {
                    // An unknown handling ID is not an error: it is logged as a warning and the
                    // default recipients are used instead.
                    String msg = "Could not find DelegationHandling with ID '%s'! Using default delegation handling.";
                    msg = String.format(msg, delegationHandlingID);
                    logger.warning(msg);
                    return getDefaultDelegationRecipients(session, item, delegatingAgent);
                }
            } // end if not default delegation handling (Id set)
            else {
                return getDefaultDelegationRecipients(session, item, delegatingAgent);
            }
        } catch (DataSourceException e) {
            // Storage failures reach the caller as InternalServiceException. The
            // IllegalArgumentException for a missing item passes through unwrapped.
            throw new InternalServiceException("Could not get Delegation Recipients due to a DataSource Exception!", e);
        } finally {
            getWorklistManager().sessionFinished(session);
        }
    }

    /**
     * Sorts and copies the recipients into a remote iterator. Session bracketing is done inside
     * getDelegationRecipients, not here.
     */
    @Override
    public RemoteIterator<List<QualifiedAgent>> getDelegationRecipientsIterator(SessionToken session, UUID itemId) {
        // The TreeSet orders agents with QualifiedAgentComparator, so the iterator's order is
        // stable. It also drops agents that the comparator treats as equal, even if equals tells
        // them apart.
        Set<QualifiedAgent> ret = new TreeSet<QualifiedAgent>(new QualifiedAgentComparator());

        ret.addAll(getDelegationRecipients(session, itemId));
        // The iterator's alive time and its extension come from the worklist manager. It works
        // over the sorted copy made above, not over a live query.
        return new MemoryBasedCopyingRemoteIterator<QualifiedAgent>(ret, this.worklistManager.INITIAL_INCREMENTAL_ALIVE_TIME,
                this.worklistManager.INCREMENTAL_ALIVE_TIME_EXTENSION, this.logger);
    }

    /**
     * Delegates the given worklist item to the delegation recipients specified.
     *
     * @throws InvalidWorklistItemStateException
     *             item was not in a valid state to allow delegation
     */
    @Override
    public void delegateWorkItem(SessionToken session, UUID itemId, Set<QualifiedAgent> recipients, String comment) throws InvalidWorklistItemStateException {

        // Recipients and comment are not checked here. They go unchanged to delegateTo and
        // addItemToWorklists.
        ArgChecks.notNull(itemId, "itemId");

        // Paired with sessionFinished in the outer finally, which runs after the item has been
        // unlocked.
        getWorklistManager().sessionActive(session);
        try {

            // get top level qualified agent
            QualifiedAgent delegatingAgent = getWorklistManager().getTopLevelAgent(session);

            // lock the worklist item
            InternalWorklistItem worklistItem = getWorklistItemStorage().getAndLockInternalWorklistItem(session,
                                                                                                       itemId);

            // The inner finally releases the item lock on every path after locking, including the
            // InvalidWorklistItemStateException thrown for a missing or non-delegable item.
            try {
                // A null result from getAndLockInternalWorklistItem means the item is gone; this
                // is reported as an invalid state rather than as an argument error.
                if (worklistItem == null) {
                    String msg = "The worklist item '%s' does not exist.";
                    msg = String.format(msg, itemId);
                    throw new InvalidWorklistItemStateException(msg);
                }

                // The first check rejects the request before any attribute or state of the item is
                // touched.
                if (!isDelegationAllowed(worklistItem)) {
                    String msg = "The worklist item '%s' cannot be delegated in its current state or delegation level.";
                    msg = String.format(msg, itemId);
                    throw new InvalidWorklistItemStateException(msg);
                }

                // remove all delegation state properties
                if (worklistItem.getUserAttributeValue("EscalatedDueToEmptySubstitution") != null) {
                    // Only an item escalated because its substitution was empty has its
                    // substitution reset to 0. Both escalation markers are then cleared, so the
                    // delegated item no longer counts as escalated.
                    worklistItem.resetSubstitutionTo(0);
                }
                worklistItem.removeUserAttributeValue("EscalatedDueToProblems");
                worklistItem.removeUserAttributeValue("EscalatedDueToEmptySubstitution");

                ActivityReference actRef = worklistItem.getActivityReference();

                // An item without an activity reference skips the group check and the automatic
                // state handling and goes straight to the second delegation check.
                if (actRef != null) {
                    if ("de.bellero.ActivityGroupReference".equals(actRef.getActivityReferenceType())) {
                        // no delegation of groups allowed
                        throw new IllegalArgumentException("Cannot delegate a grouping item.");
                    }

                    // automatic work item handling
                    if ("de.bellero.ADEPT2ActivityReference".equals(actRef.getActivityReferenceType())) {
                        // if the worklist item is ASSIGNED already, deselect it first
                        if (WorklistConstants.WorklistItemState.ASSIGNED == worklistItem.getState()) {
                            // An ASSIGNED item has to be deselected before it can move to other
                            // agents. If deselecting fails, the exception carries the item's state
                            // at that moment.
                            if (!worklistManager.deselectItem("delegating", session, worklistItem)) {
                                throw new InvalidWorklistItemStateException((worklistItem.getState()));
                            }
                        }
                        // if the worklist item is STARTED already, suspend it
                        // first
                        if (WorklistConstants.WorklistItemState.STARTED == worklistItem.getState()) {
                            // This check runs after the deselect step. A STARTED item is
                            // suspended, and a failure to suspend aborts the delegation with the
                            // current state.
                            if (!worklistManager.suspendItem("delegating", session, worklistItem)) {
                                throw new InvalidWorklistItemStateException((worklistItem.getState()));
                            }
                        }
                    }
                }

                // Checked again because deselecting or suspending changes the item's state. If the
                // check now fails, the item is still saved below but is not delegated.
                if (isDelegationAllowed(worklistItem)) { // otherwise no further
                                                         // delegation
                                                         // possible
                    getWorklistManager().removeItemFromWorklists(session, worklistItem, false, true);

                    // delegate the worklist item
                    worklistItem.delegateTo(recipients, delegatingAgent, comment);

                    // distribute workflow item again
                    getWorklistManager().addItemToWorklists(session, worklistItem, recipients);

                    // distribute workflow item to global worklist
                    UUID gwlId = this.worklistManager.getGlobalWorklistID();
                    // Besides the recipients' worklists, the item and its group are also updated
                    // in the global worklist. Clients are then told about the change
                    // asynchronously, but only if that worklist can be read.
                    this.worklistManager.updateItemAndGroup(session, worklistItem, false, gwlId);
                    // The global worklist is read without a lock and used only to trigger the
                    // client notification.
                    InternalWorklist<InternalWorklistItem> worklist = this.worklistManager.getWorklistStorage().getInternalWorklistReadonly(gwlId);
                    if (worklist != null) {
                        this.worklistManager.asyncNotifyClientsAboutUpdate(worklist);
                    }

                    // store current state
                    worklistItem.storeCurrentState(true);
                }

                // Runs whether or not the delegation took place, so the cleared escalation
                // attributes and any deselect or suspend are always saved while the lock is still
                // held.
                getWorklistItemStorage().updateInternalWorklistItem(session, worklistItem);

            } finally {
                // Unlocks by itemId, so it also runs when the lookup returned null.
                getWorklistItemStorage().unlockInternalWorklistItem(session, itemId);
            }

        } catch (DataSourceException e) {
            // Lock and storage failures are wrapped. InvalidWorklistItemStateException is declared
            // and passes through unwrapped.
            throw new InternalServiceException("Could not delegate Work Item due to a DataSource Exception!", e);
        } catch (LockException e) {
            throw new InternalServiceException("Could not delegate Work Item due to a Lock Exception!", e);
        } finally {
            getWorklistManager().sessionFinished(session);
        }

    }

    /**
     * Checks if the worklist item is in the correct state and if the delegation
     * level is in the correct range.
     */
    private boolean isDelegationAllowed(InternalWorklistItem worklistItem) {
        // Delegation needs a current level strictly below the configured maximum and a state other
        // than ENQUIRED. For example, with a maximum of 3, an item at level 2 may be delegated and
        // an item at level 3 may not.
        if (!(worklistItem.getCurrentDelegationLevel() < this.MAXIMUM_DELEGATION_LEVEL && !WorklistConstants.WorklistItemState.ENQUIRED.equals(worklistItem.getState()))) {
            return false;
        }

        return true;
    }

    /**
     * @see DelegationManager#delegateBack(SessionToken, UUID, String)
     */
    @Override
    public void delegateBack(SessionToken session, UUID itemId, String reply) throws InvalidWorklistItemStateException {

        // Sends the item to the agent of its current delegation, with the reply used as the
        // delegation comment. All limits and state checks of delegateWorkItem still apply.
        getWorklistManager().sessionActive(session);

        try {
            // Load the worklist item and lock it.
            InternalWorklistItem item = getWorklistItemStorage().getAndLockInternalWorklistItem(session, itemId);

            try {
                // Holds exactly one recipient, the delegator of the current delegation, so the
                // item returns to whoever sent it.
                Set<QualifiedAgent> recipients = new HashSet<QualifiedAgent>();
                // The delegator is read while this method holds the item lock, before
                // delegateWorkItem runs.
                recipients.add(item.getCurrentDelegation().getDelegator());

                // Delegate the work item back to the sender of the delegate
                // request
                delegateWorkItem(session, item.getID(), recipients, reply);
            } finally {
                // Unlock the worklist item.
                getWorklistItemStorage().unlockInternalWorklistItem(session, itemId);
            }
        } catch (DataSourceException dse) {
            // Storage and lock failures get the same message and differ only in the wrapped cause.
            String msg = "Could not (un-)lock worklist item '%s' for delegating it back.";
            msg = String.format(msg, itemId);
            throw new InternalServiceException(msg, dse);
        } catch (LockException le) {
            String msg = "Could not (un-)lock worklist item '%s' for delegating it back.";
            msg = String.format(msg, itemId);
            throw new InternalServiceException(msg, le);
        } finally {
            getWorklistManager().sessionFinished(session);
        }
    }

    /**
     * Returns the default delegation recipients, if no ServiceTemplate specific
     * delegation recipients could be retrieved.
     *
     * @param session
     *            session of the delegating agent
     * @param item
     *            WorklistItem to delegate
     * @param delegatingAgent
     *            originator of the delegation
     * @return set with resolved agents
     */
    protected Set<QualifiedAgent> getDefaultDelegationRecipients(SessionToken session, InternalWorklistItem item, QualifiedAgent delegatingAgent) {
        // Check for global worklist item
        if (this.worklistManager.getGlobalWorklistAgent().equals(delegatingAgent)) {
            // file delegation
            return this.worklistManager.resolveStaffAssignmentRule(getWorklistManager().createChildSession(session),
                                                                   OrgModelTools.fillStaffAssigmentRule(this.DEFAULT_DELEGATION_FOR_GLOBAL_WORKLIST,
                                                                                                        delegatingAgent,
                                                                                                        this.worklistManager.getFormatterFactory()));
        }

        // Check for fallback worklist item
        else if (this.worklistManager.getFallbackWorklistAgent().equals(delegatingAgent)) {
            // file delegation
            return this.worklistManager.resolveStaffAssignmentRule(getWorklistManager().createChildSession(session),
                                                                   OrgModelTools.fillStaffAssigmentRule(this.DEFAULT_DELEGATION_FOR_FALLBACK_WORKLIST,
                                                                                                        delegatingAgent,
                                                                                                        this.worklistManager.getFormatterFactory()));
        }

        // Check for supervisor worklist item
        else if (this.worklistManager.getSupervisorWorklistAgent().equals(delegatingAgent)) {
            // file delegation
            return this.worklistManager.resolveStaffAssignmentRule(getWorklistManager().createChildSession(session),
                                                                   OrgModelTools.fillStaffAssigmentRule(this.DEFAULT_DELEGATION_FOR_SUPERVISOR_WORKLIST,
                                                                                                        delegatingAgent,
                                                                                                        this.worklistManager.getFormatterFactory()));
        }

        // Recipients chosen through the unassigned-items policy take precedence. Null here means
        // that path gave no result, and the rule-based path below runs.
        Set<QualifiedAgent> recipients = null;

        // A null or empty setting skips the unassigned-items check completely.
        if (this.UNASSIGNED_WORKLIST != null && this.UNASSIGNED_WORKLIST.length() > 0) {
            try {
                // The policy is resolved with the caller's own session, not a child session, to
                // find out whether the delegating agent is one of the unassigned-items agents.
                Set<QualifiedAgent> agents = this.worklistManager.getOrgModelManager().getPolicyResolution().resolvePolicy(session, this.UNASSIGNED_WORKLIST);

                // If the delegating agent appears among the resolved agents, the recipients come
                // from the configured unassigned-items rule.
                for (QualifiedAgent agent : agents) {
                    if (agent.equals(delegatingAgent)) {
                        SessionToken childSession = getWorklistManager().createChildSession(session);
                        // The rule is filled with the delegating agent before resolution, like the
                        // global, fallback and supervisor rules above.
                        String sar = OrgModelTools.fillStaffAssigmentRule(this.DEFAULT_DELEGATION_FOR_UNASSIGNED_WORKLIST, delegatingAgent, this.worklistManager.getFormatterFactory());
                        recipients = this.worklistManager.resolveStaffAssignmentRule(childSession, sar);
                    }
                }
            } catch (PolicyResolutionException ex) {
                // Both failure types get the same message, which names the policy and the
                // configuration key it came from.
                String msg = "Failed to determine if the delegating agent is the target for unassignable items: the org policy '%s' of the configuration field '%s' could not be resolved.";
                msg = String.format(msg, this.UNASSIGNED_WORKLIST, "UnassignedWorklist");
                throw new InternalServiceException(msg, ex);
            } catch (DataSourceException ex) {
                String msg = "Failed to determine if the delegating agent is the target for unassignable items: the org policy '%s' of the configuration field '%s' could not be resolved.";
                msg = String.format(msg, this.UNASSIGNED_WORKLIST, "UnassignedWorklist");
                throw new InternalServiceException(msg, ex);
            }
        }

        // Precedence for the rule is: a non-empty delegation rule in the item's SchedulerData
        // plug-in data first, then the configured default recipients.
        if (recipients == null) {
            String delegationRule = null;
            // look at SchedulerData plug-in data
            if (item.getPluginData("SchedulerData") != null) {
                // The raw plug-in data is read through a SchedulerData view, and only its
                // delegation rule is used.
                SchedulerData schedulerData = ModelViewer.createView(item.getPluginData("SchedulerData").getPluginData(),
                                                                     SchedulerData.class);
                if (schedulerData.getDelegationRule() != null) {
                    delegationRule = schedulerData.getDelegationRule();
                }
            }

            // An empty scheduler rule counts as absent, so the configured default is used in that
            // case too.
            if (delegationRule == null || delegationRule.length() == 0) {
                delegationRule = this.DEFAULT_DELEGATION_RECIPIENTS;
            }

            // The rule is first filled with the delegating agent. The Originator variables are
            // then replaced on the result.
            delegationRule = OrgModelTools.fillStaffAssigmentRule(delegationRule, delegatingAgent, getWorklistManager().getFormatterFactory());

            // replace originator tokens
            String valueTempl = "'%s'";
            // The user name and the position name are wrapped in single quotes through valueTempl,
            // while the agent ID and the position ID go in unquoted. For example, a user name
            // token X is put in as 'X'.
            Map<String, String> values = new HashMap<String, String>();
            String value = de.bellero.adept2.model.orgmodel.OrgModelTools.toPolicyToken(delegatingAgent.getAgentID());
            values.put("Originator.agentID", value);
            value = de.bellero.adept2.model.orgmodel.OrgModelTools.toPolicyToken(delegatingAgent.getAgentUserName());
            values.put("Originator.agentUserName", String.format(valueTempl, value));
            value = de.bellero.adept2.model.orgmodel.OrgModelTools.toPolicyToken(delegatingAgent.getOrgPositionID());
            values.put("Originator.orgPositionID", value);
            value = de.bellero.adept2.model.orgmodel.OrgModelTools.toPolicyToken(delegatingAgent.getOrgPositionName());
            values.put("Originator.orgPositionName", String.format(valueTempl, value));
            // Each variable is replaced by the matching entry of the map before the rule is
            // resolved into agents.
            delegationRule = VariableReplacer.replace(delegationRule, values);

            // The resolved rule is returned as it is, so an empty result means no one can receive
            // the delegation.
            recipients = getWorklistManager().resolveStaffAssignmentRule(getWorklistManager().createChildSession(session), delegationRule);
        }

        return recipients;
    }

    /**
     * Not used in this class. The worklist itself is reached through the manager's
     * getWorklistStorage.
     */
    protected WorklistStorage getWorklistStorage() {
        return getWorklistManager().getWorklistStorage();
    }

    /**
     * All other accessors go through this method, so a subclass that overrides it changes where
     * storage and the org model come from.
     */
    protected AbstractWorklistManager getWorklistManager() {
        return worklistManager;
    }

    /**
     * Supplies the item storage used for the read-only lookups and for the lock, update and unlock
     * steps.
     */
    protected WorklistItemStorage getWorklistItemStorage() {
        return getWorklistManager().getWorklistItemStorage();
    }

    /**
     * Used to get the PolicyResolution that is handed to a custom DelegationHandling.
     */
    protected OrgModelManager getOrgModelManager() {
        return getWorklistManager().getOrgModelManager();
    }
}
