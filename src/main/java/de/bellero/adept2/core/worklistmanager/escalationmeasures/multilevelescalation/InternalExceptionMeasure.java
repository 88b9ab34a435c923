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
 * This is the plug-in for errors during the multilevel escalation. To perform
 * it, the item is delegated to the WLM's qualified agent.
 * 
 */
public class InternalExceptionMeasure extends AbstractEscalationHandling {

	/** The id of the plug-in this class implements */
	public static final String ID = "InternalExceptionMeasure";

	/**
	 * This constructor can be used in subclasses.
	 * 
	 * @see AbstractEscalationHandling#AbstractEscalationHandling(Configuration,
	 *      AbstractWorklistManager, String, QualifiedAgent)
	 * 
	 * @param config
	 *            {@link EscalationHandling} will have to evaluate that
	 * @param wlm
	 *            the access to the Worklist manager
	 * @param QA
	 *            the qualified agent passed to the super class
	 */
	protected InternalExceptionMeasure(Configuration config, AbstractWorklistManager wlm, QualifiedAgent QA) {
		// Passes the given agent straight to the superclass, so a subclass chooses who receives
		// the item; the public constructors leave that choice to the superclass.
		super(config, wlm, ID, QA);
	}

	/**
	 * Creates the measure with the given configuration and worklist manager.
	 * 
	 * @param config
	 *            {@link EscalationHandling} will have to evaluate that
	 * @param wlm
	 *            the access to the Worklist manager
	 * @throws SecurityTokenIntegrityException
	 *             if a session token's integrity is destroyed
	 */
	public InternalExceptionMeasure(Configuration config, AbstractWorklistManager wlm) throws SecurityTokenIntegrityException {
		super(config, wlm, ID);
	}

	/**
	 * The constructor all escalation handling types must implement.
	 * 
	 * @param config
	 *            {@link EscalationHandling} will have to evaluate that
	 * @param wlm
	 *            the access to the Worklist manager
	 * @param registry
	 *            BelleRo's Registry
	 * @throws SecurityTokenIntegrityException
	 *             if a session token's integrity is destroyed
	 */
	public InternalExceptionMeasure(Configuration config, AbstractWorklistManager wlm, Registry registry) throws SecurityTokenIntegrityException {
		// The registry is not used; this overload exists only for the constructor signature every
		// escalation handling type must offer.
		this(config, wlm);
	}

	@Override
	public void deadlineReached(WorklistItem wi, String currentHolder, long dueTime, EscalationHandling.EscalationMeasures measures, SessionToken token,
			PolicyResolution policyResolution) {
		// Delegate the item to the WLM's agent as last resort.
		String comment = "An error ocurred during the multilevel escalation of this item.";
		// The set holds exactly one recipient, the worklist manager's own agent, so the item
		// leaves every previous holder.
		Set<QualifiedAgent> agents = new HashSet<QualifiedAgent>();
		agents.add(wlmAgent);
		try {
			// dueTime, currentHolder and policyResolution play no part; the item is always
			// delegated, whatever the deadline.
			measures.delegateWorkItem(token, wi, agents, comment);
		} catch (InvalidWorklistItemStateException iwise) {
			// Disregarded since the item does not run the escalation anyway
			// (an error ocurred while handling that escalation)
			comment = "Delegating item '%s' to the system agent as last resort "
					+ "after an exception occurred while escalating also failed. "
					+ "It has an invalid state. The item remains without escalation.";
			// The exception is not rethrown, so this last-resort measure never fails on an invalid
			// item state, but the item then has no escalation at all.
			logger.log(Level.WARNING, String.format(comment, wi));
		}
	}

}
