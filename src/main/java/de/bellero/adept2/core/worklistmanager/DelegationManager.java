package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.List;
import java.util.Set;

/**
 * Provides functionalities for delegating work items and for talking back delegated work items.
 */
@ProxyAllow
public interface DelegationManager
{
    /**
     * Get the set of potential recipients for the delegation of a work item. If there are
     * no recipients, no work item can be delegated.
     *
     * @param token The session token of a logged agent.
     * @param item  The work item for which one wants to obtain all possible recipients.
     * @return The set of possible recipients.
     */
    public Set<QualifiedAgent> getDelegationRecipients( SessionToken token, WorklistItem item );

    /**
     * Get a {@link RemoteIterator} over the set of potential recipients for the delegation
     * of a work item. If there are no recipients, no work item can be delegated. The iterator
     * can be moved to the next and previous 'pages' of recipients.
     * <p>
     * Once not needed anymore, the iterator should be {@link RemoteIterator#drop() dropped}, so
     * that the used resources can be allocated again.
     * </p>
     *
     * @param token The session token of a logged agent.
     * @param item  The work item for which one wants to obtain all possible recipients.
     * @return The remote iterator over the set of possible recipients.
     */
    public RemoteIterator<List<QualifiedAgent>> getDelegationRecipientsIterator(
            SessionToken token, WorklistItem item );

    /**
     * Delegate a work item to the set of given recipients.
     *
     * @param token      The session token of a logged agent.
     * @param item       The work item to delegate.
     * @param recipients The agents which shall receive the delegated work item.
     * @throws InvalidWorklistItemStateException The given worklist item does not have the
     *                                           desired state.
     */
    public void delegateWorkItem(
            SessionToken token, WorklistItem item, Set<QualifiedAgent> recipients, String comment )
            throws InvalidWorklistItemStateException;

    /**
     * Talk back a work item that had been delegated by the talking back agent.
     *
     * @param token The session token of a logged agent.
     * @param item  The work item to talk back.
     * @throws InvalidWorklistItemStateException The given worklist item does not have the
     *                                           desired state.
     */
    public void delegateBack( SessionToken token, WorklistItem item, String comment )
            throws InvalidWorklistItemStateException;
}
