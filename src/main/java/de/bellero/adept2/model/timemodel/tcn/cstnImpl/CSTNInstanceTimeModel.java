package de.bellero.adept2.model.timemodel.tcn.cstnImpl;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.timemodel.InstanceTimeModel;
import de.bellero.adept2.model.timemodel.Interval;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeModel;
import de.bellero.adept2.model.timemodel.tcn.CSTN;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTN;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.NodeMapping;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNInstanceTimeModel;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.STNEdge;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Instance time model on a changeable CSTN. The superclass reads it through CSTN2STNProjection, so
 * reads see the minimum per edge. Writes go straight to the CSTN through updateConstraint.
 */
public class CSTNInstanceTimeModel
    extends TCNInstanceTimeModel<LabeledTimePoint, STNEdge>
    implements InstanceTimeModel, UpdateableInstanceTimeModel
{

    private ChangeableCSTN cstn;

    public CSTNInstanceTimeModel(
        UUID instanceID, UUID templateID, ChangeableCSTN cstn,
        Collection<NodeMapping<LabeledTimePoint>> nodeMapping, LabeledTimePoint creationTimePoint,
        LabeledTimePoint startTimePoint, LabeledTimePoint endTimePoint, Map<Integer, List<URI>> updateTriggers )
    {
        // The projection wraps the same CSTN kept below, so constraints written to cstn show up in
        // the superclass's reads.
        super( instanceID, templateID, new CSTN2STNProjection( cstn ), nodeMapping, creationTimePoint, startTimePoint,
               endTimePoint, updateTriggers );
        this.cstn = cstn;
    }

    // update operations -----------------------------------------------------------------------------------------------

    @Override
    public void setNodeActivationTime( int nodeID, int iteration, long timestamp )
    {
        // ignored
    }

    @Override
    public void setInstanceCreationTime( long timestamp )
    {
        LabeledTimePoint node = getProcessCreationTimePoint();
        setToTimeStamp( node, timestamp );
        // check whether the point in time is a trigger that enables events or activities
        handleTriggerEvent( node );
    }

    @Override
    public void setInstanceStartTime( long timestamp )
    {
        LabeledTimePoint processStart = getProcessStartTimePoint();
        setToTimeStamp( processStart, timestamp );
        // check whether the point in time is a trigger that enables events or activities
        handleTriggerEvent( processStart );
    }

    /**
     * Sets the distance of <code>event</code> to the time base event
     * to the given timestamp.
     * 
     * @param event
     * @param timestamp
     */
    private void setToTimeStamp( LabeledTimePoint event, long timestamp )
    {
        LabeledTimePoint timeBaseEvent = getTimeBaseEvent();

        // calculate the relative timestamp
        TimeDistance timeDistance = timeModelOperations.millisecondsToTimeDistance( timestamp );

        // set the distances in the CSTN
        setToDistance( timeBaseEvent, event, timeDistance );
    }

    /**
     * Sets the distance between <code>from</code> and <code>to</code> to the
     * given distance.<br>
     * Only exact times (max and min distance set to the same time) are supported
     * at the moment.
     * 
     * @param from
     * @param to
     * @param timeDistance
     */
    private void setToDistance( LabeledTimePoint from, LabeledTimePoint to, TimeDistance timeDistance )
    {
        // An upper bound from->to of +d and a lower bound to->from of -d together pin to at
        // exactly d after from. For example, d = 10 min gives from->to 10 min and to->from -10
        // min. Both edges carry from's label.
        LabeledEdge maxEdge = new DefaultLabeledEdge(
            from, to, new DefaultLabeledValueSet( new DefaultLabeledValue( from.getLabel(), timeDistance ) ), false,
            false, TCNEdge.FlowDirection.FORWARD );
        cstn.updateConstraint( maxEdge );

        LabeledEdge minEdge = new DefaultLabeledEdge(
            to, from, new DefaultLabeledValueSet( new DefaultLabeledValue( from.getLabel(), timeDistance.neg() ) ), false,
            false, TCNEdge.FlowDirection.BACKWARD );
        cstn.updateConstraint( minEdge );
    }

    @Override
    public void setInstanceFinishTime( long timestamp )
    {
        LabeledTimePoint processEnd = getProcessEndTimePoint();
        setToTimeStamp( processEnd, timestamp );
        // check whether the point in time is a trigger that enables events or activities
        handleTriggerEvent( processEnd );
    }

    @Override
    public void setActivityInstanceStartTime( int nodeID, int iteration, long timestamp )
    {
        // The activity start is mapped to the start node of the node mapping.
        NodeMapping<LabeledTimePoint> nodeMapping = getNodeMapping( nodeID, iterationChain );
        LabeledTimePoint node = nodeMapping.getStartNode();
        setToTimeStamp( node, timestamp );
        // check whether the point in time is a trigger that enables events or activities
        handleTriggerEvent( node );
    }

    @Override
    public void setActivityInstanceFinishTime( int nodeID, int iteration, long timestamp )
    {
        NodeMapping<LabeledTimePoint> nodeMapping = getNodeMapping( nodeID, iterationChain );
        LabeledTimePoint node = nodeMapping.getEndNode();
        setToTimeStamp( node, timestamp );

        // calculate and set duration
        Interval<CalendarElement> timePoint = getTimePoint( nodeMapping.getStartNode() );
        // Takes the earliest value of the start node's interval. If the start was fixed by
        // setToDistance, this equals the recorded start time.
        long startTime = toTimeStamp( timePoint.getMinValue() );
        // For example, a start at 1000 ms and a finish at 4000 ms give 3000 ms, which is set as
        // the exact start->end distance. The value is negative if timestamp lies before the
        // start's earliest value, and it is passed on unchanged.
        long duration = timestamp - startTime;
        setToDistance( nodeMapping.getStartNode(), nodeMapping.getEndNode(),
                       timeModelOperations.millisecondsToTimeDistance( duration )  );

        // Intermediate events are handled before the end node.
        for( LabeledTimePoint n : nodeMapping.getIntermediateEvents() )
            handleTriggerEvent( n );
        // check whether the point in time is a trigger that enables events or activities
        handleTriggerEvent( node );

        // set the end time once more after the trigger handling
        setToTimeStamp( node, timestamp );
    }

    private long toTimeStamp( CalendarElement value )
    {
        return value.getTimeInMillis();
    }

    /**
     * Collects the labeled values of all edges and updates an edge if its
     * values have changed.
     * 
     * @param node
     */
    private void handleTriggerEvent( LabeledTimePoint node )
    {
        // Walks every edge of the CSTN. An edge that is rebuilt keeps its endpoints, control flag
        // and direction, and its implicit flag is set to false.
        Collection<LabeledEdge> edges = cstn.getEdges();
        for( LabeledEdge edge : edges )
        {
            boolean needsUpdate = false;
            // A new list is filled, so the rebuilt value set does not share the edge's own
            // collection.
            List<LabeledValue> newValues = new ArrayList<LabeledValue>();
            for( LabeledValue labeledValue : edge.getValue().getLabeledValues() )
            {
                newValues.add( labeledValue );
            }
            // the enabling link has changed?
            if( needsUpdate )
            {
                // create an updated link for the trigger event
                LabeledEdge newEdge = new DefaultLabeledEdge(
                    edge.getSourceNode(), edge.getTargetNode(), new DefaultLabeledValueSet( newValues ),
                    edge.isControlEdge(), false, edge.getFlowDirection() );
                cstn.updateConstraint( newEdge );
            }
        }
    }

    @Override
    public void setActivityInstanceProgress( int nodeID, int iteration, float progress )
    {
        // ignored
    }

    @Override
    public void createNewIteration( List<Node> nodesInLoop, int iteration )
    {
        // ignored
    }

    @Override
    public CSTN getBaseTimeModel()
    {
        return cstn;
    }

    @Override
    protected TimeDistance getValue( STNEdge edge )
    {
        // A missing edge is returned as null here, whereas the template model returns positive
        // infinity.
        if( edge != null )
            return edge.getValue().getValue();
        else
            return null;
    }

    @Override
    public void setEarliestStartDate( SessionToken session, int nodeID, int iteration, CalendarElement date )
    {
        NodeMapping<LabeledTimePoint> nodeMapping = getNodeMapping( nodeID, iterationChain );
        LabeledTimePoint node = nodeMapping.getStartNode();
        setEarliestDate( node, date );
    }

    /**
     * An earliest date d is a lower bound, stored as the edge node->base with -d. For example, d =
     * 5 h gives node->base -5 h, so node lies at least 5 h after base. The value carries the time
     * base event's label.
     */
    private void setEarliestDate( LabeledTimePoint node, CalendarElement date )
    {
        LabeledTimePoint timeBaseEvent = getTimeBaseEvent();

        // calculate the relative timestamp
        TimeDistance timeDistance = timeModelOperations.millisecondsToTimeDistance( date.getTimeInMillis() );

        DefaultLabeledValue minValue = new DefaultLabeledValue(
            timeBaseEvent.getLabel(), timeDistance.neg() );
        LabeledEdge minEdge = new DefaultLabeledEdge(
            node, timeBaseEvent, new DefaultLabeledValueSet( minValue ), false, false, TCNEdge.FlowDirection.BACKWARD );
        // Only the lower bound is written; the edge base->node is not touched here.
        cstn.updateConstraint( minEdge );
    }

    @Override
    public void setEarliestCompletionDate( SessionToken session, int nodeID, int iteration, CalendarElement date )
    {
        NodeMapping<LabeledTimePoint> nodeMapping = getNodeMapping( nodeID, iterationChain );
        LabeledTimePoint node = nodeMapping.getEndNode();
        setEarliestDate( node, date );
    }

    @Override
    public void setLatestStartDate( SessionToken session, int nodeID, int iteration, CalendarElement date )
    {
        NodeMapping<LabeledTimePoint> nodeMapping = getNodeMapping( nodeID, iterationChain );
        LabeledTimePoint node = nodeMapping.getStartNode();
        setLatestDate( node, date );
    }

    /**
     * A latest date d is an upper bound, stored as the edge base->node with +d, so node lies at
     * most d after base. The value carries the time base event's label.
     */
    private void setLatestDate( LabeledTimePoint node, CalendarElement date )
    {
        long timestamp = date.getTimeInMillis();
        LabeledTimePoint timeBaseEvent = getTimeBaseEvent();

        // calculate the relative timestamp
        TimeDistance timeDistance = timeModelOperations.millisecondsToTimeDistance( timestamp );

        // set the distances in the CSTN
        DefaultLabeledValue maxValue = new DefaultLabeledValue(
            timeBaseEvent.getLabel(), timeDistance );
        LabeledEdge maxEdge = new DefaultLabeledEdge(
            timeBaseEvent, node, new DefaultLabeledValueSet( maxValue ), false, false, TCNEdge.FlowDirection.FORWARD );
        // Only the upper bound is written; the edge node->base is not touched here.
        cstn.updateConstraint( maxEdge );
    }

    @Override
    public void setLatestCompletionDate( SessionToken session, int nodeID, int iteration, CalendarElement date )
    {
        NodeMapping<LabeledTimePoint> nodeMapping = getNodeMapping( nodeID, iterationChain );
        LabeledTimePoint node = nodeMapping.getEndNode();
        setLatestDate( node, date );
    }
}
