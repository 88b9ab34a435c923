/*
 * Escalates a worklist item at its deadline by handing it to other agents, unless the item has
 * already been started. Staff assignment rules are built or read from the item's plugin data and
 * resolved through the org model to pick the recipients. The item is then delegated through the
 * escalation measures passed in. A failure to resolve any rule ends the escalation with no
 * delegation.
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
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.util.DataSourceException;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

public class DelegationMeasure extends AbstractEscalationHandling {

    /**
     * Takes an org position id, so id 42 gives the rule for the manager position of that
     * position's org unit, which resolvePolicy then resolves to agents.
     */
    public static final String MANAGER_OF = "OrgPosition(id=%d).getOrgUnit().getManagerPosition()";

    public DelegationMeasure(Configuration config, AbstractWorklistManager wlm) throws SecurityTokenIntegrityException {
        super(config, wlm, "DelegationMeasure");
    }

    public DelegationMeasure(Configuration config, AbstractWorklistManager wlm, Registry registry)
            throws SecurityTokenIntegrityException
    {
        this(config, wlm);
    }

    @Override
    public void deadlineReached(WorklistItem item, String staffAssignmentRule, long deadline,
            EscalationHandling.EscalationMeasures measures, SessionToken session, PolicyResolution orgModel)
    {
        // The plugin data key matches the handler name given to the super constructor.
        DelegationMeasureData data =
                ModelViewer.createView(item.getPluginData("DelegationMeasure").getPluginData(), DelegationMeasureData.class);

        // A started item is left as it is, and only the skip is logged.
        if (item.getState() == WorklistConstants.WorklistItemState.STARTED) {
            String msg = "The item %s has been started already, can't delegate it.";
            logger.info(String.format(msg, item));
            return;
        }

        logger.info("Triggered delegation escalation of item " + item);

        Set<QualifiedAgent> recipients;
        // Holds the last rule that was tried, so the catch blocks log the rule that failed; it
        // stays empty only if resolution fails before any rule is set.
        String currentRule = "";
        try {
            // With an assigned agent, a configured assigned rule wins over the manager default.
            // The unassigned rule is only checked when no agent is assigned.
            if (item.getAssignedAgent() != null && data.getAssignedDelegationRule() == null) {
                // In this case we delegate to the manager of the assigned agent

                long assignedOrgPos = item.getAssignedAgent().getOrgPositionID();

                currentRule = String.format(MANAGER_OF, assignedOrgPos);

                recipients = orgModel.resolvePolicy(session, currentRule);

            } else if (item.getAssignedAgent() != null && data.getAssignedDelegationRule() != null) {
                currentRule = data.getAssignedDelegationRule();

                recipients = orgModel.resolvePolicy(session, currentRule);

            } else if (data.getUnassignedDelegationRule() != null) {
                currentRule = data.getUnassignedDelegationRule();

                recipients = orgModel.resolvePolicy(session, currentRule);

            } else {
                // In this case, we resolve the manager for each possible actor of the item:
                recipients = new HashSet<>();

                Set<QualifiedAgent> staff;

                // An open enquiry's recipients come first, then the current delegation's
                // recipients, and only then the item's original staff assignment rule.
                if (item.getCurrentEnquiry() != null) {
                    staff = item.getCurrentEnquiry().getRecipients();
                } else if (item.getCurrentDelegation() != null) {
                    staff = item.getCurrentDelegation().getRecipients();
                } else {
                    staff = orgModel.resolvePolicy(session, staffAssignmentRule);
                }

                for (QualifiedAgent agent : staff) {
                    long orgPos = agent.getOrgPositionID();

                    currentRule = String.format(MANAGER_OF, orgPos);

                    Set<QualifiedAgent> manager = orgModel.resolvePolicy(session, currentRule);

                    // Collects the managers of every candidate in one set; if staff is empty,
                    // recipients stays empty and is still passed on for delegation.
                    recipients.addAll(manager);
                }
            }

        } catch (PolicyResolutionException e) {
            String msg = String.format("Unable to resolve SAR: '%s'.", currentRule);
            logger.log(Level.SEVERE, msg, e);
            return;

        } catch (DataSourceException e) {
            String msg = String.format("Unable to resolve SAR: '%s'.", currentRule);
            logger.log(Level.SEVERE, msg, e);
            return;
        }

        // Finally, we delegate the item to the resolved agents:
        logger.info(String.format("Delegating item to '%s'.", recipients));
        try {
            // Uses the comment configured in the item's plugin data.
            measures.delegateWorkItem(session, item, recipients, data.getDelegationComment());

        } catch (InvalidWorklistItemStateException e) {
            // The item's state did not allow delegation, so the escalation ends without a change.
            logger.info("Could not delegate work list item.");
        }
    }
}
