package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.Set;

/**
 * Plug-in interface (plug-in type "DelegationHandling") that decides to whom a worklist item
 * may be delegated.
 */
public interface DelegationHandling
{
	/**
	 * @param item the item to delegate
	 * @param delegatingAgent the agent who delegates
	 * @param templateSupervisor the supervisor of the process template
	 * @param instanceSupervisor the supervisor of the process instance
	 * @param instanceInitiator the initiator of the process instance
	 * @param policyResolution resolves staff assignment rules
	 * @return the possible recipients
	 */
	Set<QualifiedAgent> getDelegationRecipients(WorklistItem item, QualifiedAgent delegatingAgent,
			QualifiedAgent templateSupervisor, QualifiedAgent instanceSupervisor, QualifiedAgent instanceInitiator,
			PolicyResolution policyResolution);
}
