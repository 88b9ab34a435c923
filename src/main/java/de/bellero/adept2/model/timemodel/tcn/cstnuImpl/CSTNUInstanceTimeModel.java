/*
 * Keeps the temporal network of one running process instance in step with what has happened and
 * with date bounds set by users, by rewriting CSTNU edges measured from the time base event. The
 * superclass gets a CSTNU2STNProjection of the same network, and this class keeps the changeable
 * network to write to. Each time-reporting setter first pins its time point to the reported
 * instant and only then calls handleTriggerEvent. That call turns contingent values triggered by
 * that point into ordinary ones.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnuImpl;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.timemodel.InstanceTimeModel;
import de.bellero.adept2.model.timemodel.Interval;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeModel;
import de.bellero.adept2.model.timemodel.tcn.CSTNU;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTNU;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.NodeMapping;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNInstanceTimeModel;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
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

public class CSTNUInstanceTimeModel extends TCNInstanceTimeModel<LabeledTimePoint, STNEdge> implements InstanceTimeModel, UpdateableInstanceTimeModel
{
	/**
	 * The network that every update in this class writes to, and that getBaseTimeModel returns.
	 */
	private ChangeableCSTNU cstnu;

	public CSTNUInstanceTimeModel(UUID instanceID, UUID templateID, ChangeableCSTNU cstnu, Collection<NodeMapping<LabeledTimePoint>> nodeMapping,
			LabeledTimePoint creationTimePoint, LabeledTimePoint startTimePoint, LabeledTimePoint endTimePoint, Map<Integer, List<URI>> updateTriggers)
	{
		// The projection handed to the superclass is built from the same network, so the two views
		// share one CSTNU.
		super(instanceID, templateID, new CSTNU2STNProjection(cstnu), nodeMapping, creationTimePoint, startTimePoint, endTimePoint, updateTriggers);
		this.cstnu = cstnu;
	}

	@Override
	public void setInstanceCreationTime(long timestamp)
	{
		LabeledTimePoint node = getProcessCreationTimePoint();
		setToTimeStamp(node, timestamp);
		handleTriggerEvent(node);
	}

	@Override
	public void setInstanceStartTime(long timestamp)
	{
		LabeledTimePoint processStart = getProcessStartTimePoint();
		setToTimeStamp(processStart, timestamp);
		handleTriggerEvent(processStart);
	}

	/**
	 * Converts the epoch milliseconds to a distance from the time base event and pins the event
	 * there. The assert (when enabled) requires the conversion to lose nothing.
	 */
	private void setToTimeStamp(LabeledTimePoint event, long timestamp)
	{
		LabeledTimePoint timeBaseEvent = getTimeBaseEvent();
		TimeDistance timeDistance = timeModelOperations.millisecondsToTimeDistance(timestamp);
		System.out.println("Setting " + event + " to " + timeDistance);
		assert (timeDistance.toMilliseconds() == timestamp);
		setToDistance(timeBaseEvent, event, timeDistance);
	}

	/**
	 * Pins to - from to exactly timeDistance by writing two edges: from→to with +d (to - from ≤ d)
	 * and to→from with -d (to - from ≥ d). For d = 5000 ms that gives 5000 and -5000. Both values
	 * carry the label of from.
	 */
	private void setToDistance(LabeledTimePoint from, LabeledTimePoint to, TimeDistance timeDistance)
	{
		// The previous edges are read only so the log line can show the old bounds, with "infty"
		// where none existed.
		LabeledEdge max = cstnu.getEdge(from, to);
		LabeledEdge min = cstnu.getEdge(to, from);
		
		DefaultLabeledValue maxValue = new DefaultLabeledValue(from.getLabel(), timeDistance);
		LabeledEdge maxEdge = new DefaultLabeledEdge(from, to, new DefaultLabeledValueSet(maxValue), false, false, TCNEdge.FlowDirection.FORWARD);
		cstnu.updateContingentConstraint(maxEdge);
		
		DefaultLabeledValue minValue = new DefaultLabeledValue(from.getLabel(), timeDistance.neg());
		LabeledEdge minEdge = new DefaultLabeledEdge(to, from, new DefaultLabeledValueSet(minValue), false, false, TCNEdge.FlowDirection.BACKWARD);
		cstnu.updateContingentConstraint(minEdge);
		
		System.out.println(String.format("Updating [%s, %s] to [%s, %s]", min == null ? "infty" : min.getValue(), max == null ? "infty" : max.getValue(), minEdge.getValue(), maxEdge.getValue()));
	}

	@Override
	public void setInstanceFinishTime(long timestamp)
	{
		LabeledTimePoint processEnd = getProcessEndTimePoint();
		setToTimeStamp(processEnd, timestamp);
		handleTriggerEvent(processEnd);
	}

	@Override
	public void setNodeActivationTime(int nodeID, int iteration, long timestamp)
	{
	}

	@Override
	public void setActivityInstanceStartTime(int nodeID, int iteration, long timestamp)
	{
		// find the node mapping for nodeId
		NodeMapping<LabeledTimePoint> nodeMapping = getNodeMapping(nodeID, iterationChain);
		LabeledTimePoint node = nodeMapping.getStartNode();
		setToTimeStamp(node, timestamp);
		handleTriggerEvent(node);
	}

	@Override
	public void setActivityInstanceFinishTime(int nodeID, int iteration, long timestamp)
	{
		// find the node mapping for nodeId
		NodeMapping<LabeledTimePoint> nodeMapping = getNodeMapping(nodeID, iterationChain);
		LabeledTimePoint node = nodeMapping.getEndNode();
		setToTimeStamp(node, timestamp);
		// Takes the earliest value of the start point's interval as the start instant. For a start
		// at 1000 ms and a finish at 4000 ms, the activity duration becomes 3000 ms, and the end
		// is pinned that far after the start.
		Interval<CalendarElement> timePoint = getTimePoint(nodeMapping.getStartNode());
		long startTime = toTimeStamp(timePoint.getMinValue());
		long duration = timestamp - startTime;
		setToDistance(nodeMapping.getStartNode(), nodeMapping.getEndNode(), timeModelOperations.millisecondsToTimeDistance(duration));
		
		// Intermediate events are handled before the end node, so triggers on them are resolved
		// first.
		for (LabeledTimePoint n : nodeMapping.getIntermediateEvents())
		{
			handleTriggerEvent(n);
		}
		
		handleTriggerEvent(node);
	}

	private long toTimeStamp(CalendarElement value)
	{
		return value.getTimeInMillis();
	}

	/**
	 * Scans every edge for contingent values whose trigger is this exact object (reference
	 * comparison) and replaces each with a plain value under the same label.
	 */
	private void handleTriggerEvent(LabeledTimePoint node)
	{
		Collection<LabeledEdge> edges = cstnu.getEdges();
		for (LabeledEdge edge : edges)
		{
			boolean needsUpdate = false;
			// Looked up at most once per edge: the STN edge from the edge's source to the
			// triggering point.
			STNEdge triggerEdge = null;
			List<LabeledValue> newValues = new ArrayList<>();
			for (LabeledValue labeledValue : edge.getValue().getLabeledValues())
			{
				LabeledValue value = labeledValue;
				if (value instanceof ContingentLabeledValue)
				{
					if (((ContingentLabeledValue) value).getTrigger() == node)
					{
						needsUpdate = true;
						if (triggerEdge == null)
						{
							triggerEdge = stn.getEdge(edge.getSourceNode(), node);
						}

						if (triggerEdge != null)
						{
							// If the STN has that edge, its current value becomes the new plain
							// value.
							newValues.add(new DefaultLabeledValue(value.getLabel(), triggerEdge.getValue().getValue()));
						} else
						{
							// If no such edge exists, the contingent value's own value is kept,
							// now as an ordinary value.
							newValues.add(new DefaultLabeledValue(value.getLabel(), value.getValue()));
						}
					}

					else
					{
						newValues.add(labeledValue);
					}
				}

				else
				{
					// Non-contingent values and contingent values with another trigger are copied
					// unchanged.
					newValues.add(labeledValue);
				}
			}

			// Edges with no matching value are left untouched.
			if (needsUpdate)
			{
				// The rebuilt edge keeps source, target, control flag and flow direction, and
				// passes false as the fifth argument.
				LabeledEdge newEdge = new DefaultLabeledEdge(edge.getSourceNode(), edge.getTargetNode(), new DefaultLabeledValueSet(newValues), edge.isControlEdge(), false, edge.getFlowDirection());
				cstnu.updateContingentConstraint(newEdge);
			}
		}
	}

	@Override
	public void setActivityInstanceProgress(int nodeID, int iteration, float progress)
	{
		// Nothing to do here.
	}

	@Override
	public void createNewIteration(List<Node> nodesInLoop, int iteration)
	{
	}

	@Override
	public CSTNU getBaseTimeModel()
	{
		return cstnu;
	}

	@Override
	protected TimeDistance getValue(STNEdge edge)
	{
		// A missing edge gives null rather than an exception.
		if (edge != null)
		{
			return edge.getValue().getValue();
		} else
		{
			return null;
		}
	}

	@Override
	public void setEarliestStartDate(SessionToken session, int nodeID, int iteration, CalendarElement date)
	{
		// find the node mapping for nodeId
		NodeMapping<LabeledTimePoint> nodeMapping = getNodeMapping(nodeID, iterationChain);
		LabeledTimePoint node = nodeMapping.getStartNode();
		setEarliestDate(node, date);
	}

	/**
	 * Writes node→base with -t, so base - node ≤ -t, which means node is no earlier than t after
	 * the time base event. The value is labelled with the time base event's label.
	 */
	private void setEarliestDate(LabeledTimePoint node, CalendarElement date)
	{
		long timestamp = date.getTimeInMillis();
		
		LabeledTimePoint timeBaseEvent = getTimeBaseEvent();
		TimeDistance timeDistance = timeModelOperations.millisecondsToTimeDistance(timestamp);
		DefaultLabeledValue minValue = new DefaultLabeledValue(timeBaseEvent.getLabel(), timeDistance.neg());
		LabeledEdge minEdge = new DefaultLabeledEdge(node, timeBaseEvent, new DefaultLabeledValueSet(minValue), false, false, TCNEdge.FlowDirection.BACKWARD);
		cstnu.updateContingentConstraint(minEdge);
	}

	@Override
	public void setEarliestCompletionDate(SessionToken session, int nodeID, int iteration, CalendarElement date)
	{
		// find the node mapping for nodeId
		NodeMapping<LabeledTimePoint> nodeMapping = getNodeMapping(nodeID, iterationChain);
		// Completion bounds act on the end time point and start bounds on the start point.
		LabeledTimePoint node = nodeMapping.getEndNode();
		setEarliestDate(node, date);
	}

	@Override
	public void setLatestStartDate(SessionToken session, int nodeID, int iteration, CalendarElement date)
	{
		// find the node mapping for nodeId
		NodeMapping<LabeledTimePoint> nodeMapping = getNodeMapping(nodeID, iterationChain);
		LabeledTimePoint node = nodeMapping.getStartNode();
		setLatestDate(node, date);
	}

	/**
	 * Writes base→node with +t, so node - base ≤ t, which means node is no later than t after the
	 * time base event.
	 */
	private void setLatestDate(LabeledTimePoint node, CalendarElement date)
	{
		long timestamp = date.getTimeInMillis();
		
		LabeledTimePoint timeBaseEvent = getTimeBaseEvent();
		TimeDistance timeDistance = timeModelOperations.millisecondsToTimeDistance(timestamp);
		DefaultLabeledValue maxValue = new DefaultLabeledValue(timeBaseEvent.getLabel(), timeDistance);
		LabeledEdge maxEdge = new DefaultLabeledEdge(timeBaseEvent, node, new DefaultLabeledValueSet(maxValue), false, false, TCNEdge.FlowDirection.FORWARD);
		cstnu.updateContingentConstraint(maxEdge);
	}

	@Override
	public void setLatestCompletionDate(SessionToken session, int nodeID, int iteration, CalendarElement date)
	{
		// find the node mapping for nodeId
		NodeMapping<LabeledTimePoint> nodeMapping = getNodeMapping(nodeID, iterationChain);
		LabeledTimePoint node = nodeMapping.getEndNode();
		setLatestDate(node, date);
	}
}
