/*
 * Answers duration, start, completion and lag queries for one process instance by reading edges of
 * a simple temporal network. It does so for whole processes and for single activities. An edge
 * from a to b bounds how far b can be after a, and the reverse edge, negated, gives the lower
 * bound. Node mappings tie each node and iteration chain to their time points. Distances are then
 * converted into calendar intervals against the network's time base event. Adding or removing
 * mappings also inserts or removes their time points in the base time model that subclasses
 * supply.
 */
package de.bellero.adept2.model.timemodel.tcn;

import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.timemodel.InstanceTimeModel;
import de.bellero.adept2.model.timemodel.Interval;
import de.bellero.adept2.model.timemodel.TimeModelOperations;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeModel;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultInterval;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultTimeModelOperations;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractTCN;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class TCNInstanceTimeModel<N extends TCNTimePoint, E extends TCNEdge<N, ?>>
        implements InstanceTimeModel, UpdateableInstanceTimeModel {

    protected STN<N, E> stn;

    protected UUID templateID;
    /**
     * Taken from the creation time point's node instance. All activity lookups below search with
     * this chain.
     */
    public IterationChain iterationChain;

    protected TimeModelOperations timeModelOperations = new DefaultTimeModelOperations();

    private UUID instanceID;

    protected List<NodeMapping<N>> nodeMappings;

    private N processCreationNode;

    private N processStartNode;

    private N processEndNode;

    protected Map<Integer, List<URI>> updateTriggers;

    /**
     * Both nodeMapping and creationTimePoint must be non-null: the collection is copied, and the
     * creation point's node instance is read. The process time points must be assigned before
     * iterationChain is computed, because it reads them back through getProcessCreationTimePoint.
     */
    public TCNInstanceTimeModel(UUID instanceID, UUID templateID, STN<N, E> tcn,
                                Collection<NodeMapping<N>> nodeMapping,
                                N creationTimePoint, N startTimePoint, N endTimePoint,
                                Map<Integer, List<URI>> updateTriggers) {
        this.instanceID = instanceID;
        this.templateID = templateID;
        this.stn = tcn;

        // Copies the given map so later changes by the caller do not leak in. A null map becomes
        // an immutable empty map.
        if (updateTriggers != null) {
            this.updateTriggers = new HashMap<Integer, List<URI>>(updateTriggers);
        } else {
            this.updateTriggers = Collections.emptyMap();
        }

        nodeMappings = new ArrayList<NodeMapping<N>>(nodeMapping);

        processCreationNode = creationTimePoint;
        processStartNode = startTimePoint;
        processEndNode = endTimePoint;

        iterationChain = getProcessCreationTimePoint().getNodeInstance()
                .getIteration();
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.model.timemodel.InstanceTimeModel#getBaseTemplateID()
     */
    @Override
    public UUID getBaseTemplateID() {
        return templateID;
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.model.timemodel.InstanceTimeModel#getInstanceID()
     */
    @Override
    public UUID getInstanceID() {
        return instanceID;
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.model.timemodel.InstanceTimeModel#getInstanceDuration()
     */
    @Override
    public Interval<TimeDistance> getInstanceDuration() {
        return getTimeFrame(getProcessStartTimePoint(), getProcessEndTimePoint());
    }

    /**
     * Returns the interval for to minus from. Example: an edge from→to of 10 and an edge to→from
     * of -3 give [3, 10]. A missing edge leaves that side unbounded. The same point on both sides
     * yields [0, 0] without consulting the network.
     */
    protected Interval<TimeDistance> getTimeFrame(final N from, final N to) {
        TimeDistance maxValue, minValue;
        if (from != to) {
            E maxEdge = stn.getEdge(from, to);
            E minEdge = stn.getEdge(to, from);

            if (maxEdge != null) {
                maxValue = getValue(maxEdge);
            } else {
                maxValue = DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;
            }

            if (minEdge != null) {
                minValue = getValue(minEdge).neg();
            } else {
                minValue = DefaultTimeDistance.NEGATIVE_INFINITE_TIME_DISTANCE;
            }
        } else {
            minValue = maxValue = DefaultTimeDistance.ZERO_TIME_DISTANCE;
        }

        return toTimeFrame(minValue, maxValue);
    }

    protected Interval<TimeDistance> toTimeFrame(TimeDistance minValue, TimeDistance maxValue) {
        return new DefaultInterval<TimeDistance>(minValue, maxValue);
    }

    /**
     * Turns distances from the time base event into calendar elements through timeModelOperations.
     */
    protected Interval<CalendarElement> toTimePoint(TimeDistance minValue,
                                                    TimeDistance maxValue) {
        return new DefaultInterval<CalendarElement>(timeModelOperations.convertToCalendarElement(minValue),
                timeModelOperations.convertToCalendarElement(maxValue));
    }

    /**
     * Extracts the distance that a subclass's edge value represents.
     */
    protected abstract TimeDistance getValue(E edge);

    /* (non-Javadoc)
     * @see de.bellero.adept2.model.timemodel.InstanceTimeModel#getInstanceStartTimeframe()
     */
    @Override
    public Interval<CalendarElement> getInstanceStartTimeframe() {
        return getTimePoint(getProcessStartTimePoint());
    }

    protected N getTimeBaseEvent() {
        return stn.getTimeBaseEvent();
    }

    /**
     * Works like getTimeFrame, but measures from the network's time base event and converts the
     * bounds into calendar elements.
     */
    protected Interval<CalendarElement> getTimePoint(N timePoint) {
        N baseEvent = getTimeBaseEvent();
        TimeDistance maxValue, minValue;
        if (baseEvent != timePoint) {
            E maxEdge = stn.getEdge(baseEvent, timePoint);
            E minEdge = stn.getEdge(timePoint, baseEvent);

            if (maxEdge != null) {
                maxValue = getValue(maxEdge);
            } else {
                maxValue = DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;
            }

            if (minEdge != null) {
                minValue = getValue(minEdge).neg();
            } else {
                minValue = DefaultTimeDistance.NEGATIVE_INFINITE_TIME_DISTANCE;
            }
        } else {
            minValue = maxValue = DefaultTimeDistance.ZERO_TIME_DISTANCE;
        }

        return toTimePoint(minValue, maxValue);
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.model.timemodel.InstanceTimeModel#getInstanceCompletionTimeframe()
     */
    @Override
    public Interval<CalendarElement> getInstanceCompletionTimeframe() {
        return getTimePoint(getProcessEndTimePoint());
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.model.timemodel.InstanceTimeModel#getActivityInstanceDuration(int, int)
     */
    @Override
    public Interval<TimeDistance> getActivityInstanceDuration(int nodeID,
                                                              int iteration) {
        NodeMapping<N> nodeMapping = getNodeMapping(nodeID, iterationChain);
        return getTimeFrame(nodeMapping.getStartNode(), nodeMapping.getEndNode());
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.model.timemodel.InstanceTimeModel#getActivityInstanceStartTimeframe(int, int)
     */
    @Override
    public Interval<CalendarElement> getActivityInstanceStartTimeframe(
            int nodeID, int iteration) {
        NodeMapping<N> nodeMapping = getNodeMapping(nodeID, iterationChain);
        return getTimePoint(nodeMapping.getStartNode());
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.model.timemodel.InstanceTimeModel#getActivityInstanceCompletionTimeframe(int, int)
     */
    @Override
    public Interval<CalendarElement> getActivityInstanceCompletionTimeframe(
            int nodeID, int iteration) {
        NodeMapping<N> nodeMapping = getNodeMapping(nodeID, iterationChain);
        return getTimePoint(nodeMapping.getEndNode());
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.model.timemodel.InstanceTimeModel#getTimeLag(int, int, int, int, de.bellero.adept2.model.globals.TimeModelConstants.RelationType)
     */
    @Override
    public Interval<TimeDistance> getTimeLag(final int fromNodeID,
                                             final int fromIteration, final int toNodeID, final int toIteration,
                                             final TimeModelConstants.RelationType relationType) {
        NodeMapping<N> fromNodeMapping = getNodeMapping(fromNodeID, iterationChain);
        NodeMapping<N> toNodeMapping = getNodeMapping(toNodeID, iterationChain);

        N fromNode, toNode;
        // The first part of each relation name picks the point of the from node, and the second
        // part picks the point of the to node. Any other relation type, such as end-to-start,
        // measures from the from node's end to the to node's start.
        switch (relationType) {
            case START_START:
                fromNode = fromNodeMapping.getStartNode();
                toNode = toNodeMapping.getStartNode();
                break;
            case START_END:
                fromNode = fromNodeMapping.getStartNode();
                toNode = toNodeMapping.getEndNode();
                break;
            case END_END:
                fromNode = fromNodeMapping.getEndNode();
                toNode = toNodeMapping.getEndNode();
                break;
            default:
                fromNode = fromNodeMapping.getEndNode();
                toNode = toNodeMapping.getStartNode();
                break;
        }

        return getTimeFrame(fromNode, toNode);
    }

    public N getProcessCreationTimePoint() {
        return processCreationNode;
    }

    public N getProcessStartTimePoint() {
        return processStartNode;
    }

    public N getProcessEndTimePoint() {
        return processEndNode;
    }

    /**
     * Runs a linear search and returns the first mapping whose node ID matches and whose iteration
     * chain is equal. It returns null when there is none.
     */
    public NodeMapping<N> getNodeMapping(int nodeId, IterationChain iterationChain) {
        for (NodeMapping<N> nm : getNodeMapping()) {
            if (nm.getNodeInstance().getNodeID() == nodeId
                    && nm.getNodeInstance().getIteration().equals(iterationChain)) {
                return nm;
            }
        }

        return null;
    }

    public Collection<NodeMapping<N>> getNodeMapping() {
        return nodeMappings;
    }

    /**
     * Replaces the process bounds; iterationChain stays as computed in the constructor.
     */
    public void setProcessBounds(N processCreationNode, N processStartNode,
                                 N processEndNode) {
        this.processCreationNode = processCreationNode;
        this.processStartNode = processStartNode;
        this.processEndNode = processEndNode;
    }

    /**
     * The completeness check runs only with assertions enabled. Every time point of the mapping is
     * inserted into the base time model before the mapping is recorded.
     */
    protected void insertNodeMapping(NodeMapping<N> nodeMapping) {
        assert (nodeMapping.checkComplete());
        for (N n : nodeMapping.getNodes()) {
            ((AbstractTCN) getBaseTimeModel()).insertTimePoint(n);
        }
        nodeMappings.add(nodeMapping);
    }

    /**
     * Removes the mapping itself first, then each of its time points from the base time model.
     */
    public void removeNode(NodeMapping<N> node) {
        nodeMappings.remove(node);
        for (N n : node.getNodes()) {
            ((AbstractTCN) getBaseTimeModel()).removeTimePoint(n);
        }
    }

    /**
     * Accepts the mapping only if all its time points already exist in stn, and throws
     * IllegalArgumentException on the first missing one. It then inserts them into the base time
     * model as well.
     */
    public void addNodeMapping(NodeMapping<N> nodeMapping) {
        for (N t : nodeMapping.getNodes()) {
            if (!stn.contains(t)) {
                throw new IllegalArgumentException("Node does not exist: " + t);
            }
        }
        insertNodeMapping(nodeMapping);
    }

    public TCN<N, E> getBaseSTN() {
        return stn;
    }

    public abstract TCN<N, ?> getBaseTimeModel();

    /**
     * Returns a read-only view, so changes to the internal map stay visible through it.
     */
    public Map<Integer, List<URI>> getUpdateTriggers() {
        return Collections.unmodifiableMap(updateTriggers);
    }

    @Override
    public List<URI> getUpdateTrigger(int nodeID) {
        // An unknown node ID yields an empty list, not null.
        List<URI> list = updateTriggers.get(nodeID);

        if (list != null) {
            return Collections.unmodifiableList(list);
        } else {
            return Collections.emptyList();
        }
    }

}
