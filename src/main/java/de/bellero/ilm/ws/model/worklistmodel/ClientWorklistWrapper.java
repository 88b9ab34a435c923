/*
 * Decorates an existing ClientWorklist so that a ClientWorklistCallback hears about each update
 * before the wrapped worklist applies it. Queries, listener calls and user attribute calls are
 * forwarded unchanged to the wrapped instance. The client worklist ID is held locally, and the
 * revision may come from the callback instead of the wrapped worklist. Both update methods convert
 * their arguments with Transformation into the callback's model, notify the callback, and only
 * then delegate. Java serialization of the wrapper is refused.
 */
package de.bellero.ilm.ws.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklistListener;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.HashCalc;
import de.bellero.ilm.core.worklistmanager.ClientWorklistCallback;
import de.bellero.ilm.core.worklistmanager.ClientWorklistRevRespectingCallback;
import de.bellero.ilm.model.worklistmodel.Transformation;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateNotification;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Wraps a ClientWorklist to provide additional functionality to an existing instance.
 */
public class ClientWorklistWrapper implements ClientWorklist
{
    public static final long serialVersionUID = 1L;

    /**
     * Receives every read, listener and attribute call, and is updated only after the callback has
     * been notified.
     */
    protected final ClientWorklist wrapped;
    protected final long clientWorklistId;
    /**
     * Notified first on each update; when it is a ClientWorklistRevRespectingCallback it also
     * supplies the revision reported by getRevision.
     */
    protected final ClientWorklistCallback cwc;
    protected final WorklistModelFactory wmf;

    /**
     * The boxed clientWorklistId is unboxed into the long field, so a null ID throws
     * NullPointerException here.
     */
    public ClientWorklistWrapper(ClientWorklist cw, Long clientWorklistId, ClientWorklistCallback cwc, WorklistModelFactory wmf)
    {
        this.wrapped = cw;
        this.clientWorklistId = clientWorklistId;
        this.cwc = cwc;
        this.wmf = wmf;
    }

    @Override
    public UUID getID()
    {
        return wrapped.getID();
    }

    @Override
    public long getClientWorklistId()
    {
        return clientWorklistId;
    }

    @Override
    public QualifiedAgent getAgent()
    {
        return wrapped.getAgent();
    }

    @Override
    public WorklistRevision getRevision()
    {
        // The wrapped revision is the default and is returned as is when the callback cannot
        // report a revision.
        WorklistRevision ret = wrapped.getRevision();
        if (cwc instanceof ClientWorklistRevRespectingCallback)
        {
            WorklistRevision cbRev = de.bellero.ilm.model.worklistmodel.Transformation.fromIlm(wmf,
                ((ClientWorklistRevRespectingCallback)cwc).getRevision());
            // The callback's revision wins unless the wrapped worklist has seen no updates and the
            // callback has. For example, wrapped count 0 with callback count 4 keeps the wrapped
            // revision, while wrapped count 3, or both counts 0, returns the callback revision.
            if (0 != ret.getUpdateCount() || 0 == cbRev.getUpdateCount())
                ret = cbRev;
        }
        return ret;
    }

    @Override
    public WorklistUpdateConfiguration getWorklistUpdateConfiguration()
    {
        return wrapped.getWorklistUpdateConfiguration();
    }

    @Override
    public ClientWorklistItem getWorklistItem(UUID itemID)
    {
        return wrapped.getWorklistItem(itemID);
    }

    @Override
    public ClientWorklistItem getGroupingWorklistItem(UUID groupId)
    {
        return wrapped.getGroupingWorklistItem(groupId);
    }

    @Override
    public List<ClientWorklistItem> getWorklistItems()
    {
        return wrapped.getWorklistItems();
    }

    @Override
    public List<ClientWorklistItem> getWorklistItemGroup(UUID groupId)
    {
        return wrapped.getWorklistItemGroup(groupId);
    }

    @Override
    public boolean getAggregateGroups()
    {
        return wrapped.getAggregateGroups();
    }

    @Override
    public void setAggregateGroups(boolean aggregate)
    {
        wrapped.setAggregateGroups(aggregate);
    }

    @Override
    public List<ClientWorklistItem> getWorklistItemsFlat(boolean includeGroupingItems)
    {
        return wrapped.getWorklistItemsFlat(includeGroupingItems);
    }

    @Override
    public void updateWorklist(WorklistUpdate update)
    {
        // The callback gets the converted update before the wrapped worklist does, so if the
        // callback throws, the wrapped worklist stays unchanged.
        this.cwc.updateWorklist(Transformation.toIlm(update));
        wrapped.updateWorklist(update);
    }

    @Override
    public void updateWorklistIncrementally(UUID worklistId, WorklistRevision srcRevision, long trgtRevision, int maxPriority,
        IncrementalWorklistUpdate update)
    {
        // The callback is only told that an update exists, with worklist ID, source and target
        // revision and maximum priority; the IncrementalWorklistUpdate itself goes only to the
        // wrapped worklist.
        WorklistUpdateNotification wun = new WorklistUpdateNotification();
        wun.worklistId = worklistId;
        wun.sourceRevision = Transformation.toIlm(srcRevision);
        wun.targetRevision = trgtRevision;
        wun.maxPriority = maxPriority;
        this.cwc.updateAvailable(wun);
        wrapped.updateWorklistIncrementally(worklistId, srcRevision, trgtRevision, maxPriority, update);
    }

    @Override
    public void addWorklistListener(ClientWorklistListener listener)
    {
        wrapped.addWorklistListener(listener);
    }

    @Override
    public void removeWorklistListener(ClientWorklistListener listener)
    {
        wrapped.removeWorklistListener(listener);
    }

    @Override
    public ClientWorklistListener[] getWorklistListeners()
    {
        return wrapped.getWorklistListeners();
    }

    @Override
    public String getUserAttributeValue(String attributeName)
    {
        return wrapped.getUserAttributeValue(attributeName);
    }

    @Override
    public void setUserAttributeValue(String attributeName, String attributeValue)
    {
        wrapped.setUserAttributeValue(attributeName, attributeValue);
    }

    @Override
    public void removeUserAttributeValue(String attributeName)
    {
        wrapped.removeUserAttributeValue(attributeName);
    }

    @Override
    public Map<String, String> getUserAttributes()
    {
        return wrapped.getUserAttributes();
    }

    // XXX not sure if this is proper
    @Override
    public int hashCode()
    {
        // Seeded with ClientWorklist.class, then fed the identity hash inherited from Object,
        // since the class extends nothing, followed by the client worklist ID.
        HashCalc hash = new HashCalc(ClientWorklist.class);
        hash.feed(super.hashCode()).feed(getClientWorklistId());
        return hash.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality is decided by the static ClientWorklist.equals, with this wrapper passed as the
        // first argument.
        return ClientWorklist.equals(this, obj);
    }

    @SuppressWarnings("unused")
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        // Java serialization calls this private hook, so writing a wrapper to an
        // ObjectOutputStream always fails with NotSerializableException naming the concrete class.
        throw new NotSerializableException(getClass().getName());
    }
}
