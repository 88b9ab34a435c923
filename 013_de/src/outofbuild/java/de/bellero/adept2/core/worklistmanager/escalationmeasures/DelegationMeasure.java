/*
 * Escalates a worklist item whose deadline has passed by handing it to other agents. The item's
 * state selects one of three rules from its DelegationMeasure plugin data. That rule is resolved
 * through the given PolicyResolution into a set of agents, and a non-empty set is passed to the
 * escalation measures' delegateWorkItem together with the configured comment. A blank rule means
 * delegating to the managers of the agents who currently hold the item, and "NO_DELEGATION" means
 * doing nothing. Resolution failures and state conflicts are logged, not thrown.
 */
package de.bellero.adept2.core.worklistmanager.escalationmeasures;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.model.common.plugindata.DelegationMeasureData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.StringTools;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * An escalation handling measure implementation for escalating worklist items by delegating them.
 *
 */
public class DelegationMeasure extends AbstractEscalationHandling {
    /** expression for the manager position of an org position */
    public static final String MANAGER_OF = "OrgPosition(id=%d).getOrgUnit().getManagerPosition()";

    /**
     * Constructor.
     *
     * @param config
     *            configuration of this escalation handler implementation
     * @param wlm
     *            the worklist manager
     * @throws SecurityTokenIntegrityException
     *             when the session can not be created.
     */
    public DelegationMeasure(final Configuration config, final AbstractWorklistManager wlm)
            throws SecurityTokenIntegrityException {
        // The name passed here matches the plugin data key that deadlineReached reads, which uses
        // the same literal "DelegationMeasure".
        super(config, wlm, "DelegationMeasure");
    }

    /**
     * Constructor additionally taking the registry, which is not used.
     *
     * @param config
     *            configuration of this escalation handler implementation
     * @param wlm
     *            the worklist manager
     * @param registry
     *            registry of this ADEPT2 instance.
     * @throws SecurityTokenIntegrityException
     *             when the session can not be created.
     */
    public DelegationMeasure(final Configuration config, final AbstractWorklistManager wlm,
            final Registry registry) throws SecurityTokenIntegrityException {
        // The registry is dropped, so both constructors leave the handler in the same state.
        this(config, wlm);
    }

    @Override
    public void deadlineReached(final WorklistItem item, final String sar, final long deadline,
            final EscalationHandling.EscalationMeasures em, final SessionToken sessionToken,
            final PolicyResolution pr) {
        // Builds a typed view over the plugin data stored under this measure's key; the
        // state-specific rules and the delegation comment are all read from it.
        DelegationMeasureData data2 = ModelViewer
                .createView(item.getPluginData("DelegationMeasure").getPluginData(),
                        DelegationMeasureData.class);

        if (logger.isLoggable(Level.FINE)) {
            String msg = "Triggered delegation by escalation of worklist item '%1$s'.";
            msg = String.format(msg, item);
            logger.info(msg);
        }

        // get recipients
        String recipientRule;

        // Picks the rule by item state: started and suspended items share one rule, assigned and
        // available items each have their own, and any other state ends the method without
        // delegating.
        switch (item.getState()) {
        case STARTED:
        case SUSPENDED:
            recipientRule = data2.getStartedDelegationRule();
            break;
        case ASSIGNED:
            recipientRule = data2.getAssignedDelegationRule();
            break;
        case AVAILABLE:
            recipientRule = data2.getUnassignedDelegationRule();
            break;
        default: // other states such as ENQUIRED are not delegated by escalation
            if (logger.isLoggable(Level.WARNING)) {
                String msg = "Cannot delegate worklist item '%1$s' via escalation since it is in state %2$s. Ignoring delegation/escalation.";
                msg = String.format(msg, item, item.getState());
                logger.warning(msg);
            }
            return;
        } // end switch

        try {
            Set<QualifiedAgent> recipients;

            // The sentinel rule yields an empty set, which leads to the no-delegation log message
            // below instead of a delegation call.
            if ("NO_DELEGATION".equals(recipientRule)) {
                recipients = Collections.emptySet();
            } else {
                // With an empty or absent rule, the agents whose managers receive the item come
                // from the first source present: the assigned agent, then the recipients of a
                // running enquiry, then those of a running delegation, and last the agents the
                // staff assignment rule resolves to.
                if (!StringTools.hasValue(recipientRule)) {
                    // no rule: delegate to the managers of the current agents
                    Collection<QualifiedAgent> managerCand;
                    if (item.getAssignedAgent() != null) {
                        managerCand = Collections.singleton(item.getAssignedAgent());
                    } else if (item.getCurrentEnquiry() != null) {
                        managerCand = item.getCurrentEnquiry().getRecipients();
                    } else if (item.getCurrentDelegation() != null) {
                        managerCand = item.getCurrentDelegation().getRecipients();
                    } else {
                        // Assigning sar to recipientRule here lets the catch block recognise, by
                        // reference identity, that the staff assignment rule itself failed to
                        // resolve.
                        managerCand = pr.resolvePolicy(sessionToken, recipientRule = sar);
                    }

                    // A set merges duplicates, so several agents sharing one manager yield that
                    // manager only once.
                    recipients = new HashSet<QualifiedAgent>();

                    for (QualifiedAgent qa : managerCand) {
                        // For an agent in org position 42 this builds the rule
                        // OrgPosition(id=42).getOrgUnit().getManagerPosition(), which is then
                        // resolved like any other rule.
                        recipientRule = String.format(MANAGER_OF, qa.getOrgPositionID());
                        // Failures are caught per agent, so one unresolvable manager does not stop
                        // the managers of the remaining agents from being added.
                        try {
                            recipients.addAll(pr.resolvePolicy(sessionToken, recipientRule));
                        } catch (PolicyResolutionException | DataSourceException e) {
                            String msg = "Unable to resolve SAR: '%1$s' for determining the manager"
                                    + " for org positon of agent '%2$s'."
                                    + " Ignoring the manager of this agent in delegation via escalation"
                                    + " of worklist item '%3$s' but not of other agents (if present).";
                            msg = String.format(msg, recipientRule, qa, item);
                            logger.log(Level.WARNING, msg, e);
                        }
                    }
                } else {
                    // A non-blank rule other than the sentinel is resolved directly into the
                    // recipient set.
                    recipients = pr.resolvePolicy(sessionToken, recipientRule);
                }
            }

            // An empty set can come from the sentinel rule, from a rule that resolves to nobody,
            // or from every manager lookup failing.
            if (!recipients.isEmpty()) {
                if (logger.isLoggable(Level.FINE)) {
                    String msg = "About to delegate worklist item '%1$s' to %2$s.";
                    msg = String.format(msg, item, recipients);
                    logger.fine(msg);
                }

                try {
                    em.delegateWorkItem(sessionToken, item.getID(), recipients,
                            data2.getDelegationComment());
                } catch (InvalidWorklistItemStateException iwise) {
                    if (logger.isLoggable(Level.INFO)) {
                        String msg = "Could not delegate worklist item '%1$s' via escalation since"
                                + " the item proceeded/changed its worklist item state in the meantime.";
                        msg = String.format(msg, item);
                        logger.log(Level.INFO, msg, iwise);
                    }
                }
            } else {
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "No delegation via escalation took place for worklist item '%1$s' since there are no delegation recipients.";
                    msg = String.format(msg, item, item.getState());
                    logger.info(msg);
                }
            }
        } catch (PolicyResolutionException | DataSourceException e) {
            // Only the resolutions outside the per-agent loop reach this handler, so recipientRule
            // here is either sar or the state-specific rule.
            String prelude = "Unable to resolve SAR: '%1$s' for determining the %2$s via escalation of worklist item '%3$s'.";
            String target;

            if (recipientRule == sar) // identity check: the staff assignment rule itself was resolved
                target = "current agents to delegate to their managers";
            else
                target = "recipients of delegation";

            prelude = String.format(prelude, recipientRule, target, item);
            logger.log(Level.WARNING, prelude, e);
        }

    }
}
