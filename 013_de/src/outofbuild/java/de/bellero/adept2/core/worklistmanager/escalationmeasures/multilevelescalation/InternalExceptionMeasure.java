package de.bellero.adept2.core.worklistmanager.escalationmeasures.multilevelescalation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import de.bellero.adept2.core.worklistmanager.escalationmeasures.AbstractEscalationHandling;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * An {@link EscalationHandling} implementation which delegates the work item to
 * the agent of the worklist manager if an error is encountered i.e.
 * an unexpected deadline occurs which
 * {@link MultiLevelEscalationHandling#deadlineReached(WorklistItem, String, long, EscalationMeasures, SessionToken, PolicyResolution)}
 * cannot handle.
 * 
 */
public class InternalExceptionMeasure extends AbstractEscalationHandling {
    
    /** Plugin's id. */
    public static final String ID = "InternalExceptionMeasure";
	
	/**
	 * Creates the measure using the given agent of the worklist manager.
	 *
	 * @param config configuration
	 * @param wlm the worklist manager
	 * @param qa the agent of the worklist manager
	 */
	protected InternalExceptionMeasure(Configuration config, AbstractWorklistManager wlm, QualifiedAgent qa) {
		// Used by MultiLevelEscalationHandling as a fallback, passing its own worklist manager
		// agent as the delegation target.
		super(config, wlm, ID, qa );
	}

	public InternalExceptionMeasure(Configuration config, AbstractWorklistManager wlm) throws SecurityTokenIntegrityException {
		super(config, wlm, ID);
	}
	
	public InternalExceptionMeasure(Configuration config, AbstractWorklistManager wlm, Registry r) throws SecurityTokenIntegrityException {
		this(config, wlm);
	}

	

	/**
	 * Delegates the work item to the agent of the worklist manager.
	 */
	@Override
    public void deadlineReached(WorklistItem item, String staffAssignmentRule, long deadline, EscalationMeasures measures,
        SessionToken wmSession, PolicyResolution orgModel) {
		
		String msg = "An error ocurred during the multilevel escalation of this item.";
		Set<QualifiedAgent> recipients = new HashSet<QualifiedAgent>();
		// The only recipient is the worklist manager's own agent.
		recipients.add(this.wlmAgent);
		
		try {
	        // Delegation is the last resort. An invalid item state is only logged, and the item
	        // then stays without escalation. Other exceptions propagate.
	        measures.delegateWorkItem(wmSession, item.getID(), recipients, msg);
        } catch( InvalidWorklistItemStateException ex ) {
	        msg = "Delegating item '%s' to the system agent as last resort after an exception occurred while escalating also failed. It has an invalid state. The item remains without escalation.";
	        this.logger.log(Level.WARNING, String.format(msg, item));
        }
	}

}
