/*
 * Only two values are held: the worklist ID and the client worklist ID. Readers for anything else
 * return null, false, or an empty list, map or array. Every mutator or listener method throws
 * UnsupportedOperationException, so code that receives this object can read it but never change
 * it. hashCode is computed from the two IDs, and equals is decided by the static
 * ClientWorklist.equals.
 */
package de.bellero.ilm.ws.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklistListener;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.HashCalc;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Identifies a registered client worklist for its removal from the updateable client worklists: it
 * carries only the worklist ID and the client worklist ID. It holds no items, and it cannot be
 * updated or listened to.
 */
public class UnregisterClientWorklist implements ClientWorklist
{
    /**
     * Fixed so that serialized forms stay compatible while the class shape stays the same.
     */
    public static final long serialVersionUID = 1L;

    /**
     * Returned by getID and fed into hashCode, so it is part of this object's identity.
     */
    protected final UUID worklistId;
    /**
     * Stored as a primitive; the second half of the identity used by hashCode.
     */
    protected final long clientWorklistId;

    /**
     * clientWorklistId is unboxed into a long field, so passing null throws a NullPointerException
     * here.
     */
    public UnregisterClientWorklist(UUID worklistId, Long clientWorklistId)
    {
        this.worklistId = worklistId;
        this.clientWorklistId = clientWorklistId;
    }

    @Override
    public UUID getID()
    {
        return worklistId;
    }

    @Override
    public long getClientWorklistId()
    {
        return clientWorklistId;
    }

    @Override
    public QualifiedAgent getAgent()
    {
        // No agent is held, so callers reading the agent must cope with null.
        return null;
    }

    @Override
    public WorklistRevision getRevision()
    {
        return null;
    }

    @Override
    public WorklistUpdateConfiguration getWorklistUpdateConfiguration()
    {
        return null;
    }

    @Override
    public ClientWorklistItem getWorklistItem(UUID itemID)
    {
        // Item lookups always miss, whatever ID is passed, including null.
        return null;
    }

    @Override
    public ClientWorklistItem getGroupingWorklistItem(UUID groupId)
    {
        return null;
    }

    @Override
    public List<ClientWorklistItem> getWorklistItems()
    {
        // Collections.emptyList is immutable, so adding to the returned list throws.
        return Collections.emptyList();
    }

    @Override
    public List<ClientWorklistItem> getWorklistItemGroup(UUID groupId)
    {
        return Collections.emptyList();
    }

    @Override
    public boolean getAggregateGroups()
    {
        // Always false; the matching setter throws, so this value can never change.
        return false;
    }

    @Override
    public void setAggregateGroups(boolean aggregate)
    {
        throw new UnsupportedOperationException("A client worklist to unregister holds no items.");
    }

    @Override
    public List<ClientWorklistItem> getWorklistItemsFlat(boolean includeGroupingItems)
    {
        return Collections.emptyList();
    }

    @Override
    public void updateWorklist(WorklistUpdate update)
    {
        throw new UnsupportedOperationException("A client worklist to unregister cannot be updated.");
    }

    @Override
    public void updateWorklistIncrementally(UUID worklistId, WorklistRevision srcRevision, long trgtRevision, int maxPriority,
        IncrementalWorklistUpdate update)
    {
        throw new UnsupportedOperationException("A client worklist to unregister cannot be updated.");
    }

    @Override
    public void addWorklistListener(ClientWorklistListener listener)
    {
        throw new UnsupportedOperationException("A client worklist to unregister has no listeners.");
    }

    @Override
    public ClientWorklistListener[] getWorklistListeners()
    {
        // A fresh zero-length array on every call, never null, so callers can loop over it
        // directly.
        return new ClientWorklistListener[0];
    }

    @Override
    public void removeWorklistListener(ClientWorklistListener listener)
    {
        throw new UnsupportedOperationException("A client worklist to unregister has no listeners.");
    }

    @Override
    public String getUserAttributeValue(String attributeName)
    {
        // Every attribute reads as absent, consistent with getUserAttributes returning an empty
        // map.
        return null;
    }

    @Override
    public void setUserAttributeValue(String attributeName, String attributeValue)
    {
        throw new UnsupportedOperationException("A client worklist to unregister has no user attributes.");
    }

    @Override
    public void removeUserAttributeValue(String attributeName)
    {
        throw new UnsupportedOperationException("A client worklist to unregister has no user attributes.");
    }

    @Override
    public Map<String, String> getUserAttributes()
    {
        // Collections.emptyMap is immutable, so callers cannot add attributes through it.
        return Collections.emptyMap();
    }

    @Override
    public int hashCode()
    {
        // Seeding with ClientWorklist.class rather than this class makes the hash depend only on
        // the interface and the two IDs, not on the implementing class.
        HashCalc hash = new HashCalc(ClientWorklist.class);
        hash.feed(worklistId).feed(clientWorklistId);
        return hash.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality is left to the static ClientWorklist.equals. If the fields fed into hashCode
        // change, objects it deems equal must still hash alike.
        return ClientWorklist.equals(this, obj);
    }
}
